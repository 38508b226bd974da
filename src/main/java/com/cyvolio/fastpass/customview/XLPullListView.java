/*
 * Adds a pull-to-refresh header row to a ListView. The header is inserted as the list's first row
 * and is kept scrolled out of sight with setSelection(1). Scroll callbacks move a small state
 * machine held in headerState (1 initial, 2 pulling, 3 release to refresh, 4 refreshing) according
 * to how far the header row is revealed, and touch events stretch its top padding and start the
 * refresh on release. A refresh calls the registered OnRefreshListener, and the caller must then
 * call onRefreshComplete to return the header to state 1 and hide it again. The list registers
 * itself as its own scroll listener and forwards every scroll event to any listener set from
 * outside.
 */
package com.cyvolio.fastpass.customview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cyvolio.fastpass.R;

public class XLPullListView extends ListView implements
		AbsListView.OnScrollListener {

	// 下拉箭头的转180°动画
	private RotateAnimation flipUpAnim;

	// 下拉箭头转回原位的动画
	private RotateAnimation flipDownAnim;

	/**
	 * Natural height of the header in pixels, measured once in init before layout; the pull
	 * thresholds in onScroll and onTouchEvent compare the header's bottom edge with it.
	 */
	private int headerHeight;
	private RelativeLayout headerLayout;
	private ImageView arrowImage;
	private ProgressBar progressBar;
	private TextView tipsText;

	/**
	 * Holds the refresh callback despite its name; callRefresh invokes it only when it is not
	 * null.
	 */
	private OnRefreshListener headerView;
	// 1: 初始状态, 2: 下拉中, 3: 松开可刷新, 4: 刷新中
	int headerState;

	/**
	 * Last state from onScrollStateChanged: 0 idle, 1 touch scroll, 2 fling, as in
	 * AbsListView.OnScrollListener.
	 */
	private int scrollState;

	/**
	 * Top padding of the inflated header, restored by resetPadding after onTouchEvent has
	 * stretched it.
	 */
	private int headerPaddingTop;

	/**
	 * Y of the last ACTION_DOWN, the origin for the padding computed on ACTION_MOVE.
	 */
	private int startY;

	/**
	 * Set when a fling reaches the header, so later fling callbacks keep snapping to row 1;
	 * cleared when scrolling goes idle and on any touch.
	 */
	private boolean keepAtTop;

	/**
	 * Outside listener, stored by the overridden setOnScrollListener so it does not displace this
	 * list's own listener.
	 */
	private OnScrollListener scrollListener;

	private LayoutInflater inflater;

	// false: the header is never pulled into the refresh states
	private boolean pullEnabled = true;

	public XLPullListView(Context context) {
		super(context);
		init(context);
	}

	public XLPullListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public XLPullListView(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	private void init(Context context) {
		// Both arrow animations rotate about the image's own centre (type 1 is relative to self)
		// over 250 ms and keep their end angle, so the arrow stays flipped between scroll
		// callbacks.
		flipUpAnim = new RotateAnimation(0.0F, -180.0F, 1, 0.5F, 1, 0.5F);
		flipUpAnim.setInterpolator(new LinearInterpolator());
		flipUpAnim.setDuration(250L);
		flipUpAnim.setFillAfter(true);
		flipDownAnim = new RotateAnimation(-180.0F, 0.0F, 1, 0.5F, 1, 0.5F);
		flipDownAnim.setInterpolator(new LinearInterpolator());
		flipDownAnim.setDuration(250L);
		flipDownAnim.setFillAfter(true);
		inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		headerLayout = (RelativeLayout) inflater.inflate(
				R.layout.list_head, this, false);
		arrowImage = (ImageView) headerLayout
				.findViewById(R.id.iv_head_arrow);
		progressBar = (ProgressBar) headerLayout
				.findViewById(R.id.pb_head);
		tipsText = (TextView) headerLayout
				.findViewById(R.id.tv_head_tips);
		tipsText.setVisibility(View.GONE);
		headerLayout.setOnClickListener(new HeaderClickListener());
		// Captured before anything changes the padding so resetPadding can return to it.
		headerPaddingTop = headerLayout.getPaddingTop();
		headerState = 1;
		addHeaderView(headerLayout);
		// super is called because the override below only stores outside listeners.
		super.setOnScrollListener(this);
		// The header is not laid out yet, so it is measured by hand to learn its height for the
		// pull thresholds.
		measureView(headerLayout);
		headerHeight = headerLayout.getMeasuredHeight();
	}

	private void resetPadding() {
		headerLayout.setPadding(headerLayout.getPaddingLeft(), headerPaddingTop,
				headerLayout.getPaddingRight(), headerLayout.getPaddingBottom());
	}

	/**
	 * Returns the header to state 1 and hides its arrow, text and progress bar; it does nothing
	 * when already in state 1, and it scrolls to row 1 to hide the header only when the adapter
	 * has rows.
	 */
	private void reset() {
		if (headerState != 1) {
			headerState = 1;
			resetPadding();
			tipsText.setText(R.string.pull_to_refresh_pull_refresh);
			tipsText.setVisibility(View.GONE);
			if (getAdapter().getCount() > 0) {
				setSelection(1);
			}
			arrowImage.setImageResource(R.drawable.pulltorefresh_arrow);
			arrowImage.clearAnimation();
			arrowImage.setVisibility(View.GONE);
			progressBar.setVisibility(View.GONE);
		}
	}

	private void measureView(View childView) {
		ViewGroup.LayoutParams p = childView.getLayoutParams();
		if (p == null) {
			// Without layout params the header is measured as match-parent wide and wrap-content
			// high.
			p = new ViewGroup.LayoutParams(-1, -2);
		}
		int width = ViewGroup.getChildMeasureSpec(0, 0, p.width);
		int lpHeight = p.height;
		int height;
		// A fixed positive height is measured exactly; wrap or match heights are left unspecified
		// so the header reports its natural height.
		if (lpHeight > 0) {
			height = View.MeasureSpec.makeMeasureSpec(lpHeight,
					View.MeasureSpec.EXACTLY);
		} else {
			height = View.MeasureSpec.makeMeasureSpec(0,
					View.MeasureSpec.UNSPECIFIED);
		}
		childView.measure(width, height);
	}

	/**
	 * Puts the header into state 4 with spinner and refreshing text; it does not call the listener
	 * itself.
	 */
	public final void showRefreshing() {
		resetPadding();
		arrowImage.setVisibility(View.GONE);
		arrowImage.setImageDrawable(null);
		progressBar.setVisibility(View.VISIBLE);
		tipsText.setText(R.string.pull_to_refresh_refreshing);
		tipsText.setVisibility(View.VISIBLE);
		headerState = 4;
	}

	public final void enablePullToRefresh(boolean enable) {
		pullEnabled = enable;
		if (!enable) {
			reset();
		}
	}

	public final void setOnRefreshListener(OnRefreshListener listener) {
		headerView = listener;
	}

	public final void callRefresh() {
		if (headerView != null) {
			headerView.onRefresh();
		}
	}

	public final void onRefreshComplete() {
		reset();
		// A positive bottom means part of the header is still on screen, so the list is redrawn
		// and scrolled back to the first data row.
		if (headerLayout.getBottom() > 0) {
			invalidateViews();
			setSelection(1);
		}
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		setSelection(1);
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		// While the finger drags the list and no refresh runs, the state follows how far the
		// header is revealed. With headerHeight 100, a header with bottom 110 and top -10 is in
		// state 2, while a bottom of 125 moves it to state 3 and flips the arrow up.
		if (pullEnabled && scrollState == 1 && headerState != 4) {
			if (firstVisibleItem == 0) {
				arrowImage.setVisibility(View.VISIBLE);
				if ((headerLayout.getBottom() < headerHeight + 20 && headerLayout
						.getTop() < 0) || headerState == 3) {
					if (headerLayout.getBottom() < headerHeight + 20) {
						// Entering state 2 from state 3 flips the arrow back down; coming from
						// state 1 it is only shown.
						if (headerState != 2) {
							tipsText.setVisibility(View.VISIBLE);
							tipsText
									.setText(R.string.pull_to_refresh_pull_refresh);
							if (headerState != 1) {
								arrowImage.clearAnimation();
								arrowImage.startAnimation(flipDownAnim);
							}
							headerState = 2;
						}
					}
				} else {
					tipsText.setVisibility(View.VISIBLE);
					tipsText.setText(R.string.pull_to_refresh_leave_refresh);
					arrowImage.clearAnimation();
					arrowImage.startAnimation(flipUpAnim);
					headerState = 3;
				}
			} else {
				arrowImage.setVisibility(View.GONE);
				reset();
			}
		} else if (scrollState == 2 && firstVisibleItem == 0
				&& headerState != 4) {
			// A fling that reaches the header snaps to the first data row, so flings do not reveal
			// it.
			setSelection(1);
			keepAtTop = true;
		} else if (keepAtTop && scrollState == 2) {
			setSelection(1);
		}
		if (scrollListener != null) {
			scrollListener.onScroll(view, firstVisibleItem, visibleItemCount,
					totalItemCount);
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		this.scrollState = scrollState;
		if (this.scrollState == 0) {
			keepAtTop = false;
		}
		if (scrollListener != null) {
			scrollListener.onScrollStateChanged(view, scrollState);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int y = (int) event.getY();
		// Any touch ends the snapping started by a fling.
		keepAtTop = false;
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			startY = y;
			break;
		case MotionEvent.ACTION_UP:
			if (!isVerticalScrollBarEnabled()) {
				setVerticalScrollBarEnabled(true);
			}
			// On release in state 3 with the header fully revealed the refresh starts; otherwise a
			// partly revealed header is reset and hidden.
			if (getFirstVisiblePosition() == 0 && headerState != 4) {
				if ((headerLayout.getBottom() >= headerHeight || headerLayout
						.getTop() >= 0) && headerState == 3) {
					headerState = 4;
					showRefreshing();
					callRefresh();
				} else if (headerLayout.getBottom() < headerHeight
						|| headerLayout.getTop() <= 0) {
					reset();
					setSelection(1);
				}
			}
			break;
		case MotionEvent.ACTION_MOVE:
			int historySize = event.getHistorySize();
			for (int i = 0; i < historySize; i++) {
				if (headerState == 3) {
					if (isVerticalFadingEdgeEnabled()) {
						setVerticalScrollBarEnabled(false);
					}
					// In state 3 the header follows the finger at a reduced rate: startY 100,
					// sample y 400 and headerHeight 100 give (400 - 100 - 100) / 1.7, truncated to
					// 117 pixels of top padding.
					int topPadding = (int) (((int) event.getHistoricalY(i) - startY - headerHeight) / 1.7);
					headerLayout.setPadding(headerLayout.getPaddingLeft(),
							topPadding, headerLayout.getPaddingRight(),
							headerLayout.getPaddingBottom());
				}
			}
			break;
		default:
			break;
		}
		// The list's own handling always runs, so normal scrolling continues alongside the header
		// logic.
		return super.onTouchEvent(event);
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		super.setAdapter(adapter);
		// Row 0 is the header, so selecting row 1 hides it after the adapter changes.
		setSelection(1);
	}

	@Override
	public void setOnScrollListener(AbsListView.OnScrollListener l) {
		scrollListener = l;
	}

	/**
	 * Tapping the header starts a refresh directly, unless pulling is disabled, a refresh is
	 * already shown or the spinner is visible.
	 */
	private class HeaderClickListener implements OnClickListener {

		@Override
		public void onClick(View v) {
			if (pullEnabled && headerState != 4
					&& progressBar.getVisibility() == View.GONE) {
				resetPadding();
				tipsText.setVisibility(View.VISIBLE);
				tipsText.setText(R.string.pull_to_refresh_refreshing);
				progressBar.setVisibility(View.VISIBLE);
				headerState = 4;
				callRefresh();
			}
		}
	}

	public interface OnRefreshListener {
		public void onRefresh();
	}

}

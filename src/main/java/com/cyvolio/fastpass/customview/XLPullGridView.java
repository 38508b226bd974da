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
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.cyvolio.fastpass.R;

/**
 * GridView with a pull-to-refresh header. A GridView takes no header rows, so the header
 * (layout list_head) is a separate view that the owner places above the grid (getView()). While
 * the grid is scrolled to its top, dragging down pulls the header open; releasing it past its full
 * height starts a refresh. Header states as XLPullListView's: 1 idle, 2 pulling, 3 release to
 * refresh, 4 refreshing.
 */
public class XLPullGridView extends GridView implements AbsListView.OnScrollListener {
	public static final int STATE_DONE = 1;
	public static final int STATE_PULL = 2;
	public static final int STATE_RELEASE = 3;
	public static final int STATE_REFRESHING = 4;

	// 手指移动距离与头部展开距离之比
	private static final float PULL_RATIO = 1.7f;

	private ViewGroup mHeadView;
	private ImageView mArrowImage;
	private ProgressBar mProgressBar;
	private TextView mTipsText;
	private RotateAnimation mFlipUpAnim;
	private RotateAnimation mFlipDownAnim;

	private int mHeadHeight;
	private int mState = STATE_DONE;
	private int mStartY;
	// true while the current touch pulls the header instead of scrolling the grid
	private boolean mPulling;
	private OnRefreshListener mRefreshListener;
	private OnScrollListener mScrollListener;

	public XLPullGridView(Context context) {
		super(context);
		init(context);
	}

	public XLPullGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public XLPullGridView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	private void init(Context context) {
		mFlipUpAnim = new RotateAnimation(0.0F, -180.0F, RotateAnimation.RELATIVE_TO_SELF, 0.5F,
				RotateAnimation.RELATIVE_TO_SELF, 0.5F);
		mFlipUpAnim.setInterpolator(new LinearInterpolator());
		mFlipUpAnim.setDuration(250L);
		mFlipUpAnim.setFillAfter(true);
		mFlipDownAnim = new RotateAnimation(-180.0F, 0.0F, RotateAnimation.RELATIVE_TO_SELF, 0.5F,
				RotateAnimation.RELATIVE_TO_SELF, 0.5F);
		mFlipDownAnim.setInterpolator(new LinearInterpolator());
		mFlipDownAnim.setDuration(250L);
		mFlipDownAnim.setFillAfter(true);

		mHeadView = (ViewGroup) LayoutInflater.from(context).inflate(R.layout.list_head, null);
		mArrowImage = (ImageView) mHeadView.findViewById(R.id.iv_head_arrow);
		mProgressBar = (ProgressBar) mHeadView.findViewById(R.id.pb_head);
		mTipsText = (TextView) mHeadView.findViewById(R.id.tv_head_tips);
		mArrowImage.setImageResource(R.drawable.pulltorefresh_arrow);

		// The header's full height is known before layout, and it starts folded away.
		mHeadView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
				MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		mHeadHeight = mHeadView.getMeasuredHeight();
		setHeadPadding(-mHeadHeight);
		updateHead(STATE_DONE);

		super.setOnScrollListener(this);
	}

	/** The pull header, for the owner to place above the grid. */
	public View getView() {
		return mHeadView;
	}

	public int getState() {
		return mState;
	}

	public void setonRefreshListener(OnRefreshListener listener) {
		mRefreshListener = listener;
	}

	/** The grid listens to its own scrolling; l gets every event after it. */
	public void setThisOnScrollListener(OnScrollListener l) {
		mScrollListener = l;
	}

	public void onRefreshComplete() {
		setHeadPadding(-mHeadHeight);
		updateHead(STATE_DONE);
	}

	private void setHeadPadding(int top) {
		mHeadView.setPadding(mHeadView.getPaddingLeft(), top, mHeadView.getPaddingRight(),
				mHeadView.getPaddingBottom());
	}

	/** Shows the header's arrow, progress and tip for the new state. */
	private void updateHead(int state) {
		int old = mState;
		mState = state;
		switch (state) {
		case STATE_DONE:
			mArrowImage.clearAnimation();
			mArrowImage.setVisibility(View.VISIBLE);
			mProgressBar.setVisibility(View.GONE);
			mTipsText.setText(R.string.pull_to_refresh_pull_refresh);
			break;
		case STATE_PULL:
			mArrowImage.setVisibility(View.VISIBLE);
			mProgressBar.setVisibility(View.GONE);
			mTipsText.setText(R.string.pull_to_refresh_pull_refresh);
			if (old == STATE_RELEASE) {
				mArrowImage.clearAnimation();
				mArrowImage.startAnimation(mFlipDownAnim);
			}
			break;
		case STATE_RELEASE:
			mArrowImage.setVisibility(View.VISIBLE);
			mProgressBar.setVisibility(View.GONE);
			mTipsText.setText(R.string.pull_to_refresh_leave_refresh);
			if (old != STATE_RELEASE) {
				mArrowImage.clearAnimation();
				mArrowImage.startAnimation(mFlipUpAnim);
			}
			break;
		case STATE_REFRESHING:
			mArrowImage.clearAnimation();
			mArrowImage.setVisibility(View.GONE);
			mProgressBar.setVisibility(View.VISIBLE);
			mTipsText.setText(R.string.pull_to_refresh_refreshing);
			break;
		}
	}

	/** True when the first row is fully shown, so a downward drag can only pull the header. */
	private boolean isAtTop() {
		if (getChildCount() == 0) {
			return true;
		}
		return getFirstVisiblePosition() == 0 && getChildAt(0).getTop() >= getPaddingTop();
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		int y = (int) ev.getY();
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mStartY = y;
			mPulling = false;
			break;
		case MotionEvent.ACTION_MOVE:
			if (mState == STATE_REFRESHING) {
				break;
			}
			if (!mPulling) {
				// The pull starts from the last point seen when the grid is at its top and the
				// finger goes down.
				if (isAtTop() && y > mStartY) {
					mPulling = true;
				} else {
					mStartY = y;
					break;
				}
			}
			int pulled = (int) ((y - mStartY) / PULL_RATIO);
			if (pulled <= 0) {
				// Pushed back up: the grid scrolls again.
				mPulling = false;
				mStartY = y;
				setHeadPadding(-mHeadHeight);
				updateHead(STATE_DONE);
				break;
			}
			setHeadPadding(pulled - mHeadHeight);
			updateHead(pulled >= mHeadHeight ? STATE_RELEASE : STATE_PULL);
			return true;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			if (mPulling) {
				mPulling = false;
				if (mState == STATE_RELEASE && ev.getAction() == MotionEvent.ACTION_UP) {
					setHeadPadding(0);
					updateHead(STATE_REFRESHING);
					if (mRefreshListener != null) {
						mRefreshListener.onRefresh();
					}
				} else {
					setHeadPadding(-mHeadHeight);
					updateHead(STATE_DONE);
				}
				// The grid saw the moves as none of its own: cancel, so no item is clicked.
				MotionEvent cancel = MotionEvent.obtain(ev);
				cancel.setAction(MotionEvent.ACTION_CANCEL);
				super.onTouchEvent(cancel);
				cancel.recycle();
				return true;
			}
			break;
		}
		return super.onTouchEvent(ev);
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
			int totalItemCount) {
		if (mScrollListener != null) {
			mScrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		if (mScrollListener != null) {
			mScrollListener.onScrollStateChanged(view, scrollState);
		}
	}

	public interface OnRefreshListener {
		public void onRefresh();
	}
}

/*
 * Stacks pairs of handle and content views in a vertical layout inside a scroll view, where
 * tapping a handle shows or hides its content. addDrawer appends each pair and makes this view the
 * handle's click listener; onClick toggles the matching drawer. mOpenedDrawers keeps the open
 * indexes in the order they were opened, and the optional listeners hear each change.
 * disableDrawerByIndex closes a drawer through the same steps, and setAllDrawerEnabled blocks or
 * restores taps on every handle.
 */
package com.cyvolio.fastpass.customview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.cyvolio.fastpass.R;

import java.util.ArrayList;
import java.util.List;

public class XLExpandableView extends ScrollView implements View.OnClickListener {
	/**
	 * Holds one handle and content pair; mIsOpen tracks whether the content is visible.
	 */
	class Drawer {
		public View mHandleView;
		public View mContentView;
		public FrameLayout mLayout;
		public boolean mIsOpen = false;
	}

	public static interface OnDrawerOpenListener {
		public void onDrawerOpen(int selectedIndex);
	}

	public static interface OnDrawerCloseListener {
		public void onDrawerClose(int selectedIndex);
	}

	private final static int BASE_HOLDERVIEW_ID = 111111;
	private final static int BASE_CONTENTVIEW_ID = 222222;
	private Context mContext;
	private OnDrawerOpenListener mOnDrawerOpenListener;
	private OnDrawerCloseListener mOnDrawerCloseListener;

	private List<Drawer> mDrawerList = new ArrayList<Drawer>();
	private List<Integer> mOpenedDrawers = new ArrayList<Integer>();
	private LinearLayout mMainLayout;
	private View mMaskContent;
	private int mSelectedIndex;
	private int mAnimHeight = 0;

	public XLExpandableView(Context context) {
		this(context, null);
	}

	public XLExpandableView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public XLExpandableView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mContext = context;
		mMaskContent = new View(context);

		setLayoutParams(new FrameLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.MATCH_PARENT));

		// Stretches the inner layout to at least the viewport height when the drawers are shorter
		// than it.
		setFillViewport(true);

		mMainLayout = new LinearLayout(context);
		mMainLayout.setLayoutParams(new FrameLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.MATCH_PARENT));
		mMainLayout.setOrientation(LinearLayout.VERTICAL);
		addView(mMainLayout);
		// Reads the scrollbar look from the scrollbar styleable so the vertical bar enabled next
		// can be drawn.
		initializeScrollbars(context.obtainStyledAttributes(R.styleable.scrollbar));
		setVerticalScrollBarEnabled(true);
	}

	public void addDrawer(View handleView, View contentView) {
		Drawer drawer = new Drawer();
		drawer.mHandleView = handleView;
		drawer.mContentView = contentView;

		drawer.mHandleView.setOnClickListener(this);
		// Ids grow with the drawer's index, so the second drawer's handle gets 111112.
		drawer.mHandleView.setId(BASE_HOLDERVIEW_ID + mDrawerList.size());
		// Content starts hidden, so each new drawer begins closed to match mIsOpen.
		drawer.mContentView.setVisibility(View.GONE);
		mDrawerList.add(drawer);
		mMainLayout.addView(drawer.mHandleView);
		mMainLayout.addView(drawer.mContentView);
	}

	public void disableDrawerByIndex(int index) {
		Drawer drawer = mDrawerList.get(index);
		if (drawer.mIsOpen) {
			drawer.mContentView.setVisibility(View.GONE);
			// The cast makes remove drop the value index rather than the element at that position;
			// with an opened list of [2, 0], closing drawer 0 leaves [2].
			mOpenedDrawers.remove((Integer) index);
			drawer.mIsOpen = false;
			if (mOnDrawerCloseListener != null) {
				mOnDrawerCloseListener.onDrawerClose(index);
			}
		}
	}

	/**
	 * Returns null, not an empty array, when nothing is open; otherwise the indexes in the order
	 * they were opened.
	 */
	public int[] getOpenedDrawers() {
		if (mOpenedDrawers.size() != 0) {
			int[] desc = new int[mOpenedDrawers.size()];
			for (int i = 0; i < mOpenedDrawers.size(); i++) {
				desc[i] = mOpenedDrawers.get(i);
			}
			return desc;
		}
		return null;

	}

	@Override
	public void onClick(View v) {
		for (int index = 0; index < mDrawerList.size(); index++) {
			Drawer drawer = mDrawerList.get(index);
			// Handles are matched by equals against the click source; a click from a view that is
			// not a handle changes nothing.
			if (!v.equals(drawer.mHandleView)) {
				continue;
			}
			if (drawer.mIsOpen) {
				drawer.mContentView.setVisibility(View.GONE);
				mOpenedDrawers.remove((Integer) index);
				drawer.mIsOpen = false;
				if (mOnDrawerCloseListener != null) {
					mOnDrawerCloseListener.onDrawerClose(index);
				}
			} else {
				drawer.mContentView.setVisibility(View.VISIBLE);
				mOpenedDrawers.add(index);
				drawer.mIsOpen = true;
				if (mOnDrawerOpenListener != null) {
					mOnDrawerOpenListener.onDrawerOpen(index);
				}
			}
			break;
		}

	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
	}

	public void setAllDrawerEnabled(boolean enabled) {
		for (Drawer drawer : mDrawerList) {
			// A disabled handle delivers no clicks, so drawers cannot be toggled by touch, though
			// disableDrawerByIndex still closes them.
			drawer.mHandleView.setEnabled(enabled);
		}
	}

	public void setOnDraweOpenListener(OnDrawerOpenListener l) {
		mOnDrawerOpenListener = l;
	}

	public void setOnDrawerCloseListener(OnDrawerCloseListener l) {
		mOnDrawerCloseListener = l;
	}
}

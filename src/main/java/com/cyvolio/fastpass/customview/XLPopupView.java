/*
 * Shows and hides a frame layout with enter and exit animations, keeping mIsShowing as the target
 * state. show and dismiss flip that flag and start an animation. onAnimationEnd then settles
 * position and visibility from the flag and from the bounds onLayout recorded, and passes start
 * and end events on to an optional outside listener.
 */
package com.cyvolio.fastpass.customview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;

import com.cyvolio.fastpass.R;

public class XLPopupView extends FrameLayout implements
		Animation.AnimationListener {
	private Animation mEnterAnimation;
	private Animation mExitAnimation;
	Animation.AnimationListener mAnimListener;
	private boolean mIsShowing;
	private Context mContext;
	private int mLayoutLeft;
	private int mLayoutRight;
	private int mLayoutTop;
	private int mLayoutBottom;

	public XLPopupView(Context context) {
		this(context, null);
	}

	public XLPopupView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public XLPopupView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mContext = context;
		// Starts hidden, so the view appears only after show.
		setVisibility(View.GONE);
		// The layout editor preview skips loading the animations.
		if (!isInEditMode()) {
			mEnterAnimation = AnimationUtils.loadAnimation(context,
					R.anim.popup_enter);
			mExitAnimation = AnimationUtils.loadAnimation(context,
					R.anim.popup_exit);
			mEnterAnimation.setAnimationListener(XLPopupView.this);
			mExitAnimation.setAnimationListener(XLPopupView.this);
		}
		mLayoutLeft = 0;
		mLayoutRight = 0;
		mLayoutTop = 0;
		mLayoutBottom = 0;
	}

	public void clearAnimationListener() {
		mAnimListener = null;
	}

	public void dismiss() {
		if (mIsShowing) {
			mIsShowing = false;
			// Stays visible while the exit animation plays; onAnimationEnd hides it afterwards.
			setVisibility(View.VISIBLE);
			startAnimation(mExitAnimation);
		}
	}

	public boolean isShowing() {
		return mIsShowing;
	}

	@Override
	public void onAnimationEnd(Animation animation) {
		synchronized (mContext) {
			if (mIsShowing) {
				// This runs only when the top has moved from the recorded value, and it places the
				// view back at the recorded bounds.
				if (mLayoutTop != getTop()) {
					layout(mLayoutLeft, mLayoutTop, mLayoutRight,
							mLayoutBottom);
				}
				setVisibility(View.VISIBLE);
			} else {
				// After the exit, if the view still sits at the recorded top, it is moved down by
				// its own height (top 800 with height 200 becomes top 1000) before being hidden.
				if (mLayoutTop == getTop()) {
					layout(mLayoutLeft, mLayoutTop + getHeight(), mLayoutRight,
							mLayoutBottom + getHeight());
				}
				setVisibility(View.GONE);
			}
		}
		if (mAnimListener != null) {
			mAnimListener.onAnimationEnd(animation);
		}
	}

	@Override
	public void onAnimationRepeat(Animation animation) {
	}

	@Override
	public void onAnimationStart(Animation animation) {
		if (mAnimListener != null) {
			mAnimListener.onAnimationStart(animation);
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		// Records the bounds only while all four are zero, so the first layout fixes them and
		// later layouts keep them; a view laid out at all zeros is recorded again on its next
		// layout.
		if (mLayoutLeft == 0 && mLayoutTop == 0 && mLayoutRight == 0
				&& mLayoutBottom == 0) {
			mLayoutLeft = getLeft();
			mLayoutTop = getTop();
			mLayoutRight = getRight();
			mLayoutBottom = getBottom();
		}
	}

	public void setAnimationListener(Animation.AnimationListener l) {
		mAnimListener = l;
	}

	public void show() {
		if (mIsShowing == false) {
			mIsShowing = true;
			setVisibility(View.VISIBLE);
			startAnimation(mEnterAnimation);
		}
	}
}

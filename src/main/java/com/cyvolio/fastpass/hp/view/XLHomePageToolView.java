/*
 * Shows and hides a frame with enter and exit animations loaded from resources. mIsShowing makes
 * repeated show or dismiss calls do nothing. Callers get animation events by passing a listener to
 * setAniamtionListener, which attaches it to both animations.
 */
package com.cyvolio.fastpass.hp.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;

import com.cyvolio.fastpass.R;

public class XLHomePageToolView extends FrameLayout implements Animation.AnimationListener {

	private Context mContext = null;
	
	private Animation mEnterAnimation = null;
	private Animation mExitAnimation = null;
	
	private boolean mIsShowing = false;

	private Animation.AnimationListener mListener = null;
	
	public XLHomePageToolView(Context context) {
		super(context);
		mContext = context;
		mEnterAnimation = AnimationUtils.loadAnimation(mContext, R.anim.hp_tool_show_anim);
		mExitAnimation = AnimationUtils.loadAnimation(mContext, R.anim.hp_tool_hide_anim);
		// mListener is still null at this point, so neither animation has a listener until
		// setAniamtionListener is called.
		mEnterAnimation.setAnimationListener(mListener);
		mExitAnimation.setAnimationListener(mListener);
	}
	
	public XLHomePageToolView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		mEnterAnimation = AnimationUtils.loadAnimation(mContext, R.anim.hp_tool_show_anim);
		mExitAnimation = AnimationUtils.loadAnimation(mContext, R.anim.hp_tool_hide_anim);
	}

	public XLHomePageToolView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mContext = context;
		mEnterAnimation = AnimationUtils.loadAnimation(mContext, R.anim.hp_tool_show_anim);
		mExitAnimation = AnimationUtils.loadAnimation(mContext, R.anim.hp_tool_hide_anim);
	}

	public boolean isShowing() {
		return mIsShowing;
	}

	/**
	 * Visibility is set before the enter animation starts, and the flag flips only after it, so a
	 * second show does nothing.
	 */
	public void show() {
		if (!mIsShowing) {
			this.setVisibility(View.VISIBLE);
			startAnimation(mEnterAnimation);
			mIsShowing = true;
		}
	}

	/**
	 * Mirrors show: the flag turns false after the exit animation starts, so a second dismiss does
	 * nothing.
	 */
	public void dismiss() {
		if (mIsShowing) {
			this.setVisibility(View.INVISIBLE);
			startAnimation(mExitAnimation);
			mIsShowing = false;
		}
	}
	
	/**
	 * A null listener is ignored, and the previous one stays attached to both animations.
	 */
	public void setAniamtionListener(Animation.AnimationListener listener) {
		if (listener != null) {
			mListener = listener;
			mEnterAnimation.setAnimationListener(mListener);
			mExitAnimation.setAnimationListener(mListener);
		}
	}

	/**
	 * Forwards to mListener and drops a null animation, as do the other two callbacks.
	 */
	@Override
	public void onAnimationEnd(Animation animation) {
		if (animation != null) {
			mListener.onAnimationEnd(animation);
		}
	}

	@Override
	public void onAnimationRepeat(Animation animation) {
		if (animation != null) {
			mListener.onAnimationRepeat(animation);
		}
	}

	@Override
	public void onAnimationStart(Animation animation) {
		if (animation != null) {
			mListener.onAnimationStart(animation);
		}
	}
	
}

/*
 * Wraps a popup window that is anchored to the activity's root content view and placed either at a
 * fixed gravity or centered horizontally. The constructors inflate or take the content view, size
 * the window to wrap it, leave it unfocusable and apply the AnimWindow style. show and
 * showAsReference then place the window, and hide dismisses it.
 */
package com.cyvolio.fastpass.customview;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.PopupWindow;

import com.cyvolio.fastpass.R;

public class XLPopupWindow extends PopupWindow {
	private View mParent;
	/**
	 * -1 means no gravity was given, so show falls back to the top.
	 */
	private int mGravity = -1;
	private WindowManager mWindowManager = null;

	public XLPopupWindow(Activity activity, int layout) {
		this(activity, activity.getLayoutInflater().inflate(layout, null));
	}

	public XLPopupWindow(Activity activity, View aView) {
		super(aView, WindowManager.LayoutParams.WRAP_CONTENT,
				WindowManager.LayoutParams.WRAP_CONTENT, false);

		this.mParent = getContentView(activity);

		this.setAnimationStyle(R.style.AnimWindow);
		this.setBackgroundDrawable(new BitmapDrawable());
		this.setContentView(aView);
	}

	public XLPopupWindow(Activity activity, View aView, int gravity) {
		super(aView, WindowManager.LayoutParams.WRAP_CONTENT,
				WindowManager.LayoutParams.WRAP_CONTENT, false);

		this.mParent = getContentView(activity);
		this.mGravity = gravity;

		this.setAnimationStyle(R.style.AnimWindow);
		this.setBackgroundDrawable(new BitmapDrawable());
		this.setContentView(aView);
	}

	private View getContentView(Activity activity) {
		Window window = activity.getWindow();
		ViewGroup w = (ViewGroup) window.getDecorView();

		// Takes the first child of the decor view's first child as the anchor for every placement.
		return ((ViewGroup) w.getChildAt(0)).getChildAt(0);
	}

	public void hide() {
		this.dismiss();
	}

	public void show() {
		if (this.mGravity != -1) {
			this.showAtLocation(this.mParent, this.mGravity, 0, 0);
		} else {
			this.showAtLocation(this.mParent, Gravity.TOP, 0, 0);
		}
		this.update();
	}

	public void showAsReference(View v) {
		mWindowManager = (WindowManager) mParent.getContext().getSystemService(
				Context.WINDOW_SERVICE);
		int widths = mWindowManager.getDefaultDisplay().getWidth();
		int xPadding = v.getMeasuredWidth();
		int yPadding = v.getMeasuredHeight();
		int[] location = new int[2];

		mParent.getLocationOnScreen(location);
		Rect anchorRect = new Rect(location[0], location[1], location[0]
				+ xPadding, location[1] + yPadding);

		// Centers a span as wide as v: with a 1080-pixel display and v 400 wide, x is 340. y is
		// the parent's top on screen plus v's measured height.
		int xPos = (widths - xPadding) / 2;
		int yPos = anchorRect.bottom;
		
		this.showAtLocation(this.mParent, Gravity.NO_GRAVITY, xPos, yPos);
		this.update();
	}
}

/*
 * A ScrollView that passes each touch event to the attached image view before its own dispatch,
 * and always reports the event as consumed. setImgView must be called before any touch arrives,
 * because dispatchTouchEvent calls the image view directly.
 */
package com.cyvolio.fastpass.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ScrollView;

public class XLCustomScrollView extends ScrollView {
	private XLCustomImageView img;

	public XLCustomScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public XLCustomScrollView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public XLCustomScrollView(Context context) {
		super(context);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		this.img.onTouchEvent(ev);
		super.dispatchTouchEvent(ev);
		// Returns true whatever super returned, so parents treat every event as handled.
		return true;
	}

	@Override
	public boolean onTouchEvent(MotionEvent e) {
		// img already received this event in dispatchTouchEvent.
		return super.onTouchEvent(e);
	}

	public void setImgView(XLCustomImageView img) {
		this.img = img;
	}
}

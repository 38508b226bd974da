package com.cyvolio.fastpass.customview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.GridView;

public class XLGridView extends GridView {
	public XLGridView(Context context) {
		this(context, null);
	}

	public XLGridView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public XLGridView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * Measures the height with a very large AT_MOST bound so that the grid
	 * takes the full height of all its rows.
	 */
	@Override
	public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Shifting right by 2 keeps the size within the bits that MeasureSpec leaves below its
		// mode bits.
		int expandSpec = View.MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2,
				View.MeasureSpec.AT_MOST);
		super.onMeasure(widthMeasureSpec, expandSpec);
	}
}

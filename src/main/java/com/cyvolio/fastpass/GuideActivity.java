/*
 * Guide screen with swipeable pages and one indicator dot per page, where the disabled dot marks
 * the current page. Swipes and dot taps both go through setCurPoint, and the use-now button shows
 * only on the last page. Back, the use-now button and onDestroy each set RESULT_OK for the caller.
 */
package com.cyvolio.fastpass;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cyvolio.fastpass.view.IViewChangeListener;
import com.cyvolio.fastpass.view.ScrollLayout;

public class GuideActivity extends Activity implements IViewChangeListener, View.OnClickListener {
	private ScrollLayout mScrollLy;
	private LinearLayout mDotLy;
	private ImageView[] mImageViews;
	private int mViewCount;
	private int mCurSel;
	private TextView mUseNow;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.guide);
		findView();
		init();
	}
	
	private void findView() {
		mScrollLy = (ScrollLayout) findViewById(R.id.guide_scrollLy);
		mDotLy = (LinearLayout) findViewById(R.id.guide_dot_ly);
		mUseNow = (TextView) findViewById(R.id.guide_usenow);
	}
	
	private void init() {
		// The page count comes from the scroll layout; the dot layout needs at least that many
		// ImageView children, matched by index.
		mViewCount = mScrollLy.getChildCount();
		mImageViews = new ImageView[mViewCount];
		for (int i = 0; i < mViewCount; i++) {
			mImageViews[i] = (ImageView) mDotLy.getChildAt(i);
			mImageViews[i].setEnabled(true);
			mImageViews[i].setOnClickListener(this);
			// The tag carries the page index that onClick reads back.
			mImageViews[i].setTag(i);
		}
		mCurSel = 0;
		mImageViews[mCurSel].setEnabled(false);
		mScrollLy.setOnViewChangeListener(this);
		mUseNow.setBackgroundResource(R.drawable.use_now);
		mUseNow.setOnClickListener(this);
	}

	private void setCurPoint(int index) {
		// Out-of-range and unchanged indexes are ignored, for example index 3 when there are 3
		// pages.
		if (index < 0 || index > mViewCount - 1 || mCurSel == index) {
			return;
		}
		mImageViews[mCurSel].setEnabled(true);
		mImageViews[index].setEnabled(false);
		mCurSel = index;
	}

	@Override
	public void OnViewChange(int position) {
		setCurPoint(position);
		mUseNow.setVisibility(mCurSel == mViewCount - 1 ? View.VISIBLE : View.GONE);
	}

	@Override
	public void onBackPressed() {
		setResult(RESULT_OK);
		super.onBackPressed();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.guide_usenow:
				setResult(RESULT_OK);
				finish();
				break;
			default:
				// Any other clicked view is a dot; its tag moves both the indicator and the page.
				int pos = (Integer) (v.getTag());
				setCurPoint(pos);
				mScrollLy.snapToScreen(pos);
				break;
		}
	}
	
	@Override
	protected void onDestroy() {
		setResult(RESULT_OK);
		super.onDestroy();
	}
}

/*
 * Runs a two-page guide where a ScrollLayout holds the pages and two tab labels above it show
 * which page is active. setCurPoint is the single place that restyles the tabs and shows or hides
 * the confirm button, keyed by mCurSel. It is reached when the layout reports a page change
 * through OnViewChange, and when a tab is tapped, which also snaps the layout to that page. The
 * confirm button and the back key both finish the activity.
 */
package com.cyvolio.fastpass;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.TextView;

import com.cyvolio.fastpass.view.IViewChangeListener;
import com.cyvolio.fastpass.view.ScrollLayout;

public class ApGuideActivity extends Activity implements IViewChangeListener, OnClickListener {

    private ScrollLayout mScrollLy = null;
    private TextView mTVBuild = null;
    private TextView mTVJoin = null;
    private Button mBtnIKnow = null;

    /**
     * Holds the ScrollLayout's child count, set in initWidget; setCurPoint rejects indexes outside
     * 0 to count-1.
     */
    private int mViewCount = 0;
    /**
     * Starts at -1 so the first setCurPoint(0) is not skipped as an unchanged selection.
     */
    private int mCurSel = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.guide_build_ap_view);
        findView();
        initWidget();
    }

    private void findView() {
        mScrollLy = (ScrollLayout) findViewById(R.id.guide_ap_scrollLy);
        mTVBuild = (TextView) findViewById(R.id.guide_ap_build_tv);
        mTVJoin = (TextView) findViewById(R.id.guide_ap_join_tv);
        mBtnIKnow = (Button) findViewById(R.id.guide_ap_btn_i_know);
    }

    private void initWidget() {
        // Must be read before setCurPoint(0), since a count of 0 would make the range check reject
        // index 0 and leave no tab highlighted.
        mViewCount = mScrollLy.getChildCount();
        mTVBuild.setOnClickListener(this);
        mTVJoin.setOnClickListener(this);
        mBtnIKnow.setOnClickListener(this);
        mScrollLy.setOnViewChangeListener(this);
        setCurPoint(0);
    }

    private void setCurPoint(int index) {
        // With two pages, index 2 or -1 returns here, and a repeated call with the current index
        // does nothing.
        if (index < 0 || index > mViewCount - 1 || mCurSel == index)
            return;

        mCurSel = index;
        Drawable bottomLine = getResources().getDrawable(R.drawable.guide_ap_bottom_line);
        // setCompoundDrawables draws a drawable at its current bounds, so the bounds are set to
        // the intrinsic size first.
        bottomLine.setBounds(0, 0, bottomLine.getIntrinsicWidth(), bottomLine.getIntrinsicHeight());

        // Only indexes 0 and 1 are styled; any other index that passes the guard updates mCurSel
        // but changes nothing on screen.
        if (index == 0) {
            mTVBuild.setTextColor(Color.WHITE);
            // The inactive label is white with alpha 0x77, which is 119 out of 255, about 47%
            // opacity.
            mTVJoin.setTextColor(0x77ffffff);

            mTVBuild.setCompoundDrawables(null, null, null, bottomLine);
            mTVJoin.setCompoundDrawables(null, null, null, null);

            mBtnIKnow.setVisibility(View.INVISIBLE);

        } else if (index == 1) {
            mTVJoin.setTextColor(Color.WHITE);
            mTVBuild.setTextColor(0x77ffffff);

            mTVBuild.setCompoundDrawables(null, null, null, null);
            mTVJoin.setCompoundDrawables(null, null, null, bottomLine);

            mBtnIKnow.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void OnViewChange(int view) {
        setCurPoint(view);
    }

    /**
     * Returns true for back-key events, finishing on the down action so the matching up event is
     * consumed too, and false for every other key without calling the superclass.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        boolean ret = true;
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                finish();
            }
        } else {
            ret = false;
        }
        return ret;
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == mTVBuild.getId()) {
            // setCurPoint updates mCurSel before the snap, so if the layout then reports the
            // change through OnViewChange, setCurPoint returns early on the unchanged index.
            if (mCurSel != 0) {
                setCurPoint(0);
                mScrollLy.snapToScreen(0);
            }
        } else if (v.getId() == mTVJoin.getId()) {
            if (mCurSel != 1) {
                setCurPoint(1);
                mScrollLy.snapToScreen(1);
            }
        } else if (v.getId() == mBtnIKnow.getId()) {
            finish();
        }
    }
}

/*
 * Header bar that wraps widgets declared in an inflated layout: a left text, two right texts, a
 * right checkbox, and a center group holding a title, a button and two side images.
 * onFinishInflate looks up each widget by id and stores it in a field. Every getter and setter
 * then forwards to one of those fields, so all of them need inflation to have finished first.
 * initializeAllWidget puts most widgets back into a neutral default state that callers can then
 * adjust with the individual setters, and the id getters return the layout ids of the stored
 * widgets.
 */
package com.cyvolio.fastpass.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cyvolio.fastpass.R;
import com.cyvolio.fastpass.utils.UtilAndroid;

public class MainHeadView extends RelativeLayout
{
	/**
	 * Widget fields stay null until onFinishInflate runs; a header built in code without inflated
	 * children keeps them null, and any getter or setter then throws NullPointerException.
	 */
	private TextView mTVHeadLeft = null;
	private TextView mTVHeadRight = null;
	private TextView mTVHeadRight2 = null;
	
	private View  mHeadCenterView = null;
	private ImageView mImgHeadCenterLeft = null;
	private ImageView mImgHeadCenterRight = null;
	private TextView mTVHeadCenterTitle = null;
	private ImageView mTVHeadCenterBtn = null;
	
	private CheckBox mCBHeadRight = null;
	
	public MainHeadView(Context context)
	{
		this(context, null);
	}
	
	public MainHeadView(Context context, AttributeSet attrs)
	{
		this(context, attrs, 0);
	}
	
	public MainHeadView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}

	/**
	 * Returns the id the image was given in the layout, read from the view found in
	 * onFinishInflate.
	 */
	public int getCenterLeftImgId()
	{
		return mImgHeadCenterLeft.getId();
	}
	public int getCenterRightImgId()
	{
		return mImgHeadCenterRight.getId();
	}
	public int getCenterTitleId()
	{
		return mTVHeadCenterTitle.getId();
	}
	public int getCenterViewId()
	{
		return mHeadCenterView.getId();
	}
	public int getHeadLeftTVId()
	{
		return mTVHeadLeft.getId();
	}
	public int getHeadRightCBId()
	{
		return mCBHeadRight.getId();
	}
	public int getHeadRightTV2Id()
	{
		return mTVHeadRight2.getId();
	}
	public int getHeadRightTVId()
	{
		return mTVHeadRight.getId();
	}
	/**
	 * The left text is not touched here, and the center button only has its visibility reset, so
	 * its listener stays. Passing 0 to setBackgroundResource removes a background, and null
	 * listeners drop earlier handlers. The right text becomes INVISIBLE and keeps its layout
	 * space, while the second right text becomes GONE and frees its space.
	 */
	public void initializeAllWidget()
	{
		setHeadRightTV2OnClickListener(null);
		setHeadRightTV2BackgroundResource(0);
		setHeadRightTV2Visibility(View.GONE);
		setHeadRightTVOnClickListener(null);
		setHeadRightTVBackgroundResource(0);
		setHeadRightTVVisibility(View.INVISIBLE);
		setHeadRightCBButtonResource(0);
		setHeadRightCBOnCheckedListener(null);
		setHeadRightCBVisibility(View.GONE);
		setCenterLeftImgBgResource(0);
		setCenterLeftImgSrcResource(0);
		setCenterLeftImgVisibility(View.GONE);
		setCenterRightImgBgResource(0);
		setCenterRightImgSrcResource(0);
		setCenterRightImgVisibility(View.GONE);
		setCenterTitleOnClickListener(null);
		setCenterTitleVisibility(View.INVISIBLE);
		// Size is in scaled pixels, because TextView.setTextSize(float) uses sp.
		setCenterTitleTextSize(22);
		// setMaxWidth takes pixels, so 160 dp is first converted to pixels for this context's
		// display.
		setCenterTitleMaxWidth(UtilAndroid.dpToPx(160, getContext()));
		setCenterViewOnClickListener(null);
		setCenterBtnVisibility(View.GONE);
	}

	@Override
	protected void onFinishInflate()
	{
		// Each widget is found by id among the children inflated from XML; an id missing from the
		// layout leaves its field null, and a widget of another type fails the cast with
		// ClassCastException.
		super.onFinishInflate();
		mTVHeadCenterTitle = (TextView) findViewById(R.id.head_view_center_title);
		mTVHeadCenterBtn = (ImageView) findViewById(R.id.head_view_center_btn);
		mTVHeadLeft = (TextView) findViewById(R.id.head_view_left_tv);
		
		mTVHeadRight = (TextView) findViewById(R.id.head_view_right_tv);
		mTVHeadRight2 = (TextView) findViewById(R.id.head_view_right_tv2);
		
		mImgHeadCenterLeft = (ImageView) findViewById(R.id.head_view_center_left_img);
		mImgHeadCenterRight = (ImageView)  findViewById(R.id.head_view_center_right_img);
		// Held as a plain View because only its visibility, enabled state and click listener are
		// changed.
		mHeadCenterView = findViewById(R.id.head_view_center_layout);
		
		mCBHeadRight = (CheckBox)findViewById(R.id.head_view_right_checkbox);
	}
	public void setCenterBtnClickable(boolean clickable)
	{
		mTVHeadCenterBtn.setClickable(clickable);
	}
	public void setCenterBtnEnable(boolean enable)
	{
		mTVHeadCenterBtn.setEnabled(enable);
	}
	public void setCenterBtnOnClickListener(OnClickListener listener)
	{
		mTVHeadCenterBtn.setOnClickListener(listener);
	}

	public void setCenterBtnVisibility(int visibility)
	{
		mTVHeadCenterBtn.setVisibility(visibility);
	}
	public void setCenterLeftImgBgResource(int resourceID)
	{
		mImgHeadCenterLeft.setBackgroundResource(resourceID);
	}
	public void setCenterLeftImgSrcResource(int resourceID)
	{
		mImgHeadCenterLeft.setImageResource(resourceID);
	}

	public void setCenterLeftImgVisibility(int visibility)
	{
		mImgHeadCenterLeft.setVisibility(visibility);
	}
	public void setCenterRightImgBgResource(int resourceID)
	{
		mImgHeadCenterRight.setBackgroundResource(resourceID);
	}
	public void setCenterRightImgSrcResource(int resourceID)
	{
		mImgHeadCenterRight.setImageResource(resourceID);
	}
	public void setCenterRightImgVisibility(int visibility)
	{
		mImgHeadCenterRight.setVisibility(visibility);
	}
	public void setCenterTitleClickable(boolean clickable)
	{
		mTVHeadCenterTitle.setClickable(clickable);
	}
	/**
	 * Width is in pixels, as TextView.setMaxWidth expects.
	 */
	public void setCenterTitleMaxWidth(int width)
	{
		mTVHeadCenterTitle.setMaxWidth(width);
	}
	public void setCenterTitleOnClickListener(OnClickListener listener)
	{
		mTVHeadCenterTitle.setOnClickListener(listener);
	}
	/**
	 * The int overload treats its argument as a string resource id, not as text to show; an
	 * unknown id throws Resources.NotFoundException.
	 */
	public void setCenterTitleText(int resid)
	{
		mTVHeadCenterTitle.setText(resid);
	}
	public void setCenterTitleText(CharSequence text)
	{
		mTVHeadCenterTitle.setText(text);
	}
	public void setCenterTitleTextSize(float size)
	{
		mTVHeadCenterTitle.setTextSize(size);
	}
	public void setCenterTitleVisibility(int visibility)
	{
		mTVHeadCenterTitle.setVisibility(visibility);
	}
	public void setCenterViewEnable(boolean enable)
	{
		mHeadCenterView.setEnabled(enable);
	}
	public void setCenterViewOnClickListener(OnClickListener listener)
	{
		mHeadCenterView.setOnClickListener(listener);
	}
	public void setCenterViewVisibility(int visibility)
	{
		mHeadCenterView.setVisibility(visibility);
	}
	/**
	 * Applies visibility, then a string resource id as the text, then a background resource where
	 * 0 removes the background; resId must name an existing string resource.
	 */
	public void setHeadLeftTVAttr(int visibility, int resId, int backgroundRes)
	{
		mTVHeadLeft.setVisibility(visibility);
		mTVHeadLeft.setText(resId);
		mTVHeadLeft.setBackgroundResource(backgroundRes);
	}
	public void setHeadLeftTVBackgroundResource(int backgroundDrawable)
	{
		mTVHeadLeft.setBackgroundResource(backgroundDrawable);
	}
	public void setHeadLeftTVEnabled(boolean enable)
	{
		mTVHeadLeft.setEnabled(enable);
	}
	public void setHeadLeftTVOnClickListener(OnClickListener listener)
	{
		mTVHeadLeft.setOnClickListener(listener);
	}
	public void setHeadLeftTVText(int resid)
	{
		mTVHeadLeft.setText(resid);
	}
	public void setHeadLeftTVText(CharSequence text)
	{
		mTVHeadLeft.setText(text);
	}
	public void setHeadLeftTVVisibility(int visibility)
	{
		mTVHeadLeft.setVisibility(visibility);
	}
	public void setHeadRightCBButtonResource(int buttonDrawable)
	{
		this.mCBHeadRight.setBackgroundResource(buttonDrawable);
	}
	/**
	 * Passing null stops checked-change callbacks; while a listener is set, changing the checked
	 * state from code also triggers it.
	 */
	public void setHeadRightCBOnCheckedListener(CompoundButton.OnCheckedChangeListener listener)
	{
		mCBHeadRight.setOnCheckedChangeListener(listener);
	}
	public void setHeadRightCBVisibility(int visibility)
	{
		this.mCBHeadRight.setVisibility(visibility);
	}
	/**
	 * Same order and rules as setHeadLeftTVAttr, applied to the second right text.
	 */
	public void setHeadRightTV2Attr(int visibility, int resId, int backgroundRes)
	{
		mTVHeadRight2.setVisibility(visibility);
		mTVHeadRight2.setText(resId);
		mTVHeadRight2.setBackgroundResource(backgroundRes);
	}
	public void setHeadRightTV2BackgroundResource(int backgroundDrawable)
	{
		mTVHeadRight2.setBackgroundResource(backgroundDrawable);
	}
	public void setHeadRightTV2Enabled(boolean enable)
	{
		mTVHeadRight2.setEnabled(enable);
	}
	public void setHeadRightTV2OnClickListener(OnClickListener listener)
	{
		mTVHeadRight2.setOnClickListener(listener);
	}
	/**
	 * The selected state lets state-list drawables or colors on this text show a selected look.
	 */
	public void setHeadRightTV2Selected(boolean enable)
	{
		mTVHeadRight2.setSelected(enable);
	}
	public void setHeadRightTV2Text(int resid)
	{
		mTVHeadRight2.setText(resid);
	}
	public void setHeadRightTV2Text(CharSequence text)
	{
		mTVHeadRight2.setText(text);
	}
	public void setHeadRightTV2Visibility(int visibility)
	{
		mTVHeadRight2.setVisibility(visibility);
	}
	/**
	 * Same order and rules as setHeadLeftTVAttr, applied to the first right text.
	 */
	public void setHeadRightTVAttr(int visibility, int resId, int backgroundRes)
	{
		mTVHeadRight.setVisibility(visibility);
		mTVHeadRight.setText(resId);
		mTVHeadRight.setBackgroundResource(backgroundRes);
	}
	public void setHeadRightTVBackgroundResource(int backgroundDrawable)
	{
		mTVHeadRight.setBackgroundResource(backgroundDrawable);
	}
	public void setHeadRightTVEnabled(boolean enable)
	{
		mTVHeadRight.setEnabled(enable);
	}
	public void setHeadRightTVOnClickListener(OnClickListener listener)
	{
		mTVHeadRight.setOnClickListener(listener);
	}
	public void setHeadRightTVSelected(boolean enable)
	{
		mTVHeadRight.setSelected(enable);
	}
	public void setHeadRightTVText(int resid)
	{
		mTVHeadRight.setText(resid);
	}
	public void setHeadRightTVText(CharSequence text)
	{
		mTVHeadRight.setText(text);
	}
	public void setHeadRightTVVisibility(int visibility)
	{
		mTVHeadRight.setVisibility(visibility);
	}
	
}

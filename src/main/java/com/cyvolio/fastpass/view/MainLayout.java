/*
 * ViewGroup that places up to three children: child 0 pinned to the left edge, child 1 pinned to
 * the right edge of the screen, and child 2 spanning the screen width, drawn over both.
 * setMainState chooses where child 2 sits, shifted right or left by mMainOffsetPos to uncover
 * child 0 or child 1. setInAnimation(true) stops onLayout from placing children, so an animation
 * can move them. Children past index 2 are measured but never placed.
 */
package com.cyvolio.fastpass.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

public class MainLayout extends ViewGroup
{
	public static final int STATE_MAIN_INIT = -1;
	public static final int STATE_MAIN_LEFT = 0;
	public static final int STATE_MAIN_CENTER = 1;
	public static final int STATE_MAIN_RIGHT = 2;
	/**
	 * Display width captured once at construction; all child positions are computed from it, not
	 * from this view's own bounds.
	 */
	private int mScreenWidth = 0;
	private int mMainState = STATE_MAIN_INIT;
	private int mMainOffsetPos = 0;
	private boolean bAnimation = false;
	
	public MainLayout(Context paramContext)
	{
		this(paramContext, null);
	}

	public MainLayout(Context paramContext,
			AttributeSet paramAttributeSet)
	{
		this(paramContext, paramAttributeSet, 0);
	}

	public MainLayout(Context paramContext,
			AttributeSet paramAttributeSet, int paramInt)
	{
		super(paramContext, paramAttributeSet, paramInt);
		initLayoutParams();
	}

	private int getChildrenSkipCount(View paramView, int paramInt)
	{
		return 0;
	}

	private void initLayoutParams()
	{
		// "window" is the value of Context.WINDOW_SERVICE.
		Display localDisplay = ((WindowManager) getContext().getSystemService("window")).getDefaultDisplay();
		mScreenWidth = localDisplay.getWidth();
		mMainState = STATE_MAIN_INIT;
	}

	private void layoutBySelf()
	{
		int childCount = getChildCount();
		for (int i = 0; i < childCount; i++)
		{
			View childAt = getChildAt(i);
			if (childAt == null)
			{
				measureNullChild(i);
			}
			else if (childAt.getVisibility() != View.GONE)
			{
				int measuredWidth = childAt.getMeasuredWidth();
				int measuredHeight = childAt.getMeasuredHeight();
				if (i == STATE_MAIN_LEFT)
				{
					setChildFrame(childAt, 0, 0, measuredWidth, measuredHeight);
				}
				else if (i == STATE_MAIN_CENTER)
				{
					setChildFrame(childAt, this.mScreenWidth - measuredWidth, 0, measuredWidth, measuredHeight);
				}
				else if (i == STATE_MAIN_RIGHT)
				{
					// With screen width 1080 and an offset of 300, STATE_MAIN_LEFT puts child 2 at
					// 300..1380, uncovering child 0 at 0..300. STATE_MAIN_RIGHT puts it at
					// -300..780, uncovering a 300-wide child 1 at 780..1080. INIT and CENTER put
					// it at 0..1080.
					if((mMainState == STATE_MAIN_INIT) || (mMainState == STATE_MAIN_CENTER))
					{
						setChildFrame(childAt, 0, 0, this.mScreenWidth, measuredHeight);
					}
					else if(mMainState == STATE_MAIN_LEFT)
					{
						setChildFrame(childAt, mMainOffsetPos, 0, this.mScreenWidth, measuredHeight);
					}
					else if(mMainState == STATE_MAIN_RIGHT)
					{
						setChildFrame(childAt, 0-mMainOffsetPos, 0, this.mScreenWidth, measuredHeight);
					}
					else
					{
						setChildFrame(childAt, 0, 0, this.mScreenWidth, measuredHeight);
					}
				}
			}
		}
	}

	private int measureNullChild(int paramInt)
	{
		return 0;
	}

	/**
	 * Turns width and height into right and bottom edges for View.layout.
	 */
	private void setChildFrame(View paramView, int paramInt1, int paramInt2, int paramInt3, int paramInt4)
	{
		paramView.layout(paramInt1, paramInt2, paramInt1 + paramInt3, paramInt2 + paramInt4);
	}

	protected void onLayout(boolean paramBoolean, int paramInt1, int paramInt2, int paramInt3, int paramInt4)
	{
		// While an animation runs, layout passes are ignored so they do not snap children back to
		// their state positions.
		if(bAnimation == false)
		{
			layoutBySelf();
		}
	}

	protected void onMeasure(int paramInt1, int paramInt2)
	{
		int childCount = getChildCount();

		int maxWidth = 0;
		int maxHeight = 0;
		int i = 0;
		while (i < childCount)
		{
			View childAt = getChildAt(i);
			if (childAt == null)
			{
				maxWidth += measureNullChild(i);
				i += 1;
			}
			else if (childAt.getVisibility() == View.GONE)
			{
				i += getChildrenSkipCount(childAt, i);
				i += 1;
			}
			else
			{
				LayoutParams layoutParams = childAt.getLayoutParams();
				int maxChildWidth = childAt.getMeasuredWidth();
				// FILL_PARENT and MATCH_PARENT share one value; such a child is forced to the
				// screen width.
				if((layoutParams.width == LayoutParams.FILL_PARENT) || (layoutParams.width == LayoutParams.MATCH_PARENT))
				{
					maxChildWidth = mScreenWidth;
				}
				else
				{
					maxChildWidth = layoutParams.width;
					if (maxChildWidth == LayoutParams.WRAP_CONTENT)
					{
						// A wrap-content child is measured with the screen width as an upper bound
						// to learn its natural width; any other width is used as given, in pixels.
						childAt.measure(MeasureSpec.makeMeasureSpec(mScreenWidth, MeasureSpec.AT_MOST), paramInt2);
						maxChildWidth = childAt.getMeasuredWidth();
					}
					// The offset becomes the width of the last visible child that does not fill the parent.
					// That is how far child 2 slides.
					mMainOffsetPos = maxChildWidth;
					
				}
				int maxChildHeight = childAt.getMeasuredHeight();
				maxWidth = Math.max(maxWidth, maxChildWidth);
				maxHeight = Math.max(maxHeight, maxChildHeight);
				childAt.measure(MeasureSpec.makeMeasureSpec(maxChildWidth, MeasureSpec.EXACTLY), paramInt2);
				i += 1;
			}
		}
		setMeasuredDimension(resolveSize(maxWidth, paramInt1), resolveSize(maxHeight, paramInt2));
	}
	
	public void setInAnimation(boolean bValue)
	{
		bAnimation = bValue;
	}
	
	public void setMainState(int state)
	{
		// Only 0, 1 and 2 are accepted; STATE_MAIN_INIT and out-of-range values are ignored.
		// Children are placed again at once from their last measured sizes, without requesting a
		// new measure pass.
		if((STATE_MAIN_INIT < state) && (state <= STATE_MAIN_RIGHT))
		{
			mMainState = state;
			layoutBySelf();
		}
	}
}

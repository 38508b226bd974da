/*
 * A Gallery that pages between images and, for the selected XLCustomImageView, turns touch input
 * into zooming and panning of that view's matrix instead of paging. A touch listener set in the
 * two-argument constructor handles two-finger pinch, and a GestureDetector handles double tap.
 * onScroll decides on each move whether to pan the image or let Gallery scroll, and onTouchEvent
 * animates the image back into place on lift. A pinch or double tap sets mIsSmallScaling, which is
 * cleared after the lift; while it is set, onFling does not page. The screen size and the first,
 * final and next-page flags come from the setters and default to 0 and false, so they should be
 * set before gestures arrive.
 */
package com.cyvolio.fastpass.view;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.FloatMath;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Gallery;

public class XLCustomGallery extends Gallery {
	private static final String TAG = "XLCustomGallery";
	private XLCustomImageView mImgView;
	private GestureDetector mDetector;
	private int mScreenWidth;
	private int mScreenHeight;
	private Handler mHandler;
	/**
	 * True on the last page: onScroll blocks or absorbs further leftward drags, and on lift
	 * onTouchEvent snaps an unzoomed image's left edge back to 0.
	 */
	private boolean mIsFinal;
	private boolean mIsFirst;
	/**
	 * Read only together with mIsFinal. When both are set, dragging past the right edge on the
	 * last page slides the image instead of scrolling the Gallery.
	 */
	private boolean mHasNextPage;
	
	public XLCustomGallery(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public XLCustomGallery(Context context, AttributeSet attr) {
		super(context, attr);
		// Only this constructor creates the detector and the touch listener; the other
		// constructors leave mDetector null, and onTouchEvent checks for that.
		mDetector = new GestureDetector(new XLGestureDetectorListener());
		setOnTouchListener(new OnTouchListener() {

			// Zoom level captured at ACTION_DOWN and finger distance captured at the first
			// two-finger move; a basev of 0 means the reference distance is not yet captured.
			float basescale;
			float basev;

			@Override
			public boolean onTouch(View view, MotionEvent event) {
				// The cast expects every selected child to be an XLCustomImageView.
				mImgView = (XLCustomImageView) getSelectedView();
				if (mImgView != null) {
					if (event.getAction() == MotionEvent.ACTION_DOWN) {
						basev = 0;
						basescale = mImgView.getNewMatrixScale();
					}
					if (event.getAction() == MotionEvent.ACTION_MOVE) {
						if (event.getPointerCount() == 2) {
							// Marks a pinch in progress so that onFling will not turn this gesture
							// into a page change.
							mIsSmallScaling = true;
							mImgView.setIsTallAndScale();
							// pinch zoom: scale relative to the first finger distance
							float x = event.getX(0) - event.getX(1);
							float y = event.getY(0) - event.getY(1);
							float v = FloatMath.sqrt(x * x + y * y);
							if (basev == 0) {
								basev = v;
							} else {
								// Example: fingers start 200 px apart at scale 1.5 and move to 300
								// px apart, so s = 1.5 and the requested scale is 2.25;
								// doBigOrSmall then clamps it to its min and max.
								float s = v / basev;
								// x + getX(1) equals getX(0) and y + getY(1) equals getY(0), so
								// the pivot is the first finger's position.
								mImgView.doBigOrSmall(basescale * s, x+ event.getX(1), y+ event.getY(1));
							}
						}
					}
				}

				// Returning false lets the event reach onTouchEvent, so the Gallery and the
				// double-tap detector still see it.
				return false;
			}
		});
	}

	public XLCustomGallery(Context context) {
		super(context);
	}

	/**
	 * True when the finger moved right or stayed still, which onFling maps to DPAD_LEFT.
	 */
	private boolean toLeft(MotionEvent e1, MotionEvent e2) {
		if ((e2.getX() - e1.getX()) >= 0) {
			return true;
		} else {
			return false;
		}
	}
	
	public boolean ismIsFinal() {
		return mIsFinal;
	}

	public boolean ismIsFirst() {
		return mIsFirst;
	}

	private boolean mIsSmallScaling = false;

	/**
	 * Replaces Gallery's free fling with a single key step, so a fling moves exactly one item.
	 * During a pinch or double tap it returns false and the fling is dropped.
	 */
	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		if (!mIsSmallScaling) {
			if (toLeft(e1, e2)) {
				onKeyDown(KeyEvent.KEYCODE_DPAD_LEFT, null);
			} else {
				onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, null);
			}

			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Per scroll step, chooses between panning the image inside the selected view and passing the
	 * step to Gallery to move between pages. distanceX > 0 means the finger moved left, because
	 * GestureDetector reports old minus new position. Always returns false.
	 */
	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		
		mImgView = (XLCustomImageView) getSelectedView();
		if (mImgView != null) {
			Matrix matrix = mImgView.getImgMatrix();
			float[] values = new float[9];
			matrix.getValues(values);

			// The displayed size uses only the user zoom (mNewMatrix scale) times the image size
			// given to the view.
			float width = mImgView.getMImgWidth()
					* mImgView.getNewMatrixScale();
			float height = mImgView.getMImgHeight()
					* mImgView.getNewMatrixScale();
			if ((int) width <= mScreenWidth) {
				// the picture is not wider than the screen.
				if (height / width > 2.0f) {
					if (Math.abs(distanceX) < mScreenWidth / 6) {
						// Animated over 220 ms at five times the step. For example, a finger move
						// of 10 px upward (distanceY 10) moves the image 50 px up.
						mImgView.postTranslateAverage(distanceY * -5f, 220);
					} else {
						// On the first page, a rightward drag on an unzoomed image moves the image
						// itself instead of asking Gallery for a previous item.
						if (mIsFirst && distanceX < 0
								&& mImgView.ismIsOriginal()) {
							mImgView.postTran(-distanceX, 0);
						} else if (mIsFinal && distanceX > 0) {
							// the last page does not scroll further
						} else {
							super.onScroll(e1, e2, distanceX, distanceY);
						}
					}
				} else {
					if (mIsFirst && distanceX < 0 && mImgView.ismIsOriginal()) {
						mImgView.postTran(-distanceX, 0);
					} else if (mIsFinal && distanceX > 0) {
						if (mImgView.ismIsOriginal()) {
							mImgView.postTran(-distanceX, 0);
						}
					} else {

						super.onScroll(e1, e2, distanceX, distanceY);
					}
				}
			} else {
				// The image is wider than the screen. Its left edge is the matrix X translation
				// and its right edge is left + width.
				float pic_left_position = values[Matrix.MTRANS_X];
				float pic_right_position = pic_left_position + width;
				Rect gallery_rect = new Rect();
				// Screen position of the selected view; a left edge above 0 means the Gallery is
				// partway between items.
				mImgView.getGlobalVisibleRect(gallery_rect);
				if (distanceX > 0) {
					// The Gallery is already shifted, so it keeps scrolling to finish or undo the
					// page move before the image pans.
					if (gallery_rect.left > 0) {
						super.onScroll(e1, e2, distanceX, distanceY);
					} else if (pic_right_position < mScreenWidth) {
						// With the image's right edge already on screen, the drag normally pages
						// onward. On the last page with a next page and a non-default image, the
						// image slides over 200 ms until its right edge meets the screen edge.
						if (!mIsFinal || mImgView.ismIsDefault() || !mHasNextPage) {
							super.onScroll(e1, e2, distanceX, distanceY);
						} else {
							mImgView.postTranslateAverageX(mScreenWidth
									- pic_right_position, 200);
						}
					} else {

						// Unzoomed tall image: small horizontal steps become animated vertical
						// pans of three times the step over 250 ms; larger steps pan both axes.
						if (mImgView.getIsTallAndNotScale()) {

							if (Math.abs(distanceX) < mScreenWidth / 6) {
								mImgView.postTranDuration(0.0f, -distanceY * 3,
										250);
							} else {
								mImgView.postTran(-distanceX, -distanceY);
							}

						} else {
							mImgView.postTran(-distanceX, -distanceY);
						}
					}
				} else if (distanceX < 0) {
					if (gallery_rect.right < mScreenWidth) {
						// Example: on a 1080 px screen the threshold is 864. On the last page with
						// a next page, a view whose right edge is left of 864 slides back to the
						// screen edge.
						if ((gallery_rect.right) < mScreenWidth * (4) / 5 && mIsFinal
								&& !mImgView.ismIsDefault() && mHasNextPage) {
							mImgView.postTranslateAverageX(mScreenWidth
									- gallery_rect.right, 200);

						} else {
							super.onScroll(e1, e2, distanceX, distanceY);
						}
						
						
					} else if (pic_left_position > 0) {

						// The image's left edge is already on screen, so further rightward drags
						// go to Gallery to move to the previous item.
						super.onScroll(e1, e2, distanceX, distanceY);
					} else {
						if (mImgView.getIsTallAndNotScale()) {

							if (Math.abs(distanceX) < mScreenWidth / 6) {
								mImgView.postTranDuration(0.0f, -distanceY * 3,
										250);
							} else {
								mImgView.postTran(-distanceX, -distanceY);
							}

						} else {
							mImgView.postTran(-distanceX, -distanceY);
						}
					}
				}

			}
		}
		return false;
	}
	
	
	/**
	 * Feeds every event to the double-tap detector, then lets Gallery handle it. On ACTION_UP it
	 * first settles the selected image: oversize images are animated so their edges meet the
	 * screen, and others zoom back to the default scale.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {

		if (mDetector != null) {
			mDetector.onTouchEvent(event);
		}

		switch (event.getAction()) {
		case MotionEvent.ACTION_UP:
			// A finger lift ends a pinch or double tap, and flings may page again once the
			// Gallery has handled the lift.
			View view = getSelectedView();
			if (view != null && view instanceof XLCustomImageView) {
				mImgView = ((XLCustomImageView) view);
				float width = mImgView.getNewMatrixScale()
						* mImgView.getMImgWidth();
				float height = mImgView.getNewMatrixScale() * mImgView.getMImgHeight();
				// Oversize means wider than the screen minus a 50 px margin, or taller than the
				// screen. For example, on a 1080 px screen an image 1040 px wide counts as
				// oversize.
				if ((int) width > (mScreenWidth - 50)
						|| (int) height > mScreenHeight) {

					float[] values = new float[9];
					mImgView.getImgMatrix().getValues(values);
					float pic_top_position = values[Matrix.MTRANS_Y];

					float pic_bottom_position = pic_top_position + height;
					float pic_left_position = values[Matrix.MTRANS_X];
					float pic_right_position = pic_left_position + width;

					if (mIsFirst
							&& mImgView.ismIsOriginal()
							&& (height / width) < 2.0f
							&& pic_right_position > mScreenWidth) {
						System.out.println("ic_right_position>mScreenWidth");
						// -(right - width) is -left, so this puts the left edge at x = 0.
						mImgView.postTranslateAverageX(
								-(pic_right_position - width), 200);
					} else if (mIsFirst && mImgView.ismIsOriginal()
							&& (height / width) >= 2.0f) {
						mImgView.postTranslateAverageX(
								-(pic_right_position - width), 200);
						// If there is a gap above a tall image, its top moves to 0; if there is a
						// gap below, its bottom moves to the screen bottom.
						if (pic_top_position > 0.0f
								&& pic_bottom_position > mScreenHeight) {
							mImgView.postTranslateAverage(-pic_top_position,
									250);
						}
						if (pic_top_position < 0.0f
								&& pic_bottom_position < mScreenHeight) {
							mImgView.postTranslateAverage(
									mScreenHeight - pic_bottom_position, 250);
						}
					} else if (mIsFinal && mImgView.ismIsOriginal()
							&& pic_left_position < 0.0f) {
						// On the last page, an unzoomed image whose left edge is off screen slides
						// back so that the left edge sits at 0.
						mImgView.postTranslateAverageX(-pic_left_position, 200);
					} else if (pic_left_position > 0.0f
							&& pic_right_position > mScreenWidth) {
						// There is a gap at the left while the image still overflows on the right,
						// so the left edge is aligned to 0.
						mImgView.postTranslateAverageX(-pic_left_position, 200);
						if (pic_top_position > 0.0f
								&& pic_bottom_position > mScreenHeight) {
							mImgView.postTranslateAverage(-pic_top_position,
									250);
						}
						if (pic_top_position < 0.0f
								&& pic_bottom_position < mScreenHeight) {
							mImgView.postTranslateAverage(
									mScreenHeight - pic_bottom_position, 250);
						}
					} else if (height > mScreenHeight) {

						// The image is taller than the screen, so any gap at the top or bottom is
						// closed.
						System.out.println("height>mScreenHeight"
								+ " pic_top_position = " + pic_top_position);
						if (pic_top_position > 0.0f) {
							mImgView.postTranslateAverage(-pic_top_position,
									250);
						}
						if (pic_bottom_position < mScreenHeight) {
							mImgView.postTranslateAverage(
									mScreenHeight - pic_bottom_position, 250);
						}
					} else if (pic_top_position < 0.0f) {
						// The image fits vertically but sits partly above the top; this moves it
						// down to top 0.
						mImgView.postTranslateAverage(-pic_top_position, 250);
					} else if (pic_bottom_position > mScreenHeight) {
						mImgView.postTranslateAverage(mScreenHeight
								- pic_bottom_position, 250);
					}
				} else {
					// the whole picture fits on the screen: restore the default scale
					mImgView.doBigOrSmall(mImgView.getmDefaultScale(),
							mScreenWidth / 2, mScreenHeight / 2, 200);
				}
			}
			break;
		default:
			break;
		}

		boolean handled = super.onTouchEvent(event);
		// Cleared after super.onTouchEvent, so a fling detected on this same lift still sees the
		// pinch flag and is ignored.
		if (event.getAction() == MotionEvent.ACTION_UP) {
			mIsSmallScaling = false;
		}
		return handled;
	}

	public void setHandler(Handler mHandler) {
		this.mHandler = mHandler;
	}

	/**
	 * Set the Screen width and height
	 * 
	 * @param width
	 * @param height
	 */
	public void setScreenSize(int width, int height) {
		// onScroll and onTouchEvent use these as the screen bounds; until they are set, both are
		// 0.
		mScreenWidth = width;
		mScreenHeight = height;
	}
	
	/**
	 * Set the flag to judge if it is already the last page.
	 * 
	 * @param is
	 */
	public void setmIsFinal(boolean is) {
		this.mIsFinal = is;
	}

	/**
	 * Set the flag to judge if it is already the first page.
	 * 
	 * @param is
	 */
	public void setmIsFirst(boolean is) {
		this.mIsFirst = is;
	}
	
	/**
	 * Set whether a next page exists.
	 * 
	 * @param flag
	 */
	public void setmHasNextPage(boolean flag) {
		mHasNextPage = flag;
	}
	
	/**
	 * Only double tap has an effect; a confirmed single tap is consumed with no action.
	 */
	private class XLGestureDetectorListener extends GestureDetector.SimpleOnGestureListener {

		@Override
		public boolean onDoubleTap(MotionEvent ie) {
			View view = getSelectedView();
			if (view != null) {
				mImgView = ((XLCustomImageView) view);
				mIsSmallScaling = true;
				// Clears the image's original and tall-unzoomed state, so the first-page and
				// last-page rules for unzoomed images stop applying to it.
				mImgView.setIsTallAndScale();
				// toggle between the fit scale and the maximum scale
				if (mImgView.getNewMatrixScale() > mImgView.getMScale()) {
					mImgView.doBigOrSmall(mImgView.getMScale(),
							mScreenWidth / 2, mScreenHeight / 2, 200);
				} else {
					mImgView.doBigOrSmall(mImgView.mMaxScale,
							mScreenWidth / 2, mScreenHeight / 2, 200);
				}
			}
			return true;
		}

		@Override
		public boolean onSingleTapConfirmed(MotionEvent e) {

			return true;
		}

	}
}

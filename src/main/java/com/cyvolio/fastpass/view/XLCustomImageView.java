/*
 * An ImageView whose displayed matrix is a base matrix followed by a user matrix, mNewMatrix,
 * which every zoom and pan change edits. setImageBitmap picks a starting scale from the image and
 * screen sizes passed in through the constructor or setters, so those must be set first; it also
 * records the default, minimum and maximum scales. doBigOrSmall clamps a scale, applies it around
 * a pivot and recentres with center(), while postTran shifts the image. The timed variants post
 * Runnables on a Handler made with the view, and each run applies a share of the change until the
 * duration runs out.
 */
package com.cyvolio.fastpass.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.os.Handler;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * 画图的View
 * 
 */
public class XLCustomImageView extends ImageView {
	private static final String TAG = "XLCustomImageView";

	static final float SCALE_RATE = 1.25f;
	protected Bitmap mBitmap;
	
	/**
	 * 原始图像的宽、高
	 */
	protected int mWidth = -1, mHeight = -1;
	
	/**
	 * Upper bound for doBigOrSmall. setImageBitmap sets it to 10 for images at least twice as tall
	 * as wide and to 4 otherwise; the gallery reads it on double tap.
	 */
	public float mMaxScale = 4f;
	
	/**
	 * 没有缩放过之前按宽、或高缩放的比例
	 */
	private float mWFloat, mHFloat, mMinScale, mScale;
	
	/**
	 * Image size in pixels as given by the caller; every scale choice uses this instead of the
	 * bitmap's own size.
	 */
	private int mImgWidth, mImgHeight;
	
	private int mScreenWidth, mScreenHeight;
	
	/**
	 * mMatrix is the base, mNewMatrix collects zoom and pan, and mDisMatrix holds their product as
	 * returned by getImgMatrix.
	 */
	private Matrix mMatrix = new Matrix();
	private Matrix mNewMatrix = new Matrix();
	private Matrix mDisMatrix = new Matrix();
	private float[] mValueArray = new float[9];
	/**
	 * True for a tall image that has not been pinched or double-tapped yet; setIsTallAndScale
	 * clears it.
	 */
	private boolean isTallAndNotScale;
	private Handler mHandler = new Handler();
	
	/**
	 * True after setImageBitmap until the first pinch or double tap.
	 */
	private boolean mIsOriginal = true;
	
	private float mDefaultScale;
	
	private boolean isTallPic;
	/**
	 * Set from outside; the gallery's last-page rules treat a default image as always allowed to
	 * page.
	 */
	private boolean mIsDefault;
	public boolean ismIsDefault() {
		return mIsDefault;
	}

	public void setIsDefault(boolean mIsDefault) {
		this.mIsDefault = mIsDefault;
	}

	public XLCustomImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		// With the MATRIX scale type, setImageMatrix alone controls where the bitmap is drawn.
		setScaleType(ScaleType.MATRIX);
	}

	public XLCustomImageView(Context context) {
		super(context);
		
		setScaleType(ScaleType.MATRIX);
	}

	public XLCustomImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
		setScaleType(ScaleType.MATRIX);
	}
	
	public XLCustomImageView(Context context, int imgWidth, int imgHeight, int screenWidth, int screenHeight) {
		super(context);
		
		mImgWidth = imgWidth;
		mImgHeight = imgHeight;
		mScreenWidth = screenWidth;
		mScreenHeight = screenHeight;
		
		setScaleType(ScaleType.MATRIX);
	}
	
	
	
	/**
	 * On each axis, centres the image when it is smaller than the screen, and otherwise closes any
	 * gap at an edge. Example: an image 600 px wide on a 1080 px screen with its left edge at 100
	 * gives deltaX = 240 - 100 = 140.
	 */
	protected void center() {
		if (mBitmap == null) {
			return;
		}

		Matrix m = getImgMatrix();
		
		// Bitmap bounds mapped through the full matrix give the on-screen rectangle.
		RectF rect = new RectF(0, 0, mBitmap.getWidth(), mBitmap.getHeight());
		m.mapRect(rect);

		float height = rect.height();
		float width = rect.width();
		
		float deltaX = 0, deltaY = 0;
		if (width < mScreenWidth) {
			deltaX = (mScreenWidth - width) / 2 - rect.left;
		} else if (rect.left > 0) {
			deltaX = -rect.left;
		} else if (rect.right < mScreenWidth) {
			deltaX = mScreenWidth - rect.right;
		}
		
		if (height < mScreenHeight) {
			deltaY = (mScreenHeight - height) / 2 - rect.top;
		} else if (rect.top > 0) {
			deltaY = -rect.top;
		} else if (rect.bottom < mScreenHeight) {
			deltaY = mScreenHeight - rect.bottom;
		}
		
		postTran(deltaX, deltaY);
		
		setImageMatrix(getImgMatrix());
	}
	
	/**
	 * Scale the image to @param scale around the point (px, py)
	 * 
	 * @param scale
	 * @param px
	 * @param py
	 */
	protected void doBigOrSmall(float scale, float px, float py) {
		// change scale, then change px py.
		if (scale > mMaxScale) {
			scale = mMaxScale;
		} else if (scale < mMinScale) {
			scale = mMinScale;
		}

		// Matrix scales multiply, so post-scaling by target over current yields the target; for
		// example, going from 2 to 3 posts 1.5.
		float sc = scale / getNewMatrixScale();
		
		mNewMatrix.postScale(sc, sc, px, py);
		
		setImageMatrix(getImgMatrix());
		center();
	}
	
	/**
	 * Interpolates linearly from the current scale to toScale over time ms and re-posts itself
	 * until the elapsed time reaches time. The last frame therefore lands on toScale after
	 * clamping; for example, going from 1 to 2 over 200 ms gives 1.25 at 50 ms.
	 */
	protected void doBigOrSmall(float toScale, final float px,
			final float py, final float time) {
		final float speed = (toScale - getNewMatrixScale()) / time;
		final float old_scale = getNewMatrixScale();

		final long start_now = System.currentTimeMillis();
		mHandler.post(new Runnable() {

			@Override
			public void run() {
				long now = System.currentTimeMillis();
				float real_time = Math.min(time, now - start_now);
				float tran_length = old_scale + speed * real_time;
				doBigOrSmall(tran_length, px, py);

				if (real_time < time)
					mHandler.post(this);
			}
		});
	}
	
	/**
	 * Works like doBigOrSmall, but also stores the chosen scale as mDefaultScale and sets the
	 * zoom-out floor: 70% of that scale, or mHFloat for a tall unzoomed image. Clamping here uses
	 * the previous mMinScale, which setImageBitmap resets to 0.
	 */
	protected void doBigOrSmallFirst(float scale, float px, float py) {
		if (scale > mMaxScale) {
			scale = mMaxScale;
		} else if (scale < mMinScale) {
			scale = mMinScale;
		}
		mDefaultScale = scale;
		if(!isTallAndNotScale){
			mMinScale = 0.7f*scale;
		}else{
			mMinScale = mHFloat;
		}
		float sc = scale / getNewMatrixScale();
		
		mNewMatrix.postScale(sc, sc, px, py);
		
		setImageMatrix(getImgMatrix());
		center();
	}
	
	/**
	 * Returns the shared mDisMatrix, which is refilled on each call, so a returned reference
	 * changes along with later calls.
	 */
	protected Matrix getImgMatrix() {
		mDisMatrix.set(mMatrix);
		
		mDisMatrix.postConcat(mNewMatrix);
		
		return mDisMatrix;
	}

	public boolean getIsTallAndNotScale() {
		return isTallAndNotScale;
	}

	public float getMImgHeight() {
		return mImgHeight;
	}

	public float getMImgWidth() {
		return mImgWidth;
	}

	public float getMScale() {
		return mScale;
	}

	/**
	 * Reads only MSCALE_X; this equals the zoom because mNewMatrix only ever receives uniform
	 * scales and translations.
	 */
	protected float getNewMatrixScale() {
		return getScale(mNewMatrix);
	}

	protected float getScale(Matrix matrix) {
		return getValue(matrix, Matrix.MSCALE_X);
	}

	protected float getValue(Matrix matrix, int whichValue) {
		matrix.getValues(mValueArray);
		
		return mValueArray[whichValue];
	}
	
	public float getmDefaultScale() {
		return mDefaultScale;
	}
	
	public boolean ismIsOriginal() {
		return mIsOriginal;
	}

	/**
	 * The part of the running timed translation already applied. postTranDuration and the two
	 * Average methods share these fields and reset them when they start.
	 */
	float post_tran_tmp_y = 0;
	float post_tran_tmp_x = 0;

	/**
	 * post a translate message in Imageview
	 * 
	 * @param randx
	 *            delta X
	 * @param rand_y
	 *            delta Y
	 * 
	 */
	protected void postTran(float randx, float rand_y) {
		mNewMatrix.postTranslate(randx, rand_y);
		setImageMatrix(getImgMatrix());

	}
	/**
	 * Translate the image evenly over the given time
	 * 
	 * @param randx
	 *            delta X
	 * @param rand_y
	 *            delta Y
	 * @param time
	 *            duration in milliseconds
	 * 
	 */
	protected void postTranDuration(float randx, float rand_y,
			final float time) {
		// Each frame applies only the growth since the last frame: target times elapsed fraction,
		// minus what was already applied.
		post_tran_tmp_y = 0;
		post_tran_tmp_x = 0;
		final float post_tran_to_y = rand_y;
		final float speedPerMilliSecond_y = post_tran_to_y / time;

		final float post_tran_to_x = randx;
		final float speedPerMilliSecond_x = post_tran_to_x / time;
		final long start = System.currentTimeMillis();
		mHandler.post(new Runnable() {

			@Override
			public void run() {

				long now = System.currentTimeMillis();
				float real_time = Math.min(time, now - start);
				// Example: 300 px over 250 ms is 1.2 px per ms. At 100 ms the total is 120; if 80
				// was already applied, this frame moves 40.
				float post_tran_y = speedPerMilliSecond_y * real_time
						- post_tran_tmp_y;
				float post_tran_x = speedPerMilliSecond_x * real_time
						- post_tran_tmp_x;
				postTran(post_tran_x, post_tran_y);
				post_tran_tmp_y = speedPerMilliSecond_y * real_time;
				post_tran_tmp_x = speedPerMilliSecond_x * real_time;
				if (real_time < time) {
					mHandler.post(this);
				}
			}
		});
	}
	
	/**
	 * Vertical-only form of postTranDuration over cost_Time ms, using post_tran_tmp_y.
	 */
	protected void postTranslateAverage(float post_tran_to_y,
			final float cost_Time) {
		post_tran_tmp_y = 0;
		final float speedPerMilliSecond = post_tran_to_y / cost_Time;
		final long start = System.currentTimeMillis();
		mHandler.post(new Runnable() {

			@Override
			public void run() {
				long now = System.currentTimeMillis();
				float real_time = Math.min(cost_Time, now - start);
				float post_tran = speedPerMilliSecond * real_time - post_tran_tmp_y;

				postTran(0, post_tran);
				post_tran_tmp_y = speedPerMilliSecond * real_time;
				if (real_time < cost_Time) {
					mHandler.post(this);
				}
			}
		});

	}
	
	/**
	 * Horizontal-only form of postTranDuration over cost_Time ms, using post_tran_tmp_x.
	 */
	protected void postTranslateAverageX(float post_tran_to_x,
			final float cost_Time) {
		post_tran_tmp_x = 0;
		final float speedPerMilliSecond = post_tran_to_x / cost_Time;
		final long start = System.currentTimeMillis();
		mHandler.post(new Runnable() {

			@Override
			public void run() {
				long now = System.currentTimeMillis();
				float real_time = Math.min(cost_Time, now - start);
				float post_tran = speedPerMilliSecond * real_time
						- post_tran_tmp_x;

				postTran(post_tran, 0);
				post_tran_tmp_x = speedPerMilliSecond * real_time;
				if (real_time < cost_Time) {
					mHandler.post(this);
				}
			}
		});

	}

	/**
	 * Resets the view to its original, unzoomed state and picks the starting zoom. Tall images are
	 * fitted to the screen width and anchored at the top; other images use mScale to fit entirely,
	 * except small images whose mScale would exceed 10, which stay at 1.
	 */
	@Override
	public void setImageBitmap(Bitmap bm) {
		super.setImageBitmap(bm);
		mIsOriginal = true;
		
		mBitmap = bm;
		// Reset to 0 so that the first clamp in doBigOrSmallFirst has no lower floor.
		mMinScale = 0f;
		
		// Needs the image and screen sizes set beforehand; an image width of 0 makes the integer
		// ratio below throw ArithmeticException.
		mWFloat = (float) mScreenWidth / mImgWidth;
		mHFloat = (float) mScreenHeight / mImgHeight;
		mScale = Math.min(mWFloat, mHFloat);
		// Integer division: 1999 / 1000 is 1, so here an image is tall only if its height is at
		// least twice its width.
		if (mImgHeight / mImgWidth >= 2) {
			isTallAndNotScale = true;
			mMaxScale = 10f;
		}else {
			isTallAndNotScale = false;
			mMaxScale = 4f;
		}

		// 1. TALL PICTURE IS MORE THAN SAME WIDTH
		if (mImgWidth > mScreenWidth && mImgHeight > mScreenHeight) {
			// 1.1 is tall picture
			if ((mImgHeight / mImgWidth) > 2) {
				doBigOrSmallFirst((float) mScreenWidth / mImgWidth,
						mScreenWidth / 2, 0);
			}
			// 1.2 IS not tall picture
			else {
				doBigOrSmallFirst(mScale, mScreenWidth / 2f,
						mScreenHeight / 2f);
			}
		}
		// 2. if the picture width and height is less than screen, then
		// enlarge the picture.
		else if (mImgWidth < mScreenWidth && mImgHeight < mScreenHeight
				&& mScale > 10.0f) {
			// 2.1 picture is tall picture
			if ((mImgHeight / mImgWidth) > 2) {
				doBigOrSmallFirst((float) mScreenWidth / mImgWidth,
						mScreenWidth / 2, 0);
			}
			// 2.2 picture is not tall picture
			else {
				// (new matrix scale / original matrix scale) = postscale
				doBigOrSmallFirst(1.0f, mScreenWidth / 2f,
						mScreenHeight / 2f);
			}
		}
		// 3. picture height is less than screen but picture width is more
		// than screen
		else if (mImgHeight < mScreenHeight && mImgWidth > mScreenWidth) {
			if ((mImgHeight / mImgWidth) > 2) {
				doBigOrSmallFirst((float) mScreenWidth / mImgWidth,
						mScreenWidth / 2, 0);
			}else{
				doBigOrSmallFirst(mScale, mScreenWidth / 2,
						(mScreenHeight - mImgHeight) / 2f);
			}
			
		}
		// 4. picture height is more than screen but picture width is less
		// than screen
		else if (mImgWidth < mScreenWidth && mImgHeight > mScreenHeight) {
			if ((mImgHeight / mImgWidth) > 2) {
				doBigOrSmallFirst((float) mScreenWidth / mImgWidth,
						mScreenWidth / 2, 0);
			}else{
				doBigOrSmallFirst(mScale,
						(mScreenWidth - mImgWidth) / 2, mScreenHeight / 2f);
			}
			
		}
		// 5. normal picture, otherwise
		else {
			// 5.1 if is tall picture
			if ((mImgHeight / mImgWidth) > 2) {
				doBigOrSmallFirst((float) mScreenWidth / mImgWidth,
						mScreenWidth / 2, 0);
				
			} else {
				doBigOrSmallFirst(mScale, mScreenWidth / 2, mScreenHeight
						/ 2);

			}
		}
	}
	
	/**
	 * Called by the gallery on a pinch or double tap, which ends the untouched state the gallery
	 * checks through ismIsOriginal and getIsTallAndNotScale.
	 */
	public void setIsTallAndScale() {
		isTallAndNotScale = false;
		mIsOriginal = false;
	}
	
	public void setMImgHeight(int mImgHeight) {
		this.mImgHeight = mImgHeight;
	}

	public void setMImgWidth(int mImgWidth) {
		this.mImgWidth = mImgWidth;
	}
	
	public void setScreenHeight(int h) {
		this.mScreenHeight = h;
	}
	
	public void setScreenWidth(int w) {
		this.mScreenWidth = w;
	}
}

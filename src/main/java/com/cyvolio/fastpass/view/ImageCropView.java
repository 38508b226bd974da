/*
 * A custom View that shows a picture under a fixed overlay, lets the user pan, pinch-zoom and
 * rotate it, then crops the square around a central circle and writes that square to two PNG
 * files. On first layout, initView measures the view, places the circle, builds the overlay with
 * createAlbumTemplate and loads the file passed to setAvatarSource; onDraw retries the load while
 * no bitmap exists. Touch and rotation update mStartX/mStartY, the picture's top-left in view
 * pixels, and mMatrixScale, and re-clamp the position so the picture still covers the circle's
 * bounding square. mImgOriginal is the fitted base bitmap and mImgNow the displayed one derived
 * from it. saveAvatar recycles every bitmap and sets bSave, after which the view draws nothing.
 */
package com.cyvolio.fastpass.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.FloatMath;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;

import com.cyvolio.fastpass.R;
import com.cyvolio.fastpass.utils.Configs;
import com.cyvolio.fastpass.utils.UtilAndroid;
import com.cyvolio.fastpass.utils.UtilUI;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class ImageCropView extends View {

	private static final String TAG = "ImageCropView";
	
	private Context mContext = null;
	private int mWidth = 0;
	private int mHeight = 0;
	
	/**
	 * Full-view overlay drawn at (0,0) above the picture; its alpha-0 pixels are the window
	 * through which the picture shows.
	 */
	private Bitmap mImgTemplate = null;
	/**
	 * Base bitmap after sampling and fit scaling, and at zoom 1 also after rotation; every zoom
	 * step and zoomed rotation is rebuilt from it, so it must stay alive while mImgNow is derived
	 * from it.
	 */
	private Bitmap mImgOriginal = null;
	/**
	 * Bitmap actually drawn; it can be the same object as mImgOriginal, which is why each recycle
	 * first compares the two references.
	 */
	private Bitmap mImgNow = null;
	
	/**
	 * Circle centre and radius in view pixels, fixed in initView; every clamp and the crop use the
	 * square whose top-left is (mCircleX - mRadius, mCircleY - mRadius) and whose side is 2 *
	 * mRadius.
	 */
	private int mCircleX = 0;
	private int mCircleY = 0;
	private int mRadius = 0;
	
	private Paint mPaint = null;
	
	/**
	 * Gesture state: DRAG on the first finger down, ZOOM on a second finger down, NONE when any
	 * finger lifts.
	 */
	private int mViewMode = MODE_NONE;
	private static final int MODE_NONE = 1010;
	private static final int MODE_DRAG = 1011;
	private static final int MODE_ZOOM = 1012;
	/**
	 * Makes initView run its body once, although onLayout calls it on every layout pass.
	 */
	private boolean mbInitView = false;
	
	/**
	 * Records which side the fit step matched to the view; checkCanZoom caps enlargement on that
	 * side, and a rotation while zoomed swaps it.
	 */
	private int mScaleMode = SCALE_MODE_NONE;
	private static final int SCALE_MODE_NONE = 1020;//哪一边没有超出
	private static final int SCALE_MODE_WIDTH = 1021;//宽度 充满
	private static final int SCALE_MODE_HEIGHT = 1022;//高度 充满
	
	private Bitmap mImgTips = null;
	
	/**
	 * Rotation applied on top of mMatrixScale while zoomed; a rotation at zoom exactly 1 resets it
	 * to 0.
	 */
	private int mRotateDegreee = 0;//0, 90, 180, 270
	
	/**
	 * Rotation baked into mImgOriginal by a rotation at zoom exactly 1; it steps through 0, 90,
	 * 180 and 270.
	 */
	private int mNonZoomDegress = 0;
	
	//drag
	private float mStartX = 0;
	/**
	 * mStartX/mStartY are the top-left of mImgNow in view coordinates; onDraw draws it there.
	 */
	private float mStartY = 0;
	
	/**
	 * Cached size of mImgNow, refreshed after each bitmap replacement; saveAvatar treats a zero
	 * here as nothing to crop.
	 */
	private float mNowBmpWidth = 0;
	private float mNowBmpHeight = 0;
	
	//zoom
	private float mMatrixScale = 1.0f;
	/**
	 * Cumulative zoom relative to mImgOriginal; each accepted pinch step multiplies it by 1.1 or
	 * 0.9, so one step in followed by one step out leaves 0.99, not 1, and the rotate methods then
	 * take their zoomed path.
	 */
	private float mLastX = 0;
	private float mLastY = 0;
	/**
	 * Finger spacing at the last accepted zoom step.
	 */
	private float mLastDistance = 0;
	/**
	 * Each step uses these fixed factors; the measured finger ratio only decides the direction.
	 */
	private static final double ZOOM_IN_SCALE = 1.1d;
	private static final double ZOOM_OUT_SCALE = 0.9d;
	
	private String mFilePath = null;
	
	/**
	 * bLoad stops loadPicture from decoding again once the file was found; bSave stops onDraw from
	 * drawing or reloading after saveAvatar has recycled the bitmaps.
	 */
	private boolean bLoad = false;
	private boolean bSave = false;
	
	/**
	 * Set while onTouchEvent handles an event; an event that arrives while it is set is ignored.
	 */
	private boolean mDispatchEvent = false;
	
	public ImageCropView(Context context) {
		this(context, null);
	}
	
	public ImageCropView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	
	public ImageCropView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mContext = context;
	}
	
	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		// getWidth and getHeight are only meaningful after layout, so setup happens here and not
		// in the constructor.
		super.onLayout(changed, left, top, right, bottom);
		
		initView();
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		// After saveAvatar every bitmap is recycled and nulled, so this skip keeps onDraw from
		// touching them or decoding again.
		if (!bSave) {
			// Covers a path given to setAvatarSource after the first layout.
			if (null == mImgNow) {
				loadPicture();
			}
			if (null != mImgNow) {
				// Picture first, overlay second, so the overlay's translucent area dims the
				// picture everywhere outside the window.
				canvas.drawBitmap(mImgNow, mStartX, mStartY, mPaint);
			}
			
			if (null != mImgTemplate) {
				canvas.drawBitmap(mImgTemplate, 0, 0, mPaint);
			}
		
			if (null != mImgTips) {
				final int maxOffset = 15;
				// Gap below the tips image is a quarter of the height the circle's diameter leaves
				// free, capped at 15 px; e.g. height 1600 and radius 330 give (1600 - 660) / 4 =
				// 235, so the gap is 15.
				final int circle = ((mHeight - mRadius*2)/4);
				final int offset = circle <= maxOffset ? circle : maxOffset;
				canvas.drawBitmap(mImgTips, (mWidth-mImgTips.getWidth())/2, mHeight-mImgTips.getHeight()-offset, mPaint);
			}
			
		}
		
	}
	
	private void initView() {
		if (!mbInitView) {
			mWidth = getWidth();
			mHeight = getHeight();
			mStartX = 0;
			mStartY = 0;
			
			mPaint = new Paint();
			mPaint.setAntiAlias(true);
			
			mViewMode = MODE_NONE;
			
			mCircleX = mWidth / 2;
			
			// 70 dp of margin on each side of the circle; if dpToPx gives 210 for a 1080-px-wide
			// view, mRadius = 540 - 210 = 330.
			final int width_row = 70;
			final int width = UtilAndroid.dpToPx(width_row, getContext());
			mRadius = mWidth / 2 - width;
			
			// Places the top of the circle a quarter of the free height below the top; with height
			// 1600 and radius 330, mCircleY = 330 + 235 = 565, so the circle spans rows 235 to
			// 895.
			mCircleY = mRadius + (mHeight-mRadius*2)/4;
			
			createAlbumTemplate();
			
			mImgTips = null;
			
			bSave = false;
			bLoad = false;
			// Must follow the assignments of mWidth and mHeight, since loadPicture divides by
			// them.
			loadPicture();
			
			mbInitView = true;
			mDispatchEvent = false;
		}
		
	}
	
	/**
	 * Fills a row-major pixel array (index mWidth * y + x) column by column. Outside the square of
	 * half-side num_1 around the centre every pixel is translucent black. Inside, white L-shaped
	 * brackets about 8 px thick and 30 px long sit at the four corners, a strip of about 4 px in
	 * color_tmp runs along each edge between them, and the rest is alpha 0, so the picture shows
	 * through. Every index stays in range because both loops run over the view's full width and
	 * height.
	 */
	private void createAlbumTemplate() {
		UtilAndroid.log(TAG, "start_time::" + System.currentTimeMillis() + "]");
		int[] data = new int[mWidth * mHeight];
		final int mWidthTmp = mWidth;
		final int mHeightTmp = mHeight;
		final int RadiusTmp = mRadius;
		int x = 0;
		int y = 0;
		
		// Values are ARGB; color_black has alpha 0, so its pixels are see-through, while
		// color_alpha is black at partial alpha.
		final int color_alpha = 0x77000000;//半透明遮罩
		final int color_black = 0x00000000;
		final int color_white = 0xFFFFFFFF;
		final int color_tmp = 0xFF317CD3;
		
		// With mRadius 330 the offsets are num_1 = 331, num_2 = 327, num_3 = 301 and num_4 = 323;
		// the bands between them set the thickness of the edge strips and brackets.
		int num_1 = RadiusTmp + 1;//边距
		int num_2 = num_1 - 4;//阴影
		int num_3 = num_1 - 30;
		int num_4 = num_1 - 8;
		
		for (x = 0; x < mWidthTmp; x++) {
			// Only columns within num_1 of the centre can hold frame pixels; the other columns
			// take the final else and are fully dimmed.
			if (mCircleX - num_1 < x && x <= mCircleX + num_1) {
							
				// Outermost columns of the square, about 4 px wide: white near the top and bottom
				// corners, color_tmp along the middle of the edge.
				if (x <= mCircleX - num_2) {
					//非阴影左部分
					for (y = 0; y < mHeightTmp; y++) {
						if (mCircleY - num_1 < y && y <= mCircleY + num_1) {
							if (y <= mCircleY - num_3) {
								data[mWidthTmp * y + x] = color_white;
							}else if(mCircleY - num_3 < y && y <= mCircleY + num_3) { 
								data[mWidthTmp * y + x] = color_tmp;
							}else if(mCircleY + num_3 < y) { 
								data[mWidthTmp * y + x] = color_white;
							}
						}else {
							//画照片外
							data[mWidthTmp * y + x] = color_alpha;
						}
					}
				}else if (mCircleX - num_2 < x && x <= mCircleX - num_4) {
					//阴影左部分
					for (y = 0; y < mHeightTmp; y++) {
						if (mCircleY - num_1 < y && y <= mCircleY + num_1) {
							if (y <= mCircleY - num_3) {
								data[mWidthTmp * y + x] = color_white;
							}else if(mCircleY - num_3 < y && y <= mCircleY + num_3) { 
								data[mWidthTmp * y + x] = color_black;
							}else if(mCircleY + num_3 < y) { 
								data[mWidthTmp * y + x] = color_white;
							}
						}else {
							data[mWidthTmp * y + x] = color_alpha;
						}
					}
				}else if (mCircleX - num_4 < x && x <= mCircleX - num_3) {
					//阴影左部分
					for (y = 0; y < mHeightTmp; y++) {
						if (mCircleY - num_1 < y && y <= mCircleY + num_1) {
							if (y <= mCircleY - num_4) {
								data[mWidthTmp * y + x] = color_white;
							}else if(mCircleY - num_4 < y && y <= mCircleY + num_4) {
								data[mWidthTmp * y + x] = color_black;
							}else if(mCircleY + num_4 < y) { 
								data[mWidthTmp * y + x] = color_white;
							}
						}else {
							data[mWidthTmp * y + x] = color_alpha;
						}
					}
				}else if (mCircleX - num_3 < x && x <= mCircleX + num_3) {
					//矩形框内的东西
					for (y = 0; y < mHeightTmp; y++) {
						if (mCircleY - num_1 < y && y <= mCircleY + num_1) {
							if (y <= mCircleY - num_2) {
								data[mWidthTmp * y + x] = color_tmp;
							}else if(mCircleY - num_2 < y && y <= mCircleY + num_2) {
								//透明可见
								data[mWidthTmp * y + x] = color_black;
							}else if(mCircleY + num_2 < y) { 
								data[mWidthTmp * y + x] = color_tmp;
							}
						}else {
							data[mWidthTmp * y + x] = color_alpha;
						}
					}
				}else if (mCircleX + num_3 < x && x <= mCircleX + num_4) {
					//阴影右部分
					for (y = 0; y < mHeightTmp; y++) {
						if (mCircleY - num_1 < y && y <= mCircleY + num_1) {
							if (y <= mCircleY - num_4) {
								data[mWidthTmp * y + x] = color_white;
							}else if(mCircleY - num_4 < y && y <= mCircleY + num_4) {
								data[mWidthTmp * y + x] = color_black;
							}else if(mCircleY + num_4 < y) { 
								data[mWidthTmp * y + x] = color_white;
							}
						}else {
							data[mWidthTmp * y + x] = color_alpha;
						}
					}
				}else if (mCircleX + num_4 < x && x <= mCircleX + num_2) {
					//阴影右部分
					for (y = 0; y < mHeightTmp; y++) {
						if (mCircleY - num_1 < y && y <= mCircleY + num_1) {
							if (y <= mCircleY - num_3) {
								data[mWidthTmp * y + x] = color_white;
							}else if(mCircleY - num_3 < y && y <= mCircleY + num_3) { 
								data[mWidthTmp * y + x] = color_black;
							}else if(mCircleY + num_3 < y) { 
								data[mWidthTmp * y + x] = color_white;
							}
						}else {
							//画照片外
							data[mWidthTmp * y + x] = color_alpha;
						}
					}
					
				}else {
					//非阴影右部分
					for (y = 0; y < mHeightTmp; y++) {
						if (mCircleY - num_1 < y && y <= mCircleY + num_1) {
							if (y <= mCircleY - num_3) {
								data[mWidthTmp * y + x] = color_white;
							}else if(mCircleY - num_3 < y && y <= mCircleY + num_3) { 
								data[mWidthTmp * y + x] = color_tmp;
							}else if(mCircleY + num_3 < y) { 
								data[mWidthTmp * y + x] = color_white;
							}
						}else {
							//画照片外
							data[mWidthTmp * y + x] = color_alpha;
						}
					}
				}
				
				
				
			}else {
				//画照片外
				for (y = 0; y < mHeightTmp; y++) {
					data[mWidthTmp * y + x] = color_alpha;
				}
			}
			
		}
		
		// Stride equals mWidth, matching the index formula used to fill the array.
		mImgTemplate = Bitmap.createBitmap(data, 0, mWidth, mWidth, mHeight, Bitmap.Config.ARGB_8888);
		UtilAndroid.log(TAG, "start_time::" + System.currentTimeMillis() + "]");
	}
	
	/**
	 * Builds an alternative overlay as nested squares around the centre: translucent black outside
	 * half-side mRadius + 1, an opaque white frame about 5 px wide inside that, and alpha 0 inside
	 * half-side mRadius - 4.
	 */
	private void createRectTemplate() {
		int[] data = new int[mWidth * mHeight];
		final int RadiusTmp = mRadius;
		int x = 0;
		int y = 0;
		
		final int color_black_alpha = 0x77000000;
		final int color_black_tmp = 0x00000000;
		final int color_white_alpha = 0xFFFFFFFF;
		
		for (x = 0; x < mWidth; x++) {
			for (y = 0; y < mHeight; y++) {
				
				if (mCircleX - RadiusTmp - 6 < x && x < mCircleX + RadiusTmp + 6
						&& mCircleY - RadiusTmp - 6 < y && y < mCircleY + RadiusTmp + 6
						) {
					
					if (mCircleX - RadiusTmp - 1 < x && x < mCircleX + RadiusTmp + 1
							&& mCircleY - RadiusTmp - 1 < y && y < mCircleY + RadiusTmp + 1
							) {
						
						if (mCircleX - RadiusTmp + 4 < x && x < mCircleX + RadiusTmp - 4
								&& mCircleY - RadiusTmp + 4 < y && y < mCircleY + RadiusTmp - 4
								) {
							data[mWidth * y + x] = color_black_tmp;
						}else {
							data[mWidth * y + x] = color_white_alpha;
						}
						
					}else {
						data[mWidth * y + x] = color_black_alpha;
					}
					
				}else {
					data[mWidth * y + x] = color_black_alpha;
				}
				
			}
		}
		
		mImgTemplate = Bitmap.createBitmap(data, 0, mWidth, mWidth, mHeight, Bitmap.Config.ARGB_8888);
	}
	
	/**
	 * Builds an alternative overlay from squared distances to the centre, so no square root is
	 * needed: alpha 0 inside mRadius - 25, an opaque white ring out to mRadius - 22, translucent
	 * white out to mRadius, and opaque white beyond.
	 */
	private void createCircleTemplate() {
		int[] data = new int[mWidth * mHeight];
		int x = 0;
		int y = 0;
		
		for (x = 0; x < mWidth; x++) {
			for (y = 0; y < mHeight; y++) {
				if (
						(mCircleX - x) * (mCircleX - x) + (mCircleY - y) * (mCircleY - y) < 
						mRadius * mRadius 
						)
				{
					
					if (
							(mCircleX - x) * (mCircleX - x) + (mCircleY - y) * (mCircleY - y) < 
							(mRadius - 22) * (mRadius - 22) 
							)
					{
						
						if (
								(mCircleX - x) * (mCircleX - x) + (mCircleY - y) * (mCircleY - y) < 
								(mRadius - 25) * (mRadius - 25) 
								)
						{
							
							//透明
							data[mWidth * y + x] = 0x00000000;
						}else {
							//白色
							data[mWidth * y + x] = 0xFFFFFFFF;
						}
					}else {
						//半透明
						data[mWidth * y + x] = 0xBBFFFFFF;
					}
					
				}else {
					//不透明白色
					data[mWidth * y + x] = 0xFFFFFFFF;
				}
			}
		}
		
		mImgTemplate = Bitmap.createBitmap(data, 0, mWidth, mWidth, mHeight, Bitmap.Config.ARGB_8888);
	}
	
	/**
	 * Does nothing without a path or once bLoad is set; if the file is missing bLoad stays false,
	 * so each later onDraw tries again and shows the toast again.
	 */
	private void loadPicture() {
		UtilAndroid.log(TAG, ("current time[" + System.currentTimeMillis() + "]!!"));
		if (null != mFilePath && !bLoad) {
			File file = new File(mFilePath);
			if (file.exists() && file.isFile()) {
				bLoad = true;
				BitmapFactory.Options options = new BitmapFactory.Options();
				// First pass reads only the image size; it returns no bitmap.
				options.inJustDecodeBounds = true;
				
				mImgOriginal = BitmapFactory.decodeFile(mFilePath, options);
				
				final int xMax = mWidth;
				final int yMax = mHeight;
				final int xValue = options.outWidth;
				final int yValue = options.outHeight;
				options.inJustDecodeBounds = false;
				// Integer ratios of image size to view size choose the sample size; e.g. a 4000 x
				// 3000 image in a 1080 x 1920 view gives 3 and 1, so 3 is requested, and an image
				// smaller than the view gives 0, raised to 1.
				final int resultX = xValue / xMax;
				final int resultY = yValue / yMax;
				final int scale = resultX >= resultY ? resultX : resultY;
				options.inSampleSize = scale < 1 ? 1 : scale;
				mImgOriginal = BitmapFactory.decodeFile(mFilePath, options);
				
				if (null != mImgOriginal) {
					final int width = mImgOriginal.getWidth();
					final int height = mImgOriginal.getHeight();
					
					// The smaller ratio fits the whole bitmap inside the view; e.g. 1333 x 1000 in
					// 1080 x 1920 gives 0.81 and 1.92, so 0.81 wins, the width fills the view, and
					// mStartY centres the 810-px height at 555.
					float fScale1 = (float) xMax / width;
					float fScale2 = (float) yMax / height;
					
					float fMinScale = fScale1 > fScale2 ? fScale2 : fScale1;
					
					float fScaleX = 1;
					float fScaleY = 1;
					
					// fMinScale is one of the two floats themselves, so this equality is exact;
					// when both ratios are equal, the height branch is taken.
					if (fMinScale == fScale2) {
						//以高度打底
						mScaleMode = SCALE_MODE_HEIGHT;
						fScaleX = fMinScale;
						fScaleY = fMinScale;
						
						mStartX = (mWidth - width * fMinScale) / 2;
						
						//是否小于圆框的最小外接矩形
						if (width * fMinScale < mRadius * 2) {
							fScaleX = (float) mRadius * 2 / width;
							mStartX = (mWidth - mRadius * 2) / 2;
						}
						
					}else {
						//以宽度打底
						mScaleMode = SCALE_MODE_WIDTH;
						
						fScaleX = fMinScale;
						fScaleY = fMinScale;
						
						mStartY = (mHeight - height * fMinScale) / 2;
						
						//是否小于圆框的最小外接矩形
						if (height * fMinScale < mRadius * 2) {
							// Same rule for height; x then uses the view-width ratio, so the width
							// fills the view.
							fScaleY = (float) mRadius * 2 / height;
							mStartY = (mHeight - mRadius * 2) / 2;
							fScaleX = fScale1;
						}else {
							fScaleX = fScaleY = fMinScale;
						}
					}
					
					Matrix mMatrix = new Matrix();
					mMatrix.postScale(fScaleX, fScaleY);
					Bitmap tmp = Bitmap.createBitmap(mImgOriginal, 0, 0, width, height, mMatrix, true);
					// createBitmap can return the same object when the matrix changes nothing, so
					// the source is recycled only if a new bitmap came back.
					if (tmp != mImgOriginal) {
						mImgOriginal.recycle();
						mImgOriginal = tmp;
					}
					
					mImgNow = mImgOriginal;
					
					mNowBmpWidth = mImgNow.getWidth();
					mNowBmpHeight = mImgNow.getHeight();
					
					//调教
					if (mStartX > mCircleX - mRadius) {
						//有漏缝
						mStartX = mCircleX - mRadius;
					}else if (mStartX + mNowBmpWidth < mCircleX + mRadius) {
						//还有漏缝
						mStartX = mCircleX + mRadius - mNowBmpWidth;
					}
					
					if (mStartY > mCircleY - mRadius) {
						//有漏缝
						mStartY = mCircleY - mRadius;
					}else if (mStartY + mNowBmpHeight < mCircleY + mRadius) {
						//还有漏缝
						mStartY = mCircleY + mRadius - mNowBmpHeight;
					}
				}else {
					//showToast
					String showString = mContext.getResources().getString(R.string.toast_avatar_crop_bad_picture);
					UtilUI.showToast(mContext, showString, Toast.LENGTH_SHORT);
				}
				
			}else {
				//showToast
				String showString = mContext.getResources().getString(R.string.toast_file_not_exist);
				UtilUI.showToast(mContext, showString, Toast.LENGTH_SHORT);
			}
			
			UtilAndroid.log(TAG, ("current time[" + System.currentTimeMillis() + "]!!"));
		}
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
        // Masking drops the pointer-index bits, so a second finger's down and up are recognised
        // whichever pointer index it has.
        final int action = event.getAction() & MotionEvent.ACTION_MASK;
        // Gestures are ignored until a picture is loaded.
        if (null != mImgNow && !mDispatchEvent) {
        	
        	mDispatchEvent = true;
        	
	        switch (action) {
			case MotionEvent.ACTION_DOWN: {
				mLastX = event.getX();
				mLastY = event.getY();
				mViewMode = MODE_DRAG;
				break;
			}
			
			case MotionEvent.ACTION_POINTER_DOWN: {
				mLastDistance = getDistanceByEvent(event);
				mViewMode = MODE_ZOOM;
				break;
			}
			
			case MotionEvent.ACTION_UP: {
				mViewMode = MODE_NONE;
				break;
			}

			case MotionEvent.ACTION_POINTER_UP: {
				mViewMode = MODE_NONE;
				break;
			}

			case MotionEvent.ACTION_MOVE: {
				if (mViewMode == MODE_DRAG) {
					float cX = event.getX();
					float cY = event.getY();
					float tmpStartX = mStartX;
					float tmpStartY = mStartY;
					// Moves of 1 px or less are ignored without updating mLastX/mLastY, so slow
					// motion builds up until it crosses the threshold.
					if (Math.abs(cX - mLastX) > 1 || Math.abs(cY - mLastY) > 1) {
						
						if (Math.abs(cX - mLastX) > 1) {
							tmpStartX = mStartX + cX - mLastX;
							mLastX = cX;
						}
						
						if (Math.abs(cY - mLastY) > 1) {
							tmpStartY = mStartY + cY - mLastY;
							mLastY = cY;
						}
						
						// A candidate is accepted only if it lies strictly inside the range that
						// keeps the square covered; otherwise that axis stays where it was rather
						// than being clamped.
						if (
								(mCircleX + mRadius - mNowBmpWidth < tmpStartX && tmpStartX < mCircleX - mRadius)
								) {
							mStartX = tmpStartX;
						}
						
						if (
								(mCircleY + mRadius - mNowBmpHeight < tmpStartY && tmpStartY < mCircleY - mRadius)
								) {
							mStartY = tmpStartY;
						}
						
						// An axis that did not move keeps tmpStart equal to mStart, so this
						// repaints unless both axes rejected their candidates.
						if (mStartX == tmpStartX || mStartY == tmpStartY) {
							//移动
							invalidate();
						}
					}
					
				} else if (mViewMode == MODE_ZOOM) {
					float tmp = getDistanceByEvent(event);
					// Changes in finger spacing of 7 px or less are ignored, and mLastDistance is
					// kept until a step is taken.
					if (Math.abs(tmp - mLastDistance) > 7) {
						float fScale = tmp / mLastDistance;
						mLastDistance = tmp;
						
						if (checkCanZoom(fScale)) {
							if (fScale > 1) {
								mMatrixScale *= ZOOM_IN_SCALE;
								
								calculateBmpXY(fScale);
								//放大
								invalidate();
							} else {
								mMatrixScale *= ZOOM_OUT_SCALE;
								
								calculateBmpXY(fScale);
								//缩小
								invalidate();
							}
						}
					}
				}
				break;
			}
			}
	        
	        mDispatchEvent = false;
        }
        
        // Consuming every event keeps the rest of the gesture coming to this view.
        return true;
	}
	
	/**
	 * Rebuilds mImgNow from mImgOriginal with the cumulative scale and current rotation instead of
	 * rescaling the shown bitmap, so repeated steps do not compound resampling; scale only gives
	 * the direction.
	 */
	private void calculateBmpXY(float scale) {
		final int width = mImgOriginal.getWidth();
		final int height = mImgOriginal.getHeight();
		final float oldWidth = mNowBmpWidth;
		final float oldHeight = mNowBmpHeight;
		Matrix matrix = new Matrix();
		matrix.postScale(mMatrixScale, mMatrixScale);
		matrix.postRotate(mRotateDegreee);
		Bitmap tmp = Bitmap.createBitmap(mImgOriginal, 0, 0, width, height, matrix, true);
		if (tmp != mImgNow) {
			// mImgOriginal is still needed as the source, so it is never recycled here.
			if (mImgNow != mImgOriginal) {
				mImgNow.recycle();
			}
			mImgNow = tmp;
		}
		
		mNowBmpWidth = mImgNow.getWidth();
		mNowBmpHeight = mImgNow.getHeight();
		
		//目标，位置调整
		if (scale > 1) {
			// Shifts the origin by half the growth to keep the picture's centre roughly fixed;
			// e.g. an old width of 1000 zooming in moves mStartX left by 1000 * 0.1 / 2 = 50, and
			// zooming out moves it right by 50.
			mStartX = (float) (mStartX - oldWidth * (ZOOM_IN_SCALE - 1) / 2);
			mStartY = (float) (mStartY - oldHeight * (ZOOM_IN_SCALE - 1) / 2);
		}else {
			mStartX = (float) (mStartX - oldWidth * (ZOOM_OUT_SCALE - 1) / 2);
			mStartY = (float) (mStartY - oldHeight * (ZOOM_OUT_SCALE - 1) / 2);
		}
		
		//调教
		if (mStartX > mCircleX - mRadius) {
			//有漏缝
			mStartX = mCircleX - mRadius;
		}else if (mStartX + mNowBmpWidth < mCircleX + mRadius) {
			//还有漏缝
			mStartX = mCircleX + mRadius - mNowBmpWidth;
		}
		
		if (mStartY > mCircleY - mRadius) {
			//有漏缝
			mStartY = mCircleY - mRadius;
		}else if (mStartY + mNowBmpHeight < mCircleY + mRadius) {
			//还有漏缝
			mStartY = mCircleY + mRadius - mNowBmpHeight;
		}
		
	}
	
	/**
	 * Uses pointers 0 and 1 only; it is called after a second finger is down, while at least two
	 * pointers exist.
	 */
	private float getDistanceByEvent(MotionEvent event) {
		float x = event.getX(0) - event.getX(1);
		float y = event.getY(0) - event.getY(1);
		return FloatMath.sqrt(x * x + y * y);
	}
	
	/**
	 * Zooming in stops once the side matched in mScaleMode reaches 1.8 times the view, e.g. 1944
	 * px for a 1080-px-wide view; zooming out is refused if one more 0.9 step would make either
	 * side smaller than 2 * mRadius.
	 */
	private boolean checkCanZoom(float fScale) {
		if (fScale > 1) {
			if (mScaleMode == SCALE_MODE_WIDTH) {
				return !(mNowBmpWidth >= mWidth * 1.8);//放大限制
			}else if(mScaleMode == SCALE_MODE_HEIGHT) {
				return !(mNowBmpHeight >= mHeight * 1.8);//放大限制
			}
		}else {
			//缩小限制
			return !(mNowBmpWidth * ZOOM_OUT_SCALE < mRadius * 2 || mNowBmpHeight * ZOOM_OUT_SCALE < mRadius * 2);
		}
		return true;
	}
	
	/**
	 * Only stores the path; reading happens in the next initView or onDraw, and once bLoad is set
	 * a new path is not read by loadPicture.
	 */
	public void setAvatarSource(String filePath) {
		mFilePath = filePath;
	}

	/**
	 * Turns the picture 90 degrees clockwise in one of two ways. At zoom exactly 1 it decodes the
	 * file again, bakes the new mNonZoomDegress into mImgOriginal and repeats loadPicture's fit;
	 * otherwise it re-renders mImgNow from mImgOriginal with mRotateDegreee and leaves
	 * mImgOriginal as it was. Either way the result is centred and then clamped over the circle's
	 * square.
	 */
	public void rotateBmp() {
		if (null != mImgNow) {
			if (mMatrixScale == 1) {
				mRotateDegreee = 0;
				if (mNonZoomDegress == 0) {
					mNonZoomDegress = 90;
				}else if (mNonZoomDegress == 90) {
					mNonZoomDegress = 180;
				}else if (mNonZoomDegress == 180) {
					mNonZoomDegress = 270;
				}else if (mNonZoomDegress == 270) {
					mNonZoomDegress = 0;
				}
				
				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inJustDecodeBounds = true;
				// The old base bitmap is released before the file is decoded again; the
				// bounds-only decode below returns no bitmap.
				if (null != mImgOriginal) {
					mImgOriginal.recycle();
				}
				mImgOriginal = BitmapFactory.decodeFile(mFilePath, options);
				
				final int xMax = mWidth;
				final int yMax = mHeight;
				final int xValue = options.outWidth;
				final int yValue = options.outHeight;
				options.inJustDecodeBounds = false;
				final int resultX = xValue / xMax;
				final int resultY = yValue / yMax;
				final int scale = resultX >= resultY ? resultX : resultY;
				options.inSampleSize = scale < 1 ? 1 : scale;
				mImgOriginal = BitmapFactory.decodeFile(mFilePath, options);
				final int mOWidth = mImgOriginal.getWidth();
				final int mOHeight = mImgOriginal.getHeight();
				Matrix tmp1 = new Matrix();
				tmp1.postScale(mMatrixScale, mMatrixScale);
				// With mMatrixScale at 1 this matrix only rotates.
				tmp1.postRotate(mNonZoomDegress);
				Bitmap tmp0 = Bitmap.createBitmap(mImgOriginal, 0, 0, mOWidth, mOHeight, tmp1, true);
				if (tmp0 != mImgOriginal) {
					mImgOriginal.recycle();
					mImgOriginal = tmp0;
				}
				
				final int width = mImgOriginal.getWidth();
				final int height = mImgOriginal.getHeight();
				
				float fScale1 = (float) xMax / width;
				float fScale2 = (float) yMax / height;
				
				float fMinScale = fScale1 > fScale2 ? fScale2 : fScale1;
				
				float fScaleX = 1;
				float fScaleY = 1;
				
				if (fMinScale == fScale2) {
					//以高度打底
					mScaleMode = SCALE_MODE_HEIGHT;
					fScaleX = fMinScale;
					fScaleY = fMinScale;
					
					mStartX = (mWidth - width * fMinScale) / 2;
					
					//是否小于圆框的最小外接矩形
					if (width * fMinScale < mRadius * 2) {
						fScaleX = (float) mRadius * 2 / width;
						mStartX = (mWidth - mRadius * 2) / 2;
					}
					
				}else {
					//以宽度打底
					mScaleMode = SCALE_MODE_WIDTH;
					
					fScaleX = fMinScale;
					fScaleY = fMinScale;
					
					mStartY = (mHeight - height * fMinScale) / 2;
					
					//是否小于圆框的最小外接矩形
					if (height * fMinScale < mRadius * 2) {
						fScaleY = (float) mRadius * 2 / height;
						mStartY = (mHeight - mRadius * 2) / 2;
						fScaleX = fScale1;
					}else {
						fScaleX = fScaleY = fMinScale;
					}
				}
				
				Matrix mMatrix = new Matrix();
				mMatrix.postScale(fScaleX, fScaleY);
				Bitmap tmp = Bitmap.createBitmap(mImgOriginal, 0, 0, width, height, mMatrix, true);
				if (tmp != mImgOriginal) {
					mImgOriginal.recycle();
					mImgOriginal = tmp;
				}
				
				// The old shown bitmap is released unless it is the same object as the new base.
				if (null != mImgNow && mImgNow != mImgOriginal) {
					mImgNow.recycle();
				}
				mImgNow = mImgOriginal;
			}else {
				if (mRotateDegreee == 0) {
					mRotateDegreee = 90;
				}else if(mRotateDegreee == 90) {
					mRotateDegreee = 180;
				}else if(mRotateDegreee == 180) {
					mRotateDegreee = 270;
				}else if(mRotateDegreee == 270) {
					mRotateDegreee = 0;
				}
				final int width = mImgOriginal.getWidth();
				final int height = mImgOriginal.getHeight();
				Matrix matrix = new Matrix();
				matrix.postScale(mMatrixScale, mMatrixScale);
				matrix.postRotate(mRotateDegreee);
				Bitmap tmp = Bitmap.createBitmap(mImgOriginal, 0, 0, width, height, matrix, true);
				
				//改变 SCALE_MODE
				if (mScaleMode == SCALE_MODE_WIDTH) {
					mScaleMode = SCALE_MODE_HEIGHT;
				}else if(mScaleMode == SCALE_MODE_HEIGHT) {
					mScaleMode = SCALE_MODE_WIDTH;
				}
				
				if (tmp != mImgNow) {
					if (mImgNow != mImgOriginal) {
						mImgNow.recycle();
					}
					mImgNow = tmp;
				}
			}
			
			mNowBmpWidth = mImgNow.getWidth();
			mNowBmpHeight = mImgNow.getHeight();
			
			// Both paths end with the picture centred in the view before the clamp below.
			mStartX = (mWidth - mNowBmpWidth) / 2;
			mStartY = (mHeight - mNowBmpHeight) / 2;
			
			//调教
			if (mStartX > mCircleX - mRadius) {
				//有漏缝
				mStartX = mCircleX - mRadius;
			}else if (mStartX + mNowBmpWidth < mCircleX + mRadius) {
				//还有漏缝
				mStartX = mCircleX + mRadius - mNowBmpWidth;
			}
			
			if (mStartY > mCircleY - mRadius) {
				//有漏缝
				mStartY = mCircleY - mRadius;
			}else if (mStartY + mNowBmpHeight < mCircleY + mRadius) {
				//还有漏缝
				mStartY = mCircleY + mRadius - mNowBmpHeight;
			}
			invalidate();
		}
	}
	
	/**
	 * Mirror of rotateBmp that turns 90 degrees counter-clockwise, stepping angles through 0, 270,
	 * 180, 90; the re-decode at zoom 1, the zoomed re-render, the scale-mode swap and the final
	 * centring and clamp are the same.
	 */
	public void antiRotateBmp() {
		if (null != mImgNow) {
			if (mMatrixScale == 1) {
				mRotateDegreee = 0;
				if (mNonZoomDegress == 0) {
					mNonZoomDegress = 270;
				}else if (mNonZoomDegress == 270) {
					mNonZoomDegress = 180;
				}else if (mNonZoomDegress == 180) {
					mNonZoomDegress = 90;
				}else if (mNonZoomDegress == 90) {
					mNonZoomDegress = 0;
				}
				
				if (null != mImgOriginal) {
					mImgOriginal.recycle();
				}
				
				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inJustDecodeBounds = true;
				mImgOriginal = BitmapFactory.decodeFile(mFilePath, options);
				
				final int xMax = mWidth;
				final int yMax = mHeight;
				final int xValue = options.outWidth;
				final int yValue = options.outHeight;
				options.inJustDecodeBounds = false;
				final int resultX = xValue / xMax;
				final int resultY = yValue / yMax;
				final int scale = resultX >= resultY ? resultX : resultY;
				options.inSampleSize = scale < 1 ? 1 : scale;
				mImgOriginal = BitmapFactory.decodeFile(mFilePath, options);
				final int mOWidth = mImgOriginal.getWidth();
				final int mOHeight = mImgOriginal.getHeight();
				Matrix tmp1 = new Matrix();
				tmp1.postScale(mMatrixScale, mMatrixScale);
				tmp1.postRotate(mNonZoomDegress);
				Bitmap tmp0 = Bitmap.createBitmap(mImgOriginal, 0, 0, mOWidth, mOHeight, tmp1, true);
				if (tmp0 != mImgOriginal) {
					mImgOriginal.recycle();
					mImgOriginal = tmp0;
				}
				
				final int width = mImgOriginal.getWidth();
				final int height = mImgOriginal.getHeight();
				
				float fScale1 = (float) xMax / width;
				float fScale2 = (float) yMax / height;
				
				float fMinScale = fScale1 > fScale2 ? fScale2 : fScale1;
				
				float fScaleX = 1;
				float fScaleY = 1;
				
				if (fMinScale == fScale2) {
					//以高度打底
					mScaleMode = SCALE_MODE_HEIGHT;
					fScaleX = fMinScale;
					fScaleY = fMinScale;
					
					mStartX = (mWidth - width * fMinScale) / 2;
					
					//是否小于圆框的最小外接矩形
					if (width * fMinScale < mRadius * 2) {
						fScaleX = (float) mRadius * 2 / width;
						mStartX = (mWidth - mRadius * 2) / 2;
					}
					
				}else {
					//以宽度打底
					mScaleMode = SCALE_MODE_WIDTH;
					
					fScaleX = fMinScale;
					fScaleY = fMinScale;
					
					mStartY = (mHeight - height * fMinScale) / 2;
					
					//是否小于圆框的最小外接矩形
					if (height * fMinScale < mRadius * 2) {
						fScaleY = (float) mRadius * 2 / height;
						mStartY = (mHeight - mRadius * 2) / 2;
						fScaleX = fScale1;
					}else {
						fScaleX = fScaleY = fMinScale;
					}
				}
				
				Matrix mMatrix = new Matrix();
				mMatrix.postScale(fScaleX, fScaleY);
				Bitmap tmp = Bitmap.createBitmap(mImgOriginal, 0, 0, width, height, mMatrix, true);
				if (tmp != mImgOriginal) {
					mImgOriginal.recycle();
					mImgOriginal = tmp;
				}
				
				if (null != mImgNow && mImgNow != mImgOriginal) {
					mImgNow.recycle();
				}
				mImgNow = mImgOriginal;
			}else {
				if (mRotateDegreee == 0) {
					mRotateDegreee = 270;
				}else if(mRotateDegreee == 270) {
					mRotateDegreee = 180;
				}else if(mRotateDegreee == 180) {
					mRotateDegreee = 90;
				}else if(mRotateDegreee == 90) {
					mRotateDegreee = 0;
				}
				final int width = mImgOriginal.getWidth();
				final int height = mImgOriginal.getHeight();
				Matrix matrix = new Matrix();
				matrix.postScale(mMatrixScale, mMatrixScale);
				matrix.postRotate(mRotateDegreee);
				Bitmap tmp = Bitmap.createBitmap(mImgOriginal, 0, 0, width, height, matrix, true);
				
				//改变 SCALE_MODE
				if (mScaleMode == SCALE_MODE_WIDTH) {
					mScaleMode = SCALE_MODE_HEIGHT;
				}else if(mScaleMode == SCALE_MODE_HEIGHT) {
					mScaleMode = SCALE_MODE_WIDTH;
				}
				
				if (tmp != mImgNow) {
					if (mImgNow != mImgOriginal) {
						mImgNow.recycle();
					}
					mImgNow = tmp;
				}
			}
			
			mNowBmpWidth = mImgNow.getWidth();
			mNowBmpHeight = mImgNow.getHeight();
			
			mStartX = (mWidth - mNowBmpWidth) / 2;
			mStartY = (mHeight - mNowBmpHeight) / 2;
			
			//调教
			if (mStartX > mCircleX - mRadius) {
				//有漏缝
				mStartX = mCircleX - mRadius;
			}else if (mStartX + mNowBmpWidth < mCircleX + mRadius) {
				//还有漏缝
				mStartX = mCircleX + mRadius - mNowBmpWidth;
			}
			
			if (mStartY > mCircleY - mRadius) {
				//有漏缝
				mStartY = mCircleY - mRadius;
			}else if (mStartY + mNowBmpHeight < mCircleY + mRadius) {
				//还有漏缝
				mStartY = mCircleY + mRadius - mNowBmpHeight;
			}
			invalidate();
		}
	}
	
	/**
	 * Set first, so onDraw stops drawing while bitmaps are cropped, scaled and recycled.
	 */
	public void saveAvatar() {
		bSave = true;
		//截取
		if (null != mImgNow && 0 != mNowBmpWidth && 0 != mNowBmpHeight) {
			// Maps the circle's square into bitmap coordinates; e.g. cx 540, R 330 and mStartX
			// -100 give left = 310. Negative results clamp to 0, and the size is 2 * R unless the
			// bitmap is smaller.
			final int left = (int) (mCircleX - mRadius - mStartX);
			final int top = (int) (mCircleY - mRadius - mStartY);
			final int tmp0 = left < 0 ? 0 : left;
			final int tmp1 = top < 0 ? 0 : top;
			
			final int whTmp = mRadius * 2;
			final int xMax = whTmp;
			final int tmp2 = mNowBmpWidth < mRadius * 2 ? (int) mNowBmpWidth : xMax;
			
			final int yMax = whTmp;
			final int tmp3 = mNowBmpHeight < mRadius * 2 ? (int) mNowBmpHeight : yMax;
			
			// A null matrix copies the region without scaling.
			Bitmap tmp = Bitmap.createBitmap(mImgNow, tmp0, tmp1, tmp2, tmp3, null, true);
			if (tmp != mImgNow) {
				mImgNow.recycle();
				mImgNow = tmp;
			}
			
			String avatar_local = null;
			/////////////////////////////////////////////////////////////////
			//本地
			avatar_local = Configs.getDir("/FastPass/.Avatar");
			
			File dir = new File(avatar_local);
			if (!dir.exists() || !dir.isDirectory()) {
				dir.mkdirs();
			}
			
			// Full-size crop goes to a fixed name in the directory from Configs.getDir; PNG is
			// lossless, so the quality argument has no effect.
			File file = new File(avatar_local, "localavatar");
			
			boolean bFile = false;
			if (file.exists() && file.isFile()) {
				bFile = true;
			}else {
				bFile = false;
				// A failure to create the file is caught and dropped; bFile stays false and the
				// write is skipped.
				try {
					file.createNewFile();
					bFile = true;
				} catch (Exception e) {
					
				}
			}
			
			if (bFile) {
				FileOutputStream fileWriter = null;
				try {
					fileWriter = new FileOutputStream(file);
					// Any exception while opening or writing is dropped; the stream is still
					// flushed and closed below if it was opened.
					mImgNow.compress(Bitmap.CompressFormat.PNG, 0, fileWriter);
				} catch (Exception e) {
					
				}
				
				if (null != fileWriter) {
					try {
						fileWriter.flush();
						fileWriter.close();
					} catch (Exception e) {
						
					}
				}
			}
			
			/////////////////////////////////////////////////////////////////
			//外部
			final int widthSave = 100;
			// Second copy is a square scaled to at most 100 px; with mRadius 330 the 660-px crop
			// becomes 100 x 100.
			final int scale = mRadius * 2;
			final int size = scale > widthSave ? widthSave : scale;
			tmp = Bitmap.createScaledBitmap(mImgNow, size, size, true);
			if (tmp != mImgNow) {
				mImgNow.recycle();
				mImgNow = tmp;
			}
			
			boolean bAvatar = false;
			
			// File name comes from UtilAndroid.getPeerId; an existing file is overwritten.
			file = new File(avatar_local, UtilAndroid.getPeerId(mContext));
			if (!file.exists() || !file.isFile()) {
				try {
					file.createNewFile();
					bAvatar = true;
				} catch (IOException e) {
					bAvatar = false;
				}
			}else {
				bAvatar = true;
			}
			
			if (bAvatar) {
				FileOutputStream fileWriter = null;
				try {
					fileWriter = new FileOutputStream(file);
					mImgNow.compress(Bitmap.CompressFormat.PNG, 75, fileWriter);
				} catch (Exception e) {
					
				}
				
				if (null != fileWriter) {
					try {
						fileWriter.flush();
						fileWriter.close();
					} catch (Exception e) {
						
					}
				}
				
			}
			
		}
		//清理
		if (null != mImgOriginal) {
			mImgOriginal.recycle();
			mImgOriginal = null;
		}
		if (null != mImgTemplate) {
			mImgTemplate.recycle();
			mImgTemplate = null;
		}
		if (null != mImgNow) {
			mImgNow.recycle();
			mImgNow = null;
		}
	}
	
}

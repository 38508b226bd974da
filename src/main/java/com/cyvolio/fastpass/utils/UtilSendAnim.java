/*
 * Plays a send animation over a snapshot of the current screen. showSendAnim grabs the window as
 * three horizontal strips and switches the activity to the tp_send layout. It then sizes views v1,
 * v2 and v3 to match the strips, paints the slices onto them and calls animNow. From there, each
 * animation's end listener starts the next step, through animStep2 to animStep8 and then
 * animFinsh, which recycles the slices and notifies the caller. The steps share centerY as their
 * pivot: a step that needs a new pivot overwrites it, and the steps after it reuse that value.
 */
package com.cyvolio.fastpass.utils;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.view.Display;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cyvolio.fastpass.R;
import com.cyvolio.fastpass.fb.host.HostInfo;

import java.io.File;

public class UtilSendAnim {
	private static final String TAG = "UtilSendAnim";
	/**
	 * Every one of the eight chained animations (animNow plus steps 2 to 8) uses this length in
	 * milliseconds, so the full sequence runs about 8 × 300 = 2400 ms.
	 */
	private static final int ANIMATION_DURATION = 300;// 每次动画时间
	private final Activity mactivity;
	private final HostInfo mhost;
	/**
	 * The only use of this value is as the number formatted into the content text in
	 * showReceiverInfo.
	 */
	private final int mfileCount;
	/**
	 * May be null; it is only called once, with onAnimationEnd, after the final fly-out step ends.
	 */
	private final AnimationListener mlistener;
	private final int mScreenW;// 屏幕宽
	private final int mScreenH;// 屏幕高
	private final int mstatusBarHeight;// 状态栏高度
	/**
	 * Pivot x for all rotations and the scale; it is set once in the constructor and not changed
	 * afterwards.
	 */
	private float centerX;
	/**
	 * Pivot y shared across steps. animNow sets it to 0, steps 3, 5 and 7 overwrite it, and steps
	 * 2, 4 and 6 reuse whatever the previous step left.
	 */
	private float centerY = 0;
	/**
	 * Top and bottom strips each take 3/10 and the middle takes 2/5, so the three together cover
	 * the height below the status bar, up to integer rounding.
	 */
	private final int mviewHeight1_3;// 第一和第三区域的高度（可用高度的3/10）
	private final int mviewHeight2;// 第二区域的高度（可用高度的2/5）

	private View mcontentView;
	private View mview1;
	private View mview2;
	private View mview3;
	private ImageView mivFace;
	private TextView mtvName;
	private TextView mtvContent;
	/**
	 * Slices in the order [top, middle, bottom], filled by showSendAnim; any entry is null if its
	 * crop failed.
	 */
	private Bitmap[] mbitmaps;

	public UtilSendAnim(Activity activity, HostInfo localHost, int fileCount,
			AnimationListener listener) {
		mactivity = activity;
		mhost = localHost;
		mfileCount = fileCount;
		mlistener = listener;
		// Full display size in pixels; it sets the slice width and, minus the status bar, the
		// height that is split into strips.
		Display display = mactivity.getWindowManager().getDefaultDisplay();
		mScreenW = display.getWidth();
		mScreenH = display.getHeight();
		// Integer division happens before the float conversion, so a width of 1081 gives 540.0.
		centerX = mScreenW / 2;
		Rect frame = new Rect();
		// The top of the visible display frame is taken as the status bar height, and every crop
		// offset starts below it.
		mactivity.getWindow().getDecorView()
				.getWindowVisibleDisplayFrame(frame);
		mstatusBarHeight = frame.top;

		// For example, a 1920 px screen with a 60 px status bar gives 1860, so the top and bottom
		// strips are 1860 × 3 / 10 = 558 and the middle is 1860 × 2 / 5 = 744, for a total of
		// 1860.
		int totalHeight = mScreenH - mstatusBarHeight;
		mviewHeight1_3 = totalHeight * 3 / 10;
		mviewHeight2 = totalHeight * 2 / 5;
	}

	/**
	 * Needs mbitmaps set by showSendAnim; each non-null slice is recycled before the caller is
	 * notified.
	 */
	private void animFinsh() {
		if (mbitmaps[0] != null) {
			mbitmaps[0].recycle();
		}
		if (mbitmaps[1] != null) {
			mbitmaps[1].recycle();
		}
		if (mbitmaps[2] != null) {
			mbitmaps[2].recycle();
		}
		// 结束后通知调用方
		if (mlistener != null) {
			// The listener gets null instead of an Animation, so its onAnimationEnd must not use
			// its argument.
			mlistener.onAnimationEnd(null);
		}

	}

	/**
	 * Continues mview3's turn from 90 to 180 degrees, using the pivot (centerX, 0) left by
	 * animNow.
	 */
	private void animStep2() {
		// 2、出现信纸和信封
		mview3.setBackgroundResource(R.drawable.envelop);
		Rotate3dAnimation ra = new Rotate3dAnimation(90, 180, centerX,
				centerY, 0, false, true);
		ra.setDuration(ANIMATION_DURATION);
		ra.setFillAfter(true);
		ra.setInterpolator(new DecelerateInterpolator());
		ra.setAnimationListener(new AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				animStep3();
			}
		});
		mview3.startAnimation(ra);
	}

	private void animStep3() {
		// The pivot moves to the top edge of the middle strip (its top within its parent), and
		// steps 3 and 4 both turn the top strip about it.
		centerY = mview2.getTop();
		// 3、区域1绕区域2的上边翻上去并隐藏
		Rotate3dAnimation ra2 = new Rotate3dAnimation(0, -90, centerX,
				centerY, 0, false, true);
		ra2.setDuration(ANIMATION_DURATION);
		ra2.setFillAfter(true);
		ra2.setInterpolator(new AccelerateInterpolator());
		ra2.setAnimationListener(new AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				animStep4();
			}
		});
		mview1.startAnimation(ra2);
	}

	/**
	 * Mirrors animStep2 for the top strip: it swaps in the envelope image and continues from -90
	 * to -180 degrees, reusing the pivot set in animStep3.
	 */
	private void animStep4() {
		mview1.setBackgroundResource(R.drawable.envelop);
		// 4、出现信纸和信封
		Rotate3dAnimation ra = new Rotate3dAnimation(-90, -180, centerX,
				centerY, 0, false, true);
		ra.setDuration(ANIMATION_DURATION);
		ra.setFillAfter(true);
		ra.setInterpolator(new DecelerateInterpolator());
		ra.setAnimationListener(new AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				animStep5();
			}
		});
		mview1.startAnimation(ra);
	}

	private void animStep5() {
		// The pivot becomes the vertical middle of the whole root view, and steps 5 and 6 both
		// rotate the root about it.
		centerY = mcontentView.getHeight() / 2f;
		// 5、整体翻上去
		Rotate3dAnimation ra2 = new Rotate3dAnimation(0, -90, centerX,
				centerY, 0, false, false);
		ra2.setDuration(ANIMATION_DURATION);
		ra2.setFillAfter(true);
		ra2.setInterpolator(new AccelerateInterpolator());
		ra2.setAnimationListener(new AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				animStep6();
			}
		});
		mcontentView.startAnimation(ra2);

	}

	private void animStep6() {
		// The strips are restyled and the receiver's details filled in before the root turns back
		// from 90 to 0 degrees.
		showReceiverInfo();
		// 6、整体翻下来
		Rotate3dAnimation ra = new Rotate3dAnimation(90, 0, centerX,
				centerY, 0, true, false);
		ra.setDuration(ANIMATION_DURATION);
		ra.setFillAfter(true);
		ra.setInterpolator(new DecelerateInterpolator());
		ra.setAnimationListener(new AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				animStep7();
			}
		});
		mcontentView.startAnimation(ra);
	}

	private void animStep7() {
		// ScaleAnimation pivots are relative to the animated view, so half of mview2's height puts
		// the pivot at its middle; the strip shrinks to 80% in both directions.
		centerY = mview2.getHeight() / 2f;
		// 7、自我缩小动画
		ScaleAnimation scaleAnimation = new ScaleAnimation(1, 0.8f, 1, 0.8f,
				centerX, centerY);
		scaleAnimation.setDuration(ANIMATION_DURATION);
		scaleAnimation.setFillAfter(true);
		scaleAnimation.setAnimationListener(new AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				animStep8();
			}
		});
		mview2.startAnimation(scaleAnimation);
	}

	private void animStep8() {
		// 8、飞出的动画
		Animation animation = AnimationUtils.loadAnimation(mactivity,
				R.anim.send_fly_out);
		animation.setDuration(ANIMATION_DURATION);
		animation.setFillAfter(true);
		animation.setInterpolator(new AccelerateInterpolator());
		animation.setAnimationListener(new AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				animFinsh();
			}
		});
		mview2.startAnimation(animation);
	}

	/**
	 * Makes the outer strips transparent, puts the envelope image on the middle strip and shows
	 * the face image. The avatar and name are set only when a host was given; the count text is
	 * set every time.
	 */
	private void showReceiverInfo() {
		mview1.setBackgroundResource(android.R.color.transparent);
		mview3.setBackgroundResource(android.R.color.transparent);
		mview2.setBackgroundResource(R.drawable.envelop);
		mivFace.setVisibility(View.VISIBLE);
		if (mhost != null) {
			File file = mhost.avatarFile();
			// A null avatar file gives a null path, for which getRotateBitmap returns null, so the
			// face view gets no bitmap.
			String fileath = file != null ? file.getPath() : null;
			mivFace.setImageBitmap(UtilUI.getRotateBitmap(fileath, 6));
			mtvName.setText(mhost.getDeviceName());
		}
		mtvContent.setText(String.format(
				mactivity.getString(R.string.comfirm_num_tem), mfileCount));
	}

	void animNow() {
		// Resets the pivot so the first rotation, mview3 from 0 to 90 degrees, uses a pivot y of 0
		// even if the sequence runs again.
		centerY = 0;

		// 1.自我翻上去的动画
		Rotate3dAnimation ra2 = new Rotate3dAnimation(0, 90, centerX,
				centerY, 0, false, true);
		ra2.setDuration(ANIMATION_DURATION);
		ra2.setFillAfter(true);
		ra2.setInterpolator(new AccelerateInterpolator());
		ra2.setAnimationListener(new AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				animStep2();
			}
		});
		mview3.startAnimation(ra2);
	}

	/**
	 * 获取屏幕截图，并按三个区域切分
	 * 
	 * @param activity
	 *            调用方
	 * @return 返回[区域1，区域2，区域3]的截图，失败的部分为null
	 */
	private Bitmap[] takeScreenShot(Activity activity) {
		// View是你需要截图的View
		View view = activity.getWindow().getDecorView();
		// The decor view's drawing cache holds the whole window, status bar area included. The
		// three crops start at y = status bar height, then plus the top strip height, then plus
		// the middle strip height.
		view.setDrawingCacheEnabled(true);
		view.buildDrawingCache();
		Bitmap screenShot = view.getDrawingCache();
		// 去掉状态栏
		Bitmap pureScreenShot1 = null;
		Bitmap pureScreenShot2 = null;
		Bitmap pureScreenShot3 = null;
		// If any crop throws, the error is logged, slices already made are kept and later ones
		// stay null; callers check each entry for null.
		try {
			pureScreenShot1 = Bitmap.createBitmap(screenShot, 0, mstatusBarHeight,
					mScreenW, mviewHeight1_3);
			pureScreenShot2 = Bitmap.createBitmap(screenShot, 0, mstatusBarHeight
					+ mviewHeight1_3, mScreenW, mviewHeight2);
			pureScreenShot3 = Bitmap.createBitmap(screenShot, 0, mstatusBarHeight
					+ mviewHeight1_3 + mviewHeight2, mScreenW, mviewHeight1_3);
			// 把view的图像memory清掉，消耗掉view中很多图像资源
			screenShot.recycle();
		} catch (Exception e) {
			UtilAndroid.loge(TAG, "createBitmap fail, or recycle error");
		}
		// destroy,很重要，避免持续占用图像资源
		view.destroyDrawingCache();
		view.setDrawingCacheEnabled(false);
		return new Bitmap[] { pureScreenShot1, pureScreenShot2, pureScreenShot3 };
	}

	/**
	 * Must run after setContentView(R.layout.tp_send), because the ids are looked up in the
	 * activity's current content.
	 */
	void findView() {
		mcontentView = mactivity.findViewById(R.id.vRoot);
		mview1 = mactivity.findViewById(R.id.v1);
		mview2 = mactivity.findViewById(R.id.v2);
		mview3 = mactivity.findViewById(R.id.v3);
		mivFace = (ImageView) mactivity.findViewById(R.id.iv_face);
		mtvName = (TextView) mactivity.findViewById(R.id.tv_name);
		mtvContent = (TextView) mactivity.findViewById(R.id.tv_content);
	}

	public void showSendAnim() {
		// The screenshot must be taken before setContentView, since afterwards the window shows
		// the new layout rather than the screen being sent.
		mbitmaps = takeScreenShot(mactivity);
		mactivity.setContentView(R.layout.tp_send);
		mactivity.getWindow().setBackgroundDrawableResource(
				R.color.transperent_40);

		findView();
		// 设置宽度和高度
		RelativeLayout.LayoutParams p = (RelativeLayout.LayoutParams) mview1
				.getLayoutParams();
		p.width = mScreenW;
		p.height = mviewHeight1_3;
		mview1.setLayoutParams(p);
		RelativeLayout.LayoutParams p2 = (RelativeLayout.LayoutParams) mview2
				.getLayoutParams();
		p2.width = mScreenW;
		p2.height = mviewHeight2;
		mview2.setLayoutParams(p2);
		RelativeLayout.LayoutParams p3 = (RelativeLayout.LayoutParams) mview3
				.getLayoutParams();
		p3.width = mScreenW;
		p3.height = mviewHeight1_3;
		mview3.setLayoutParams(p3);

		Resources res = mactivity.getResources();
		// When a slice is null, that view keeps the background defined in the layout.
		if (mbitmaps[0] != null) {
			mview1.setBackgroundDrawable(new BitmapDrawable(res, mbitmaps[0]));
		}
		if (mbitmaps[1] != null) {
			mview2.setBackgroundDrawable(new BitmapDrawable(res, mbitmaps[1]));
		}
		if (mbitmaps[2] != null) {
			mview3.setBackgroundDrawable(new BitmapDrawable(res, mbitmaps[2]));
		}
		animNow();
	}
}

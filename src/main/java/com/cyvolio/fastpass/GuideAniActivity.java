/*
 * Plays a looping intro animation on a guide screen that has login and register buttons. A
 * background image scrolls up while a phone rises from the bottom and a laptop follows. A small
 * photo then drops into the laptop, the phone and laptop leave as two clouds arrive with a plane
 * curving toward them, and finally the clouds leave. Each step starts from the previous step's
 * onAnimationEnd or from a Handler post, and the background's end restarts the chain through
 * doAnimation, which resets the views and re-reads their screen positions each cycle. The shared
 * mIsStop flag, set in onPause and cleared in onResume, is checked before the next step starts.
 */
package com.cyvolio.fastpass;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.cyvolio.fastpass.utils.Util;
import com.cyvolio.fastpass.utils.UtilAndroid;
import com.cyvolio.fastpass.view.MainHeadView;

/**
 * Only the head bar's left text is given a click action; onClick's switch handles no ids.
 */
public class GuideAniActivity extends Activity implements View.OnClickListener {

    /**
     * Gap in pixels kept between the bottom of the phone and the top of the button layout when the
     * phone's rise ends.
     */
    private static final int MARGIN_BOTTOM_BTN = 20;
    
    // 直线动画需要的参数
    private static final int PHONE_BOTTOMIN_DURATION = 1000;
    /**
     * Durations are in milliseconds. The phone's rise, its move, the photo drop, the exit step and
     * the cloud exit, with the 200, 200 and 150 ms posts between them, add up to 5150 ms, so the
     * chain finishes inside one 6000 ms background run.
     */
    private static final int PHONE_MOVE_TOP_DURATION = 1000;
    private static final int PHONE_OUT_DURATION = 1000;
    private static final int PHOTO_DROP_DURATION = 1000;
    private static final int CLOUD_OUT_DURATION = 600;

    /**
     * Length of the background scroll; its end is the loop point, so with the 100 ms restart post
     * it sets the period of one cycle.
     */
    private static final int BG_DURATION = 6000;
    
    private static final int CYCLE_X_DELTA = 40;
    private static final int CYCLE_Y_DELTA = 80;

    private static final String TAG = "GuideAni";

    private MainHeadView mHeadBar;
    private RelativeLayout mGuideMainLy;
    private LinearLayout mBtnLy;
    private Button mBtnLogin;
    private Button mBtnRegister;
    private ImageView mScrollBg;
    private ImageView mLaptop;
    private ImageView mPhone;
    private ImageView mPhoto;
    private ImageView mAirPlane;
    private ImageView mCloudBack;
    private ImageView mCloudFront;

    /**
     * Display size in pixels, re-read at the start of every cycle in initViewParam.
     */
    private int mScreenHeight;
    private int mScreenWidth;

    /**
     * Created during construction on the main thread, so every posted step and every listener runs
     * on that thread and mIsStop needs no locking.
     */
    private Handler mHandler = new Handler();

    /**
     * Screen coordinates of each view's top-left corner. Animations subtract these to turn a
     * screen position into an offset from the view's own layout spot; for example, a phone at y
     * 300 on a 1920-pixel screen needs an offset of 1620 to start with its top on the bottom edge.
     */
    private int mBtnLyX;
    private int mBtnLyY;
    
    private int mLaptopLyX;
    private int mLaptopLyY;
    
    private int mPhoneLyX;
    private int mPhoneLyY;

    private int mPhotoLyX;
    private int mPhotoLyY;

    private int mAirPlaneLyX;
    private int mAirPlaneLyY;

    private int mCloudBackLyX;
    private int mCloudBackLyY;

    private int mCloudFrontLyX;
    private int mCloudFrontLyY;

    /**
     * Set by onPause and cleared by onResume; animations already running are left to finish, and
     * only the chaining to the next step is stopped.
     */
    private boolean mIsStop = false;

    /**
     * Two dimensional curves animation on a View: X moves linearly, Y follows
     * a quadratic curve through a control point.
     */
    public class CurvesAnimation extends Animation {

        /**
         * Pixel offsets resolved from the values and types in initialize; applyTransformation
         * reads only these.
         */
        private float mFromXDelta;
        private float mToXDelta;
        private float mFromYDelta;
        private float mToYDelta;
        private float mControlXDelta;
        private float mControlYDelta;

        /**
         * Every type defaults to ABSOLUTE, so values are pixels unless the twelve-argument
         * constructor supplies RELATIVE_TO_SELF or RELATIVE_TO_PARENT.
         */
        private int mFromXType = ABSOLUTE;
        private int mToXType = ABSOLUTE;
        private int mFromYType = ABSOLUTE;
        private int mToYType = ABSOLUTE;
        private int mControlXType = ABSOLUTE;
        private int mControlYType = ABSOLUTE;

        /**
         * Raw values as passed to a constructor, kept until initialize knows the view and parent
         * sizes.
         */
        private float mFromXValue = 0.0f;
        private float mToXValue = 0.0f;

        private float mFromYValue = 0.0f;
        private float mToYValue = 0.0f;

        private float mControlXValue = 0.0f;
        private float mControlYValue = 0.0f;

        /**
         * Takes all six values as absolute pixel offsets from the view's layout position.
         */
        public CurvesAnimation(float fromXDelta, float toXDelta, float fromYDelta, float toYDelta,
                float controlXDelta, float controlYDelta) {
            mFromXValue = fromXDelta;
            mToXValue = toXDelta;
            mFromYValue = fromYDelta;
            mToYValue = toYDelta;
            mControlXValue = controlXDelta;
            mControlYValue = controlYDelta;

            mFromXType = ABSOLUTE;
            mToXType = ABSOLUTE;
            mFromYType = ABSOLUTE;
            mToYType = ABSOLUTE;
            mControlXType = ABSOLUTE;
            mControlYType = ABSOLUTE;
        }

        /**
         * Each value is paired with its type, as in TranslateAnimation, and is later resolved
         * against the view's own size or its parent's size.
         */
        public CurvesAnimation(int fromXType, float fromXValue, int toXType, float toXValue,
                int fromYType, float fromYValue, int toYType, float toYValue, int controlXType,
                float controlXValue, int controlYType, float controlYValue) {
            mFromXValue = fromXValue;
            mToXValue = toXValue;
            mFromYValue = fromYValue;
            mToYValue = toYValue;
            mControlXValue = controlXValue;
            mControlYValue = controlYValue;

            mFromXType = fromXType;
            mToXType = toXType;
            mFromYType = fromYType;
            mToYType = toYType;
            mControlXType = controlXType;
            mControlYType = controlYType;
        }

        @Override
        protected void applyTransformation(float interpolatedTime, Transformation transformation) {
            // X moves linearly from start to end, and stays fixed when the two are equal; for
            // example, from 0 to 100 at interpolatedTime 0.5 gives dx 50.
            float dx = mFromXDelta;
            // 平移时
            if (mFromXDelta != mToXDelta) {
                dx = mFromXDelta + ((mToXDelta - mFromXDelta) * interpolatedTime);
            }

            // Y comes from Util.calcQuadratic, using the resolved start, control and end Y
            // offsets.
            float dy = Util.calcQuadratic(interpolatedTime, mFromYDelta, mControlYDelta, mToYDelta);
            // setTranslate replaces the whole matrix on each frame, so the offsets are measured
            // from the layout spot and do not accumulate.
            transformation.getMatrix().setTranslate(dx, dy);
        }

        @Override
        public void initialize(int width, int height, int parentWidth, int parentHeight) {
            // Calls the base initialize first, then resolveSize scales RELATIVE_TO_SELF values by
            // the view size and RELATIVE_TO_PARENT values by the parent size, and returns ABSOLUTE
            // values unchanged.
            super.initialize(width, height, parentWidth, parentHeight);
            mFromXDelta = resolveSize(mFromXType, mFromXValue, width, parentWidth);
            mToXDelta = resolveSize(mToXType, mToXValue, width, parentWidth);
            mFromYDelta = resolveSize(mFromYType, mFromYValue, height, parentHeight);
            mToYDelta = resolveSize(mToYType, mToYValue, height, parentHeight);
            mControlXDelta = resolveSize(mControlXType, mControlXValue, width, parentWidth);
            mControlYDelta = resolveSize(mControlYType, mControlYValue, height, parentHeight);
        }
    }

    // 重置视图并开始播放动画
    private void doAnimation() {
        // Reset comes before measuring, so every cycle starts from hidden views with the first
        // laptop image and freshly read positions.
        initView();
        initViewParam();
        // Checked after the reset, so a stopped screen is left with all animated views hidden.
        if (mIsStop) {
            return;
        }
        
        doPhoneInAni();
        
    }

    // 云朵移出界面
    private void doCloudOutAni() {
        // The plane's flight does not fill after, so it snaps back to its layout spot when the
        // flight ends; hiding it here keeps it out of sight.
        mAirPlane.setVisibility(View.INVISIBLE);
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Both clouds use the front cloud's offsets: moving left by its x plus its width
                // and up by its y plus its height puts its right edge at x 0 and its bottom at y
                // 0. For example, x 600 and width 200 give toX -800.
                int toX = -(mCloudFrontLyX + mCloudFront.getWidth());
                int toY = -(mCloudFrontLyY + mCloudFront.getHeight());
                Animation cloudFrontAni = new TranslateAnimation(TranslateAnimation.ABSOLUTE,
                        0, TranslateAnimation.ABSOLUTE, toX, TranslateAnimation.ABSOLUTE,
                        0, TranslateAnimation.ABSOLUTE, toY);
                cloudFrontAni.setDuration(CLOUD_OUT_DURATION);
                // Fill-after holds the clouds off screen until initView clears them in the next
                // cycle.
                cloudFrontAni.setFillAfter(true);
                
                Animation cloudBackAni = new TranslateAnimation(TranslateAnimation.ABSOLUTE,
                        0, TranslateAnimation.ABSOLUTE, toX, TranslateAnimation.ABSOLUTE,
                        0, TranslateAnimation.ABSOLUTE, toY);
                cloudBackAni.setDuration(CLOUD_OUT_DURATION);
                cloudBackAni.setFillAfter(true);
                cloudBackAni.setAnimationListener(new Animation.AnimationListener() {
                    
                    @Override
                    public void onAnimationStart(Animation animation) {
                        UtilAndroid.log(TAG, "cloudbackout");
                    }
                    
                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }
                    
                    @Override
                    public void onAnimationEnd(Animation animation) {
                    }
                });
                
                mCloudFront.startAnimation(cloudFrontAni);
                mCloudBack.startAnimation(cloudBackAni);
            }
        }, 150);
    }

    // 手机从底部进入到中间区域  
    private void doPhoneInAni() {
        // Moves the button layout to the end of its parent's child order, so it draws over its
        // siblings while the phone passes.
        mBtnLy.bringToFront();
        // bg
        Animation bgAni = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_PARENT,
                0, TranslateAnimation.RELATIVE_TO_PARENT, 0, TranslateAnimation.RELATIVE_TO_PARENT, 
                0, TranslateAnimation.RELATIVE_TO_PARENT, -2.0f);
        // The background moves up by twice its parent's height; with a 1000-pixel parent it ends
        // at -2000. Fill-after holds it there until the next cycle starts a new animation on it.
        bgAni.setDuration(BG_DURATION);
        bgAni.setFillAfter(true);
        bgAni.setAnimationListener(new Animation.AnimationListener() {
            
            @Override
            public void onAnimationStart(Animation animation) {
                UtilAndroid.log(TAG, "bgani");
            }
            
            @Override
            public void onAnimationRepeat(Animation animation) {
            }
            
            @Override
            public void onAnimationEnd(Animation animation) {
                // Loop point: unless the screen is stopped, a fresh cycle starts 100 ms later.
                if (mIsStop) {
                    return;
                }
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        doAnimation();
                    }
                }, 100);
            }
        });
        
        // fromY puts the phone's top on the bottom edge of the screen, and toY puts its bottom
        // MARGIN_BOTTOM_BTN pixels above the button layout. With screen height 1920, phone y 300,
        // buttons at y 1600 and phone height 400, fromY is 1620 and toY is 880.
        int fromY = mScreenHeight - mPhoneLyY;
        int toY = mBtnLyY - mPhone.getHeight() - MARGIN_BOTTOM_BTN - mPhoneLyY;
        
        Animation ani = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_SELF, 0,
                TranslateAnimation.RELATIVE_TO_SELF, 0, TranslateAnimation.ABSOLUTE,
                fromY, TranslateAnimation.ABSOLUTE, toY);
        ani.setDuration(PHONE_BOTTOMIN_DURATION);
        // Fill-after keeps the phone at toY, and doPhoneMoveAni starts from the same toY, so there
        // is no jump.
        ani.setFillAfter(true);
        ani.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationEnd(Animation animation) {
                if (mIsStop) {
                    return;
                }
                doPhoneMoveAni();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationStart(Animation animation) {
                // The phone was hidden by initView and becomes visible only once its offset start
                // position applies.
                mPhone.setVisibility(View.VISIBLE);
                UtilAndroid.log(TAG, "phonebottomin");
            }
        });
        // Background and phone start together, but only the phone's end advances the chain.
        mScrollBg.startAnimation(bgAni);
        mPhone.startAnimation(ani);
    }

    // 手机移动到顶部区域  
    // 笔记本从底部进入  
    private void doPhoneMoveAni() {
        // Uses the same formula as the end of the rise, so the move starts where the rise stopped
        // and ends at offset 0, the phone's layout spot.
        int toY = mBtnLyY - mPhone.getHeight() - MARGIN_BOTTOM_BTN - mPhoneLyY;
        
        final Animation ani = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_SELF, 0,
                TranslateAnimation.RELATIVE_TO_SELF, 0, TranslateAnimation.ABSOLUTE,
                toY, TranslateAnimation.ABSOLUTE, 0.0f);
        ani.setDuration(PHONE_MOVE_TOP_DURATION);
        ani.setFillAfter(true);
        ani.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationEnd(Animation animation) {
                if (mIsStop) {
                    return;
                }
                doPhotoDropAni();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationStart(Animation animation) {
                UtilAndroid.log(TAG, "phonemovetop");
            }
        });
        
        // Starts the laptop with its top on the screen's bottom edge and brings it up to its
        // layout spot.
        int deltaY = mScreenHeight - mLaptopLyY;
        final Animation laptopAni = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_SELF, 0,
                TranslateAnimation.RELATIVE_TO_SELF, 0, TranslateAnimation.ABSOLUTE,
                deltaY, TranslateAnimation.ABSOLUTE, 0.0f);
        laptopAni.setDuration(PHONE_MOVE_TOP_DURATION);
        laptopAni.setFillAfter(true);
        laptopAni.setAnimationListener(new Animation.AnimationListener() {
            
            @Override
            public void onAnimationStart(Animation animation) {
                mLaptop.setVisibility(View.VISIBLE);
                UtilAndroid.log(TAG, "laptopani");
            }
            
            @Override
            public void onAnimationRepeat(Animation animation) {
            }
            
            @Override
            public void onAnimationEnd(Animation animation) {
            }
        });
        // Both start in one post so their equal durations end together; only the phone's end
        // starts the photo drop.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                mPhone.startAnimation(ani);
                mLaptop.startAnimation(laptopAni);
            }
        }, 200);
    }

    // 手机和笔记本移出界面 
    // 云朵从右边进入到顶部区域  
    // 小飞机飞到云朵处 
    private void doPhoneOutCloudInAni() {
        // 手机和笔记本移出界面 
        Animation phoneOutAni = new TranslateAnimation(TranslateAnimation.ABSOLUTE, 0,
                TranslateAnimation.ABSOLUTE, -mPhoneLyX - mPhone.getWidth(), 
                TranslateAnimation.ABSOLUTE, 0, TranslateAnimation.ABSOLUTE,
                -mPhoneLyY - mPhone.getHeight());
        // The phone moves left by its x plus its width and up by its y plus its height, ending
        // with its right edge at x 0 and its bottom edge at y 0.
        phoneOutAni.setDuration(PHONE_OUT_DURATION);
        phoneOutAni.setFillAfter(true);
        
        Animation laptopOutAni = new TranslateAnimation(TranslateAnimation.ABSOLUTE, 0,
                TranslateAnimation.ABSOLUTE, -mLaptopLyX - mLaptop.getWidth(), 
                TranslateAnimation.ABSOLUTE, 0, TranslateAnimation.ABSOLUTE,
                mLaptopLyY + mLaptop.getHeight());
        // The laptop moves left in the same way, and down by its y plus its height.
        laptopOutAni.setDuration(PHONE_OUT_DURATION);
        laptopOutAni.setFillAfter(true);
        
        // 云朵进入到顶部区域 
        int fromY = -(mCloudBackLyY + mCloudBack.getHeight());
        // Offsets are built on the back cloud's position: fromY puts its bottom at the top of the
        // screen, and toX, used here as the start X offset, puts its left edge at the right edge
        // of the screen; both clouds end at offset 0.
        int toX = mScreenWidth - mCloudBackLyX;
        Animation cloudBackInAni = new TranslateAnimation(TranslateAnimation.ABSOLUTE, toX, 
                TranslateAnimation.ABSOLUTE, 0, TranslateAnimation.ABSOLUTE, fromY, 
                TranslateAnimation.ABSOLUTE, 0);
        cloudBackInAni.setDuration(PHONE_OUT_DURATION);
        cloudBackInAni.setFillAfter(true);
        cloudBackInAni.setAnimationListener(new Animation.AnimationListener() {
            
            @Override
            public void onAnimationStart(Animation animation) {
                mCloudBack.setVisibility(View.VISIBLE);
                UtilAndroid.log(TAG, "cloudbackin");
            }
            
            @Override
            public void onAnimationRepeat(Animation animation) {
            }
            
            @Override
            public void onAnimationEnd(Animation animation) {
            }
        });
        
        // The front cloud reuses the back cloud's offsets, so both clouds move together.
        Animation cloudFrontInAni = new TranslateAnimation(TranslateAnimation.ABSOLUTE, toX, 
                TranslateAnimation.ABSOLUTE, 0, TranslateAnimation.ABSOLUTE, fromY, 
                TranslateAnimation.ABSOLUTE, 0);
        cloudFrontInAni.setDuration(PHONE_OUT_DURATION);
        cloudFrontInAni.setFillAfter(true);
        cloudFrontInAni.setAnimationListener(new Animation.AnimationListener() {
            
            @Override
            public void onAnimationStart(Animation animation) {
                mCloudFront.setVisibility(View.VISIBLE);
                UtilAndroid.log(TAG, "cloudfrontin");
            }
            
            @Override
            public void onAnimationRepeat(Animation animation) {
            }
            
            @Override
            public void onAnimationEnd(Animation animation) {
            }
        });
        // dx and dy run from the plane's centre to the front cloud's centre, with the halves taken
        // by integer division. For example, cloud x 600 and width 200 against plane x 100 and
        // width 80 give 700 minus 140, so dx is 560.
        float dx = mCloudFrontLyX + mCloudFront.getWidth() / 2 - (mAirPlaneLyX + mAirPlane.getWidth() / 2);
        float dy = mCloudFrontLyY + mCloudFront.getHeight() / 2 - (mAirPlaneLyY + mAirPlane.getHeight() / 2);
        
        // 小飞机沿曲线飞到云朵中心 
      CurvesAnimation airPlaneAni = new CurvesAnimation(0.0f,
              dx, 0.0f, dy,
              0.5f * dx, 1.8f * dy);
        
        // The control point is (0.5 dx, 1.8 dy), for example 280 in X when dx is 560. Without
        // fill-after, the plane returns to its layout spot, where doCloudOutAni hides it.
        airPlaneAni.setFillAfter(false);
        airPlaneAni.setDuration(PHONE_OUT_DURATION);
        airPlaneAni.setAnimationListener(new Animation.AnimationListener() {
            
            @Override
            public void onAnimationStart(Animation animation) {
                UtilAndroid.log(TAG, "airplanemove");
            }
            
            @Override
            public void onAnimationRepeat(Animation animation) {
            }
            
            @Override
            public void onAnimationEnd(Animation animation) {
                // Only the plane's end advances the chain; the other four animations in this step
                // share its duration.
                if (mIsStop) {
                    return;
                }
                doCloudOutAni();
            }
        });
        
        // All five animations of this step start together.
        mPhone.startAnimation(phoneOutAni);
        mLaptop.startAnimation(laptopOutAni);
        mCloudBack.startAnimation(cloudBackInAni);
        mCloudFront.startAnimation(cloudFrontInAni);
        mAirPlane.startAnimation(airPlaneAni);
    }

    // 相册下落并改变图片
    private void doPhotoDropAni() {
        // Raising the phone and then the laptop puts both after the photo in draw order when they
        // share a parent, so the photo falls behind them, with the laptop on top.
        mPhone.bringToFront();
        mLaptop.bringToFront();
        // 相册下落到笔记本 
        int dy = mLaptopLyY - mPhotoLyY;
        // dy is the drop from the photo's top to the laptop's top in screen pixels; for example,
        // photo y 200 and laptop y 900 give 700.
        Animation ani = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_SELF,
                0, TranslateAnimation.RELATIVE_TO_SELF, 0, TranslateAnimation.ABSOLUTE, 
                0, TranslateAnimation.ABSOLUTE, dy);
        ani.setDuration(PHOTO_DROP_DURATION);
        // Without fill-after, the photo snaps back at the end, but it is set GONE in the same
        // callback.
        ani.setFillAfter(false);
        ani.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationEnd(Animation animation) {
                
                // These visual changes run even after a stop; only the posted next step checks the
                // flag.
                mPhoto.setVisibility(View.GONE);
                mLaptop.setImageResource(R.drawable.guide_laptop2);
                mAirPlane.setVisibility(View.VISIBLE);
                mAirPlane.bringToFront();
                mHandler.postDelayed(new Runnable() {
                    
                    @Override
                    public void run() {
                        if (mIsStop) {
                            return;
                        }
                        doPhoneOutCloudInAni();
                    }
                }, 200);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationStart(Animation animation) {
                mPhoto.setVisibility(View.VISIBLE);
                UtilAndroid.log(TAG, "photoani");
            }
        });
        mPhoto.startAnimation(ani);
    }

    /**
     * Must run after setContentView, because every lookup reads the inflated guide_ani layout.
     */
    private void findView() {
        initHeadBar();
        mGuideMainLy = (RelativeLayout) findViewById(R.id.guide_main_ly);
        mBtnLy = (LinearLayout) findViewById(R.id.guide_btn_layout);
        mBtnLogin = (Button) findViewById(R.id.guide_btn_login);
        mBtnRegister = (Button) findViewById(R.id.guide_btn_register);
        mScrollBg = (ImageView) findViewById(R.id.guide_scroll_bg);
        mLaptop = (ImageView) findViewById(R.id.guide_laptop);
        mPhone = (ImageView) findViewById(R.id.guide_phone);
        mPhoto = (ImageView) findViewById(R.id.guide_photo_small);
        mAirPlane = (ImageView) findViewById(R.id.guide_airplane);
        mCloudBack = (ImageView) findViewById(R.id.guide_cloud_back);
        mCloudFront = (ImageView) findViewById(R.id.guide_cloud_front);
    }
    
    /**
     * The head bar's left text acts as a back control that returns RESULT_OK and finishes the
     * activity.
     */
    private void initHeadBar() {
        mHeadBar = (MainHeadView) findViewById(R.id.guide_head_bar);
        mHeadBar.setCenterTitleText(R.string.app_name);
        mHeadBar.setCenterTitleVisibility(View.VISIBLE);
        mHeadBar.setHeadLeftTVVisibility(View.VISIBLE);
        mHeadBar.setHeadLeftTVEnabled(true);
        mHeadBar.setHeadLeftTVOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                setResult(RESULT_OK);
                finish();
            }
        });
        mHeadBar.setHeadLeftTVBackgroundResource(R.drawable.panel_selector);
    }

    /**
     * clearAnimation drops the fill-after offsets from the previous cycle, and the first laptop
     * image is restored because the photo drop swaps it.
     */
    private void initView() {
        mLaptop.clearAnimation();
        mLaptop.setVisibility(View.INVISIBLE);
        mLaptop.setImageResource(R.drawable.guide_laptop);
        mPhone.clearAnimation();
        mPhone.setVisibility(View.INVISIBLE);
        mPhoto.clearAnimation();
        mPhoto.setVisibility(View.INVISIBLE);
        mAirPlane.clearAnimation();
        mAirPlane.setVisibility(View.INVISIBLE);
        mCloudBack.clearAnimation();
        mCloudBack.setVisibility(View.INVISIBLE);
        mCloudFront.clearAnimation();
        mCloudFront.setVisibility(View.INVISIBLE);
    }

    // 计算需要平移的坐标 
    private void initViewParam() {
        // Display width and height in pixels, taken from the default display.
        WindowManager wm = getWindowManager();
        mScreenWidth = wm.getDefaultDisplay().getWidth();
        mScreenHeight = wm.getDefaultDisplay().getHeight();
        
        // One array serves every view; each getLocationOnScreen call overwrites both entries
        // before they are copied. doAnimation reaches this only through Handler posts from
        // onResume or from the background loop.
        int[] location = new int[]{-1, -1};
        
        // 按钮layout
        mBtnLy.getLocationOnScreen(location); // 相对于屏幕左上角
        mBtnLyX = location[0];
        mBtnLyY = location[1];

        // 手机layout
        mPhone.getLocationOnScreen(location); // 相对于屏幕左上角
        mPhoneLyX = location[0];
        mPhoneLyY = location[1];
        
        // 笔记本电脑
        mLaptop.getLocationOnScreen(location); // 相对于屏幕左上角
        mLaptopLyX = location[0];
        mLaptopLyY = location[1];

        // 相册
        mPhoto.getLocationOnScreen(location); // 相对于屏幕左上角
        mPhotoLyX = location[0];
        mPhotoLyY = location[1];

        // 小飞机
        mAirPlane.getLocationOnScreen(location); // 相对于屏幕左上角
        mAirPlaneLyX = location[0];
        mAirPlaneLyY = location[1];

        // 云朵back
        mCloudBack.getLocationOnScreen(location); // 相对于屏幕左上角
        mCloudBackLyX = location[0];
        mCloudBackLyY = location[1];

        // 云朵front
        mCloudFront.getLocationOnScreen(location);
        mCloudFrontLyX = location[0];
        mCloudFrontLyY = location[1];
        
    }

    /**
     * Raises the flag and drops queued delayed steps. Running animations finish, and the listeners
     * that check the flag stop starting the next step.
     */
    private void stopAllAni() {
        mIsStop  = true;
        mHandler.removeCallbacksAndMessages(null);
    }
    
    @Override
    public void onBackPressed() {
        // The result is set before super, which finishes the activity.
        setResult(RESULT_OK);
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            default:
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {        
        super.onCreate(savedInstanceState);
        setContentView(R.layout.guide_ani);
        findView();
    }

    @Override
    protected void onDestroy() {
        // Also sets RESULT_OK when destroyed by other paths.
        setResult(RESULT_OK);
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        stopAllAni();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Cleared before the post, so doAnimation's check passes; every resume starts a fresh
        // cycle because onPause dropped any pending step.
        mIsStop = false;
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                doAnimation();
            }
        }, 200);
    }
}

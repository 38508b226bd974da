/*
 * Shows an incoming file-transfer request as an envelope and sends the user's answer through
 * doComfirm to SeverTaskManager.UIConfirm. onCreate reads the peer id, file count and transfer
 * type from the intent, fills the envelope views and arms a 30 second timeout that rejects;
 * onResume starts the fly-in animation after 200 ms. Touch events drag the envelope upward with
 * combined translate, scale and rotate animations, and a release after the finger passed more than
 * 10 px above the envelope's top flies it off screen and finishes the activity. The accept button
 * cancels the timeout and confirms, while timeout, pause and destroy send a rejection as long as
 * mAlreadyComfirm is still false.
 */
package com.cyvolio.fastpass;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Camera;
import android.graphics.Matrix;
import android.os.Bundle;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.view.animation.ScaleAnimation;
import android.view.animation.Transformation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cyvolio.fastpass.fb.host.HostInfo;
import com.cyvolio.fastpass.fb.host.HostManager;
import com.cyvolio.fastpass.task.server.SeverTaskManager;
import com.cyvolio.fastpass.utils.UtilAndroid;
import com.cyvolio.fastpass.utils.UtilUI;

import java.io.File;

/**
 * 接收文件确认界面：将信封向上拖出即拒绝，点击接受按钮即接受
 */
public class ComfirmActivity extends Activity implements View.OnClickListener {
	private final String TAG = "comfirmactivity";

	/**
	 * Pixels: a move more than this below the press point cancels the drag, and a finger more than
	 * this above the envelope's top edge arms the fly-out.
	 */
	private static final int DISTANCE_CAN_FLY = 10; //拖动时的最小距离判断
	private static final int MOVE_OFFSET_DELTA = 10; //滑动时的最小距离偏移量判断
	private static final int ANI_OUT_DURATION = 500; //当信封飞出屏幕时动画的持续时间
	/**
	 * Screen Y that flyOut moves the envelope's pressed point to, above the top edge so the
	 * envelope leaves the view.
	 */
	private static final int FLY_OUT_TO = -100; //当信封飞出屏幕时在Y轴方向的目标位置
	private static final int FLY_STEP = 50;
	/** 信封layout */
	private RelativeLayout mEnvelopeLy; 
	/** 邮戳图片 */
	private ImageView mViewPostMask; 
	/** “请求发送文件“文本框 */
	private TextView mQueryTitle = null;
	/** 联络人姓名文本框 */
	private TextView mNameStr = null;
	/** 文件数量文本框 */
	private TextView mNumStr = null;
	
	private ImageView mUserFace = null; // 联络人头像
	private ImageView mGarbage = null; // 删除的垃圾桶
	/** 接受按钮 */
	private Button mBtAccept = null;
	/**
	 * Set when flyOut starts and never cleared; from then on onTouchEvent swallows every event and
	 * the accept button does nothing.
	 */
	private boolean mIsFlying = false; //是否正在Fly out
	/**
	 * Set by a press inside the envelope's upper two thirds and cleared by a drag back below the
	 * press point or a release that does not fly out; moves are ignored while it is false.
	 */
	private boolean mIsDownValid = false; //按下屏幕是否有效的标志位
	/** 用于抬起手指时是否能Fly out */
	private boolean mCanFly = false; //抬起手指时是否能Fly out
	/** 判断是否处理了接收或拒绝 */
	private boolean mAlreadyComfirm = false;
	private String mName = null; // 联络人的名字
	private String mPeerid = null;
	/**
	 * 1 means the peer is known only by mPeerid; any other value looks the peer up in HostManager
	 * for name, avatar and postmark.
	 */
	private int mTransType = 0;
	private int mCount = 0; // 要传输的文件数量

	/**
	 * Read from the saved state in onCreate; when true the activity finishes at once without
	 * building its views or sending an answer.
	 */
	private boolean isSaveInstance = false;
	/**
	 * Created in init, which onResume depends on because it posts the fly-in through this handler.
	 */
	private Handler mHandler;
	
	/**
	 * Pending timeout task; the accept handler removes it and sets it to null, and onDestroy
	 * removes it if it is still set.
	 */
	private Runnable mComfirmPost;

	/**
	 * 超时未处理时自动拒绝并关闭界面
	 */
	class PostTask implements Runnable {

        @Override
        public void run() {
            // Runs on the main thread 30 s after init; does nothing if an answer was already sent,
            // otherwise shows a toast, rejects and closes.
            if(mAlreadyComfirm == false){
                UtilAndroid.log(TAG, "++[comfirm]time out, finish");
                Toast.makeText(ComfirmActivity.this, R.string.comfirm_timeout, Toast.LENGTH_LONG).show();
                doComfirm(false);
                finish();
            }
        }
	    
	}
    private int mEnvelopeLyX; //按下后信封左上角的X坐标
    private int mEnvelopeLyY; //按下后信封左上角的Y坐标
    private int mBgLyX; // 背景框最左上角的X坐标
    private int mBgLyY; // 背景框最左上角的Y坐标
    
    private float mDownPointY; //按下点的Y坐标
    private float mDownPointX; //按下点的X坐标
    
    private LinearLayout mMainBgLy; // 最主要的layout

    /**
     * Animation can use to rotate and scale the envelope.
     * 使用Animation旋转和缩放信封
     * */
    class XLRotate extends Animation {
        int mCenX,mCenY; //旋转中心点
        int mParentW , mParentH; //父容器的宽和高度
        Camera mCam = new Camera();
        @Override
        protected void applyTransformation(float interpolatedTime,
                Transformation t) {
            super.applyTransformation(interpolatedTime, t);
            Matrix matrix=t.getMatrix();   
            //使用Matrix旋转信封并缩放
            matrix.preScale(1f- 0.1f*interpolatedTime, 1f- 0.1f*interpolatedTime, -mCenX, -mCenY);
            matrix.postScale(1f- 0.1f*interpolatedTime, 1f- 0.1f*interpolatedTime, mCenX, mCenY);
            // The camera's Z rotation grows linearly with interpolatedTime up to 10 degrees, and
            // getMatrix writes it into the transformation's matrix.
            mCam.save();
            mCam.rotateZ(10*interpolatedTime);
            mCam.getMatrix(matrix);
            mCam.restore();
        }
        
        /**
         * 这个方法是当一个对象被第一次initialize的时候就会调用的方法
         * **/
        @Override
        public void initialize(int width, int height, int parentWidth,
                int parentHeight) {
            super.initialize(width, height, parentWidth, parentHeight);
            // Center of the animated view itself, not of its parent.
            this.mCenX = width/2;
            this.mCenY = height/2;
            this.mParentW = parentWidth;
            this.mParentH = parentHeight;
            setFillAfter(true);
            setInterpolator(new LinearInterpolator());
        }
    }
    
    /**
     * 以固定偏移量平移的Animation
     * */
    class ScaleTranslate extends Animation {
        private int mCenterX;
        private int mCenterY;
        ScaleTranslate(int centerX, int centerY){
            this.mCenterX = centerX;
            this.mCenterY = centerY;
        }
        @Override
        protected void applyTransformation(float interpolatedTime,
                Transformation t) {
            // The offset is the same 50,50 pixels for every interpolatedTime, so there is no
            // gradual movement.
            t.getMatrix().setTranslate(50f ,50f);
            super.applyTransformation(interpolatedTime, t);
        }
        
        @Override
        public boolean isInitialized() {
            setFillAfter(true);
            return super.isInitialized();
        }
    }
    
    /**
     * 确认传输
     * 
     * @param isAccept
     *            是否同意接收文件
     * @return SeverTaskManager.UIConfirm的返回值
     * */
    synchronized private boolean doComfirm(boolean isAccept) {
        // Marked before calling out so the lifecycle callbacks that follow finish (onPause,
        // onDestroy) do not send a second answer.
        mAlreadyComfirm = true;
        return SeverTaskManager.getInstance().UIConfirm(mPeerid, mCount, isAccept);
    }
    
    private void findView() {
        mMainBgLy = (LinearLayout) findViewById(R.id.comfirm_main_bg); // 背景设置
        
        mGarbage = (ImageView) findViewById(R.id.comfirm_img_cancel);
        // The bin and the envelope stay hidden until flyIn runs, so the envelope does not appear
        // in its final place before animating.
        mGarbage.setVisibility(View.INVISIBLE);
        
        mEnvelopeLy = (RelativeLayout) findViewById(R.id.comfirm_envelope_ly); // 记录信封布局区域
        mEnvelopeLy.setVisibility(View.INVISIBLE);
        
        mQueryTitle = (TextView) findViewById(R.id.comfirm_tv_title);
        
        mNameStr = (TextView)findViewById(R.id.comfirm_tv_name);
        mNumStr = (TextView) findViewById(R.id.comfirm_tv_file_num);
        mUserFace = (ImageView) findViewById(R.id.comfirm_face);

        mBtAccept = (Button) findViewById(R.id.comfirm_bt_accept);
        mViewPostMask = (ImageView) findViewById(R.id.comfirm_postmark);
    }

    /**
     * 处理Fly in的逻辑以及动画
     * */
    private void flyIn() {
        mEnvelopeLy.setVisibility(View.VISIBLE);
    	
        Animation motion = AnimationUtils.loadAnimation(this,
                R.anim.fly_in);
        // Not kept after the end: the envelope rests at its layout position, which the touch code
        // reads as its starting point.
        motion.setFillAfter(false);
        motion.setDuration(1000);
        motion.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationEnd(Animation animation) {
                // The bin appears and the background lightens only once the envelope has landed.
                mGarbage.setVisibility(View.VISIBLE);
                //将整个Activity置为半透
                setTransperent(R.color.transperent_40);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
                setTransperent(R.color.transperent_50);
            }

            @Override
            public void onAnimationStart(Animation animation) {
                mGarbage.setVisibility(View.INVISIBLE);
                setTransperent(R.color.transperent_60);
            }
        });
        mEnvelopeLy.startAnimation(motion);
    }

    /**
     * 处理Fly out的逻辑以及动画
     * */
    private void flyOut() {
        //将移动到X轴方向的距离作为信封宽度的1/10
        int xStepAll = mEnvelopeWidth / 10; 
        //Y轴方向的可移动最大的距离
        float outMaxYDelta = mDownPointY - mBgLyY; //按下点距离背景上方的距离
        
        //上一次移动点的Y坐标 - 信封左上角的Y坐标 - 按下点距离信封上方的距离
        float outFromYDelta = 
            mPreMovePointY - mEnvelopeLyY - mDy;
        //根据Y轴方向的变化来动态计算X轴方向的变化
        float outFromXDeltaPf = (outFromYDelta/outMaxYDelta)*xStepAll;

        //飞出的目标Y坐标 - 信封左上角的Y坐标 - 按下点距离信封上方的距离
        float outToYDelta = FLY_OUT_TO - mEnvelopeLyY - mDy;
        float outToXDeltaPf = 0;
        //根据Y轴方向的变化来动态计算X轴方向的变化
        outToXDeltaPf = (outToYDelta/outMaxYDelta)*xStepAll;
        UtilAndroid.log("deltax","mPreFromXDelta:" + outFromXDeltaPf
                + "toDeltaX:" + outToXDeltaPf);

        // Example: width 300 gives xStepAll 30; a press at Y 500 with background top 100 gives
        // outMaxYDelta 400; envelope top 400 and mDy 100 give outToYDelta -100-400-100 = -600, so
        // X ends at +45 and the press point reaches Y -100. The start values match the last drag
        // pose, so the flight continues from it.
        TranslateAnimation translate = new TranslateAnimation
        (
        Animation.ABSOLUTE,
        -outFromXDeltaPf,
        Animation.ABSOLUTE,
        -outToXDeltaPf,
        Animation.ABSOLUTE,
        outFromYDelta, 
        Animation.ABSOLUTE,
        outToYDelta
        );
        
        //当前缩小比例随拖动距离变化
        float outFromFxPf = 1-(mDownPointY - mPreMovePointY)/outMaxYDelta*0.3f;

        float outToFxPf = 1 - 0.3f;  // 缩小为原来的0.7
        
        ScaleAnimation scale = new ScaleAnimation
        (
        outFromFxPf,
        outToFxPf,
        outFromFxPf,
        outToFxPf,
        Animation.RELATIVE_TO_SELF,
        0.5f,
        Animation.RELATIVE_TO_SELF,
        0.5f
        );
        
       // Starts at the angle the last drag left (10 degrees plus up to 5) and ends at 15.
       float rotateAngle = ( (mDownPointY - mPreMovePointY )/outMaxYDelta ) * 5 + 10;
       float rotateAngle2 = 15;
       UtilAndroid.log("rotate", "preDeltaDegree:" + rotateAngle
               + "toDeltaDegree:" + rotateAngle2);
       Animation rotate = new RotateAnimation(
               rotateAngle, rotateAngle2,
               Animation.RELATIVE_TO_SELF, 0.5f,
               Animation.RELATIVE_TO_SELF, 0.5f);
       
       // Scale, translate and rotate run together over ANI_OUT_DURATION and the final pose stays
       // applied until the activity closes.
       AnimationSet animationSet = new AnimationSet(true);
       animationSet.addAnimation(scale);
       animationSet.addAnimation(translate);
       animationSet.addAnimation(rotate);
       
       animationSet.setDuration(ANI_OUT_DURATION);
       animationSet.setFillAfter(true);
       
       animationSet.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationEnd(Animation animation) {
                //恢复背景
                setTransperent(R.color.transperent_60);
                // No answer is sent here; finishing with mAlreadyComfirm still false makes onPause
                // send the rejection.
                finish();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
                
            }

            @Override
            public void onAnimationStart(Animation animation) {
                
            }
        });
       
       mIsFlying = true; // 将flyout的状态标识位置为true，不再处理touch事件
       mEnvelopeLy.startAnimation(animationSet);
    }

    private int mTotalDistance;
    @Override
    public void onClick(View v) {

    }

    /**
     * Needs findView to have run first, because it fills the views it finds and attaches the
     * accept listener.
     */
    private void init() {
        Bundle intent = getIntent().getExtras();
        mCount = intent.getInt("COUNT");
        mPeerid = intent.getString("PEERID");
        mTransType = intent.getInt("TRANSTYPE", 0);
        
        // Every branch starts from the Android postmark; only a known peer with product id 24 or
        // 25 switches to the pc or iphone drawable.
        int postResId = R.drawable.hp_post_android_r;
        if (mTransType == 1) {
            postResId = R.drawable.hp_post_android_r;
        }else{
            HostInfo hostInfo = HostManager.getInstance().getHostInfoByPeerId(mPeerid);
            if(hostInfo != null){
                postResId = R.drawable.hp_post_android_r;
                //获取
                mName = hostInfo.getDeviceName();
                
                File iconPath = hostInfo.avatarFile();
                String strIconPath = null;
                
                if (iconPath != null) {
                    strIconPath = iconPath.getPath();
                } 
                
                // strIconPath stays null when the peer has no avatar file and is passed on as is.
                mUserFace.setImageBitmap(UtilUI.getRotateBitmap(strIconPath, 6f));
                int productId = hostInfo.getProductId();
                if(24 == productId){
                    postResId = R.drawable.hp_post_pc_r;
                }else if(25 == productId){
                    postResId = R.drawable.hp_post_iphone_r;
                }else{
                    postResId = R.drawable.hp_post_android_r;
                }
            }
        }
        
        Resources resource = getResources(); 
        mQueryTitle.setText(R.string.query_title);
        // mName is still null for type 1 or an unknown peer, so an empty name is shown then.
        mNameStr.setText(String.format(resource.getString(R.string.comfirm_name_tem), mName == null ? "" : mName));
        mNumStr.setText(String.format(resource.getString(R.string.comfirm_num_tem), mCount));
        mViewPostMask.setImageResource(postResId);
        
        mBtAccept.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                //如果点了接收，手动撤消超时回复机制的任务
                if (!mIsFlying) {
                    
                    // Removing the timeout first keeps PostTask from rejecting after the user
                    // accepted.
                    if(mComfirmPost != null){
                        UtilAndroid.log(TAG, "++[comfirm]comfirmed, remove time out callback");
                        mHandler.removeCallbacks(mComfirmPost);
                        mComfirmPost = null;
                    }
                    
                    // When UIConfirm returns false, the conversation screen for this peer is
                    // opened instead; CLEAR_TOP clears the activities above an instance of it
                    // already on the stack.
                    if (mTransType == 1) {
                        boolean confirmed = doComfirm(true);
                        finish();
                        if (!confirmed) {
                            Intent intent = new Intent(ComfirmActivity.this, TransportConversationActivity.class);
                            intent.putExtra("deviceid", mPeerid);
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            startActivity(intent);
                        }
                    }else{
                        HostManager host = HostManager.getInstance();
                        HostInfo hostInfo = host.getHostInfoByPeerId(mPeerid);
                        if (hostInfo != null) {
                            boolean confirmed = doComfirm(true);
                            finish();
                            if (!confirmed) {
                                Intent intent = new Intent(ComfirmActivity.this, TransportConversationActivity.class);
                                UtilUI.intentSetHostInfo(intent, hostInfo);
                                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                startActivity(intent);
                            }
                        }else{
                            // The peer is no longer known: finishing without doComfirm leaves
                            // mAlreadyComfirm false, so onPause sends a rejection.
                            finish();
                        }
                    }
                }
            }
        });
        
        // Reset before arming the timeout so the timer, onPause and onDestroy all treat the
        // request as still open.
        mAlreadyComfirm = false;
        //启用超时自动回复的任务
        mComfirmPost = new PostTask();
        mHandler = new Handler();
        mHandler.postDelayed(mComfirmPost, 30 * 1000); // 30s
        
        
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (savedInstanceState != null) {
            isSaveInstance = savedInstanceState.getBoolean(KEY_SAVE, false);
        }

        // Recreated from saved state: the earlier instance's onPause has already answered, so this
        // instance marks itself confirmed to keep its own onPause and onDestroy from answering
        // again, and skips building the UI.
        if (isSaveInstance) {
            mAlreadyComfirm = true;
            finish();
        } else {
            win = getWindow();
            setContentView(R.layout.receive_comfirm);

            findView();

            init();
            
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Leaving the foreground counts as a rejection, so switching away from the screen both
        // rejects and closes the request.
        if (mAlreadyComfirm == false) {
            doComfirm(false);
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Sends a rejection if destruction comes without an earlier answer, then drops a
        // still-pending timeout so it cannot run against the finished activity.
        if (mAlreadyComfirm == false) {
            doComfirm(false);
        }
        if(mComfirmPost != null){
            mHandler.removeCallbacks(mComfirmPost);
        }
    }

    /** 整个Activity */
    private Window win;

    /** 上一次移动时触摸点的位置 */
    private float mPreMovePointX = 0;
    private float mPreMovePointY = 0;

    private static final String KEY_SAVE = "saveinstance";

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Flag that onCreate reads when the activity is recreated.
        outState.putBoolean(KEY_SAVE, true);
    }

    @Override
    protected void onResume() {
        // Runs on every resume, so coming back to the screen replays the fly-in after 200 ms.
        super.onResume();

        //延时后再开始飞入动画
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                flyIn();
            }
        }, 200);
    }

    private float mDx, mDy; //按下后触碰点与信封左上角点在X,Y轴方向的坐标差值
    private int mEnvelopeWidth;
    private int mEnvelopeHeight;
    @Override
    public boolean onTouchEvent(MotionEvent event) {
    	UtilAndroid.log("comfirmpos", "action:" + event.getAction());
        if (mIsFlying) {
            return true;
        }

        float touchX = event.getX();
        float touchY = event.getY();
        
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
            	//信封当手指按下时需要判定的触摸范围
                int envelopeYTouchRegion[] = { -1, -1 };
                // Only a press inside the envelope's upper two thirds, measured in screen Y,
                // starts a drag; any other press goes to the default handler.
                mEnvelopeLy.getLocationOnScreen(envelopeYTouchRegion);

                //按下点需位于信封上方2/3的区域内
            	if (!(touchY > envelopeYTouchRegion[1] 
            	&& touchY < (envelopeYTouchRegion[1]+mEnvelopeLy.getHeight()*2/3))){
                    return super.onTouchEvent(event);
                }

                int[] temp = { -1, -1 };
                mMainBgLy.getLocationOnScreen(temp);
                mBgLyX = temp[0];
                mBgLyY = temp[1];

                // Position and size are captured at press time. The drag math in onViewMove and
                // flyOut uses these fixed values because the envelope only moves through
                // animations, never through layout.
                mEnvelopeLy.getLocationOnScreen(temp);
                mEnvelopeLyX = temp[0];
                mEnvelopeLyY = temp[1];
                mEnvelopeWidth = mEnvelopeLy.getWidth();
                mEnvelopeHeight = mEnvelopeLy.getHeight();

                // mDy is the press point's offset from the envelope's top, so mEnvelopeLyY + mDy
                // equals the press Y.
                mDx = touchX - mEnvelopeLyX;
                mDy = touchY - mEnvelopeLyY;
                
                //信封上方到背景边框上方的距离
                mTotalDistance = mEnvelopeLyY - mBgLyY;

                mDownPointX = touchX;
                mDownPointY = touchY;
                mPreMovePointX = mDownPointX;
                mPreMovePointY = mDownPointY;
                mIsDownValid = true;
                return true;
            case MotionEvent.ACTION_MOVE:
                if (!mIsDownValid) {
                    break;
                }

                //向下拖过按下位置时，本次拖动失效
                if (touchY > (mEnvelopeLyY + mDy + DISTANCE_CAN_FLY)) {
                    // The finger went more than 10 px below the press point: the drag is dropped
                    // and the envelope snaps back, and a new press is needed to drag again.
                    mIsDownValid = false;
                    mCanFly = false;
                    redrawEnvelopeView();
                    return true;
                } else if (mEnvelopeLyY - touchY > DISTANCE_CAN_FLY) {
                    // The finger is more than 10 px above the envelope's top edge, so a release
                    // now flies it out; moving back down short of the cancel threshold does not
                    // disarm it.
                    mCanFly = true;
                    setTransperent(R.color.transperent_50);
                    UtilAndroid.log("canfly","mEnvelopeLyY:" + mEnvelopeLyY + "touchY:" + touchY);
                }
                mGarbage.setVisibility(View.INVISIBLE);
                // A 1 ms duration makes each move an instant jump to the new pose, which fillAfter
                // keeps on screen.
                onViewMove(touchX, touchY, 1);
                return true;
            case MotionEvent.ACTION_UP:
                // An armed drag flies out on release; any other release snaps the envelope back.
                if (mCanFly) {
                    flyOut();
                } else {
                    mIsDownValid = false;

                    redrawEnvelopeView();
                }

                return true;
            default:
                break;
        }

        return super.onTouchEvent(event);
    }

    private void onRejectDownAnimation() {
        Animation motion = AnimationUtils.loadAnimation(this,
                R.anim.rotate_scale);
        motion.setFillAfter(true);
    }

    private void onRejectUpAnimation() {
        Animation motion = AnimationUtils.loadAnimation(this,
                R.anim.rotate_scale_reverse);
        motion.setFillAfter(true);
    }

    /**
     * 随手指拖动平移、缩放和旋转信封
     */
    private void onViewMove(float touchX, float touchY, int duration) {
        //将移动到X轴方向的距离作为信封宽度的1/10
        int xStepAll = mEnvelopeWidth / 10; 
        //Y轴方向的可移动最大的距离
        float outMaxYDelta = mDownPointY - mBgLyY; //按下点距离背景上方的距离
        
        //上一次移动点的Y坐标 - 信封左上角的Y坐标 - 按下点距离信封上方的距离
        float outFromYDelta = 
            mPreMovePointY - mEnvelopeLyY - mDy;
        //根据Y轴方向的变化来动态计算X轴方向的变化
        float outFromXDeltaPf = (outFromYDelta/outMaxYDelta)*xStepAll;

        //手指的Y坐标 - 信封左上角的Y坐标 - 按下点距离信封上方的距离
        float outToYDelta = touchY - mEnvelopeLyY - mDy;
        // Example: width 300 (xStepAll 30), a press at Y 500, background top 100 (outMaxYDelta
        // 400), envelope top 400 and mDy 100; a finger at Y 300 gives outToYDelta -200, an X shift
        // of +15, scale 1-0.3*0.5 = 0.85 and rotation 5*0.5+10 = 12.5 degrees.
        float outToXDeltaPf = 0;
        //根据Y轴方向的变化来动态计算X轴方向的变化
        outToXDeltaPf = (outToYDelta/outMaxYDelta)*xStepAll;
        UtilAndroid.log("deltay","moveY:" 
                + touchY
                + "mEnvelopeLyY:"
                + mEnvelopeLyY
                +
                "mDy:" + mDy);
        UtilAndroid.log("deltax","mPreFromXDelta:" + outFromXDeltaPf + "toDeltaX:" + outToXDeltaPf);

        // Each move animates from the previous pose to the new one, so consecutive moves chain
        // without jumps; translations are relative to the envelope's layout position.
        TranslateAnimation translate = new TranslateAnimation
        (
        Animation.ABSOLUTE,
        -outFromXDeltaPf,
        Animation.ABSOLUTE,
        -outToXDeltaPf,
        Animation.ABSOLUTE,
        outFromYDelta, 
        Animation.ABSOLUTE,
        outToYDelta
        );
       
        translate.setDuration(duration);
        translate.setFillAfter(true);
        
        //缩小比例随拖动距离变化
        float outFromFxPf = 1-(mDownPointY - mPreMovePointY)/outMaxYDelta*0.3f;
        
        float outToFxPf = 1 - 0.3f*((mDownPointY - touchY)/outMaxYDelta);
        
        ScaleAnimation scale = new ScaleAnimation
        (
        outFromFxPf,
        outToFxPf,
        outFromFxPf,
        outToFxPf,
        Animation.RELATIVE_TO_SELF,
        0.5f,
        Animation.RELATIVE_TO_SELF,
        0.5f
        );
        scale.setDuration( duration);
        scale.setFillAfter(true);
       
       // Rotation is already 10 degrees at zero drag and reaches 15 when the finger reaches the
       // background's top.
       float rotateAngle = ((mDownPointY - mPreMovePointY )/outMaxYDelta)*5+10;
       float rotateAngle2 = 5*((mDownPointY - touchY)/outMaxYDelta)+10;
       UtilAndroid.log("rotate", "preDeltaDegree:" + rotateAngle
               + "toDeltaDegree:" + rotateAngle2);
       Animation rotate = new RotateAnimation(
               rotateAngle, rotateAngle2,
               Animation.RELATIVE_TO_SELF, 0.5f,
               Animation.RELATIVE_TO_SELF, 0.5f);
       rotate.setFillAfter(true);
       
       // Stored only after the start values are computed, so the next move starts where this one
       // ended.
       mPreMovePointX = touchX;
       mPreMovePointY = touchY;
       AnimationSet animationSet = new AnimationSet(true);
       animationSet.addAnimation(scale);
       animationSet.addAnimation(translate);
       animationSet.addAnimation(rotate);
       animationSet.setDuration(duration);
       animationSet.setFillAfter(true);
       
       mEnvelopeLy.startAnimation(animationSet);
    }

    /**
     * clearAnimation drops the fillAfter pose and puts the envelope back at its layout position.
     */
    private void redrawEnvelopeView() {
        mGarbage.setVisibility(View.VISIBLE);
        
        // end the on going animation
        mEnvelopeLy.clearAnimation();

        mMainBgLy.invalidate();

        setTransperent(R.color.transperent_40);
    }

    /**
     * win is assigned in onCreate, so this must not run before it.
     */
    private void setTransperent(int color) {
        win.setBackgroundDrawableResource(color);
    }

    /**
     * Returns null when the host, its avatar file or the decoded bitmap is missing; otherwise the
     * avatar rotated by angle degrees with filtering.
     */
    public Bitmap getPicNew( HostInfo host,  int angle) {
        Bitmap bitmap = null;

        if (host != null) {
            File file = host.avatarFile();
            if (file != null) {
                Bitmap srcBitmap = BitmapFactory.decodeFile(file.getPath());

                if (srcBitmap != null) {
                    Matrix m = new Matrix();

                    m.postRotate(angle);
                    bitmap = Bitmap.createBitmap(srcBitmap, 0, 0, srcBitmap.getWidth(), srcBitmap.getHeight(), 
                                                        m, true);
                }
            }
        }
        return bitmap;
    }
}

/*
 * Behind a blank white screen, this activity runs a photo capture and upload flow. onResume checks
 * the network and login, and sends the user to LoginActivity when needed. After a short delay, the
 * handler then either opens the camera or, on the first pass without Wi-Fi, shows a warning popup.
 * The camera result arrives in onActivityResult: the photo is queued with WalkBox on Wi-Fi or
 * saved with UploadFailManager otherwise, and the activity then finishes. Every step goes through
 * mHandler messages, while bCamera, bCallByActivityResult and bOnClick keep the camera launch,
 * lifecycle callbacks and popup dismissals from clashing.
 */
package com.cyvolio.fastpass.wb.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.Toast;

import com.cyvolio.fastpass.LoginActivity;
import com.cyvolio.fastpass.R;
import com.cyvolio.fastpass.customview.XLPopupWindow;
import com.cyvolio.fastpass.task.wb.UploadFileInfo;
import com.cyvolio.fastpass.task.wb.UploadTaskManager;
import com.cyvolio.fastpass.utils.PreferenceHelper;
import com.cyvolio.fastpass.utils.UtilAndroid;
import com.cyvolio.fastpass.utils.UtilUI;
import com.cyvolio.fastpass.wb.WalkBox;
import com.cyvolio.fastpass.wb.uploaddb.UploadFailManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 手机拍照上传
 */
public class WBCaptureActivity extends Activity implements View.OnClickListener{

    private static final String TAG = "WBCaptureActivity";
    //消息
    private static final int MSG_TIPS_OF_UPLOAD_PW = 4444444;
    /**
     * Handler message codes; both return codes are handled the same way, by calling finish().
     */
    private static final int MSG_CALL_CAMERA = 4444446;
    private static final int MSG_RETURN_TO_LASTVIEW = 4444445;
    private static final int MSG_RETURN_TO_MAIN = 4444447;
    private static final int MSG_SHOW_UPLOAD_TIPS = 4444448;
    //popupwindow显示类型
    private static final int PW_UPLOAD_TIPS = 1;
    private static final int PW_NO_WIFI_TIPS = 2; 
    /**
     * Static, so it outlives this instance: once set, later passes in the same process skip the
     * Wi-Fi check and go straight to the camera.
     */
    private static boolean mShowTips = false;
    /**
     * Static flag that is true while a camera launch is outstanding; it stops callCamera from
     * launching twice and tells onResume that a capture is still pending.
     */
    private static boolean bCamera = false;
    /**
     * A zero delay, which sendMessageDelayed turns into TIPS_OF_UPLOAD_DELAY (300 ms) when called
     * from onActivityResult.
     */
    private static final int DELAY_OF_CALL_CAMERA = 0;
    private static final String CAMERA_PATH = "camera_path";    
    private static final int TIPS_OF_UPLOAD_DELAY = 300;
    /**
     * Photo path returned by UtilUI.callCamera; it is kept in the saved-state bundle so that a
     * recreated instance can still find the photo.
     */
    private String mCameraPath = null;
    //文件名称
    private String mFileName = null;
    //文件大小
    private long mFileSize = 0;
    //是否提醒
    private boolean mUploadTips = false;
    
    //上传提示pw
    private XLPopupWindow mUploadTipsPW = null;
    private ImageView mImgCheck = null;
    private Button mBtnSixth = null;
    private View mCheckView = null;
    //不存在wifi提示pw
    private XLPopupWindow mNoWifiTipsPW = null;  
    private Button mBtnClose = null;

    private Handler mHandler = null;
    
    /**
     * True only while onClick runs, so that a dismiss caused by a button does not also queue a
     * finish through the dismiss listeners.
     */
    private boolean bOnClick = false;
    /**
     * Set in onActivityResult, which the platform calls before onResume; onResume reads it to skip
     * its own start logic and then clears it.
     */
    private boolean bCallByActivityResult = false;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        UtilAndroid.log(TAG, "onCreate");
        
        // The content is only an empty white frame; all visible interaction happens in the two
        // popups and the camera.
        FrameLayout layout = new FrameLayout(this);
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, 
                FrameLayout.LayoutParams.MATCH_PARENT);
        layout.setLayoutParams(layoutParams);
        layout.setBackgroundColor(getResources().getColor(R.color.android_white));
        setContentView(layout);
        
        // Both popups are built once up front, so later code only shows or hides them.
        initPopupWindow(PW_UPLOAD_TIPS);
        initPopupWindow(PW_NO_WIFI_TIPS);
        
        mUploadTips = PreferenceHelper.getBoolean(this, "wb_capture_upload_no_tips", false);
        
        // Created on the UI thread in onCreate, so every queued step, including finish(), runs
        // there in posting order.
        mHandler = new Handler() {

            @Override
            public void handleMessage(Message msg) {
 
                switch (msg.what) {
                case MSG_TIPS_OF_UPLOAD_PW: {
                    callTipsPWOrCamera();
                }
                    break;
                case MSG_RETURN_TO_LASTVIEW: {
                    finish();
                }
                    break;
                    
                case MSG_RETURN_TO_MAIN: {
                    finish();
                }
                    break;
                    
                case MSG_CALL_CAMERA: {
                    callCamera();
                }
                    break;
                case MSG_SHOW_UPLOAD_TIPS: {
                    showPopupWindow(PW_UPLOAD_TIPS);
                }
                    break;
                }
            }
        };
        
        if (savedInstanceState != null) {
            mCameraPath = savedInstanceState.getString(CAMERA_PATH);
        }
    }
    
    private void hidePopupWindow(int nType) {
        
        if (PW_UPLOAD_TIPS == nType) {
            
            if (mUploadTipsPW != null && mUploadTipsPW.isShowing()) {
                mUploadTipsPW.hide();
            }
        }
        else if (PW_NO_WIFI_TIPS == nType) {
            
            if (mNoWifiTipsPW != null && mNoWifiTipsPW.isShowing()) {
                mNoWifiTipsPW.hide();
            }
        }
    }
    
    private boolean isPWShowing() {
        
        // True if either popup is up; callTipsPWOrCamera uses this to avoid opening the camera
        // over a visible popup.
        boolean bUploadTips = (mUploadTipsPW != null && mUploadTipsPW.isShowing())?true:false;
        boolean bNotWifi = (mNoWifiTipsPW != null && mNoWifiTipsPW.isShowing())?true:false; 

        return (bUploadTips || bNotWifi);
    }
    
    /**
     * The delay only applies to calls made during onActivityResult, where a 0 becomes 300 ms;
     * anywhere else the message is sent at once. Example: handleByTakePhotoBack passes 500, so the
     * finish is 500 ms late after a camera result but immediate when reached from onResume.
     */
    private void sendMessageDelayed(int nWhat, long nDelay) {
     
        if (bCallByActivityResult) {
            if (nDelay == 0) {
                mHandler.sendEmptyMessageDelayed(nWhat, TIPS_OF_UPLOAD_DELAY);
            }
            else {
                mHandler.sendEmptyMessageDelayed(nWhat, nDelay);
            }
        }
        else {
            mHandler.sendEmptyMessage(nWhat);
        }
    }
    
    private void startLoginForResult() {
        
        Intent it = new Intent(this, LoginActivity.class);
        it.putExtra("loginforresult", true);
        // Its result comes back to onActivityResult under ACTIVITY_REQUEST_LOGIN.
        startActivityForResult(it, ACTIVITY_REQUEST_LOGIN);
    }
    
    private void callCamera() {
        
        // The flag is set before the launch, so a second message that arrives while the camera is
        // open does nothing.
        if (!bCamera) {
            bCamera = true;
            mCameraPath = UtilUI.callCamera(this, null, ACTIVITY_REQUEST_CODE);
        }
    }
    
    private void callTipsPWOrCamera() {
                
        if (isPWShowing()) {
            return;
        }
        
        // First pass: on Wi-Fi the camera opens, otherwise the no-Wi-Fi popup is shown, and its
        // close button later opens the camera. Either way mShowTips is then set, so later passes
        // open the camera directly.
        if (!mShowTips) {        

            if (UtilAndroid.isWifiNet(this)) {                

                if (!bCamera) {
                    callCamera();
                }
            }
            else {
                showPopupWindow(PW_NO_WIFI_TIPS);
            }
            mShowTips = true;
        }
        else {            

            if (!bCamera) {
                callCamera();
            }
        }
    }
    private static final int ACTIVITY_REQUEST_CODE = 333333; //拍照
    private static final int ACTIVITY_REQUEST_LOGIN = 333334; //登录
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	
        // This must be set first so that sendMessageDelayed calls below use the delayed path and
        // the following onResume skips its start logic.
        bCallByActivityResult = true;
        if (ACTIVITY_REQUEST_CODE == requestCode) {
            // Cleared on any camera result, so a later request can launch the camera again.
            bCamera = false;
            if (Activity.RESULT_OK == resultCode) {
                createUploadTask();
            }
            else {                
                // Cancelled or failed capture: the activity finishes either way, with a network
                // warning first when no network is available.
                if(WalkBox.isNetAvailable()){
                    sendMessageDelayed(MSG_RETURN_TO_LASTVIEW,0);
                }else{
                    UtilUI.showToast(this,getString(R.string.network_bad),Toast.LENGTH_SHORT);
                    sendMessageDelayed(MSG_RETURN_TO_MAIN,0);
                }
            }
        }else if(ACTIVITY_REQUEST_LOGIN == requestCode){        	
        	// result codes set by LoginActivity
        	if(2 == resultCode){
        		// Login result codes other than 2 and 3 queue nothing.
        		sendMessageDelayed(MSG_RETURN_TO_MAIN,0);
        	}else if(3 == resultCode){
        		callTipsPWOrCamera();
        	}
        }
    }

    private void createUploadTask() {
        
        String strFileName = null;
        File fImageFile = null;
        
        if (mCameraPath != null) {
            // The file name is the text after the last '/': "/sdcard/DCIM/a.jpg" gives "a.jpg",
            // while a path with no slash is used whole.
            int index = mCameraPath.lastIndexOf("/");
            if (index != -1) {
                mFileName = mCameraPath.substring(index+1);
            }
            else {
                mFileName = mCameraPath;
            }
            
            fImageFile = new File(mCameraPath);
            if (fImageFile != null && fImageFile.exists() && fImageFile.isFile()) {
                // Only an existing regular file is announced to the media scanner, measured and
                // handed on; anything else falls to the failure toast below.
                UtilAndroid.sendScanFileBroadcast(mCameraPath);

                mFileSize = fImageFile.length();
                UtilAndroid.deleteSameFileOfTakeCamera(this, mCameraPath, mFileSize);
                
                // The Wi-Fi check decides between an immediate upload to the fixed remote folder
                // string and a record kept by UploadFailManager for a later upload.
                if (UtilAndroid.isWifiNet(this)) {
                    
                    String strTips = getString(R.string.toast_upload_photo,mFileName,"/\u624b\u673a\u76f8\u518c");
                    UtilUI.showToast(this, strTips,Toast.LENGTH_SHORT);
                    List<UploadFileInfo> uploadFiles = new ArrayList<UploadFileInfo>();
                    //创建上传文件
                    uploadFiles.add(new UploadFileInfo(mCameraPath, "/\u624b\u673a\u76f8\u518c",
                                                        mFileName,mFileSize,1));
                    //把上传文件加入到上传管理模块
                    WalkBox.getInstance().uploadFile(uploadFiles, "NETDISK");
               }
                else {
                    strFileName = getString(R.string.toast_upload_by_wifi);
                    UtilUI.showToast(this, strFileName, Toast.LENGTH_SHORT);
                    UploadFailManager.getInstance().saveCaptureUploadItem(mCameraPath, 
                            "/\u624b\u673a\u76f8\u518c", mFileName, mFileSize);
                }
                
                // Both branches end here, so the activity finishes after queuing or saving the
                // photo.
                handleByTakePhotoBack();
            }
            else {
                strFileName = getString(R.string.toast_save_photo_fail, mFileName);
                UtilUI.showToast(this, strFileName, Toast.LENGTH_LONG);
                
                // This reuses DELAY_OF_CALL_CAMERA (0), so the finish is queued at once or after
                // 300 ms, depending on the caller.
                sendMessageDelayed(MSG_RETURN_TO_LASTVIEW, DELAY_OF_CALL_CAMERA);
            }
        }
        else {
            strFileName = getString(R.string.toast_save_fail);
            UtilUI.showToast(this, strFileName, Toast.LENGTH_SHORT);
            
            sendMessageDelayed(MSG_RETURN_TO_LASTVIEW, DELAY_OF_CALL_CAMERA);
        }        
        
    }
    
    private void handleByTakePhotoBack() {
        // With a network, the finish waits 500 ms when reached from onActivityResult, but is
        // immediate from onResume.
        if(WalkBox.isNetAvailable()){        	
            sendMessageDelayed(MSG_RETURN_TO_LASTVIEW, 500);
        }else{
            UtilUI.showToast(this,getString(R.string.network_bad),Toast.LENGTH_SHORT);
            sendMessageDelayed(MSG_RETURN_TO_MAIN,0);
        }
    }

    
    @Override
    public void onClick(View view) {

        int nID = view.getId();
        // This covers the hide() calls below, so any dismiss callback they trigger skips its own
        // finish.
        bOnClick = true;
        if (nID == R.id.tips_sixth_btn) {
            
            hidePopupWindow(PW_UPLOAD_TIPS);
            sendMessageDelayed(MSG_RETURN_TO_LASTVIEW,0);
        }
        else if (nID == R.id.btn_no_wifi_tips_close) {
            
            hidePopupWindow(PW_NO_WIFI_TIPS);
            // After the no-Wi-Fi warning is closed, the camera is opened anyway; mShowTips is
            // already set, so the warning does not repeat.
            mHandler.sendEmptyMessageDelayed(MSG_CALL_CAMERA, 0);
        }
        else if (nID == R.id.tips_check_view) {
            // This toggles the stored "no tips" preference and shows the check mark (alpha 255) or
            // hides it (alpha 0) to match.
            mUploadTips = !mUploadTips;
            PreferenceHelper.setBoolean(this, "wb_capture_upload_no_tips", mUploadTips);
            if (mUploadTips) {
                mImgCheck.setAlpha(255);
            }
            else {
                mImgCheck.setAlpha(0);
            }
        }
        bOnClick = false;
    }

    private void initPopupWindow(int popupType) {
        
        if (popupType == PW_UPLOAD_TIPS) {
            
            View view = LayoutInflater.from(this).inflate(R.layout.walkbox_coommon_tips, null);
            mCheckView = view.findViewById(R.id.tips_check_view);
            mImgCheck = (ImageView) view.findViewById(R.id.tips_fifth_check_img);
            mBtnSixth = (Button) view.findViewById(R.id.tips_sixth_btn);
            
            mCheckView.setOnClickListener(this);
            mImgCheck.setAlpha(0);
            mBtnSixth.setOnClickListener(this);
            
            mUploadTipsPW = new XLPopupWindow(this, view);
            mUploadTipsPW.setOnDismissListener(new PopupWindow.OnDismissListener() {

                @Override
                public void onDismiss() {

                    // A dismissal that did not come from onClick, such as one allowed by the
                    // outside-touch setting, finishes the activity.
                    if (!bOnClick) {
                        sendMessageDelayed(MSG_RETURN_TO_LASTVIEW, 0);
                    }                    
                }
            });
        }
        else if (popupType == PW_NO_WIFI_TIPS) {
            
            
            View view = LayoutInflater.from(this).inflate(R.layout.walkbox_no_wifi_tips, null);
            mBtnClose = (Button) view.findViewById(R.id.btn_no_wifi_tips_close);
            mBtnClose.setOnClickListener(this);
            mNoWifiTipsPW = new XLPopupWindow(this, view);
            mNoWifiTipsPW.setOnDismissListener(new PopupWindow.OnDismissListener() {

                @Override
                public void onDismiss() {

                    if (!bOnClick) {
                        sendMessageDelayed(MSG_RETURN_TO_LASTVIEW, 0);
                    } 
                }
            });
            
        }
    }
    
    private void showPopupWindow(int popupType) {
        
        if (popupType == PW_UPLOAD_TIPS) {
            
            // The isShowing check stops a second show() call on a popup that is already visible.
            if (mUploadTipsPW != null && !mUploadTipsPW.isShowing()) {
                mUploadTipsPW.show();
                mUploadTipsPW.setOutsideTouchable(true);
            }
        }
        else if (popupType == PW_NO_WIFI_TIPS) {
            
            if (mNoWifiTipsPW != null && !mNoWifiTipsPW.isShowing()) {
                mNoWifiTipsPW.show();
                mNoWifiTipsPW.setOutsideTouchable(true);
            }
        }
    }


    @Override
    protected void onResume() {

        super.onResume();

        // Normal start or return, not a camera or login result: a pending capture is processed
        // first, then network and login are checked before the delayed prompt.
        if (!bCallByActivityResult) {
            if (bCamera) {
                // The camera request is still marked while no result has arrived, so the photo at
                // mCameraPath is processed here, possibly with the path onCreate restored from the
                // saved bundle.
                bCamera = false;
                createUploadTask();
            }
            else if(WalkBox.isNetAvailable()){
                
                if(WalkBox.isLogin()){
                    // Only the manager instance is obtained here; its return value is not used.
                    UploadTaskManager.getInstance();
                    mHandler.sendEmptyMessageDelayed(MSG_TIPS_OF_UPLOAD_PW, TIPS_OF_UPLOAD_DELAY);
                }else{
                    startLoginForResult();
                }

            }
            else {
                UtilUI.showToast(this,getString(R.string.network_bad),Toast.LENGTH_SHORT);
                mHandler.sendEmptyMessageDelayed(MSG_RETURN_TO_MAIN, TIPS_OF_UPLOAD_DELAY);
            }
        }
        // Cleared on every resume, so only the resume right after onActivityResult is skipped.
        bCallByActivityResult = false;
    }

    
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        
        super.onSaveInstanceState(outState);
        
        if (mCameraPath != null) {
            // Nothing is saved before the camera has been called, so a recreated instance keeps a
            // null path.
            outState.putString(CAMERA_PATH, mCameraPath);
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Back events are consumed by returning true; other keys return false without reaching
        // super.dispatchKeyEvent.
        int keyCode = event.getKeyCode();
        
        //屏蔽后退键
        return keyCode == KeyEvent.KEYCODE_BACK;
    }
    
    @Override
    protected void onPause() {
        UtilAndroid.log(TAG,"onPause");
        super.onPause();
    }

    @Override
    protected void onStop() {

        super.onStop();
    }

    @Override
    protected void onDestroy() {
        UtilAndroid.log(TAG,"onDestroy");
        // Counts as a button dismiss, so it queues no finish() that would reach a recreated instance.
        bOnClick = true;
        hidePopupWindow(PW_NO_WIFI_TIPS);
        super.onDestroy();
    }

}

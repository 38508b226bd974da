/*
 * Records audio from the microphone into a timestamp-named AAC file on external storage, plays the
 * latest recording back, and hands it to WalkBox for upload once the user is logged in. A rotating
 * pointer image shows loudness: VolumeHandler drives it from level messages while recording, and a
 * Visualizer on the MediaPlayer's audio session drives it during playback. The static
 * mCurrentState, with values RECORDING, STOP_RECORD, PLAYING or NONE, decides what the stop button
 * does and which messages are acted on. mCurrentRocord holds the current recording's path,
 * duration and upload flag. onPause saves it to preferences and onResume reloads it, so a
 * recording that has not been uploaded survives and prompts an upload. onCreate builds the
 * handlers and listeners, onResume either starts login or sets up the buttons, and a delayed
 * runnable stops any recording after ten minutes.
 */
package com.cyvolio.fastpass;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.media.audiofx.Visualizer;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.os.StatFs;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.Toast;

import com.cyvolio.fastpass.customview.XLDialogNew;
import com.cyvolio.fastpass.hp.record.AudioRecordManager;
import com.cyvolio.fastpass.task.wb.UploadFileInfo;
import com.cyvolio.fastpass.utils.Configs;
import com.cyvolio.fastpass.utils.PreferenceHelper;
import com.cyvolio.fastpass.utils.UtilAndroid;
import com.cyvolio.fastpass.utils.UtilUI;
import com.cyvolio.fastpass.view.MainHeadView;
import com.cyvolio.fastpass.wb.WalkBox;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Button enabling follows mCurrentState. In NONE or STOP_RECORD, play starts from the beginning;
 * in RECORDING, the stop button ends the recording; in PLAYING, it stops playback.
 */
@TargetApi(Build.VERSION_CODES.GINGERBREAD)
public class RecordActivity extends Activity implements View.OnClickListener, View.OnTouchListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
	private final static String TAG = "RecordActivity";
	private ImageView mRecord;
	private ImageView mPlayRecord;
	private ImageView mStop;
	private ImageView mRecordPointer;
	private MediaPlayer mPlayer = null;
	private final static int RECORDING = 1;
	private final static int STOP_RECORD = 2;
	private final static int PLAYING = 3;
	private final static int NONE = 4;
	/**
	 * Static so the static VolumeHandler and the visualizer callback can read it without an
	 * activity reference; it holds one of RECORDING, STOP_RECORD, PLAYING or NONE, and it
	 * outlives a single activity instance.
	 */
	private static int mCurrentState = NONE;
	/**
	 * The one recording this screen works with. It is null until initRecordView, preRecord or
	 * onActivityResult creates it, and mUploadState false means it still waits for an upload or a
	 * decline.
	 */
	private CurrentRecordState mCurrentRocord;
	/**
	 * mRecordStart is set in preRecord and mRecordEnd in stopRecording; their difference in
	 * milliseconds becomes mRocordTime.
	 */
	private long mRecordStart;
	private long mRecordEnd;
	/**
	 * Reused list that upload fills with a single entry and clears right after passing it to
	 * WalkBox.
	 */
	private List<UploadFileInfo> infos;
	private XLDialogNew mXlDialogNoUpload;
	/**
	 * Preference keys under which doRelease persists the pending recording's path, upload flag and
	 * duration between activity instances.
	 */
	private static String PRE_RECORD_NAME = "pre_record";
	private static String PRE_RECORD_UPLOAD_OR_NOT = "upload_ro_not";
	private static String PRE_RECORD_UPLOAD_TIME = "pre_record_time";
	/**
	 * Compared against a count of free filesystem blocks, not bytes, so the space it means depends
	 * on the block size of the storage.
	 */
	private final static int EXTERNAL_STORAGE_BLOCK_THREADHOLD = 32;
	/**
	 * Start of the level range that VolumeHandler shows as a fixed 80 degrees past the rest angle.
	 */
	private final static int VOLUME_MAX_RE = 30000;
	private final static int FINISH_PALY = 4;
	/**
	 * Duration in milliseconds of each pointer animation step.
	 */
	private final static int UPDATEUI_PER = 200;
	/**
	 * Request codes for the login screen. The first is the automatic login in onResume; the second
	 * is a login started so an upload can follow in onActivityResult.
	 */
	private final static int ACTIVITY_REQUEST_LOGIN = 1;
	private final static int ACTIVITY_REQUEST_LOGIN_FOR_UPLOAD = 2;
	/**
	 * Start and end angles of the last pointer animation. Each new animation starts at the
	 * previous mToDgreen so the pointer moves without jumping.
	 */
	private float mFromDgreen;
	private float mToDgreen;
	private final static int VOLUME_PRE_RE = 375;
    /**
     * Upper angle clamp in the recording branch of VolumeHandler; divided by 5 it gives the
     * 80-degree swing used during playback.
     */
    private static final float MOST_VOLUME = 400.0f;
    /**
     * 600000 ms is ten minutes, the delay after which mRecordPlain ends a recording.
     */
    private final static int RECORDING_LIMIT_IME_DEALY = 600000;
    private final static int TOUPLOAD = 3;
    private final static String RECORD_ENCODE_AAC = ".aac";
    /**
     * Set by RecordPlain just before it stops the recording, so stopRecording does not remove the
     * callback that is already running.
     */
    private boolean isReachMaxTime;
    /**
     * Rest angle of the pointer; every volume mapping adds to this base.
     */
    private static final float mInitDgreen = 320.0f;
    MainHeadView mMainHeadView;
    private AudioRecordManager mAudioRecord =null;
    private VolumeHandler mVolumeHandler =null;
    private FileEncodeHandler mFileEncodeHandler =null;
    /**
     * Holds NONE or TOUPLOAD. Listeners set TOUPLOAD when an upload waits on login and reset it to
     * NONE when the upload is declined or recording stops in doRelease.
     */
    private int mInitCode=-1;
    /**
     * Created in init on the UI thread, so mRecordPlain runs on that thread and can touch views
     * directly.
     */
    private Handler mRecordLimitHnadler=null;
    RecordPlain mRecordPlain =null;
    /**
     * Posted by startRecording with the ten-minute delay; when it fires it ends the recording and
     * shows a toast.
     */
    class RecordPlain implements Runnable
    {

		@Override
		public void run() {
			isReachMaxTime=true;
			stopRecording();
	       	Toast.makeText(RecordActivity.this, R.string.record_max_time, Toast.LENGTH_SHORT).show();
	        UtilAndroid.log(TAG, "turnScreenOff");
		}
    }
    /**
     * true marks the current recording as pending: it stores the path and duration and an upload
     * flag of false. false marks it as done by storing true and an empty name, while the stored
     * duration is left as it was.
     */
    private void saveRecordState(boolean isNotUploadState)
    {
    	if(isNotUploadState)
    	{
    		PreferenceHelper.setBoolean(this, PRE_RECORD_UPLOAD_OR_NOT, false);
    		PreferenceHelper.setString(this, PRE_RECORD_NAME, mCurrentRocord.mPath);
    		PreferenceHelper.setLong(this, PRE_RECORD_UPLOAD_TIME, mCurrentRocord.mRocordTime);
    	}else
    	{
    		PreferenceHelper.setBoolean(this, PRE_RECORD_UPLOAD_OR_NOT, true);
    		PreferenceHelper.setString(this, PRE_RECORD_NAME, "");
    	}
    }
    private String getPreRecordName() {
		return PreferenceHelper.getString(this, PRE_RECORD_NAME, "");
	}
    /**
     * The default of true means that with no saved preferences there is no pending recording and
     * no upload prompt.
     */
    private boolean getPreRecordUploadState() {
		return PreferenceHelper.getBoolean(this, PRE_RECORD_UPLOAD_OR_NOT,true);
	}
    private long getPreRecordTime() {
		return PreferenceHelper.getLong(this, PRE_RECORD_UPLOAD_TIME,0);
	}
	/**
	 * mUploadState is false for a finished recording not yet uploaded or declined. mRocordTime is
	 * its length in milliseconds, and mPath is its absolute file path.
	 */
	private class CurrentRecordState
	{
		String mPath;
		long mRocordTime;
		boolean mUploadState;

		String mFileName;
	}
	
	/**
	 * init must run before initView because it creates the power manager, the audio manager and
	 * its handlers. Button state is set later, in initRecordView from onResume, because that step
	 * depends on login.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.record);	
		init();
		fillHeadView();
		initView();
		
	}

	/**
	 * Upload is allowed on either Wi-Fi or mobile data.
	 */
	private boolean enableToUpload() {
		return WalkBox.isWifiable() || WalkBox.isMobile();
	}

	private void fillHeadView() {
		mMainHeadView = (MainHeadView)findViewById(R.id.head_view_layout);
		mMainHeadView.setCenterTitleText(R.string.record);
		mMainHeadView.setCenterTitleVisibility(View.VISIBLE);
		mMainHeadView.setHeadLeftTVBackgroundResource(R.drawable.btn_back_selector);
		mMainHeadView.setHeadLeftTVVisibility(View.VISIBLE);
		mMainHeadView.setHeadLeftTVOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		mMainHeadView.setHeadRightTVBackgroundResource(R.drawable.btn_confirm_selector);
		mMainHeadView.setHeadRightTVVisibility(View.VISIBLE);
		mMainHeadView.setHeadRightTVOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The confirm button uploads the current recording, or first offers login through
				// the shared dialog when no user is logged in.
				if(!WalkBox.isLogin())
				{
					showDialog(R.string.upload_notify, R.string.walkbox_is_not_in, mLoginToUploadSureListener, mLoginToUploadCanceListener);
				}else
				{
					// A successful hand-off is persisted as done, so the next onResume does not
					// prompt to upload the same file again.
					if (upload()) 
					{
						mMainHeadView.setHeadRightTVEnabled(false);
						saveRecordState(false);
						mCurrentRocord.mUploadState = true;
					}
				}
			}
		});
	}
	/**
	 * The four dialog listeners are created here once and handed to showDialog later, from
	 * initRecordView or from the record button.
	 */
	private void init()
	{
		mRecordPlain = new RecordPlain();
		mRecordLimitHnadler  = new Handler();
		mInitCode = NONE;
	    pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
		mAudioRecord = new AudioRecordManager(this);
		mVolumeHandler = new VolumeHandler(this);
		mFileEncodeHandler = new FileEncodeHandler(this);
		if(mAudioRecord == null)
			mAudioRecord = new AudioRecordManager(this);
		mAudioRecord.setFileEncodeHandler(mFileEncodeHandler);
		mAudioRecord.setVolumeHnadler(mVolumeHandler);
		
		// OK in the pending-upload dialog. Without a login it starts LoginActivity, and
		// onActivityResult then reloads the path and uploads; with a login it uploads at once.
		mUploadToRecordSureListener = new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if(!WalkBox.isLogin()){
					mInitCode = TOUPLOAD;
					UtilAndroid.log(TAG, "show LoginActivity");
				    Intent intent = new Intent();
				    intent.setClass(RecordActivity.this, LoginActivity.class);
				    startActivityForResult(intent, ACTIVITY_REQUEST_LOGIN_FOR_UPLOAD);
				}else
				{
					if (upload()) 
					{
						mMainHeadView.setHeadRightTVEnabled(false);
						saveRecordState(false);
						mCurrentRocord.mUploadState = true;
					}
				}
				mXlDialogNoUpload.dismiss();
			}
		};
		// Cancel declines the pending upload. The file stays on disk, but the recording is marked
		// done so the record button no longer shows this dialog.
		mUploadToRecordCancelListener = new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				 saveRecordState(false);
				 mMainHeadView.setHeadRightTVEnabled(false);
				 saveRecordState(false);
					mCurrentRocord.mUploadState = true;
					mXlDialogNoUpload.dismiss();
					mInitCode = NONE;
			}

		};
		
		// OK in the login-required dialog: the upload follows in onActivityResult under
		// ACTIVITY_REQUEST_LOGIN_FOR_UPLOAD.
		mLoginToUploadSureListener = new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int which) {
		      Intent newintent = new Intent();
		      newintent.setClass(RecordActivity.this, LoginActivity.class);
		      startActivityForResult(newintent, ACTIVITY_REQUEST_LOGIN_FOR_UPLOAD);
		      mInitCode = TOUPLOAD;
		      mXlDialogNoUpload.dismiss();
		    }
		};
		// Cancel in the login-required dialog declines the upload the same way as the
		// pending-upload cancel.
		mLoginToUploadCanceListener = new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int which) {
		      mXlDialogNoUpload.dismiss();
		      mMainHeadView.setHeadRightTVEnabled(false);
		      saveRecordState(false);
		      mCurrentRocord.mUploadState = true;
		      mInitCode = NONE;
		    }
		  };
		
	}
	/**
	 * Runs on every onResume once login has been attempted. The upload flag read from preferences
	 * replaces the in-memory one, so what doRelease saved in onPause decides whether play and
	 * upload are enabled and whether the upload prompt appears.
	 */
	private void initRecordView() {
		UtilAndroid.log(TAG, "init");
		UtilAndroid.log(TAG, "初始化录音界面");
		 if(mCurrentRocord == null)
			 mCurrentRocord = new CurrentRecordState();
		 if(mCurrentRocord!=null){
			 mCurrentRocord.mPath  =  getPreRecordName();
			 mCurrentRocord.mUploadState = getPreRecordUploadState();
		 }
		    
			mRecord.setEnabled(true);
			mStop.setEnabled(false);
			mMainHeadView.setHeadLeftTVEnabled(true);
			mMainHeadView.setHeadRightTVEnabled(false);
			// Only a non-empty saved path that is still marked not uploaded re-enables play and
			// upload and opens the prompt; an empty path or a true flag leaves both disabled.
			if( mCurrentRocord.mPath!= null && !"".equals(mCurrentRocord.mPath) && 
					mCurrentRocord.mUploadState == false)
			{
				mCurrentRocord.mRocordTime = getPreRecordTime();
				UtilAndroid.log(TAG, "录音时间是: " +mCurrentRocord.mRocordTime );
				mPlayRecord.setEnabled(true);
				mMainHeadView.setHeadRightTVEnabled(true);
			    showDialog(R.string.upload_notify, R.string.pre_record_not_upload, mUploadToRecordSureListener, mUploadToRecordCancelListener);
			}else
			{
		                mPlayRecord.setEnabled(false);
		                mMainHeadView.setHeadRightTVEnabled(false);
			}
			UtilAndroid.log("RecordActivity", "mStop enable state is "+mStop.isEnabled());
	}
	private void initView()
	{
		
		mRecord = (ImageView)findViewById(R.id.start_record);
		mRecord.setOnClickListener(this);
		
		mPlayRecord = (ImageView)findViewById(R.id.start_play);
		mPlayRecord.setOnClickListener(this);
		
		mStop = (ImageView)findViewById(R.id.stop_record_or_pause);
		mStop.setOnClickListener(this);
		

		// This first player has no data source yet; startPlay sets one when state is NONE or
		// STOP_RECORD.
		mPlayer = new MediaPlayer();
		mPlayer.setOnCompletionListener(this);
		mPlayer.setOnErrorListener(this);
		
		mRecordPointer = (ImageView)findViewById(R.id.record_pointer);
		// A duration of 0 snaps the pointer to the rest angle without a visible animation.
		showVolume(mInitDgreen, mInitDgreen, 0);
	
	}
	/**
	 * With the fixed value 100, 100 / VOLUME_PRE_RE is integer division giving 0, so the target
	 * angle equals mInitDgreen and the pointer stays at rest.
	 */
	class UpdateViewRunnable implements Runnable {
	    @Override
	    public void run() {
	        if(RecordActivity.mCurrentState == RECORDING) {
	            int intCurrentDRE = 100;
	            UtilAndroid.log(TAG, "++++++++++当前声音大小是 +++++++++  : " + intCurrentDRE);
	            mToDgreen = intCurrentDRE / VOLUME_PRE_RE + mInitDgreen;
	            if(Math.abs(mToDgreen - mFromDgreen) >= FLOAT_COMP) 
	            {
	            	UtilAndroid.log(TAG, "+++fromDgreen +++  : "+mFromDgreen + "  +++mToDgreen+++ "+mToDgreen+"  旋转的角度是  "+Math.abs(mToDgreen - mFromDgreen));
	            	showVolume(mFromDgreen, mToDgreen, UPDATEUI_PER);
	            	mFromDgreen = mToDgreen;
	            }
	        } else if(RecordActivity.mCurrentState == PLAYING) {
	        	if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
	        	}
	        }
	        
	    }
	}
   /**
    * Static with a weak reference, so queued messages do not keep a finished activity alive; once
    * the activity is gone they are dropped. It acts only on what 1001, using arg1 to tell a save
    * that has started from one that has finished.
    */
   private static class FileEncodeHandler extends Handler {  
        final WeakReference<RecordActivity> mOutClass;  
  
        public FileEncodeHandler(RecordActivity activity) {  
            mOutClass = new WeakReference<RecordActivity>(activity);  
        }  
  
        @Override  
        public void handleMessage(Message msg) {  
        	RecordActivity activity = mOutClass.get();  
        	if(activity!=null)
        	{
        		switch (msg.what) {
        		case 1001:
        			int nEncodeType = msg.arg1;
        			// encoding started
        			if (1000001 == nEncodeType)
        			{
        				UtilUI.showProgressDialog(activity, "保存文件", "正在保存录音文件，请稍等....", true);	
        			} else if (1000002 == nEncodeType) {
        				// encoding finished
        				UtilUI.dismissProgressDialog();
        				UtilUI.showToast(activity, "录音文件保存成功", Toast.LENGTH_SHORT);
        				
        		        // After the save finishes, playback and a new recording become possible
        		        // again; stopRecording left these buttons as they were during recording.
        		        activity.mPlayRecord.setEnabled(true);
        		        activity.mRecord.setEnabled(true);
        		        activity.mStop.setEnabled(false);
        		        activity.mMainHeadView.setHeadLeftTVEnabled(true);
        				if(activity.mCurrentRocord!=null && activity.mCurrentRocord.mUploadState == false){
        					activity.mMainHeadView.setHeadRightTVEnabled(true);
        				}
        			}
        			break;
        		default:
        			break;
        		}
        	}
  
        }  
    }  
	/**
	 * Maps a level in arg1 to a pointer angle, and only while recording. Levels from 40 to 120 map
	 * to 320 to 400 degrees, and higher levels below 30000 clamp at 400. Levels from 30000 to
	 * 32750 give a fixed 400, and above 32750 the excess is capped at 50, so 32800 gives 370.
	 */
	private static class VolumeHandler extends Handler {  
        final WeakReference<RecordActivity> mOutClass;  
  
        public VolumeHandler(RecordActivity activity) {  
            mOutClass = new WeakReference<RecordActivity>(activity);  
        }  
        @Override  
        public void handleMessage(Message msg) {  
            
        	RecordActivity activity = mOutClass.get();
        	if(activity!=null)
        	{
        		switch (msg.what) {
            	case 1000:
			        if(RecordActivity.mCurrentState == RECORDING) {
			        	
			        	int  intCurrentDRE = msg.arg1;
			        	 UtilAndroid.log("RecordActivity", "++++++++++当前声音大小是 +++++++++  : " + intCurrentDRE);
			        	if( intCurrentDRE > 32750)
			        	{
			        		int tmp = intCurrentDRE - 32750;
			        		if(tmp>50)
			        			tmp = 50;
			        		activity.mToDgreen =  tmp/1.0f + mInitDgreen;
			           		  UtilAndroid.log("RecordActivity", "++++++++++当前声音大小是 +++++++++ 处理后的 : " + tmp);
			           		
			        	}else if(intCurrentDRE >= VOLUME_MAX_RE)
			        	{
			        		activity.mToDgreen =  80 + mInitDgreen;	
			        	}else 
			        	{
			        		 // Example: a level of 100 gives 100 + 320 - 40 = 380; a level of 10
			        		 // gives 290, which is raised to the rest angle of 320.
			        		 activity.mToDgreen =  intCurrentDRE/1.0f + mInitDgreen-40;
			        		 if(activity.mToDgreen>MOST_VOLUME)
			        			 activity.mToDgreen =  MOST_VOLUME;
			        		 if(activity.mToDgreen<mInitDgreen)
			        			 activity.mToDgreen =  mInitDgreen;
			        	}
			        	// Skips restarting the animation when the angle has not changed, which
			        	// would otherwise make the pointer stutter in place.
			        	if(Math.abs( activity.mToDgreen -  activity.mFromDgreen) >= FLOAT_COMP) 
			            {
			        		 UtilAndroid.log("RecordActivity", "+++fromDgreen +++  : " +  activity.mFromDgreen 
			        				 + "  +++mToDgreen+++ " +  activity.mToDgreen+"  旋转的角度是  "+Math.abs( activity.mToDgreen -  activity.mFromDgreen));
			            	activity.showVolume( activity.mFromDgreen,  activity.mToDgreen, UPDATEUI_PER);
			            	activity.mFromDgreen =  activity.mToDgreen;
			            }
			        } 
			        break;
            	default:
            		break;
        		}
        	}

            
        }  
    }  
	
	/**
	 * Rotates the pointer about the middle of its bottom edge (pivot 0.5, 1.0 of its own size).
	 * setFillAfter keeps the end angle after the animation finishes, so the next call can start
	 * from there.
	 */
	private void showVolume(float fromDgreen, float toDgreen, int intDuration)
	{
		UtilAndroid.log(TAG, "fromDgreen is "+fromDgreen+"  toDgreen is "+toDgreen);
		mRotate = new RotateAnimation(fromDgreen, toDgreen,
       		 Animation.RELATIVE_TO_SELF, 0.5F, Animation.RELATIVE_TO_SELF, 1.0F);

		mRotate.setDuration(intDuration);
		mRotate.setFillAfter(true);
		mRecordPointer.startAnimation(mRotate);

	}
	/**
	 * per is the fraction of the duration to start from when the player is already prepared; for
	 * example, 0.5 of 8000 ms seeks to 4000. A missing or empty file re-enables record and
	 * disables play without touching the player.
	 */
	private void startPlay(float per)
	{
		File recordFile = new File(mCurrentRocord.mPath);
		if(recordFile==null || !recordFile.exists())
		{
			Toast.makeText(this,getResources().getString(R.string.file_not_exist), Toast.LENGTH_SHORT).show();
			mPlayRecord.setEnabled(false);
			mRecord.setEnabled(true);
			mStop.setEnabled(false);
		}else if(recordFile.length()<=0)
		{
			Toast.makeText(this,getResources().getString(R.string.record_file_small), Toast.LENGTH_SHORT).show();
			mPlayRecord.setEnabled(false);
			mRecord.setEnabled(true);
			mStop.setEnabled(false);
		}
		else
		{
			
			if(mCurrentState==STOP_RECORD || mCurrentState == NONE)
			{
				UtilAndroid.log("RecordActivity", "mCurrentRocord.mPath is "+mCurrentRocord.mPath);
				// The Visualizer binds to the player's audio session, so a fresh player is created
				// before createVisualizer. The second createVisualizer call below only enables the
				// instance that already exists.
				if(mPlayer==null)
				{	
					 mPlayer = new MediaPlayer();
					 createVisualizer();
					 mPlayer.setOnCompletionListener(this);
					 mPlayer.setOnErrorListener(this);
				}
				// setDataSource and prepare run synchronously here, so a long file blocks the UI
				// thread until it is ready.
				try {
						createVisualizer();
						mPlayer.setDataSource(mCurrentRocord.mPath);
						mPlayer.prepare();
						mPlayer.start();
						
						
					} catch (IOException e) {
						UtilAndroid.log(TAG,"prepare() failed");
						mPlayer.release();
						mPlayer = null;
						releaseVisualizer();
						mPlayRecord.setEnabled(true);
						mRecord.setEnabled(true);
						mStop.setEnabled(false);
						mMainHeadView.setHeadLeftTVEnabled(true);
						if(mCurrentRocord.mUploadState == false){
							mMainHeadView.setHeadRightTVEnabled(true);
						}
						return;
					}
			}else
			{
				createVisualizer();
				int duration = mPlayer.getDuration();
				mPlayer.seekTo((int)(duration*per));
				mPlayer.start();
			}
			
			// Reached only when playback started, since the failure path returns early.
			mCurrentState = PLAYING;
		}
		
	}
	
	/**
	 * Each branch sets the enabled state of the three buttons and the header buttons to match the
	 * state it moves to.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.start_record:
		{
			// Playback is stopped and its player released before recording, so the microphone and
			// the pointer are not shared by both.
			if(mPlayer!=null && mPlayer.isPlaying())
			{
				mPlayer.stop();
				mPlayer.release();
				mPlayer = null;
				releaseVisualizer();
			}
			// A new recording would replace mCurrentRocord.mPath, so a previous one that was never
			// uploaded must first be uploaded or declined through this dialog.
			if(mCurrentRocord!=null && mCurrentRocord.mUploadState == false)
			{ 
				mInitCode = TOUPLOAD;
				showDialog(R.string.upload_notify, R.string.pre_record_not_upload, mUploadToRecordSureListener, mUploadToRecordCancelListener);
				break;
			}
			if(preRecord())
			{ 
				startRecording(mCurrentRocord.mPath);
			 
			}else
			{
				
				mRecord.setEnabled(true);
				mStop.setEnabled(false);
				mPlayRecord.setEnabled(false);
				mMainHeadView.setHeadRightTVEnabled(false);
				mMainHeadView.setHeadLeftTVEnabled(true);
			}
			UtilAndroid.log(TAG, "mCurrentState is"+mCurrentState);
			break;
		}
		case R.id.stop_record_or_pause:
		{
			UtilAndroid.log(TAG, "停止录音或者暂停播放");
			if(mCurrentState == RECORDING)
			{
				stopRecording();
				UtilAndroid.log(TAG, "mCurrentState is"+mCurrentState);
				// The pointer returns to rest once recording stops, because no further level
				// messages are acted on.
				showVolume(mInitDgreen, mInitDgreen, UPDATEUI_PER);
				
			}else if(mCurrentState == PLAYING)
			{
				stopPlay();
				UtilAndroid.log(TAG, "mCurrentState is"+mCurrentState);
			}
			break;
		}
		case R.id.start_play:
		{	

			mRecord.setEnabled(false);
			mStop.setEnabled(true);
			mPlayRecord.setEnabled(false);
			mMainHeadView.setHeadRightTVEnabled(false);
			mMainHeadView.setHeadLeftTVEnabled(true);
			startPlay(0);
			UtilAndroid.log(TAG, "mCurrentState is"+mCurrentState);
		}
		default:
			break;
		}
		
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		int id = v.getId();
		return false;
	}
	/**
	 * Succeeds only with more than 32 free blocks on external storage.
	 */
	public boolean diskSpaceAvailable() {
		File dir = Environment.getExternalStorageDirectory();
		StatFs fs = new StatFs(dir.getAbsolutePath());
		if (fs.getAvailableBlocks() > EXTERNAL_STORAGE_BLOCK_THREADHOLD) {
			return true;
		} else {
			return false;
		}
	}
	/**
	 * Checks that the storage is mounted and has space, makes the folder one level deep with
	 * mkdir, and fills mCurrentRocord with a new path. The name is the start time to the second
	 * plus ".aac", such as fourteen digits followed by .aac, so two recordings started in the same
	 * second share one path.
	 */
	private boolean preRecord()
	{
		boolean isOK = false;
		UtilAndroid.log(TAG, "Environment SDCARD STATE IS "+Environment.getExternalStorageState());
		
		if(!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
		{
			Toast.makeText(this,R.string.sd_card_not_available, Toast.LENGTH_LONG).show();
		}else
		{
			
			if(!diskSpaceAvailable())
				Toast.makeText(this,R.string.sd_card_not_enough, Toast.LENGTH_LONG).show();
			else
			{	
				isOK = true;
				if( mCurrentRocord == null)
					 mCurrentRocord = new CurrentRecordState();
				String dir = Configs.getDir("/FastPass/VoiceRecord");
				File filedir = new File(dir);
				if (!filedir.exists()) {
					filedir.mkdir();
				}
				 
				// The start time is taken here, so mRocordTime also counts the short gap before
				// startRecording begins.
				long time = mRecordStart = System.currentTimeMillis();
				Date now = new Date(time);
			    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
			    String nowTime = dateFormat.format(now);
			    UtilAndroid.log(TAG, nowTime);
			    mCurrentRocord.mFileName =new StringBuilder(nowTime).append(RECORD_ENCODE_AAC).toString();
			    mCurrentRocord.mPath = new StringBuilder(dir).append("/").append(mCurrentRocord.mFileName).toString();
			    mCurrentRocord.mUploadState = false;
			    UtilAndroid.log(TAG, "dir is "+dir);
				if(mCurrentRocord.mPath == null)
				{
					UtilAndroid.log(TAG, "mCurrentRocord.mPath is "+mCurrentRocord.mPath);
					isOK = false;
				}
			}
		}
		return isOK;
	}
	/**
	 * Resets to NONE and releases the player, so the next press of play creates a new player and
	 * visualizer in startPlay.
	 */
	@Override
	public void onCompletion(MediaPlayer mp) {
		
		UtilAndroid.log(TAG, "播放完成");
		Toast.makeText(this, getResources().getString(R.string.success_finish_play_record), Toast.LENGTH_SHORT).show();
		mCurrentState = NONE;
		 mRecord.setEnabled(true);
	        mStop.setEnabled(false);
	        mPlayRecord.setEnabled(true);
	       
	        mMainHeadView.setHeadLeftTVEnabled(true);
	        if(mCurrentRocord!=null && mCurrentRocord.mUploadState == false){
				mMainHeadView.setHeadRightTVEnabled(true);
			}
	        mPlayer.stop();
			mPlayer.release();
			mPlayer = null;
			releaseVisualizer();

	
		
	}
	
	/**
	 * Returning false lets MediaPlayer go on to call onCompletion, which resets the buttons and
	 * releases the player.
	 */
	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		return false;
	}
	/**
	 * If the audio manager rejects the path, the recording is marked done so the next press of
	 * record is not blocked by the upload prompt.
	 */
	private void startRecording(String path)
	{
		if(mAudioRecord!=null)
		{
			if (!mAudioRecord.setAACFilePath(path)) {
				saveRecordState(false);
				mCurrentRocord.mUploadState = true;
				return;
			   }		
     		
			mRecord.setEnabled(false);
			mStop.setEnabled(true);
			mPlayRecord.setEnabled(false);
			UtilAndroid.log(TAG, "mCurrentState is"+mCurrentState);
			
			mMainHeadView.setHeadLeftTVEnabled(false);
			mMainHeadView.setHeadRightTVEnabled(false);
			mFromDgreen = mInitDgreen;
			isReachMaxTime=false;
			// The state is set before recording starts, so VolumeHandler, which ignores messages
			// outside RECORDING, handles the first level messages.
			mCurrentState = RECORDING;
			mAudioRecord.startAudioRecord();
			mRecordLimitHnadler.postDelayed(mRecordPlain, RECORDING_LIMIT_IME_DEALY);
		}
	}
	
	/**
	 * Acts only while the player is playing; a player that is idle or released is left alone.
	 */
	private void stopPlay()
	{
		UtilAndroid.log(TAG, "stopPlay");
		if(mPlayer!=null)
		{
			if(mPlayer.isPlaying())
			{
				mPlayer.stop();
				mPlayer.release();
				mPlayer = null;
				releaseVisualizer();
				mCurrentState = NONE;
				mPlayRecord.setEnabled(true);
				mRecord.setEnabled(true);
				mStop.setEnabled(false);
				mMainHeadView.setHeadLeftTVEnabled(true);
				if(mCurrentRocord!=null && mCurrentRocord.mUploadState == false){
					mMainHeadView.setHeadRightTVEnabled(true);
				}
				
			}
		}
	}
	/**
	 * Ends recording only in RECORDING, so a repeated call does nothing. The buttons stay disabled
	 * until FileEncodeHandler receives the message that the save has finished.
	 */
	private void stopRecording()
	{
		UtilAndroid.log(TAG, "stopRecording");
		if(mCurrentRocord!=null && mAudioRecord!=null)
		{
			 if(mCurrentState == RECORDING)
			 {
				 mRecordEnd = System.currentTimeMillis();
				 mCurrentRocord.mRocordTime = mRecordEnd - mRecordStart;
				 mAudioRecord.stopAudioRecord();
	      		 mCurrentState = STOP_RECORD;
	      		 if(!isReachMaxTime)
	      			 mRecordLimitHnadler.removeCallbacks(mRecordPlain);
			 }
			 
		}
	}
	/**
	 * Tolerance under which two angles count as equal, so tiny changes do not restart the pointer
	 * animation.
	 */
	private static final float FLOAT_COMP= 0.000001f;
	private RotateAnimation mRotate;
	/**
	 * Held as Object and cast to Visualizer only inside the SDK_INT checks in createVisualizer and
	 * releaseVisualizer.
	 */
	private Object mObjVisualizer;
	private File mUploadFile;
	private DialogInterface.OnClickListener mUploadToRecordSureListener;
	private DialogInterface.OnClickListener mUploadToRecordCancelListener;
	private DialogInterface.OnClickListener mLoginToUploadSureListener;
	private DialogInterface.OnClickListener mLoginToUploadCanceListener;
	/**
	 * Set by onActivityResult; once true, onResume stops sending the user to the login screen.
	 */
	private boolean haveTryLogin;
	
	/**
	 * Returns true only after a file is handed to WalkBox. An empty path returns false without a
	 * message, and a missing or empty file is marked done so it is not offered again.
	 */
	private boolean upload() {
		boolean isOK = false;
		if(!enableToUpload()) {
			Toast.makeText(this, R.string.toast_wb_net_inavailable, Toast.LENGTH_SHORT).show();
		} else{
			if(mCurrentRocord == null || "".equals(mCurrentRocord.mPath))
				
			{
			} else {
				if(infos == null)
				{
					infos = new ArrayList<UploadFileInfo>();
				}
				mUploadFile = new File(mCurrentRocord.mPath);
				if(!mUploadFile.exists())
				{
					mMainHeadView.setHeadRightTVEnabled(false);
					saveRecordState(false);
					mCurrentRocord.mUploadState = true;
					Toast.makeText(this,getResources().getString(R.string.file_not_exist), Toast.LENGTH_SHORT).show();
				}else if(mUploadFile.length()<=0)
				{
					mMainHeadView.setHeadRightTVEnabled(false);
					saveRecordState(false);
					mCurrentRocord.mUploadState = true;
					Toast.makeText(this,getResources().getString(R.string.record_file_small), Toast.LENGTH_SHORT).show();
				}else
				{
					mCurrentRocord.mFileName = mUploadFile.getName();
					if(mCurrentRocord.mFileName == null)
					{
						UtilAndroid.log(TAG, "+++++上传的文件名为空");
					}
					// The entry carries the local path, a remote folder name, the file name, the
					// size and the mode value 2; setParam attaches the duration in milliseconds.
					UploadFileInfo info  = new UploadFileInfo(mCurrentRocord.mPath, "/录音", mCurrentRocord.mFileName, mUploadFile.length(),2);
					UtilAndroid.log(TAG, "上传的文件名为: "+mCurrentRocord.mFileName);
					info.setParam(mCurrentRocord.mRocordTime);
					infos.add(info);
					WalkBox.getInstance().uploadFile(infos, "NETDISK");
					infos.clear();
					isOK = true;
				}	
			}
		}	
		return isOK;
	}

	/**
	 * The wake lock is taken on every resume. onActivityResult runs before this and sets
	 * haveTryLogin, so after one login attempt, whether or not it succeeded, later resumes go
	 * straight to initRecordView.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		UtilAndroid.log("RecordActivity", "onResume");
		keepScreenOn();
		 if(!haveTryLogin){
		   if(!WalkBox.isLogin()){
		     Intent intent_LoginActivity = new Intent(this, LoginActivity.class);
		     intent_LoginActivity.putExtra("loginforresult", true);
		     startActivityForResult(intent_LoginActivity, ACTIVITY_REQUEST_LOGIN);
		   }else
		     initRecordView();
		 }else
		   initRecordView();
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
	  UtilAndroid.log("RecordActivity", "onActivityResult");
	  haveTryLogin = true;
	  if(requestCode == ACTIVITY_REQUEST_LOGIN)
	  {
	    // A result code of 2 from the login screen shows a toast that the user is not logged in.
	    if(resultCode==2)
	    {
	      UtilUI.showToast(getApplicationContext() , R.string.not_login, Toast.LENGTH_SHORT);
	    }
	    
	  }else if(requestCode == ACTIVITY_REQUEST_LOGIN_FOR_UPLOAD)
	  {
	    // Reloads path and duration from preferences, which onPause saved while the login screen
	    // covered this one. mCurrentRocord is created here if the activity was recreated while
	    // the login screen was shown.
	    if(mCurrentRocord == null)
	      mCurrentRocord = new CurrentRecordState();
	    mCurrentRocord.mPath = getPreRecordName();
	    mCurrentRocord.mRocordTime = getPreRecordTime();
	    if(WalkBox.isLogin())
	    {
	      if(upload()){
	        mMainHeadView.setHeadRightTVEnabled(false);
	        saveRecordState(false);
	        mCurrentRocord.mUploadState = true;
	      }
	    }
	    
	  }
	}
	PowerManager pm ;
	PowerManager.WakeLock mWakeLock;
	/**
	 * doRelease stops recording and playback and persists the recording state before the screen
	 * lock is released. A second turnScreenOff call inside it is harmless because of the isHeld
	 * check.
	 */
	@Override
	protected void onPause() {
		UtilAndroid.log("RecordActivity", "onPause");
		super.onPause();
		doRelease();
		turnScreenOff();
	}

	/**
	 * The lock is created once and reused; each acquire here is matched by the release in
	 * turnScreenOff during the following onPause.
	 */
	private void keepScreenOn()
	{
		if (null == mWakeLock)
        {
           mWakeLock = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK
                    , "<classname>");
        }        
		mWakeLock.acquire();
		UtilAndroid.log("RecordActivity", "keepScreenOn");
	}
	private void turnScreenOff()
    {
		if(mWakeLock.isHeld()) {
			mWakeLock.release();
		}
    }
	/**
	 * A recording still waiting for upload has its path and duration saved, so initRecordView can
	 * offer it again after a pause or in a new instance; one marked done clears the saved name.
	 */
	private void doRelease()
	{
		if((mCurrentState == RECORDING) && mAudioRecord!=null)
    		{
			stopRecording();
			mInitCode = NONE;
    		}
        if(mCurrentRocord!=null && mCurrentRocord.mUploadState == false)
        	saveRecordState(true);
        else if(mCurrentRocord!=null && mCurrentRocord.mUploadState == true)
        	saveRecordState(false);
    	stopPlay();
    	turnScreenOff();
	}
	/**
	 * Releases the player and the audio manager; mCurrentState is static and is not reset here.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();

		if(mPlayer != null)
			mPlayer.release();
		mPlayer = null;
		mRecordPlain = null;
		mUploadFile = null;
		mRotate = null;
		mXlDialogNoUpload = null;
		mCurrentRocord = null;
		if(null != mAudioRecord)
			mAudioRecord.destroy();
		mAudioRecord =null;
		 mVolumeHandler =null;
		 mFileEncodeHandler =null;
		 mInitCode = NONE;
	}
	
	
	/**
	 * One dialog instance is reused, with its title, text and both buttons rebound on each call.
	 * If it is already showing, only its content and listeners change.
	 */
	private void showDialog(int titleid,int messageid ,DialogInterface.OnClickListener sureClick,DialogInterface.OnClickListener cancelClick)
	{
		if(mXlDialogNoUpload == null)
			mXlDialogNoUpload = new XLDialogNew(this);
		mXlDialogNoUpload.setXLTitle(getResources().getString(titleid));
		mXlDialogNoUpload.setXLInfo(getResources().getString(messageid));
		mXlDialogNoUpload.setXLButtonL(true, getResources().getString(R.string.ok), 0, sureClick);
		mXlDialogNoUpload.setXLButtonR(true, getString(R.string.cancel), 0, cancelClick);
		mXlDialogNoUpload.setCancelable(true);
		mXlDialogNoUpload.setCanceledOnTouchOutside(false);
		if (mXlDialogNoUpload != null && !mXlDialogNoUpload.isShowing()) {
			mXlDialogNoUpload.show();
		}
	}

	@Override 
	public void onBackPressed()
	{
		 super.onBackPressed();
	}

	
	@Override
	protected void onPostResume() {
		super.onPostResume();
		
		
	}

	/**
	 * Builds one Visualizer per player, using the smallest capture size and the highest capture
	 * rate, with waveform data only. Each waveform callback sums absolute sample values and maps
	 * the sum to an angle of 320 + (1 - sum/16384) * 80. For example, a sum of 0 gives 400 and a
	 * sum of 8192 gives 360.
	 */
	private void createVisualizer()
	{
		if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD)
		{
			   Visualizer mVisualizer = (Visualizer)mObjVisualizer;
				 if(mVisualizer==null)
				 {
					 mVisualizer = new Visualizer(mPlayer.getAudioSessionId());
					 mObjVisualizer = mVisualizer;
					 mVisualizer.setCaptureSize(Visualizer.getCaptureSizeRange()[0]);
					 mVisualizer.setDataCaptureListener(
	                    new Visualizer.OnDataCaptureListener() {
	                        public void onWaveFormDataCapture(Visualizer visualizer,
	                                byte[] bytes, int samplingRate) {
                        		if(RecordActivity.mCurrentState == PLAYING) 
			   				 	{
                        			byte[] model = bytes; 
	                            float sum = 0; 
	                            for( int ii = 0; ii < model. length ; ii++ ) {  
	                                sum += ( float) java.lang. Math .abs( model[ii] ) ;  
	                            }  
	                            
	                                    // Shares mToDgreen and mFromDgreen with the recording
	                                    // path, which is acceptable because only one of the two
	                                    // states is active at a time.
	                                    mToDgreen =  320 + (1.0f -sum/16384 )*MOST_VOLUME/5.0f; 
	                            
	                                 if(Math.abs(mToDgreen - mFromDgreen) >= FLOAT_COMP) 
	                         	     {
	                         		      UtilAndroid.log("RecordActivity", "+++fromDgreen +++  : " + mFromDgreen 
	                         		    		 + "  +++mToDgreen+++ " + mToDgreen+"  旋转的角度是  "+Math.abs(mToDgreen - mFromDgreen));
	                         		      showVolume(mFromDgreen, mToDgreen, UPDATEUI_PER);
	                         		      mFromDgreen = mToDgreen;
	                         	     } 
		                        UtilAndroid.log("RecordActivity", "volume is "+sum); 
		                        UtilAndroid.log("RecordActivity", "samplingRate is "+samplingRate+" waveform length "+bytes.length); 
                        }

                            
	                        } 
	                        public void onFftDataCapture(Visualizer visualizer,
	                                byte[] bytes, int samplingRate) {
	                        	UtilAndroid.log("RecordActivity", "samplingRate is "+samplingRate);
	                        }
					 	}, Visualizer.getMaxCaptureRate(), true, false);
				 }
				mVisualizer.setEnabled(true);
			}
		}
	/**
	 * Clears the field before releasing, so the next createVisualizer binds a new instance to the
	 * next player's session. It expects createVisualizer to have run since the last release, and
	 * it snaps the pointer back to rest.
	 */
	private void releaseVisualizer()
	{
		if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD)
		{
				Visualizer  mVisualizer = (Visualizer)mObjVisualizer;
				mObjVisualizer = null;
				mVisualizer.setEnabled(false);
				mVisualizer.release();
				showVolume(mInitDgreen, mInitDgreen, 0);
				UtilAndroid.log("RecordActivity", "releaseVisualizer 当前线程的id为 "+Thread.currentThread().getName());
		}
	}
}

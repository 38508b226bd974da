/*
 * Shows the file transfer conversation with one peer as chat bubbles. History entries from
 * FriendManager and live tasks from FBTaskManager are merged into mTranMap, a TreeMap keyed by
 * task timestamp in descending order, where each key holds one group of ShowInfo rows.
 * tranConAdapter draws one bubble per group, and each bubble holds an inner ListView backed by
 * ShowAdapter. onResume registers the change listeners and reloads the data, and onPause
 * unregisters them; events then arrive through handlers and go to updateDataSetByAdd or
 * updateDataSetByRemove. Edit mode lets the user select rows to delete. Resending goes through
 * send(), which either uploads to a known host or first opens DeviceFragmentActivity and continues
 * in onActivityResult.
 */
package com.cyvolio.fastpass;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cyvolio.fastpass.customview.XLDialogNew;
import com.cyvolio.fastpass.customview.XLPopupView;
import com.cyvolio.fastpass.customview.XLPopupWindow;
import com.cyvolio.fastpass.fb.friends.FriendManager;
import com.cyvolio.fastpass.fb.host.HostInfo;
import com.cyvolio.fastpass.fb.host.HostManager;
import com.cyvolio.fastpass.task.FBTaskInfo;
import com.cyvolio.fastpass.task.FBTaskManager;
import com.cyvolio.fastpass.task.TaskInfo;
import com.cyvolio.fastpass.task.server.FilesReqInfo;
import com.cyvolio.fastpass.utils.ThumbnailHelper;
import com.cyvolio.fastpass.utils.Util;
import com.cyvolio.fastpass.utils.UtilAndroid;
import com.cyvolio.fastpass.utils.UtilUI;
import com.cyvolio.fastpass.utils.UtilWalkBox;
import com.cyvolio.fastpass.view.MainHeadView;
import com.cyvolio.fastpass.wb.WalkBox;
import com.cyvolio.fastpass.wb.task.WTask;
import com.cyvolio.fastpass.utils.Configs;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.TreeMap;

public class TransportConversationActivity extends Activity{
	private static final String TAG ="TransportConversationActivity";
	
	/**
	 * Codes 104 to 108 and UPDATE_THUMBNAIL are handled by mHandler, while 100 to 102 go to
	 * mHistoryHandler, so a value only has to be unique within the handler that receives it.
	 */
	private static final int SHOW_DOWNLOAD_WIN = 105;
	private static final int HIDE_DOWNLOAD_WIN = 106;
	private static final int DOWNLOAD_SUCCESS = 107;
	private static final int SHOW_TOAST = 108;
	private static final int NET_LINK_CANNOT_SEND_TOAST = 104;
	/**
	 * When onActivityResult gets this request code with RESULT_OK, it reads the captured image
	 * from mCameraPath and passes it to send().
	 */
	private static final int CAMERA_REQUEST_CODE = 11;
	/**
	 * Request code for the device picker opened on the photo path. The local-file path uses the
	 * literal request code 10 instead.
	 */
	private static final int SEND_CAMERA_REQUEST_CODE = 12;
	private static final int SEND_LOCAL_FILE = 0; //发送本地文件
	private static final int SEND_TAKE_PHOTO = 1; //发送拍摄的照片
	
	/**
	 * Codes that mOnHistoryChangeListener posts to mHistoryHandler, each with the FBTaskInfo as
	 * msg.obj.
	 */
	private static final int MSG_ADD_HISTORY = 100;
	private static final int MSG_DELETE_HISTORY = 101;
	private static final int MSG_UPDATE_HISTORY = 102;
	private static final int UPDATE_THUMBNAIL = 103;
	
	/**
	 * mTaskHandler message that triggers a redraw on every tick while a live task exists.
	 */
	private static final int MSG_PERIOD_UPDATE_NOTIY = 2200;
	/**
	 * Delay in milliseconds passed to sendMessageDelayed, giving one progress redraw per second.
	 */
	private static final int PERIOD_TIME_UPDATE_NOTIY = 1000;
	
	private ProgressBar mDlPro; //文件下载进度条
	private TextView mDlText;
	/**
	 * Popup shown while a linked file downloads. Its cancel button cancels mDownloadTask and
	 * clears it.
	 */
	private XLPopupWindow mDownloadingWin;
	
	private MainHeadView mHeadView = null;
	private ListView mListView = null;
	/**
	 * Outer adapter. Every change to mTranMap must be followed by its updateTranConAdapter so that
	 * its key snapshot matches the map.
	 */
	private tranConAdapter mTranAdapter = null;
	private WTask mDownloadTask = null; //下载相关
	/**
	 * Only one dialog is kept at a time; dismissBufferDlg closes the previous one before a new one
	 * is built.
	 */
	private XLDialogNew mDlg;
	/**
	 * Bottom operation bar that is visible in edit mode. Its animation-end callback also
	 * re-enables the header right button.
	 */
	private XLPopupView mPopViewOperation;
	private LinearLayout mBtnOperationBg;
	private TextView mBtnOperationText;
	private Button mBtnSelAll;
	private Button mSendBtn; //底部发送按钮
	/**
	 * True while in edit mode. It switches getView to show check marks, turns row clicks into
	 * selection toggles, and changes what the back key and header buttons do.
	 */
	private boolean mEditFlag = false;
	/**
	 * Total row count across all groups. getTotalCount recomputes it before each use, so it is not
	 * kept live.
	 */
	private int mTotalCount = 0;
	/**
	 * Set in onPause so that a queued periodic refresh is ignored while the screen is hidden.
	 */
	private boolean mIsPaused = false;
	/**
	 * True when at least one non-history row is present. While it is true, each refresh tick
	 * schedules the next one.
	 */
	private boolean mRunnigFlag = false;
	
	private DescComparator mDescComp = new DescComparator(); //Map按降序排列
	private String mCameraPath = null;//调用相机后的图片路径
	/**
	 * The most recent periodic message sent. TaskHandlerHandler acts only on the message identical
	 * to this one, so older overlapping ticks die out, and nulling it in onPause stops the loop.
	 */
	private Message lastPeriodMsg = null;
	
	/**
	 * Every task with the same mtimeStamp lands in the same bubble. The descending comparator puts
	 * the newest group first, and the outer list positions follow that order.
	 */
	TreeMap<Long, TranConItem> mTranMap = new TreeMap<Long, TranConItem>(mDescComp);
	
	private List<ShowInfo> mSelectedList = new LinkedList<TransportConversationActivity.ShowInfo>(); //被删除或重新发送时使用
    private List<FilesReqInfo.FileInfo> mFilelistToSend = new LinkedList<FilesReqInfo.FileInfo>(); //重新发送时使用
    /**
     * Thumbnail cache keyed by file path. It is shared with GetThumbnailThread workers, so every
     * access is synchronized on the map itself.
     */
    private HashMap<String, Drawable> mThumbnailMap = new HashMap<String, Drawable>();
	private FBTaskManager mFBTaskManager;
	private FriendManager mFriendManager;
	private HostManager mHostManager;
	private HostInfo mHostInfo = null; //重新发送文件使用
	private String mPeerId = null; //即选择HostInfo时的peerId(可能是真实peerId或者是快盘虚拟的deviceId)
	private String mRealPeerId = null; //queryRealPeerId()处理之后的真实peerId
	private boolean isWifiDevice = true; //标识WiFi收发设备还是手机快盘
	private String mDeviceName = null; //mPeerId对应的设备的名字
	private FBTaskInfo mRetryTaskInfo; //重新发送时保存原始的FBTaskInfo对象，成功后删除
    private String mDeviceId = null; //当数据接收的peerid和mPeerId不一致时使用
    
    /**
     * Registered with FBTaskManager in onResume and unregistered in onPause. It also carries the
     * periodic refresh messages.
     */
    private TaskHandlerHandler mTaskHandler = new TaskHandlerHandler();
    
    /**
     * Filters history events by peer and posts the matching ones to mHistoryHandler, so the map
     * and adapter are only changed on that handler's thread.
     */
    private FriendManager.OnHistoryChangeListener mOnHistoryChangeListener = new FriendManager.OnHistoryChangeListener() {
        @Override
        public void onHistoryChanged(int id, FBTaskInfo taskinfo, Object extra){
            // Accepts an entry when its peer id equals either the resolved real peer id or
            // mDeviceId. Anything else is only logged.
            if (taskinfo != null && (taskinfo.mpeerId.equals(mRealPeerId) || taskinfo.mpeerId.equals(mDeviceId))){
                // Event ids map one to one: 1000 becomes an add, 1002 an update and 1001 a delete.
                // Any other id is logged without a post.
                if (id == 1000){
                    mHistoryHandler.obtainMessage(MSG_ADD_HISTORY, taskinfo).sendToTarget();
                }else if (id == 1002){
                    mHistoryHandler.obtainMessage(MSG_UPDATE_HISTORY, taskinfo).sendToTarget();
                }else if (id == 1001){
                    mHistoryHandler.obtainMessage(MSG_DELETE_HISTORY, taskinfo).sendToTarget();
                }
                UtilAndroid.log(TAG, "OnHistoryChangeListener match, state:" + id + "file:" + taskinfo.mfileName);
            }else{
                UtilAndroid.log(TAG, "OnHistoryChangeListener not match, state:" + id + taskinfo);
            }
        }
    };
    
	/**
	 * Applies queued history changes. Add and update share updateDataSetByAdd, which inserts a new
	 * row or replaces the taskinfo of the row that already matches it.
	 */
	private Handler mHistoryHandler = new Handler(){
	    
	    public void handleMessage(Message msg){
	        // Only mOnHistoryChangeListener posts to this handler, and it always attaches a
	        // non-null FBTaskInfo as obj.
	        FBTaskInfo taskinfo = (FBTaskInfo)msg.obj;
	        UtilAndroid.log(TAG, "mHistoryHandler msg.what " + msg.what + " " + taskinfo.mfileName);
            switch(msg.what){
                case MSG_ADD_HISTORY:
                    updateDataSetByAdd(taskinfo, true);
                    break;
                case MSG_UPDATE_HISTORY:
                    updateDataSetByAdd(taskinfo, true);
                    break;
                case MSG_DELETE_HISTORY:
                    updateDataSetByRemove(taskinfo, true);
                    break;
            }  
	    }	    
	};
	
	/**
	 * Three results lead into send(): a device picked for resending local files (request 10), a
	 * device picked for a photo, and the camera finishing. Each first resolves a HostInfo into
	 * mHostInfo, so that send() takes its direct upload branch instead of opening the picker
	 * again.
	 */
	protected void onActivityResult(int requestCode,int resultCode,Intent data){
		super.onActivityResult(requestCode, resultCode, data);
		
		if(requestCode ==  10){ //选择设备 再次上传文件
			// Only resultCode 1 with a non-null intent continues. The picked peer id is looked up
			// and then normalised through getHostInfoByHostInfo before being stored.
			if(resultCode == 1){ 
				if(data != null){
		    		String destPeerId = data.getStringExtra("peerid");
	    			HostInfo hostInfo = mHostManager.getHostInfoByPeerId(destPeerId);
	    			hostInfo = mHostManager.getHostInfoByHostInfo(hostInfo);
		    		mHostInfo = hostInfo;
	    			
		    		// Resends whatever mFilelistToSend held when the picker was opened, filled by
		    		// a retry click or by sendItems.
		    		send(mFilelistToSend, SEND_LOCAL_FILE);
		    	}
			}
			
		}
		else if(requestCode == SEND_CAMERA_REQUEST_CODE){ //拍照成功后选择设备
			if(resultCode == 1){
				if(data != null){
					String destPeerId = data.getStringExtra("peerid");
					HostInfo hostInfo = mHostManager.getHostInfoByPeerId(destPeerId);
					hostInfo = mHostManager.getHostInfoByHostInfo(hostInfo);
					mHostInfo = hostInfo;
					
					// Sends the photo still recorded in mCameraPath to the host just chosen.
					send(null, SEND_TAKE_PHOTO);//发送照片
				}
			}
		}
		else if(requestCode ==  CAMERA_REQUEST_CODE){
			if(resultCode == RESULT_OK){
				File file = new File(mCameraPath);
		        // A missing or non-regular file shows a toast naming only the last path segment
		        // and stops. For example, /sdcard/DCIM/a.jpg gives a.jpg, and a path with no slash
		        // is shown whole.
		        if ((!file.exists()) || (!file.isFile())){
		            int index = mCameraPath.lastIndexOf("/");
		            String fileName = mCameraPath;
		            if (index != -1){
		                fileName = mCameraPath.substring(index + 1);
		            }
		            UtilUI.showToast(this, getString(R.string.toast_save_photo_fail, fileName), Toast.LENGTH_LONG);
		            
		            return;
		        }
		        
		        long size = file.length();
		        UtilAndroid.deleteSameFileOfTakeCamera(this, mCameraPath, size);
		        // The photo goes to this conversation's peer when its host is known. If the lookup
		        // fails, mHostInfo keeps its previous value, and when that is null send() opens
		        // the device picker.
		        HostInfo hostInfo = mHostManager.getHostInfoByPeerId(mPeerId);
                if (hostInfo !=null){
                	hostInfo = mHostManager.getHostInfoByHostInfo(hostInfo);
                    mHostInfo = hostInfo;
                }
                send(null, SEND_TAKE_PHOTO);
			}
		}
	}
    
	/**
	 * Uploads through FBTaskManager.createUploadTask and then reopens this activity for the target
	 * host with CLEAR_TOP, so the conversation with that host comes to the front. With no
	 * mHostInfo it opens DeviceFragmentActivity instead and resumes in onActivityResult. A pending
	 * mRetryTaskInfo is deleted from history and from the map just before the new upload, so a
	 * retry replaces the failed row.
	 */
	private void send(List<FilesReqInfo.FileInfo> filelist, int tag){
		if(tag == SEND_LOCAL_FILE){
			// A null or empty list does nothing on the local-file path.
			if(filelist != null && (filelist.size() > 0)){
		        if(mHostInfo == null){ //选择设备
		        	Intent targetInten = new Intent(this, DeviceFragmentActivity.class);
            		targetInten.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            		targetInten.putExtra("send_number", filelist.size());
            		targetInten.putExtra("send_anim", true);
            		// Request code 10 routes the picker's answer back into the resend branch of
            		// onActivityResult.
            		startActivityForResult(targetInten, 10);
		        }else{
		        	if(mRetryTaskInfo != null){
		        		mFriendManager.deleteHistory(mRetryTaskInfo);
		        		updateDataSetByRemove(mRetryTaskInfo, true);
		        		mRetryTaskInfo = null;
		        	}
		        	Intent intent = new Intent(this, TransportConversationActivity.class);
	                intent = UtilUI.intentSetHostInfo(intent, mHostInfo);
	                // The upload task is only created when intentSetHostInfo returns an intent;
	                // the retry entry above has already been removed by then.
	                if (intent != null){
		                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		                FBTaskManager.getInstance().createUploadTask(mHostInfo, filelist, 0);
		                startActivity(intent);
	                }
	                
	                if (mEditFlag){//重新发送之后回到正常模式
	                	backToNormalMode();
	                }           
	                
		        }
			}
			
		}
		else if(tag == SEND_TAKE_PHOTO){
			
			if(mHostInfo == null){
				Intent intent = new Intent(this, DeviceFragmentActivity.class);
				intent.putExtra("send_number", 1);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivityForResult(intent, SEND_CAMERA_REQUEST_CODE);
			}else{
				if(mRetryTaskInfo != null){
					mFriendManager.deleteHistory(mRetryTaskInfo);
			    	updateDataSetByRemove(mRetryTaskInfo, true);
			        mRetryTaskInfo = null;
			    }
				// The single captured path becomes a one-element FileInfo list, tagged IMAGE for
				// Util.getFileInfoFromPath.
				List<String> mPhotoList = new ArrayList<String>();
		        mPhotoList.add(mCameraPath);
		        List<FilesReqInfo.FileInfo> filelistToSend = Util.getFileInfoFromPath(mPhotoList, "IMAGE");
	            Intent intent = new Intent(TransportConversationActivity.this, TransportConversationActivity.class);
	            UtilUI.intentSetHostInfo(intent, mHostInfo);
	            intent.addFlags( Intent.FLAG_ACTIVITY_NEW_TASK
                      | Intent.FLAG_ACTIVITY_CLEAR_TOP);
	            FBTaskManager.getInstance().createUploadTask(mHostInfo, filelistToSend, 0);
	            startActivity(intent);
	            mHostInfo = null; //重新选择设备
			}
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.transport_conversation);
		
		mHostManager = HostManager.getInstance();
		mFriendManager = FriendManager.getInstance();
		mFriendManager.initManager(this);
		mFBTaskManager = FBTaskManager.getInstance();
		initView();
		initParams(getIntent());
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean bHandled = true;
		if (keyCode == KeyEvent.KEYCODE_BACK){
			if (mEditFlag){
				backToNormalMode();
			}else{
				if(mPopViewOperation.isShowing()){
					mPopViewOperation.dismiss();
					mSendBtn.setEnabled(true);
				}
				else finish();
			}
		} else{
			bHandled = super.onKeyDown(keyCode, event);
		}
		return bHandled;
	}
	
	@Override
	protected void onStop() {
		super.onStop();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		mIsPaused = true;
		UtilAndroid.log(TAG, "mIsPaused=" + mIsPaused+","+"onPause");
		mFBTaskManager.unRegisterTaskChangeHandler();
		lastPeriodMsg = null;
		mFriendManager.unregisterHistoryChangedListener();
	}
	
	@Override
	protected void onResume() {
		super.onResume();		
		mIsPaused=false;
		UtilAndroid.log(TAG,"mIsPaused="+mIsPaused+","+"onResume");
		mFBTaskManager.registerTaskChangeHandler(mTaskHandler);
		mFriendManager.regiseterHistoryChangedListener(mOnHistoryChangeListener);
		initData();
		checkMapRunningTask();
		if (mRunnigFlag){
		    sendUpdateNotifyMsg(PERIOD_TIME_UPDATE_NOTIY);
		}
	}
	
	/**
	 * Each call replaces lastPeriodMsg, so only the newest delayed message keeps the loop going.
	 * For example, a status change 0.3 s after a tick starts a new 1 s timer, and the older tick
	 * due at 1.0 s arrives but only logs.
	 */
	public void sendUpdateNotifyMsg(long delay){
	    lastPeriodMsg = mTaskHandler.obtainMessage(MSG_PERIOD_UPDATE_NOTIY);
        mTaskHandler.sendMessageDelayed(lastPeriodMsg, delay);
	}
	
	/**
	 * The list adapter is created before any data exists. initBottomView builds the popup and send
	 * button that initParams later resets.
	 */
	private void initView(){
		initTitle();
		initListView();
		initBottomView();
		initDownloadingWin();
	}
	
	/**
	 * Also reused by switchTitle to restore the normal header: a back button on the left and the
	 * delete button on the right.
	 */
	private void initTitle(){
		mHeadView = (MainHeadView)findViewById(R.id.tran_con_head_view);
		mHeadView.setHeadLeftTVVisibility(View.VISIBLE);
		mHeadView.setHeadLeftTVBackgroundResource(R.drawable.btn_back_selector);
		mHeadView.setHeadLeftTVOnClickListener(mBtnClickListener);
		mHeadView.setHeadRightTVVisibility(View.VISIBLE);
		mHeadView.setHeadRightTVBackgroundResource(R.drawable.btn_del_selector);
		mHeadView.setHeadRightTVOnClickListener(mBtnClickListener);
		mHeadView.setHeadRightTV2Visibility(View.INVISIBLE);
		mHeadView.setCenterTitleVisibility(View.VISIBLE);
	}
	
	private void initListView(){
		mListView = (ListView)findViewById(R.id.tran_con_list);
		mTranAdapter = new tranConAdapter();
		mListView.setAdapter(mTranAdapter);
		updateTranConAdapter(); //设置Adapter
	}
	
	/**
	 * Wires the send button, the operation popup and its select-all and delete controls to
	 * mBtnClickListener. The popup's animation-end callback completes the mode switch started by a
	 * header click.
	 */
	private void initBottomView(){
		mSendBtn = (Button)findViewById(R.id.btn_bottom_send);
        mSendBtn.setOnClickListener(mBtnClickListener);
        mPopViewOperation = (XLPopupView)findViewById(R.id.pop_operation);
        mPopViewOperation.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}
			
			@Override
			public void onAnimationRepeat(Animation animation) {
			}
			
			@Override
			public void onAnimationEnd(Animation animation) {
				// A header right click disables this button, and it comes back only here once the
				// popup animation ends. goToEditMode is the exception when nothing is listed.
				mHeadView.setHeadRightTVEnabled(true);
				// In edit mode select-all becomes visible and the bar is shown if it is not
				// already. In normal mode select-all is hidden.
				if(mEditFlag){
					mBtnSelAll.setVisibility(View.VISIBLE);
					showPopViewOperation();
				}else{
					mBtnSelAll.setVisibility(View.INVISIBLE);
				}
			}
			
		});
        
        mBtnOperationBg = (LinearLayout)findViewById(R.id.ll_operation);
        mBtnOperationText = (TextView)findViewById(R.id.tv_operation);
        // The count text starts disabled; setDelAndSendNum later fills it with the number of
        // selected rows.
        mBtnOperationText.setEnabled(false);
        mBtnSelAll = (Button)findViewById(R.id.btn_select_all);
        mBtnOperationBg.setOnClickListener(mBtnClickListener);
        mBtnSelAll.setOnClickListener(mBtnClickListener);
	}
	
	/**
	 * The flag is cleared first, so setDelAndSendNum inside clearSelectedItems does nothing, and
	 * the final redraw hides the check marks.
	 */
	private void backToNormalMode(){//从编辑返回到正常模式 
		if(mEditFlag){
			mEditFlag = false;
			dismissPopViewOperation();
			switchTitle();
			mSendBtn.setEnabled(true);
			clearSelectedItems();
			UtilAndroid.log(TAG, "backToNormalMode,mEditFlag="+mEditFlag);
			updateDisplayOnly();
		}
	}
	
	/**
	 * Unmarks every row in every group, not just those in mSelectedList, then empties the list and
	 * redraws.
	 */
	private void clearSelectedItems(){
		setAllSubListSelected(false);
		mSelectedList.clear();
		updateTranConAdapter();
		setDelAndSendNum();
	}
	
	private void dismissPopViewOperation(){
		if(mPopViewOperation.isShowing()){
			mPopViewOperation.dismiss();
		}
	}
	
	private void showPopViewOperation(){
		if(!mPopViewOperation.isShowing()){
			mPopViewOperation.show();
		}
	}
	
	/**
	 * In edit mode the back button is hidden and the right button shows cancel. Otherwise the
	 * whole normal header is rebuilt through initTitle.
	 */
	private void switchTitle(){ //切换上方标题栏
		if(mEditFlag){
			mHeadView.setHeadLeftTVVisibility(View.GONE);
			mHeadView.setHeadRightTVVisibility(View.VISIBLE);
			mHeadView.setHeadRightTVBackgroundResource(R.drawable.general_btn_cancel_selector);
		}
		else{
			initTitle();
		}
	}
	
	/**
	 * With nothing listed it shows a toast and re-enables the header button itself, because the
	 * operation bar is not shown and so its animation callback never runs.
	 */
	private void goToEditMode(){ //转到编辑模式
		if(!mEditFlag){
			getTotalCount();
			if(mTotalCount == 0 && mTranMap.size() == 0){
			    Toast.makeText(this, getString(R.string.have_no_item), Toast.LENGTH_SHORT).show();
			    mHeadView.setHeadRightTVEnabled(true);
			}else{
			    mEditFlag = true;
	            showPopViewOperation();
	            switchTitle();
	            // Edit mode always starts with nothing selected.
	            clearSelectedItems();
	            updateDisplayOnly();
			}
		}	
	}
	
	/**
	 * Sums the subList sizes of all groups, stores the result in mTotalCount and returns it. For
	 * example, groups of 3 and 2 rows give 5.
	 */
	private int getTotalCount(){
		mTotalCount = 0;
		if(mTranMap != null && mTranMap.size()>0){
			Iterator it = mTranMap.keySet().iterator();
			while (it.hasNext()) {
				Long key = (Long)it.next();
				TranConItem item = mTranMap.get(key);
				List<ShowInfo> subList = item.subList;
				if(subList != null && subList.size() >0){
					mTotalCount += subList.size();
				}
			}
		}
		return mTotalCount;
	}
	
    /**
     * Selecting all switches the button to the unmark background. Deselecting switches it back and
     * leaves mSelectedList empty. An empty map changes nothing.
     */
    private void setAllSelected(boolean isSelect){ //全选
    	if(!mTranMap.isEmpty()){
    		setAllSubListSelected(isSelect);
	    	if(isSelect){
	    		mBtnSelAll.setBackgroundResource(R.drawable.bottom_unmark_bg_selector);
	    	}else{
	    		mBtnSelAll.setBackgroundResource(R.drawable.bottom_mark_bg_selector);
	    		mSelectedList.clear();
	    	}
	    	updateDisplayOnly();
	    	setDelAndSendNum();
    	}
    }
	
	/**
	 * Rebuilds mSelectedList from scratch. It is cleared, then with isSelected true every row is
	 * appended once; with false every row is unmarked and the list stays empty.
	 */
	private void setAllSubListSelected(boolean isSelected){
		if(mTranMap != null && !mTranMap.isEmpty()){
			mSelectedList.clear();
			Iterator it = mTranMap.keySet().iterator();
			while (it.hasNext()) {
				Long key = (Long)it.next();
				TranConItem item = mTranMap.get(key);
				List<ShowInfo> subList = item.subList;
				if(subList != null && subList.size() >0){
					int subListSize = subList.size();
					for(int i=0;i<subListSize;i++){
						ShowInfo siInfo = subList.get(i);
						siInfo.isSelected = isSelected;
						// indexOf is called with the ShowInfo itself, so ShowInfo.equals reduces
						// to identity here. The check only prevents the same row object from being
						// added twice.
						int pos = mSelectedList.indexOf(siInfo);
						if(isSelected && (pos == -1)){
							mSelectedList.add(siInfo);
						}
					}
				}
			}
		}
	}
    
    /**
     * The dialog title includes the number of selected rows. Confirm runs delItems and cancel only
     * closes the dialog; with no selection no dialog appears.
     */
    private void showDialogDel(){ //显示删除提示信息
    	if(!mSelectedList.isEmpty()){
    		int len = mSelectedList.size();
    		dismissBufferDlg();
			mDlg = new XLDialogNew(this);
			mDlg.setXLTitle(getString(R.string.delete_req_items, len));
			mDlg.setXLInfo(null);
			mDlg.setXLButtonL(true, getString(R.string.sure), 0, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					delItems(); //确认执行删除操作
				}
			});
			
			mDlg.setXLButtonR(true, getString(R.string.cancel), 0, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			
			mDlg.show();
    	}
    }
    
    private void dismissBufferDlg(){
    	if(mDlg != null){
    		mDlg.dismiss();
    		mDlg = null;
    	}
    }
    
    /**
     * Recomputes mRunnigFlag only when something was removed, then always leaves edit mode, which
     * clears the selection.
     */
    private void delItems(){ //确实要删除选中的传输项
    	if(!mTranMap.isEmpty()
    		&& !mSelectedList.isEmpty()){
    			boolean isTaskDel = delSelectedItem();
    			if(isTaskDel){
    				checkMapRunningTask();
    			}
    			if (mEditFlag){//删除之后回到正常模式
                	backToNormalMode();
                }
    	}
    }
    
    /**
     * Walks mSelectedList with an index that steps back after each removal, so the next entry is
     * not skipped. For example, with [A,B], A is removed at index 0, the index becomes -1, and the
     * loop moves back to 0 and reads B. History rows are deleted through FriendManager and live
     * rows are cancelled through FBTaskManager. A group left empty is dropped from mTranMap.
     */
    private boolean delSelectedItem(){ //执行删除操作或取消任务操作
    	boolean isTaskDel = false;
    	int selectedListSize = mSelectedList.size();
    	for(int j=0;j<selectedListSize;j++){
    		ShowInfo sInfo = mSelectedList.get(j);
    		if(sInfo.isSelected){
	    		// A row's group is found by its task timestamp, which is the group's key in
	    		// mTranMap.
	    		TranConItem tItem = mTranMap.get(sInfo.taskinfo.mtimeStamp);
	    		List<ShowInfo> sList = tItem.subList;
	    		if(sList != null && !sList.isEmpty()){
	    			int pos = sList.indexOf(sInfo);
	    			if(pos != -1){
	    				sList.remove(pos);
	    				FBTaskInfo taskInfo = sInfo.taskinfo;
	    				if(sInfo.isHistory){
	    					mFriendManager.deleteHistory(taskInfo);
	    				}else{
	    					mFBTaskManager.cancel(taskInfo);
	    				}
	    				mSelectedList.remove(j);
	    				j--;
	    				selectedListSize = mSelectedList.size();
	    				if(sList.isEmpty()){
	    					mTranMap.remove(sInfo.taskinfo.mtimeStamp);
	    				}
	    			}
	    		}
	    		// Set for every selected entry, even when its row was no longer in the group.
	    		isTaskDel = true;
    		}
    	}
    	updateTranConAdapter();
    	return isTaskDel;
    }
    
    /**
     * Acts only in edit mode. With no rows, select-all and the operation button are disabled and
     * the count is blank. Otherwise the count shows the selection size, and select-all shows
     * unmark when every row is selected: for example, 5 of 5 gives unmark and 4 of 5 gives mark.
     */
    private void setDelAndSendNum(){ //设置删除和发送按钮的状态
    	if(mEditFlag){
    		getTotalCount();
    		if(mTotalCount <=0 ){
    			mBtnSelAll.setEnabled(false);
    			mBtnOperationBg.setEnabled(false);
    			mBtnOperationText.setText("");
    		}else{
    			mBtnSelAll.setEnabled(true);
    			int selectCount = mSelectedList.size();
    			// The operation button is enabled only when at least one row is selected.
    			mBtnOperationBg.setEnabled(selectCount > 0 ? true :false);
    			mBtnOperationText.setText(String.valueOf(selectCount));
    			if(selectCount == mTotalCount){
    				mBtnSelAll.setBackgroundResource(R.drawable.bottom_unmark_bg_selector);
    			}else{
    				mBtnSelAll.setBackgroundResource(R.drawable.bottom_mark_bg_selector);
    			}
    		}
    	}
    }
    
	/**
	 * Built once. The cancel button cancels and forgets mDownloadTask, so a later DOWNLOAD_SUCCESS
	 * finds it null and does not open the file.
	 */
	private void initDownloadingWin(){
		RelativeLayout downloadingWinLayout  = (RelativeLayout)LayoutInflater.from(this).inflate(R.layout.wbfile_open_buffer,null);
		mDownloadingWin = new XLPopupWindow(this, downloadingWinLayout, Gravity.CENTER);
		mDlText = (TextView)downloadingWinLayout.findViewById(R.id.buffer_text);
		mDlPro = (ProgressBar)downloadingWinLayout.findViewById(R.id.buffer_prog);
		Button cancelBtn = (Button)downloadingWinLayout.findViewById(R.id.buffer_cancel_btn);
		cancelBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if(mDownloadTask != null){
					mDownloadTask.cancel();
					mDownloadTask = null;
				}
				hideDownloadingWin();
			}
		});
	}
	
	/**
	 * link is the file name passed as extra and is only shown as text; null shows nothing.
	 * Progress resets to 0 for each new download.
	 */
	private void showDownloadingWin(String link){
		if(link != null){
			String tip = this.getResources().getString(R.string.hp_downloading_file, link);
			mDlText.setText(tip);
			mDlPro.setProgress(0);
			if(!mDownloadingWin.isShowing()){
				mDownloadingWin.show();
			}
		}
	}
	
	private void hideDownloadingWin(){
		if(mDownloadingWin.isShowing()){
			mDownloadingWin.dismiss();
		}
	}
	
	/**
	 * History is loaded before live tasks, each through fillList. Rows whose entries are gone are
	 * dropped and matching rows take the fresh data, so returning from pause reflects changes made
	 * in the meantime.
	 */
	private void initData(){
		mTotalCount = 0;
		List<FBTaskInfo> historyList = loadHistory();
		fillList(historyList, true);
		List<FBTaskInfo> taskList = loadTask();
		fillList(taskList, false);
		updateTranConAdapter();
	}
	
	/**
	 * syncMap runs before addDataToMap. Matched entries are refreshed in place and taken out of
	 * taskList, so addDataToMap only sees the entries syncList did not match. A null list changes
	 * nothing.
	 */
	private void fillList(List<FBTaskInfo> taskList, boolean isHistory){
		if(taskList != null){
		    UtilAndroid.log(TAG, "fillList taskList.size=" + taskList.size());
		}
		
		syncMap(taskList,isHistory);
		if(taskList != null && taskList.size()>0){
			addDataToMap(taskList, isHistory);
		}
		updateTranConAdapter();
	}
	
	/**
	 * Resolves mRealPeerId on demand. It then asks for the full history count and requests the
	 * range from 0 to that count, so every stored entry is returned. Without a real peer id the
	 * result is null.
	 */
	private List<FBTaskInfo> loadHistory(){
        List<FBTaskInfo> historyList = null;
        if(mRealPeerId == null){
        	queryRealPeerId();
        }
        if(mRealPeerId != null){
            int historyTotalCount = mFriendManager.getHistoryCount(mRealPeerId);
            historyList = mFriendManager.getHistoryList(mRealPeerId, 0, historyTotalCount);
        }
        UtilAndroid.log(TAG, "loadHistory peerId:" + mRealPeerId);
        return historyList;
    }
    
	/**
	 * A WiFi peer's id is used as is. Otherwise the id comes from the HostInfo registered for
	 * mPeerId; if the host is unknown, mRealPeerId stays null and the lookup is tried again on the
	 * next load.
	 */
	private void queryRealPeerId(){
        if (mRealPeerId == null){
            if (isWifiDevice){
                mRealPeerId = mPeerId;
            }else{
                HostInfo info = mHostManager.getHostInfoByPeerId(mPeerId);
                if(info != null){
                	mRealPeerId = info.getPeerId();
                }
            }
        }
    }
	
    /**
     * Falls back to the original mPeerId for the task query when the real id cannot be resolved.
     */
    private List<FBTaskInfo> loadTask(){
        if(mRealPeerId == null){
        	queryRealPeerId();
        }
        List<FBTaskInfo> taskList;
        if(mRealPeerId != null){       
             taskList = FBTaskManager.getInstance().getTaskList(mRealPeerId);
        }else{
             taskList = FBTaskManager.getInstance().getTaskList(mPeerId);
        }
        UtilAndroid.log(TAG, "loadTask peerId:" + mRealPeerId);
        return taskList;
    }
    
	/**
	 * For each group, rows of the same kind as taskList (history or live) are matched against it.
	 * Unmatched rows are removed, and any group left empty leaves the map. With an empty map, or a
	 * null list, there is nothing to do.
	 */
	private void syncMap(List<FBTaskInfo> taskList,boolean isHistory){ //同步mTranMap
		if (taskList == null){
            return;
        }
		
		if(mTranMap == null || mTranMap.size() <=0){
			return;
		}
		if(taskList != null && mTranMap != null && mTranMap.size() >0){
			List<Long> mKeyList = new ArrayList<Long>(); //Map的Key值，在遍历Map时删除item,迭代器可能会有问题
			for(Long key:mTranMap.keySet()){
				mKeyList.add(key);
			}
			int keyListSize = mKeyList.size();
			
			for(int i=0;i<keyListSize;i++){
				Long key = mKeyList.get(i);
				TranConItem item = mTranMap.get(key);
				List<ShowInfo> args = item.subList;
				if(args != null && args.size() >0){
					syncList(args, taskList,isHistory);
				}
				if(args.isEmpty()){
					mTranMap.remove(key);
				}
			}
		}
	}
	
	/**
	 * Rows of the other kind are left untouched. A matched row takes the fresh FBTaskInfo, which
	 * refreshes status and progress, and the match is removed from slist. For example, history
	 * rows H1 and H2 with slist [H2', H3]: H1 is dropped, H2 gets H2', and slist becomes [H3].
	 */
	private void syncList(List<ShowInfo> dlist, List<FBTaskInfo> slist,boolean isHistory){ //比较两个List，使更新之内容保持一致
		if((dlist != null || slist != null) && dlist.size() >0){
			Iterator<ShowInfo> iterator = dlist.iterator();
			while(iterator.hasNext()){
				ShowInfo si = iterator.next();
				if(isHistory == si.isHistory){
					// slist.indexOf calls ShowInfo.equals with each FBTaskInfo, which compares it
					// against the row's taskinfo.
					int pos = (slist == null ? -1 : slist.indexOf(si));
					if(pos == -1){
						iterator.remove();
					}else{
						si.taskinfo = slist.get(pos);
						slist.remove(pos);
					}
				}
			}
		}
	}
	
	private void sortMapByKey(){
		HashMap<Long, TranConItem> sortedTranMap = new HashMap<Long, TranConItem>();
		Long keyArray[] = (Long[])mTranMap.keySet().toArray();
		Arrays.sort(keyArray, mDescComp);
		for(Long key:keyArray){
			sortedTranMap.put(key, mTranMap.get(key));
		}
	}
    
    /**
     * This orders keys in reverse, larger first. For keys 200 and 100, compare(200, 100) returns
     * a negative number, so 200 sorts before 100.
     */
    class DescComparator implements Comparator<Long>{       
        @Override  
        public int compare(Long o1, Long o2) {  
            return o2.compareTo(o1);  
        } 
    }

	/**
	 * For each task, a new group is created when its timestamp is unseen, and the group's time
	 * text and send flag come from that first task. Otherwise the task is added to its group, or,
	 * if the group already holds a matching row, that row's taskinfo is replaced. Thumbnail
	 * loading starts only for newly added rows.
	 */
	private void addDataToMap(List<FBTaskInfo> taskList, boolean isHistory){ //将taskList中的数据加入到mTranMap，已存在的项则更新
		if(taskList != null){
		    // Passing live tasks sets mRunnigFlag even before any row exists. Only
		    // checkMapRunningTask and checkListRunningTask ever clear it.
		    setRunningFlag(isHistory);	
		    UtilAndroid.log(TAG,"addDataToMap listSize="+taskList.size()+"isHistory="+isHistory);
			int addListSize = taskList.size();
			for(int i=0;i<addListSize;i++){
				FBTaskInfo taskinfo = taskList.get(i);
				Long timeStamp = taskinfo.mtimeStamp;
				if(mTranMap.get(timeStamp) == null){
					List<ShowInfo> subList = new ArrayList<ShowInfo>();
					ShowInfo si = addNewItem(subList, taskinfo, isHistory);
					
					TranConItem tcItem = new TranConItem();
					// The time text is computed once per group; later tasks with the same
					// timestamp reuse it.
					String time = UtilAndroid.convertTime(timeStamp, this);
					tcItem.tranTimeStr = time;
					tcItem.subList = subList;
					tcItem.send = isSendOrReci(taskinfo);
					mTranMap.put(timeStamp, tcItem);
					getThumbnail(si);
				}else{
					TranConItem item = mTranMap.get(timeStamp);
					List<ShowInfo> subList = item.subList;
					// The task is compared with each row of the group; a match updates that row
					// instead of adding a duplicate.
					if(subList.indexOf(taskinfo) == -1){
					    ShowInfo si = addNewItem(subList, taskinfo, isHistory);
					    
					    getThumbnail(si);
					}else{
						updateNewItem(subList, taskinfo);
					}
				}
			}	
		}
	}
	
	private void setRunningFlag(boolean isHistory){
	    if(!isHistory){
            mRunnigFlag = true;
	    }
	}
	
	/**
	 * Returns true as soon as a non-history row is seen, and writes the result into mRunnigFlag.
	 * For example, [history, live, history] sets true at index 1 and breaks on the next pass.
	 */
	private boolean checkListRunningTask(List<ShowInfo> infoList){
		int listSize = infoList.size();
		boolean foundRunning = false;
		for(int i=0;i<listSize;i++){
			if(foundRunning) break;
			foundRunning = infoList.get(i).isHistory ? foundRunning : true;
		}
		mRunnigFlag = foundRunning;
		UtilAndroid.log(TAG, "checkListRunningTask mRunnigFlag="+mRunnigFlag);
		return foundRunning;
	}
	
	/**
	 * Checks groups in map order until one holds a live row. Each checkListRunningTask call
	 * overwrites mRunnigFlag, so the flag ends true if any live row was found and false when every
	 * group is history only. An empty map leaves the flag as it was.
	 */
	private void checkMapRunningTask(){
		boolean foundRunning = false;
		if(mTranMap != null && mTranMap.size() >0){
			Iterator<Long> it = mTranMap.keySet().iterator();
			while ((it.hasNext()) && (!foundRunning)) {
				TranConItem tItem = mTranMap.get(it.next());
				List<ShowInfo> list = tItem.subList;
				if(list != null && list.size() > 0){
					foundRunning = checkListRunningTask(list);
				}
			}
		}
	}
	
	/**
	 * Removes the row matching each task from its timestamp group and drops the group once it
	 * becomes empty. Tasks whose timestamp or row is not present are skipped.
	 */
	private void removeDataFromMap(List<FBTaskInfo> taskList, boolean isHistory){ //将taskList中的数据从mTranMap中删除
		if(taskList != null){
			int listSize = taskList.size();	
			for(int i=0;i<listSize;i++){
				FBTaskInfo taskInfo = taskList.get(i);
				Long timeStamp = taskInfo.mtimeStamp;
				if(mTranMap.get(timeStamp) != null){
					TranConItem item = mTranMap.get(timeStamp);
					List<ShowInfo> subList = item.subList;
					if(subList != null && !subList.isEmpty()){
						int pos = subList.indexOf(taskInfo);
						if(pos != -1){
							subList.remove(pos);
							if(subList.isEmpty()){
								mTranMap.remove(timeStamp);
							}
						}
					}
				}
			}
		}
	}
	
	/**
	 * Type 1, or a null task, counts as sent; tranConAdapter then draws that group as a left
	 * bubble.
	 */
	private boolean isSendOrReci(FBTaskInfo info){
		return (info == null || info.mtaskType == 1);
	}
	
	/**
	 * A new row starts unselected, with its icon chosen from the file name. A null task adds
	 * nothing and returns null, which getThumbnail ignores.
	 */
	private ShowInfo addNewItem(List<ShowInfo> infoList, FBTaskInfo taskinfo, boolean isHistory){
	    ShowInfo info = null;
		if(taskinfo != null){
			info = new ShowInfo();
			info.taskinfo = taskinfo;
			info.isHistory = isHistory;
			info.isSelected = false;
			info.iconId = UtilWalkBox.getFileIcon(taskinfo.mfileName);
			infoList.add(info);
		}
		
		return info;
	}
	
	/**
	 * Only swaps the task object held by the matching row, keeping its selection and thumbnail.
	 * Tasks with no matching row are ignored.
	 */
	private void updateNewItem(List<ShowInfo> infoList, FBTaskInfo taskinfo){ //用新的taskinfo替换原来的
		if (taskinfo != null){
			int pos = infoList.indexOf(taskinfo);
			if(pos != -1){
				ShowInfo sInfo = infoList.get(pos);
				sInfo.taskinfo = taskinfo;
			}
		}
	}
	
	private void updateTranConAdapter(){
		mTranAdapter.updateTranConAdapter(); //刷新外层ListView
	}
	
	/**
	 * Runs UI work posted from the download listener, the retry listener and the thumbnail
	 * threads.
	 */
	private Handler mHandler = new Handler(){
        public void handleMessage(Message msg){
            switch(msg.what){
            	case NET_LINK_CANNOT_SEND_TOAST:
					Toast.makeText(TransportConversationActivity.this, R.string.cannot_send_url, Toast.LENGTH_SHORT).show();
					break;
                case SHOW_DOWNLOAD_WIN:
                	if(msg.obj instanceof String){
                		showDownloadingWin((String)msg.obj);
                	}
                    break;
                case HIDE_DOWNLOAD_WIN:
                	hideDownloadingWin();
                	break;
                case DOWNLOAD_SUCCESS:
                	// A finished download always hides the progress window first. The file opens
                	// only when a TaskInfo came back and the download was not cancelled in the
                	// meantime.
                	mHandler.obtainMessage(HIDE_DOWNLOAD_WIN, -1, -1, null).sendToTarget();
                	if(msg.obj instanceof TaskInfo){
                		TaskInfo info = (TaskInfo)msg.obj;
                		if(info != null && mDownloadTask != null){
                			// The opened path is the task's folder, a slash and its name; for
                			// example, folder /x/wb and name a.pdf give /x/wb/a.pdf.
                			String tmpFile = info.mfileLocPath +"/"+info.mfileName;
                			UtilWalkBox.openLocalFile(tmpFile, TransportConversationActivity.this);
                		}
                	}
                    break;
                case SHOW_TOAST:
                    if(msg.obj != null && (msg.obj instanceof String)){
                        Toast.makeText(TransportConversationActivity.this, (String)msg.obj, Toast.LENGTH_SHORT).show();  
                    }
                    break;
                case UPDATE_THUMBNAIL:
                    updateDisplayOnly();
                    break;
            }  
        }    
    };
    
    private void updateDisplayOnly(){
    	UtilAndroid.log(TAG, "updateDisplayOnly");
    	updateTranConAdapter();
    }
    
    /**
     * Reads the peer id from the intent and treats a fake peer id as a non-WiFi device. It then
     * resolves the real id and titles the header with the host's device name, or failing that the
     * friend nickname. Finally it resets the map, the selection and edit mode; the data itself is
     * filled later by onResume.
     */
    private void initParams(Intent intent){
        mPeerId = intent.getStringExtra("peerid");
    	if(mPeerId != null){
    		HostInfo info = mHostManager.getHostInfoByPeerId(mPeerId);
    		isWifiDevice = (HostInfo.isFackPeerId(mPeerId) ? false : true);
    		queryRealPeerId();
    		if(info != null){
    			mDeviceName = info.getDeviceName();
	    		if(mDeviceName != null){
	    			mHeadView.setCenterTitleText(mDeviceName);
	    		}
    		}else if(mRealPeerId != null){
    			mDeviceName = mFriendManager.getNickNameByPeerid(mRealPeerId);
    			if(mDeviceName != null){
	    			mHeadView.setCenterTitleText(mDeviceName);
	    		}
    		}
    		UtilAndroid.log(TAG, mDeviceName);
    	}
    	
        mTranMap.clear();
        mSelectedList.clear();
        mTotalCount = 0;
        mEditFlag = false;
        dismissPopViewOperation();
        mSendBtn.setEnabled(true);
        mHeadView.setHeadRightTVEnabled(true);
        UtilAndroid.log(TAG, "initParams peerId:"+mPeerId+" isWifi:"+isWifiDevice);
    }
    
    /**
     * Inner adapter for one timestamp group. mList is the group's own subList rather than a copy,
     * so changes to the map appear after notifyDataSetChanged.
     */
    public class ShowAdapter extends BaseAdapter {

        private List<ShowInfo> mList;
        private final LayoutInflater mInflater;
        
        class ViewHolder{
            public ImageView image;
            public ImageView check;
            public TextView name;
            public TextView detail;
            public Button fail;
            public ProgressBar pro;
            public TextView proText;
            
        }

        public ShowAdapter(List<ShowInfo> list) {
            mList = list;
            mInflater = LayoutInflater.from(TransportConversationActivity.this);
        }
        
        /**
         * Used when a recycled outer row is bound to a different group.
         */
        public void setData(List<ShowInfo> list){
        	mList = list;
        }

        @Override
        public int getCount() {
            return mList == null ? 0 : mList.size();
        }

        @Override
        public Object getItem(int position) {
            Object object = null;
            int size = (mList == null ? 0 : mList.size());
            if (position < size){
                object = mList.get(position);
            }
            return object;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        private final RetrySendOnClickListener mretrySendOnClickListener = new RetrySendOnClickListener();

        /**
         * Builds one row from its ShowInfo: the name, a thumbnail or file icon, a detail line and
         * state controls. In normal mode a history row shows the retry button only for a failed
         * type-1 task, and a live row shows a text for statuses 0 and 1 or the progress bar
         * otherwise. Edit mode shows the check mark and hides all of these.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = null;
            final ViewHolder holder;
            if (mList != null && mList.size() > 0) {
            	ShowInfo info = mList.get(position);
            	// A null entry is logged and null is returned for that position.
            	if(info == null) {
            		UtilAndroid.loge(TAG, "getView Error: pos:" + position + "/size:" + mList.size());
            		return null;
            	}

            	FBTaskInfo task = info.taskinfo;

                if (convertView == null) {
                    view = mInflater.inflate(R.layout.transport_task_item, null);
                    holder = new ViewHolder();
                    holder.check = (ImageView)view.findViewById(R.id.task_check);
                    holder.image = (ImageView) view.findViewById(R.id.task_icon);
                    holder.name = (TextView) view.findViewById(R.id.task_name);
                    holder.detail = (TextView) view.findViewById(R.id.task_detail);
                    holder.fail = (Button) view.findViewById(R.id.task_fail);
                    holder.pro = (ProgressBar) view.findViewById(R.id.task_pro);
                    holder.proText = (TextView) view.findViewById(R.id.task_pro_text);
                    view.setTag(holder);
                } else {
                    view = convertView;
                    holder = (ViewHolder) view.getTag();
                }

                holder.name.setText(task.mfileName);
                
                /************* 设置图标 ***********/
                if(info.thumbNail != null){
                	holder.image.setBackgroundDrawable(info.thumbNail);
                }else{
                	holder.image.setBackgroundResource(info.iconId);
                }
                
                if (info.isHistory){//历史记录，失败时显示失败原因，否则显示文件大小
                    if (task.mstatus == TaskInfo.FAILED){
                        // Known error codes get their own message. Any other code gives a failure
                        // text chosen by task type, while types other than 1 and 2 fall back to
                        // showing the file size.
                        switch(task.merrCode){
                            case Configs.ERROR_REJECT:
                                holder.detail.setText(getString(R.string.tr_reject));
                                break;
                            case Configs.ERROR_CANCEL:
                                holder.detail.setText(getString(R.string.tr_cancel));
                                break;
                            case Configs.ERROR_NO_SPACE:
                                holder.detail.setText(getString(R.string.tr_nospace));
                                break;
                            case Configs.ERROR_EXISTED:
                                holder.detail.setText(getString(R.string.tr_existed));
                                break;
                            case Configs.ERROR_UNSUPPORTED:
                                holder.detail.setText(getString(R.string.tr_unsupport));
                                break;
                            case Configs.ERROR_TIMEOUT:
                                holder.detail.setText(getString(R.string.tr_timeout));
                                break;
                            case Configs.ERROR_FILELENGTH:
                                holder.detail.setText(getString(R.string.tr_fileLength));
                                break;
                            default:
                                if (task.mtaskType == 1){
                                    holder.detail.setText(getString(R.string.failed_send));    
                                }else if(task.mtaskType == 2){
                                    holder.detail.setText(getString(R.string.failed_reci));
                                }else {
                                	holder.detail.setText(Util.convertFileSize(task.mfileSize, 2));
                                }
                                break;
                        }
                    }else {
                    	holder.detail.setText(Util.convertFileSize(task.mfileSize, 2));    
                    }
                }else{ //非历史记录，显示已传输大小和文件总大小
                    // A live row shows the transferred size over the total size, for example
                    // 1.50MB/3.00MB.
                    StringBuilder detail = new StringBuilder();
                    
                    detail.append(Util.convertFileSize(task.mtransferredSize, 2));
                    detail.append("/").append(Util.convertFileSize(task.mfileSize, 2));
                    holder.detail.setText(detail.toString());
                    UtilAndroid.log(TAG, "getView task,name="+task.mfileName+",setDetail="+detail.toString());
                }

                // The task is stored on the button's tag, so the single shared listener knows
                // which entry to retry.
                holder.fail.setTag(task);
                holder.fail.setOnClickListener(mretrySendOnClickListener);

                if (!mEditFlag){
                	holder.check.setVisibility(View.GONE);
                    if (info.isHistory){ // 历史纪录
                        holder.pro.setVisibility(View.GONE);
                        holder.proText.setVisibility(View.GONE);
                        if (task.mstatus == TaskInfo.FAILED && task.mtaskType == 1){
                            holder.fail.setVisibility(View.VISIBLE);
                        }else{
                            holder.fail.setVisibility(View.GONE);
                        }
                    }else{ // 文件传输
                        holder.fail.setVisibility(View.GONE);	                        
                        switch (task.mstatus) {
                            case 0:
                                holder.proText.setVisibility(View.VISIBLE);
                                holder.pro.setVisibility(View.GONE);
                                holder.proText.setText(getString(R.string.waiting_to_confir));
                                break;
                            case 1:
                                holder.proText.setVisibility(View.VISIBLE);
                                holder.pro.setVisibility(View.GONE);
                                holder.proText.setText(getString(R.string.waiting));
                                break;
                            default:
                                holder.proText.setVisibility(View.GONE);
                                holder.pro.setVisibility(View.VISIBLE);
                                break;
                        }
                        // Progress is applied for every live status, including those where the bar
                        // is hidden.
                        holder.pro.setProgress(task.mprogress);
                        UtilAndroid.log(TAG,"getView task,name="+task.mfileName+",setPro="+task.mprogress);
                    }
                }else{
                	holder.check.setVisibility(View.VISIBLE);
                	holder.check.setSelected(info.isSelected);
                	holder.fail.setVisibility(View.GONE);
                    holder.pro.setVisibility(View.GONE);
                    holder.proText.setVisibility(View.INVISIBLE);
                }
            }else{
                view = null;
            }
            return view;
        }
        
        /**
         * Retries one failed history entry. Files from source 2 only post a toast. A local file
         * that still exists is copied into a one-element mFilelistToSend and sent, with
         * mRetryTaskInfo marking the old entry for deletion once the upload starts. A missing file
         * does nothing.
         */
        private class RetrySendOnClickListener implements View.OnClickListener {

            @Override
            public void onClick(View view) {
                FBTaskInfo info = (FBTaskInfo) view.getTag();
                // Resolves the current peer's host so send() can upload without the picker. If the
                // lookup fails, mHostInfo keeps whatever it already held.
                HostInfo hostInfo = mHostManager.getHostInfoByPeerId(mPeerId);
                if(hostInfo != null){
                	hostInfo = mHostManager.getHostInfoByHostInfo(hostInfo);
                	mHostInfo = hostInfo;
                }

                File file = new File(info.mfileLocPath);
                if(info.mfileSource == 2){ //网络链接文件不能重新发送
                	Message msgUpdata =  mHandler.obtainMessage();
                	msgUpdata.what = NET_LINK_CANNOT_SEND_TOAST;
                	mHandler.sendMessage(msgUpdata);
                	return;
                }
                
                if (file.exists()) {
                	mRetryTaskInfo =info;
                	mFilelistToSend.clear();
                	FilesReqInfo.FileInfo fileInfo = new FilesReqInfo.FileInfo();
                	fileInfo.mName = info.mfileName;
                    fileInfo.mFileSize = info.mfileSize;
                    fileInfo.mUrl = info.mfileLocPath;
                    fileInfo.mCatolog = info.mCatalog;
                    fileInfo.mdbid = info.mdbId;
                    fileInfo.mCid = info.mCid;
                    
                    mFilelistToSend.add(fileInfo);
                    send(mFilelistToSend, SEND_LOCAL_FILE); //再次上传文件
                }
            }
        }
    }
    
    /**
     * Outer adapter with one row per timestamp group, in the map's descending order. mKeyList
     * snapshots the keys because a TreeMap has no positional access, so updateTranConAdapter must
     * refresh it before notifying.
     */
    class tranConAdapter extends BaseAdapter{
    	
    	private List<Long> mKeyList;
    	private LayoutInflater mLayoutInflater;
    	
    	class ViewHolder{
    		TextView timeText;
    		LinearLayout lvContainer;
    		ListView listView;
    	}
    	
    	public tranConAdapter(){
    		mKeyList = new ArrayList<Long>();
    		mLayoutInflater = LayoutInflater.from(TransportConversationActivity.this);
    		for(Long key:mTranMap.keySet()){
    			mKeyList.add(key);
    		}
    	}
    	
    	public void updateTranConAdapter(){
    		mKeyList.clear();
    		for(Long key:mTranMap.keySet()){
    			mKeyList.add(key);
    		}
    		this.notifyDataSetChanged();
    	}
		
		@Override
		public int getCount() {
			// The count comes from the map while positions index mKeyList, so the two agree only
			// after updateTranConAdapter has run since the last change to the map.
			return (mTranMap != null ? mTranMap.size():0);
		}

		@Override
		public Object getItem(int position) {
			Long key = mKeyList.get(position);
			return mTranMap.get(key);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		/**
		 * Each group row hosts its own ListView; a recycled row reuses its ShowAdapter with the
		 * new group's data. The container height is set to the value from
		 * setListViewHeightBasedOnChildren plus 10, and the bubble side follows the group's send
		 * flag. A missing or empty group leaves the recycled view unchanged.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView;
			Long key = mKeyList.get(position);
			TranConItem tranConItem = mTranMap.get(key);
			ViewHolder holder;
			if(view == null){
				holder = new ViewHolder();
				view = mLayoutInflater.inflate(R.layout.transport_conversation_item, null);
				holder.timeText = (TextView)view.findViewById(R.id.tran_con_item_time);
				holder.lvContainer = (LinearLayout)view.findViewById(R.id.tran_con_container);
				holder.listView = (ListView)view.findViewById(R.id.tran_con_item_list);
				view.setTag(holder);
			}
			else{
				holder = (ViewHolder)view.getTag();
			}
			if(tranConItem != null && !tranConItem.subList.isEmpty()){
				holder.timeText.setText(tranConItem.tranTimeStr);
				holder.listView.setTag(tranConItem.subList); //用于遍历ListView时获取对应数据
				holder.listView.setOnItemClickListener(mSubListClickListener);
				ShowAdapter adapter = (ShowAdapter)holder.listView.getAdapter();
				if(adapter != null){
					adapter.setData(tranConItem.subList);
					adapter.notifyDataSetChanged();
					UtilAndroid.log(TAG, "tranConAdapter getView adapter.notifyDataSetChanged");
				}else{ //第一次填入数据
					adapter = new ShowAdapter(tranConItem.subList);
					holder.listView.setAdapter(adapter);
					adapter.notifyDataSetChanged();
					UtilAndroid.log(TAG, "tranConAdapter getView adapter.notifyDataSetChanged");
				}
				int viewHeight = UtilUI.setListViewHeightBasedOnChildren(holder.listView) + 10;
				if(tranConItem.send){
					setBubbleLayout(holder.lvContainer,holder.listView, viewHeight, true);
				}else{
					setBubbleLayout(holder.lvContainer,holder.listView, viewHeight, false);
				}
				
			}
			
			return view;
		}
    	
    }
    
    /**
     * Left bubbles get margins of 5 on the left and 10 on the right, with the list indented 12
     * from the left; right bubbles mirror this. Values are in pixels, as setMargins takes them.
     * The height is applied to the container only when it is positive.
     */
    private void setBubbleLayout(View containView, View subView, int height, boolean isLeftBubble){
    	if(containView != null && subView != null){
    		RelativeLayout.LayoutParams lp1 = (RelativeLayout.LayoutParams) containView.getLayoutParams();
    		RelativeLayout.LayoutParams lp2 = (RelativeLayout.LayoutParams) subView.getLayoutParams();
    		if(isLeftBubble){ //left气泡
    			containView.setBackgroundResource(R.drawable.tran_con_left);
    			lp1.setMargins(5, 0, 10, 0);
    			lp2.setMargins(12, 0, 0, 0);
    		}else{ //right气泡
    			containView.setBackgroundResource(R.drawable.tran_con_right);
    			lp1.setMargins(10, 0, 5, 0);
    			lp2.setMargins(0, 0, 12, 0);
    		}
    		if(height > 0){
    			lp1.height = height;
    		}
			containView.setLayoutParams(lp1);
			subView.setLayoutParams(lp2);
    	}
    }
    
    static class TranConItem{ //发送或者接收的ListView
		String tranTimeStr = null;
		/**
		 * True for a group whose first task counts as sent; it selects the left bubble background.
		 */
		boolean send = false;
		List<ShowInfo> subList = new ArrayList<ShowInfo>();
		
		public TranConItem(){
			
		}
	}
    
    /**
     * Wraps one task for display together with its kind, its selection mark and its thumbnail
     * state.
     */
    public static class ShowInfo {
		public FBTaskInfo taskinfo = null;
		protected boolean isHistory = true;
		protected boolean isSelected = false;
		protected Drawable thumbNail = null;
		protected int iconId = -1;
		
		@Override
		public boolean equals(Object obj) {
			boolean equalBySuper = super.equals(obj);
			
			if(!equalBySuper && (obj instanceof FBTaskInfo)){
				boolean equalByTaskinfo = taskinfo.equals((FBTaskInfo)obj);
				return equalByTaskinfo;
			}
			
			return equalBySuper;
		}
	}
    
    /**
     * Handles the periodic refresh tick and the FBTaskManager events 200 and 201. Each accepted
     * event may restart the one-second loop.
     */
    private class TaskHandlerHandler extends Handler{
    	
    	public void handleMessage(Message msg){
    		switch(msg.what){
    		
    		    case MSG_PERIOD_UPDATE_NOTIY:
    		        // Acts only on the latest scheduled tick and only while resumed. It
    		        // reschedules itself as long as mRunnigFlag stays true.
    		        if (!mIsPaused && msg == lastPeriodMsg){
    		            UtilAndroid.log(TAG,"TaskHandlerHandler MSG_PERIOD_UPDATE_NOTIY");
    		            updateDisplayOnly();
    		            
    		            if (msg == lastPeriodMsg && mRunnigFlag){
    		                sendUpdateNotifyMsg(PERIOD_TIME_UPDATE_NOTIY);
    		            }
    		        }else{
    		            UtilAndroid.log(TAG,"TaskHandlerHandler MSG_PERIOD_UPDATE_NOTIY return mIsPaused="+mIsPaused);
    		        }
    		        break;
    		    case 200: { //任务状态改变
    		        FBTaskInfo taskInfo = (FBTaskInfo)msg.obj;
        			// When mDeviceId is set, it is the only peer accepted. Otherwise a task
        			// matches on either the resolved real peer id or the original mPeerId.
        			if (mDeviceId != null){
        			    if (!taskInfo.eqaulsPeerId(mDeviceId)){
        			        break;
        			    }
        			}else if (!taskInfo.eqaulsPeerId(mRealPeerId) && !taskInfo.eqaulsPeerId(mPeerId)){
        			    UtilAndroid.log(TAG, "TaskHandlerHandler STATUS_CHANGE not match:" + taskInfo.mfileName);
        			    break;
        			}
        			
        			UtilAndroid.log(TAG, "TaskHandlerHandler STATUS_CHANGE match:" + taskInfo.mfileName + " stauts:" + taskInfo.mstatus + ",mRunnigFlag=" + mRunnigFlag + "mIsPaused="+mIsPaused);
        			
        			switch(taskInfo.mstatus){
        			
        			    // Statuses 0 to 3 and 7 add or refresh the live row; 4 to 6 remove it. Any
        			    // other status only leads to the timer restart below.
        			    case 0:
        			    case 1:
        			    case 2:
        			    case 3:
        			    case 7:
        			        updateDataSetByAdd(taskInfo, false);
        			        break;
        			        
        			    case 4:
        			    case 5:
        			    case 6:
        			        updateDataSetByRemove(taskInfo, false);
        			        break;
        			}
        			// Restarting the timer supersedes any earlier pending tick through
        			// lastPeriodMsg.
        			if (mRunnigFlag){
        			    sendUpdateNotifyMsg(PERIOD_TIME_UPDATE_NOTIY);
        			}
        			break;
    		    	}
    		
    		    case 201:{ //任务列表改变
    		        UtilAndroid.log(TAG, "TaskHandlerHandler LIST_CHANGE,mRunnigFlag="+mRunnigFlag);
    		        updateTaskList();
    		        if (mRunnigFlag){
    		            sendUpdateNotifyMsg(PERIOD_TIME_UPDATE_NOTIY);
    		        }
    			    break;
    		    	}
                default:
                    break;
    		}
    		
    	}
    }
    
    /**
     * Wraps the task in a one-element list so the same logic as a full reload is used, then
     * refreshes the outer adapter.
     */
    private void updateDataSetByAdd(FBTaskInfo taskInfo, boolean isHistory){ //DATA更新时更新mTranMap，同时更新UI
    	if(taskInfo != null){
    		UtilAndroid.log(TAG, "updateDataSetByAdd isHistory="+isHistory);
    		List<FBTaskInfo> tList = new ArrayList<FBTaskInfo>();
    		tList.add(taskInfo);
    		addDataToMap(tList, isHistory);
    		updateTranConAdapter();
    	}
    }
    
    /**
     * Unlike the add path, this recomputes mRunnigFlag, so removing the last live row lets the
     * refresh loop stop at its next tick.
     */
    private void updateDataSetByRemove(FBTaskInfo taskInfo, boolean isHistory){ 
    	if(taskInfo != null){
    		UtilAndroid.log(TAG, "updateDataSetByRemove isHistory="+isHistory);
    		List<FBTaskInfo> tList = new ArrayList<FBTaskInfo>();
    		tList.add(taskInfo);
    		removeDataFromMap(tList, isHistory);
    		checkMapRunningTask();
    		updateTranConAdapter();
    	}
    }
    
    /**
     * Re-syncs live rows against the full current task list: finished tasks drop out and new ones
     * are added.
     */
    private void updateTaskList(){
    	fillList(loadTask(),false);
    	updateTranConAdapter();
    }
    
    /**
     * The list's tag holds the group's subList, set in getView. In edit mode a click toggles the
     * row's mark and keeps mSelectedList in step; otherwise the task's file is opened.
     */
    private AdapterView.OnItemClickListener mSubListClickListener = new AdapterView.OnItemClickListener() {
    	@Override
		public void onItemClick(AdapterView<?> parent, View view,
				int position, long id) {
			List<ShowInfo> subList = (List<ShowInfo>)parent.getTag();
			if(subList != null){
				ShowInfo sInfo = subList.get(position);
				if(sInfo != null){
					if(mEditFlag){
						if(sInfo.isSelected){
							sInfo.isSelected = false;
							int pos = mSelectedList.indexOf(sInfo);
							if(pos != -1){
								mSelectedList.remove(pos);
							}
						}
						else{
							sInfo.isSelected = true;
							if(mSelectedList.indexOf(sInfo) == -1){
								mSelectedList.add(sInfo);
							}
						}
						setDelAndSendNum();
						updateTranConAdapter();
					}
					else{
						openFile(sInfo.taskinfo);
					}
				}
			}
		}
	};
	
    /**
     * Returns true when no worker is needed: a thumbnail is already set, the path is null or
     * empty, or the cache holds one for mfileLocPath, which is then copied into the row. False
     * means the thumbnail still has to be loaded.
     */
    public boolean getCacheThumbnail(ShowInfo info){
        String path = info.taskinfo.mfileLocPath;
        boolean ret = false;
        
        if (info.thumbNail != null || path == null || path.equals("")){
            ret = true;
        }else{
            synchronized (mThumbnailMap) {
                if (mThumbnailMap.containsKey(path)){
                    info.thumbNail = mThumbnailMap.get(path);
                    ret = true;
                }
            }
        }
        
        return ret;
    }
    
    /**
     * Starts a separate worker thread for each row whose thumbnail is not available; a null row is
     * ignored.
     */
    public void getThumbnail(ShowInfo info){
        if (info != null){
            if (!getCacheThumbnail(info)){
                (new GetThumbnailThread(info)).start();
            }
        }
    }
    
    private boolean JudgeSend(FBTaskInfo info){ //判断任务对应的本地文件是否可以发送
    	// A task can be resent when it was a send (type 1) or finished with SUCCESS, and its local
    	// file still exists.
    	return info != null && (info.mtaskType == 1 || info.mstatus == TaskInfo.SUCCESS)
    			&& (new File(info.mfileLocPath)).exists();    	
    }
    
    /**
     * Adds each selected, resendable row to mFilelistToSend. Rows that cannot be sent are unmarked
     * and removed from mSelectedList, with the index stepping back so the next entry is not
     * skipped. Returns true when any row was dropped, after refreshing the counts and the list.
     */
    private boolean addSelectItemToSendList(){
    	boolean existsInvalid = false;
		int size = mSelectedList.size();
		for(int i=0;i<size;i++){
			ShowInfo sInfo = mSelectedList.get(i);
			if(sInfo.isSelected){
				FBTaskInfo fInfo = sInfo.taskinfo;
				if(JudgeSend(fInfo)){
					FilesReqInfo.FileInfo info = new FilesReqInfo.FileInfo();
					info.mName = fInfo.mfileName;
					info.mFileSize = fInfo.mfileSize;
					info.mUrl = fInfo.mfileLocPath;
					info.mCatolog = fInfo.mCatalog;

					mFilelistToSend.add(info);
				}else{
					existsInvalid = true;
					sInfo.isSelected = false;
					mSelectedList.remove(i);
					i = i-1;
					size = mSelectedList.size();
				}
			}
		}
		setDelAndSendNum();
		updateDisplayOnly();
		return existsInvalid;
    }
    
    /**
     * Clears mRetryTaskInfo so no history entry is deleted, and clears mHostInfo so send() always
     * opens the device picker. If only invalid rows were selected a dialog explains; if nothing
     * was selected at all, nothing happens.
     */
    private void sendItems(){
    	mFilelistToSend.clear();
    	mRetryTaskInfo = null;
    	boolean existsInvalid = addSelectItemToSendList();
    	if(mFilelistToSend != null && !mFilelistToSend.isEmpty()){
    		if(existsInvalid){
    			UtilUI.showToast(this, getString(R.string.ignore_can_not_send), Toast.LENGTH_SHORT);
    		}
    		mHostInfo = null;
    		send(mFilelistToSend, SEND_LOCAL_FILE);
    	}else if(existsInvalid){
    		showSimpleDialog(getString(R.string.can_not_send));
    	}
    }
    
	private void judeErrorCode(){
	}
	
	/**
	 * Files not from source 2 open from their local path. Source-2 entries of type 1 go through
	 * openLink, where mfileLocPath is used as the remote id to download from; other source-2
	 * entries open locally.
	 */
	private void openFile(FBTaskInfo info){
		if(info != null){
			if(info.mfileSource != 2){
				UtilWalkBox.openLocalFile(info.mfileLocPath, this);
			}else{
				if(info.mtaskType == 1){
					openLink(info.mfileLocPath, info.mfileName);
				}else{
					UtilWalkBox.openLocalFile(info.mfileLocPath, this);
				}
			}
		}
	}
	
	private void showSimpleDialog(String info){
		dismissBufferDlg();
		mDlg = new XLDialogNew(TransportConversationActivity.this);
		mDlg.setXLTitle(info);
		mDlg.setXLInfo(null);
		mDlg.setXLButtonL(true, getString(R.string.sure), 0, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		mDlg.show();
	}
	
	private void openLink(String wbId, String tmpFileName){ //先下载，在打开文件
		// Reuses a copy already downloaded under the WalkBox local folder with the same file name,
		// and downloads only when none exists.
		if(wbId != null && tmpFileName != null){
			String locPath = UtilWalkBox.getWbLocalPath() +"/"+ tmpFileName;
			File wbFile = new File(locPath);
			if(wbFile.exists()){
				UtilWalkBox.openLocalFile(wbFile,this);
			}
			else{
				downloadWBFile(tmpFileName,wbId,tmpFileName);
			}
		}
	}
	
	/**
	 * The file name serves as the local name, the listener extra and the progress window text. The
	 * window is shown only outside edit mode; without network a toast is posted instead.
	 */
	private void downloadWBFile(String localFile,String roamId, Object extra){
		String path = UtilWalkBox.getWbLocalPath();
		if(path != null && localFile != null && roamId !=null && extra != null){
			if (WalkBox.isNetAvailable()){
				if(!mEditFlag){	                                 
					mHandler.obtainMessage(SHOW_DOWNLOAD_WIN, -1, -1, extra).sendToTarget();   
                }
				mDownloadTask = WalkBox.getInstance().downloadFile(path, localFile, roamId, mDownloadListener, extra);
			}
			else{
				mHandler.obtainMessage(SHOW_TOAST, -1, -1, getResources().getString(R.string.no_wifi)).sendToTarget();
			}
		}
	}

	/**
	 * Codes 1001 and 1002 with a TaskInfo lead to DOWNLOAD_SUCCESS, which opens the file. Any
	 * other code hides the window and posts a failure toast; 1001 or 1002 without a TaskInfo posts
	 * nothing.
	 */
	private WalkBox.DownloadListener mDownloadListener = new WalkBox.DownloadListener() {

        @Override
        public void onCompleted(int retCode, TaskInfo taskInfo, Object extra) {
            if ((retCode != 1002) && (retCode != 1001)) {
                mHandler.obtainMessage(DOWNLOAD_SUCCESS, -1, -1, null).sendToTarget();
                mHandler.obtainMessage(SHOW_TOAST, -1, -1, getResources().getString(R.string.fail_download_file)).sendToTarget();
            } else if (taskInfo != null) {
                mHandler.obtainMessage(DOWNLOAD_SUCCESS, -1, -1, taskInfo).sendToTarget();
            }
        }

        @Override
        public void sendProgress(int progress, Object extra) {
            mDlPro.setProgress(progress);
        }
    };
    
    /**
     * Loads one row's thumbnail off the UI thread, then posts UPDATE_THUMBNAIL so that mHandler
     * redraws the list.
     */
    private class GetThumbnailThread extends Thread{
        private ShowInfo mSi = null;

        public GetThumbnailThread(ShowInfo si){
            if (si != null){
                mSi = si;
            }
        }
        private void getThumbnail(ShowInfo info){
            // Type-1 link entries (source 2) take their image from getUploadLinkFileLocalPath;
            // every other entry uses mfileLocPath.
            String path = info.taskinfo.mfileLocPath;
            if(info.taskinfo.mfileSource != 2){
            	path = info.taskinfo.mfileLocPath;
            }else{
            	if(info.taskinfo.mtaskType == 1){
            		path = UtilWalkBox.getUploadLinkFileLocalPath(info.taskinfo.mfileName);
            	}else{
            		path = info.taskinfo.mfileLocPath;
            	}
            }
            UtilAndroid.log(TAG, "GetThumbnailThread-path="+path);
            // A cached drawable is reused. A new thumbnail is requested at 60 by 45 and cached
            // only when it is not null.
            if (info.thumbNail == null && path != null && !path.equals("")){
            	Drawable cached;
            	synchronized (mThumbnailMap) {
            		cached = mThumbnailMap.get(path);
            	}
            	if(cached != null){
                    info.thumbNail = cached;
                }else{
                     // set thumbnail
		    		info.thumbNail = ThumbnailHelper.getImageThumbnail(path, 60, 45, mResolver);
		    		if(info.thumbNail != null){
		    			synchronized (mThumbnailMap) {
		    				mThumbnailMap.put(path, info.thumbNail);
		    			}
		    		}
                } 
            }
        }
        
        @Override
        public void run() {
            // The resolver is fetched once and kept in mResolver for the workers that follow.
            if(mResolver == null) {
                mResolver = getContentResolver();
            }
            if (mResolver != null) {
                try {
                    getThumbnail(mSi);
                } catch (IndexOutOfBoundsException e) {
                    // 忽略，仍然刷新界面
                }
                // The redraw is posted even when loading threw or found no image.
                Message msgUpdata =  mHandler.obtainMessage();
                msgUpdata.what = UPDATE_THUMBNAIL;
                mHandler.sendMessage(msgUpdata);
            }
        }
        
    }
    /**
     * Content resolver used by the thumbnail workers, filled in by the first worker that runs.
     */
    private ContentResolver mResolver;
    
    /**
     * Dispatches every header and bottom button by view id.
     */
    private OnClickListener mBtnClickListener = new OnClickListener() {
		@Override
		public void onClick(View view) {
			switch (view.getId()) {
				case R.id.head_view_left_tv:
					if(mEditFlag){
						backToNormalMode();
					}
					else{
						if(mPopViewOperation.isShowing()){
							mPopViewOperation.dismiss();
							mSendBtn.setEnabled(true);
						}
						else
							finish();
					}		
					break;
				case R.id.head_view_right_tv:
					// Stays disabled until the operation bar's animation ends, or until
					// goToEditMode re-enables it when there is nothing to edit.
					mHeadView.setHeadRightTVEnabled(false);
					if(mEditFlag){					
						backToNormalMode();
					}else{
						goToEditMode();
					}
					break;
				case R.id.ll_operation: //用LinearLayout模拟Button
					if(mEditFlag){
						showDialogDel();
					}
					break;
				case R.id.btn_select_all:
					if(mEditFlag){		
						getTotalCount();		
						// Select-all toggles. If fewer rows are selected than exist, all are
						// selected; otherwise all are cleared. For example, 3 of 5 selected
						// selects all 5.
						if(mSelectedList.size()<mTotalCount){
							setAllSelected(true);
						}else{
							setAllSelected(false);
						}
					}
					break;
				case R.id.btn_bottom_send:
					if(!mEditFlag){
						// In normal mode the send button opens SelectFileActivity for this peer.
						Intent intent = new Intent(TransportConversationActivity.this, SelectFileActivity.class);
						intent.putExtra("peerid", mPeerId);
						intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			    		startActivity(intent);
					}
					break;
				default:
					break;
			}
		}
	};
}

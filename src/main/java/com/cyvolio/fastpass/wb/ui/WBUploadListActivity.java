/*
 * Shows one scrolling list of upload tasks that are still running, followed by stored
 * failed-upload records, and lets the user pick rows in an edit mode and delete them after a
 * confirm dialog. onResume loads both lists from UploadTaskManager and UploadFailManager and
 * registers mUploadHandler, so that task and failure events arrive on the main thread. While any
 * active task remains, a runnable posted every TASK_REFRESH_INTERVAL reloads and redraws the list.
 * While that loop runs, added or deleted failure records are queued in mFailAddList and
 * mFailDeleteList and merged on the next tick. Row thumbnails are decoded on a small thread pool
 * and cached in mRefBitmap by path, and mImgLoaderHandler hands them back to the row that asked.
 */
package com.cyvolio.fastpass.wb.ui;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.cyvolio.fastpass.DeviceFragmentActivity;
import com.cyvolio.fastpass.LoginActivity;
import com.cyvolio.fastpass.R;
import com.cyvolio.fastpass.TransportConversationActivity;
import com.cyvolio.fastpass.customview.XLDialogNew;
import com.cyvolio.fastpass.customview.XLPopupView;
import com.cyvolio.fastpass.fb.host.HostInfo;
import com.cyvolio.fastpass.fb.host.HostManager;
import com.cyvolio.fastpass.task.FBTaskManager;
import com.cyvolio.fastpass.task.TaskInfo;
import com.cyvolio.fastpass.task.server.FilesReqInfo;
import com.cyvolio.fastpass.task.wb.UploadFileInfo;
import com.cyvolio.fastpass.task.wb.UploadTaskManager;
import com.cyvolio.fastpass.task.wb.WBTaskInfo;
import com.cyvolio.fastpass.utils.ThumbnailHelper;
import com.cyvolio.fastpass.utils.Util;
import com.cyvolio.fastpass.utils.UtilAndroid;
import com.cyvolio.fastpass.utils.UtilUI;
import com.cyvolio.fastpass.utils.UtilWalkBox;
import com.cyvolio.fastpass.view.MainHeadView;
import com.cyvolio.fastpass.wb.WalkBox;
import com.cyvolio.fastpass.wb.uploaddb.UploadFailInfo;
import com.cyvolio.fastpass.wb.uploaddb.UploadFailManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
* @ClassName: WBUploadListActivity
* @Description: 微盒上传列表
*/
public class WBUploadListActivity extends Activity implements View.OnClickListener {
	/** TAG Name **/
	private final static String TAG = "WBUploadListActivity";
	
	/** 标题栏布局 **/
	private MainHeadView mHeadView = null;
	
	/** 上传列表布局 **/
	private ListView mLVUploadList = null;
	/** 上传列表适配器 **/
	private UploadListAdapter mUploadAdapter = null;
	
	/** 编辑模式删除按钮布局 **/
	private View mBtnDelete = null;
	/** 操作按钮文本布局 **/
	private TextView mTVOperation = null;
	/** 全选按钮布局 **/
	private Button mBtnSelectAll = null;
	
	/** 编辑模式按钮布局 **/
	private XLPopupView mPVOperation = null;
	
	/** mResolver Things **/
	private ContentResolver mResolver = null;
	
	/** 确认对话框 **/
	private XLDialogNew mConfirmDlg = null;
	/** 确认按钮 **/
	private Button mBtnConfirm = null;
	/** 取消按钮 **/
	private Button mBtnCancel = null;
	
	/** 删除按钮文本 **/
	private String DELETE = null;
	/** 取消按钮文本 **/
	private String CANCEL = null;
	/** 操作按钮文本 **/
	private String OPERATION = null;
	/** 全选按钮文本 **/
	private String SELECT_ALL = null;
	
	/** 上传任务列表 **/
	private List<WBTaskInfo> mUploadList = null;
	/** 上传任务选择列表 **/
	private List<Integer> mUploadSelectList = null;
	
	/** mUploadHandler **/
	private Handler mUploadHandler = null;
	
	/** 上传失败任务列表 **/
	private List<UploadFailInfo> mFailList = null;
	
	/** listener **/
	private UploadFailManager.OnUploadListener mUploadDbListener = null;
	
	/** mHostInfo **/
	private HostInfo mHostInfo = null;
	
	/** mSendFilePath **/
	private List<String> mSendFilePath = null;	
	
	/** mUploadEditList **/
	private List<WBTaskInfo> mUploadEditList = null;
	/** mFailEditList **/
	private List<UploadFailInfo> mFailEditList = null;
	
	/** mFailAddList **/
	private List<UploadFailInfo> mFailAddList = new ArrayList<UploadFailInfo>();
	/** mFailDeleteList **/
	private List<UploadFailInfo> mFailDeleteList = new ArrayList<UploadFailInfo>();
	
	/** TASK_REFRESH_MSG **/
	private final static int TASK_REFRESH_MSG = 123456;
	/**
	 * Delay between refresh ticks. Each TASK_REFRESH_MSG reposts the runnable with this delay for
	 * as long as the task list is non-empty.
	 */
	private final static int TASK_REFRESH_INTERVAL = 800; // ms
	/** mTaskRefreshThread **/
	private TaskRefreshThread mTaskRefreshThread = null;	
	/** bGetTaskListAgain **/	
	private boolean bGetTaskListAgain = false;	
	/** bTaskRefreshThreadRunning **/	
	private boolean bTaskRefreshThreadRunning = false;
	
	/** 请求界面标识 **/
	private static final int ACTIVITY_REQUEST_CODE = 111122;
	
	/** 登录界面标识 **/
	private static final int ACTIVITY_REQUEST_LOGIN = 111123;	
	
	/** 确认对话框（确认按钮）回调标识 **/
	private static final int DLG_CONFIRM_ID = 1;
	/** 确认对话框（取消按钮）回调标识 **/
	private static final int DLG_CANCEL_ID = 2;
    
    /** 引用bitmap对象 **/ 
    private Hashtable<String, Drawable> mRefBitmap = null;
	/** imageLoaderManager **/
	private ImageLoaderManager mImageLoaderManager = null;
	/**
	 * Owns the thumbnail thread pool. onStop shuts the pool down and sets it to null, and
	 * addImageLoadTask builds a new one on demand, so thumbnails still load after the screen is
	 * shown again.
	 */
	private final class ImageLoaderManager {

		/**
		 * At most three thumbnails decode at once, and later tasks wait in the pool's queue.
		 */
		private static final int MAX_THREAD_NUM = 3;
		
	    /** executor **/
	    private ExecutorService executor = null;
	    
	    /** 构造函数 **/
	    public ImageLoaderManager() {
	    	// A new manager, and so a new pool, is made each time initUIWidget runs.
	    	executor = Executors.newFixedThreadPool(MAX_THREAD_NUM);
	    }
	   
	    public void addImageLoadTask(ImageLoader load) 
	    {
	    	// executor is null after stopImageLoadTask, so the first request after a stop
	    	// recreates the pool instead of submitting to a dead one.
	    	if (null == executor) {
	    		executor = Executors.newFixedThreadPool(MAX_THREAD_NUM);
	    	}
	    	// The returned Future is not kept, so a loader cannot be cancelled on its own; only
	    	// stopImageLoadTask stops loaders.
	    	executor.submit(load);
	    }
	   
	    public void stopImageLoadTask()
	    {
	    	if (executor != null) {
	    		// shutdown rejects new tasks but lets queued and running loaders finish. The code
	    		// waits up to 200 ms for them, then shutdownNow interrupts running loaders and
	    		// drops queued ones.
	    		executor.shutdown();
	    		try {
	    			boolean stoped = executor.awaitTermination(200, TimeUnit.MILLISECONDS);
	    			if (false == stoped) {
	    				executor.shutdownNow();
	    			}
	    		} catch (Exception e) {
	    			// An interrupt or other exception while waiting also ends in a forced
	    			// shutdown, so the pool is never left half stopped.
	    			executor.shutdownNow();
	    		}
	    		// Clearing the field marks the pool as stopped, which addImageLoadTask checks
	    		// before it submits.
	    		executor = null;
	    	}
	    }
	    
	}
     
	/** ImageLoader **/
    private final class ImageLoader implements Runnable {
    	
    	/** bitmap path str **/
        private static final String BITMAP_PATH = "bitmap_path";
        
        /** MSG_LOAD_IMG **/
        private static final int MSG_LOAD_IMG = 1234567;
        
        /** mPath **/
        private String mPath = null;
        
        /** mSize **/
        private int mSize = 0;
        
        /** mBitmap **/
        private Drawable mBitmap = null;
        
    	/** listener **/
        private OnLoadImgListener listener = null;
        
        /** bImage **/
    	private boolean bImage = false;
         
        /** 构造函数 **/
        public ImageLoader(String path, int size, boolean bImge, OnLoadImgListener listener) {
        	mPath = path;
        	mSize = size;
        	this.listener = listener;
        	bImage = bImge;
        }
         
        /**
         * Runs on a pool thread. The decoded drawable goes into the shared Hashtable, whose
         * methods are synchronized, and only the path is posted; the main-thread handler reads the
         * drawable back from the cache by that path.
         */
        @Override
        public void run() {
        	// bImage picks the image or the video thumbnail helper. Both are given the pixel size
        	// from the adapter and the activity's ContentResolver.
        	if (bImage) {
        		mBitmap = ThumbnailHelper.getImageThumbnail(mPath, mSize, mResolver);
        	} else {
        		mBitmap = ThumbnailHelper.getVideoThumbnail(mPath, mSize, mResolver);
        	}
        	// When decoding returns null nothing is cached or posted, so the row keeps the
        	// file-type background icon it was given.
        	if (mBitmap != null) {
        		mRefBitmap.put(mPath, mBitmap);
            	Message msg = mImgLoaderHandler.obtainMessage(MSG_LOAD_IMG);
            	// The row's own listener travels in msg.obj, so one handler can serve every row.
            	msg.obj = listener;
	            Bundle data = new Bundle();
	            data.putString(BITMAP_PATH, mPath);
            	msg.setData(data);
            	msg.sendToTarget();
        	}
        }       
    }
    
    /** mImgLoaderHandler **/
	private Handler mImgLoaderHandler = new Handler() {
		// This handler is created when the activity object is built, so it is bound to the main
		// looper, and the row callback runs on the UI thread.
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == ImageLoader.MSG_LOAD_IMG) {
				String spath = msg.getData().getString(ImageLoader.BITMAP_PATH);
				// The drawable is fetched again rather than carried in the message. The null check
				// covers a cache emptied by initUIWidget between the post and its delivery.
				Drawable drawable = mRefBitmap.get(spath);
				if (null != drawable) {
					((OnLoadImgListener)msg.obj).onLoadImgCompleted(drawable);
				}
			}
		}
	};	
	
	/** OnLoadImgListener **/
	private interface OnLoadImgListener {
		
		/** onLoadImgCompleted **/
		public void onLoadImgCompleted(Drawable drawable);
	}
		
	/** mEditModel **/
	private boolean mEditModel = false;
	/** mSelectAll **/
	private boolean mSelectAll = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Widgets are built before the login check so the list exists whatever the login screen
		// returns. onActivityResult handles that result.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.walkbox_upload_view);
		initUIWidget();
		if (!WalkBox.isLogin()) {
			startLoginForResult();
		}
	}
	
    @Override
    protected void onPause() {
        super.onPause();
    }	
    
	@Override
	protected void onResume() {
		super.onResume();
    	// Lists are reloaded before the handler and listener are registered, so the messages that
    	// follow act on fresh data.
    	initData();   
    	UploadFailManager.getInstance().initializeManager(getApplicationContext());
    	UploadFailManager.getInstance().registerListener(mUploadDbListener);
    	// Registering the handler is what lets task status updates (200) and task list changes
    	// (201) reach this screen.
    	UploadTaskManager.getInstance().registerUIHandler(mUploadHandler);
    	// The refresh loop only starts when active tasks exist. Later status messages can start
    	// it.
    	if ((mUploadList != null) && (!mUploadList.isEmpty())) {
    		postTaskRefreshDelayed(TASK_REFRESH_INTERVAL);
    	}
    	if (mUploadAdapter != null) {
    		mUploadAdapter.notifyDataSetChanged();
    	}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Result code 1 with a "peerid" extra comes back from the device picker opened by send.
		// The chosen host is resolved and send runs again, now taking its host branch.
		if (requestCode == ACTIVITY_REQUEST_CODE) {
			if (resultCode == 1) {
				if (data != null) {
					String strId = data.getStringExtra("peerid");
					HostInfo tmpInfo = HostManager.getInstance().getHostInfoByPeerId(strId);
					mHostInfo = HostManager.getInstance().getHostInfoByHostInfo(tmpInfo);				
					send();
				}
			} 
		} else if (ACTIVITY_REQUEST_LOGIN == requestCode) {
			// From the login screen, result code 2 closes this screen and result code 3 rebuilds
			// the widgets. Any other code leaves the screen as it is.
			if (resultCode == 2) {
				finish();
			} else if (resultCode == 3) {
				initUIWidget();
			}
		}
	}		    
    
    @Override
    protected void onStop() {
    	super.onStop();
    	// The failure list is cleared here and rebuilt by initData on the next onResume.
    	if (mFailList != null && !mFailList.isEmpty()) {
    		mFailList.clear();
    	}
    	// Both listeners are removed and the refresh loop stops, so no messages touch the lists
    	// while the screen is stopped.
    	UploadFailManager.getInstance().unregisterListener();
    	UploadTaskManager.getInstance().unRegisterUIHandler();
    	removeTaskRefreshThread();
    	// Pending thumbnail loads are stopped or dropped. The cache in mRefBitmap stays filled.
    	mImageLoaderManager.stopImageLoadTask(); 
    }
    
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {		
		// The back key is always consumed. With the edit popup showing, only ACTION_UP dismisses
		// it, so one press closes the popup once; otherwise the first back event finishes the
		// screen.
		boolean result = true;		
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			/** 如果编辑布局显示，则隐藏 **/
			if (mPVOperation.isShowing()) {
				if (event.getAction() == KeyEvent.ACTION_UP) {
					dismissXLPopupView();							
				}		
			} else {
				finish();
			}
		} else {
			result = super.dispatchKeyEvent(event);
		}		
		return result;
	}    
    
	@Override
	public void onClick(View v) {
		// One handler serves the header buttons, the bottom edit buttons and the dialog buttons,
		// which initXLDialog gives the ids DLG_CONFIRM_ID and DLG_CANCEL_ID.
		switch (v.getId()) {
		case R.id.head_view_left_tv:
			finish();
			break;
			
		case R.id.head_view_right_tv:
			// The right header button toggles edit mode on and off.
			if (!mEditModel) {
				showXLPopupView();
			} else {
				dismissXLPopupView();
			}
			break;

		case R.id.upload_delete:
			// The count covers both kinds of row. With 2 tasks and 1 failure selected, the dialog
			// text is built with 3.
			if (mUploadEditList.size() + mFailEditList.size() == 0) {
				UtilUI.showToast(WBUploadListActivity.this, getString(R.string.must_select_item), Toast.LENGTH_SHORT);
			} else {				
				showDialog(getString(R.string.delete_req_msg, (mUploadEditList.size() + mFailEditList.size())), R.string.delete, R.string.bt_name_cancel);
			}			
			break;
			
		case R.id.upload_select_all:
			// When everything is already selected, pressing the button clears both selection
			// lists.
			if (mSelectAll) {
				mSelectAll = false;
				if (!mUploadEditList.isEmpty()) {
					mUploadEditList.clear();
				}
				if (!mFailEditList.isEmpty()) {
					mFailEditList.clear();
				}
			} else {
				mSelectAll = true;
				// Otherwise every task and failure row is copied into the selection. If the counts
				// already match, the method returns early and skips the redraw.
				if (mUploadEditList.size() + mFailEditList.size() < mUploadList.size() + mFailList.size()) {
					if (!mUploadEditList.isEmpty()) {
						mUploadEditList.clear();
					}
					if (!mFailEditList.isEmpty()) {
						mFailEditList.clear();
					}
					mUploadEditList.addAll(mUploadList);
					mFailEditList.addAll(mFailList);
				} else {
					return;
				}
			}
			changeBtnDelAndSendText();
			mUploadAdapter.notifyDataSetChanged();			
			break;
			
		// Each selected failure record is removed from the store and from the visible list. Each
		// selected task is cancelled and removed from mUploadList.
		case DLG_CONFIRM_ID:
			for (int i = 0; i < mFailEditList.size(); i++) {
				UploadFailInfo info = mFailEditList.get(i);
				UploadFailManager.getInstance().deleteUploadFailItem(info.mUserId, info.mFilePath, info.mWBPath);
				mFailList.remove(mFailEditList.get(i));
			}
			for (int i = 0; i < mUploadEditList.size(); i++) {
				UploadTaskManager.getInstance().cancel(mUploadEditList.get(i));
				mUploadList.remove(mUploadEditList.get(i));
			}
			// When every row was selected, WalkBox is also told to cancel uploads on top of the
			// per-task cancels above.
			if (mSelectAll) {
				WalkBox.getInstance().cancelUpload();
			}
			mUploadAdapter.notifyDataSetChanged();
			hideDialog();	
			// Leaving edit mode clears both selection lists, so items just deleted are not kept in
			// them.
			dismissXLPopupView();
			break;

		case DLG_CANCEL_ID:
			hideDialog();
			break;
		}
	}	
	
	/**
	* @Title: initUIWidget
	* @Description: 初始化控件
	*/
	private void initUIWidget() {
		// Runs from onCreate and again after a login result of 3. Each run replaces the adapter,
		// thumbnail pool, dialog, refresh runnable, listener and handler.
		initTitle();		
		mLVUploadList = (ListView) findViewById(R.id.upload_list);
		
		mBtnDelete = findViewById(R.id.upload_delete);
		mTVOperation = (TextView) findViewById(R.id.upload_operation_tv);
		mBtnSelectAll = (Button) findViewById(R.id.upload_select_all);
		mPVOperation = (XLPopupView) findViewById(R.id.upload_bottom_layout);
		
		mBtnDelete.setOnClickListener(this);
		mBtnSelectAll.setOnClickListener(this);
		// The bottom buttons stay disabled until edit mode turns them on.
		mBtnDelete.setEnabled(false);
		mBtnSelectAll.setEnabled(false);
		
		// showXLPopupView disables the right header button while the popup animates, and it is
		// enabled again only when the animation ends with edit mode still on.
		mPVOperation.setAnimationListener(new Animation.AnimationListener() {			
			@Override
			public void onAnimationStart(Animation animation) {			
			}			
			@Override
			public void onAnimationRepeat(Animation animation) {			
			}			
			@Override
			public void onAnimationEnd(Animation animation) {
		    	if (mEditModel) {
		    		mHeadView.setHeadRightTVEnabled(true);
		    	}				
			}
		});
		
		// Clearing the cache makes every row decode its thumbnail again after a rebuild.
		if (mRefBitmap == null) {
			mRefBitmap = new Hashtable<String, Drawable>();
		} else if (!mRefBitmap.isEmpty()) {
			mRefBitmap.clear();
		}
		mImageLoaderManager = new ImageLoaderManager();
		mUploadAdapter = new UploadListAdapter(this);
		mLVUploadList.setAdapter(mUploadAdapter);
		setItemSelectListener();		
		
		DELETE = getString(R.string.delete);
		CANCEL = getString(R.string.bt_name_cancel);
		OPERATION = getString(R.string.operation);
		SELECT_ALL = getString(R.string.select_all);
		
		mSendFilePath = new ArrayList<String>();
		mResolver = getContentResolver();		
		
		initXLDialog();
		mTaskRefreshThread = new TaskRefreshThread();
		
		// Events from the failure store are turned into messages, so addFail and deleteFail always
		// run on the main thread. The msgId values match the 2010 and 2011 cases below.
		mUploadDbListener = new UploadFailManager.OnUploadListener() {			
			@Override
			public void onUploadChange(int msgId, UploadFailInfo info) {				
				// The handler field is read when the callback fires, so it is already set even
				// though it is assigned after this listener is created.
				Message msg = mUploadHandler.obtainMessage();
				msg.what = msgId;
				msg.obj = info;
				msg.sendToTarget();
			}
		};
		
		mUploadHandler = new Handler() {			
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case 200: // 任务状态更新
					WBTaskInfo task = (WBTaskInfo) msg.obj;
					// Status values 1, 2, 4 and 5 all mark the task list for reload and start the
					// loop if it is idle. Other values are ignored.
					switch (task.mstatus) {
					case 1:
					case 2:
						bGetTaskListAgain = true;
						if (!bTaskRefreshThreadRunning) {
							postTaskRefreshDelayed(TASK_REFRESH_INTERVAL); 
						}
						break;
						
					case 4:
					case 5:
						bGetTaskListAgain = true; 
						if (!bTaskRefreshThreadRunning) {
							postTaskRefreshDelayed(TASK_REFRESH_INTERVAL); 
						}
						break;						

					}
					break;
				
				case 201: // 任务列表变化
					UtilAndroid.log(TAG, "here to ACTION_TASKLIST_CHANGE");
					// This only marks the list for reload. It is picked up on the next tick, if
					// the loop is running.
					bGetTaskListAgain = true; 					
					break;					
					
				case 2010: // 新增失败记录
					UploadFailInfo info = (UploadFailInfo) msg.obj;
					addFail(info);
					break;

				case 2011: // 删除失败记录
					UploadFailInfo info1 = (UploadFailInfo) msg.obj;
					deleteFail(info1);
					break;	
					
				case TASK_REFRESH_MSG:
					// Each tick merges the queued changes, redraws, and stops the loop once no
					// active tasks remain; otherwise it schedules the next tick.
					resumeDataAgain();
	    			mUploadAdapter.notifyDataSetChanged();
	    			if ((mUploadList == null) || (mUploadList.isEmpty())) {
	    				removeTaskRefreshThread();
	    			} else {
	    				postTaskRefreshDelayed(TASK_REFRESH_INTERVAL);
	    			}			
	    			break;		
				}
			}
		};	
	}
	
	/**
	* @Title: initTitle
	* @Description: 初始化标题栏控件
	*/	
	private void initTitle() {
		// Both header buttons route to onClick by their ids: left closes the screen and right
		// toggles edit mode.
		mHeadView = (MainHeadView) findViewById(R.id.upload_head_view);
		mHeadView.setHeadLeftTVVisibility(View.VISIBLE);
		mHeadView.setHeadLeftTVBackgroundResource(R.drawable.btn_back_selector);
		mHeadView.setHeadLeftTVOnClickListener(this);
		mHeadView.setHeadRightTVVisibility(View.VISIBLE);
		mHeadView.setHeadRightTVBackgroundResource(R.drawable.btn_del_selector);
		mHeadView.setHeadRightTVOnClickListener(this);
		mHeadView.setHeadRightTV2Visibility(View.INVISIBLE);
		mHeadView.setCenterTitleVisibility(View.VISIBLE);
		mHeadView.setCenterTitleText(R.string.upload_list);
	}	
		
	/**
	* @Title: setItemSelectListener
	* @Description: item点击监听事件
	*/	
	private void setItemSelectListener() {
		mLVUploadList.setOnItemClickListener(new AdapterView.OnItemClickListener() {			
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {				
				// Rows follow the adapter's order: task rows first, then failures. With 3 tasks
				// and 2 failures, position 4 maps to failure index 1.
				int taskNum = 0;
				if (mUploadList != null) {
					taskNum = mUploadList.size();
				}
				// In edit mode a tap toggles the row in the matching selection list.
				if (mPVOperation.isShowing()) {
					if (position < taskNum) {
						if (mUploadEditList.contains(mUploadList.get(position))) {
							mUploadEditList.remove(mUploadList.get(position));
						} else {
							mUploadEditList.add(mUploadList.get(position));
						}
					} else {		
						if (mFailEditList.contains(mFailList.get(position - taskNum))) {
							mFailEditList.remove(mFailList.get(position - taskNum));
						} else {
							mFailEditList.add(mFailList.get(position - taskNum));
						}
					}		
					
					// mSelectAll tracks whether every row is selected, so the select-all button
					// shows the right state.
					if (mUploadEditList.size() + mFailEditList.size() == mFailList.size() + mUploadList.size()) {
						mSelectAll = true;
					} else {
						mSelectAll = false;
					}					
					changeBtnDelAndSendText();
					mUploadAdapter.notifyDataSetChanged();
				} else {
					// Outside edit mode only failure rows react to a tap, and only when the
					// network is up. Task rows do nothing.
					if (WalkBox.isNetAvailable()) {
						if (position >= taskNum) {
							UploadFailInfo info = mFailList.get(position - taskNum);
							// Records already queued for removal are skipped, so the same file is
							// not submitted twice before the next tick.
							if (mFailDeleteList.isEmpty() || !mFailDeleteList.contains(info)) {
								UploadFileInfo info1 = new UploadFileInfo(info.mFilePath, info.mWBPath, info.mFileName, info.mFileSize, 1);	
								ArrayList<UploadFileInfo> listInfo = new ArrayList<UploadFileInfo>();
								listInfo.add(info1);
								WalkBox.getInstance().uploadFile(listInfo, "NETDISK");
								// After the file is handed to WalkBox for upload, its failure row
								// is removed at once or queued for removal, depending on the
								// refresh loop.
								deleteFail(info);
							}
						}
					} else {
						UtilUI.showToast(WBUploadListActivity.this, getString(R.string.toast_check_wifi_net), Toast.LENGTH_SHORT);
					}					
				}
			}
		});
	}
	
	/**
	* @Title: initData
	* @Description: 初始化数据
	*/		
	private void initData() {
		// The whole failure table is read, from index 0 through the current count.
		int size = UploadFailManager.getInstance().getUploadFailCount();
		if (mFailList != null && !mFailList.isEmpty()) {
			mFailList.clear();
		}
		mFailList = UploadFailManager.getInstance().getUploadFailList(0, size);	
		if (mFailList == null) {
			mFailList = new ArrayList<UploadFailInfo>();
		}
		if (mUploadList != null && !mUploadList.isEmpty()) {
			mUploadList.clear();
		}
		// Finished tasks are dropped. After a removal, i-- keeps the index on the element that
		// moved into slot i. For [SUCCESS, FAILED, WAITING], both of the first two go and WAITING
		// stays.
		mUploadList = UploadTaskManager.getInstance().getTaskList();
		if (mUploadList == null) {
			mUploadList = new ArrayList<WBTaskInfo>();
		} else if (!mUploadList.isEmpty()) {
			for (int i = 0; i < mUploadList.size(); i++) {
				WBTaskInfo info = mUploadList.get(i);
				if ((info.mstatus == TaskInfo.FAILED) || 
						(info.mstatus == TaskInfo.SUCCESS)) {
					mUploadList.remove(i);
					i--;
				}
			}		
		}
		// All selections are reset on each resume, so edit mode never starts with rows left
		// selected from before.
		if (mUploadSelectList == null) {
			mUploadSelectList = new ArrayList<Integer>();
		} else if (!mUploadSelectList.isEmpty()) {
			mUploadSelectList.clear();
		}	
		
		if (mUploadEditList == null) {
			mUploadEditList = new ArrayList<WBTaskInfo>();
		} else if (!mUploadEditList.isEmpty()) {
			mUploadEditList.clear();
		}		
		if (mFailEditList == null) {
			mFailEditList = new ArrayList<UploadFailInfo>();
		} else if (!mFailEditList.isEmpty()) {
			mFailEditList.clear();
		}		
		
		/** 去掉已在上传任务列表中的失败记录 **/
		if (!mUploadList.isEmpty() && !mFailList.isEmpty()) {
			for (int i = 0; i < mUploadList.size(); i++) {
				WBTaskInfo tmpInfo = mUploadList.get(i);
				for (int j = 0; j < mFailList.size(); j++) {
					UploadFailInfo info = mFailList.get(j);
					if (info.mFileUrl.equals(tmpInfo.mfileUrl) && 
							(info.mTransactionId.equals(tmpInfo.mTransactionID))) {
						mFailList.remove(j);
						break;
					}
				}
			}
		}
	}
	
	/**
	* @Title: createStringWithBrackets
	* @Description: 创建列表个数文本字符串
	*/		
	private String createStringWithBrackets() {
		// Gives the number of selected rows as decimal text. For 2 tasks and 1 failure it returns
		// "3".
		String str = String.valueOf(mUploadEditList.size() + mFailEditList.size());
		if (str == null) {
			return "0";
		}
		return String.valueOf(str);
	}
	
	/**
	* @Title: changeEditBtnText 
	* @Description: 更改编辑按钮文本
	*/		
	private void changeEditBtnText() {		
	}
	
	/**
	* @Title: changeBtnDelAndSendText 
	* @Description: 更改编辑按钮文本和删除、发送按钮状态
	*/		
	private void changeBtnDelAndSendText() {
		// Delete is enabled only when at least one row is selected. Select-all stays enabled
		// either way, and its background follows mSelectAll.
		if ((mUploadEditList.size() + mFailEditList.size()) > 0) {
			mBtnDelete.setEnabled(true);
			mBtnSelectAll.setEnabled(true);
			mTVOperation.setText(createStringWithBrackets());
			if (mSelectAll) {
				mBtnSelectAll.setBackgroundResource(R.drawable.bottom_unmark_bg_selector);
			} else {
				mBtnSelectAll.setBackgroundResource(R.drawable.bottom_mark_bg_selector);
			}
		} else {
			mTVOperation.setText(createStringWithBrackets());
			if (mSelectAll) {
				mBtnSelectAll.setBackgroundResource(R.drawable.bottom_unmark_bg_selector);
			} else {
				mBtnSelectAll.setBackgroundResource(R.drawable.bottom_mark_bg_selector);
			}
			mBtnDelete.setEnabled(false);
			mBtnSelectAll.setEnabled(true);
		}		
	}	
	
	/**
	* @Title: deleteFail 
	* @param deleteItem
	* @Description: 删除失败任务
	*/		
	private void deleteFail(final UploadFailInfo deleteItem) {
		if (deleteItem == null) {
			return;
		}
		// While the loop runs, the removal is queued and applied at the next tick together with
		// the redraw. Otherwise the record leaves the list and the selection at once.
		if (bTaskRefreshThreadRunning) {
			if (!mFailDeleteList.contains(deleteItem)) {
				mFailDeleteList.add(deleteItem);
			}			
		} else if (mFailList.contains(deleteItem)) {
			mFailEditList.remove(deleteItem);
			mFailList.remove(deleteItem);
			mUploadAdapter.notifyDataSetChanged();
		}				
	}
	
	/**
	* @Title: addFail 
	* @param addItem
	* @Description: 添加失败任务
	*/		
	private void addFail(final UploadFailInfo addItem) {
		if (addItem == null) {
			return;
		}
		// Records already listed are ignored. Duplicates are judged by UploadFailInfo's equals,
		// and the queue is checked the same way.
		if (mFailList.contains(addItem)) {
			return;
		}
		// Additions are deferred while refreshing, for the same reason removals are.
		if (bTaskRefreshThreadRunning) {
			if (!mFailAddList.contains(addItem)) {
				mFailAddList.add(addItem);
			}			
		} else {
			mFailList.add(addItem);
			mUploadAdapter.notifyDataSetChanged();
		}
	}	
	
	
	/**
	* @Title: resumeDataAgain 
	* @Description: 还原数据
	*/		
	private void resumeDataAgain() {
		// The task list is fetched again only when a message asked for it. Otherwise the current
		// list is kept.
		if (bGetTaskListAgain) {
			mUploadList = UploadTaskManager.getInstance().getTaskList();
			bGetTaskListAgain = false;
		}
		if (mUploadList == null) {
			mUploadList = new ArrayList<WBTaskInfo>();
		} else if (!mUploadList.isEmpty()) {
			// The current list is filtered on every tick, so tasks whose status has become FAILED
			// or SUCCESS since the last pass drop out.
			for (int i = 0; i < mUploadList.size(); i++) {
				WBTaskInfo info = mUploadList.get(i);
				if ((info.mstatus == TaskInfo.FAILED) || 
						(info.mstatus == TaskInfo.SUCCESS)) {
					mUploadList.remove(i);
					i--;
				}
			}
			
		}
		
		if (mFailAddList != null && !mFailAddList.isEmpty()) {
			mFailList.addAll(mFailAddList);
			// With select-all on, new failure rows are selected too, so the whole list stays
			// selected.
			if (mSelectAll) {
				mFailEditList.addAll(mFailAddList);
			}		
			mFailAddList.clear();
		}
		if (mFailDeleteList != null && !mFailDeleteList.isEmpty()) {
			// Queued deletions are also taken out of the selection, so a confirmed delete does not
			// act on rows already gone.
			mFailList.removeAll(mFailDeleteList);
			mFailEditList.removeAll(mFailDeleteList);
			mFailDeleteList.clear();
		}			
	}
	
	/**
	* @Title: showXLPopupView 
	* @Description: 显示编辑模式布局
	*/		
	private void showXLPopupView() {
		// The count includes failure rows, so edit mode opens whenever any row exists. With no
		// rows, a toast is shown instead.
		int taskNum = mUploadAdapter.getCount();
		if (taskNum > 0) {
			// The right header button stays disabled until the popup animation ends. The listener
			// set in initUIWidget enables it again.
			mHeadView.setHeadRightTVEnabled(false);
			mHeadView.setHeadRightTVBackgroundResource(R.drawable.general_btn_cancel_selector);
			if (!mPVOperation.isShowing()) {
				mEditModel = true;
				// The back header button is disabled while in edit mode. dismissXLPopupView
				// enables it again.
				mHeadView.setHeadLeftTVEnabled(false);
				mPVOperation.show();
				changeBtnDelAndSendText();
				mBtnSelectAll.setEnabled(true);
				mUploadAdapter.notifyDataSetChanged();
			}
		} else {
			UtilUI.showToast(WBUploadListActivity.this, getString(R.string.there_is_no_item), Toast.LENGTH_SHORT);
		}
	}  
	
	/**
	* @Title: dismissXLPopupView 
	* @Description: 隐藏编辑模式布局
	*/		
	private void dismissXLPopupView() {
		if (mPVOperation.isShowing()) {
			// Every piece of edit state is reset here, so the next edit session starts with
			// nothing selected.
			mEditModel = false;
			mSelectAll = false;
			mPVOperation.dismiss();
			changeEditBtnText();
			mBtnSelectAll.setEnabled(false);
			mBtnDelete.setEnabled(false);
			mUploadSelectList.clear();
			mUploadEditList.clear();
			mFailEditList.clear();
			mHeadView.setHeadLeftTVEnabled(true);
			
			mHeadView.setHeadRightTVBackgroundResource(R.drawable.btn_del_selector);
			mUploadAdapter.notifyDataSetChanged();
		}
	}
		
	/**
	* @Title: initXLDialog
	* @Description: 初始化对话框
	*/
	private void initXLDialog() {
		mConfirmDlg = new XLDialogNew(this);
		mConfirmDlg.setXLInfo(null);
		// The dialog buttons forward to the activity's onClick with the button itself as the view,
		// so the delete logic lives in one place.
		mBtnConfirm = mConfirmDlg.setXLButtonL(true, getResources().getString(R.string.confirm_btn), 0, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						WBUploadListActivity.this.onClick(mBtnConfirm);
					}
				});
		// The ids must be set before the dialog is used, because onClick switches on v.getId() to
		// tell the two dialog buttons apart.
		mBtnConfirm.setId(DLG_CONFIRM_ID);
		mBtnCancel = mConfirmDlg.setXLButtonR(true, getString(R.string.bt_name_cancel), 0, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						WBUploadListActivity.this.onClick(mBtnCancel);
					}
				});
		mBtnCancel.setId(DLG_CANCEL_ID);
		mConfirmDlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
			}
		});
	}
	
	/**
	* @Title: showDialog 
	* @param title
	* @param okstr
	* @param nostr
	* @Description: 显示对话框
	*/		
	private void showDialog(String title, int okstr, int nostr) {
		// Only the title is applied. A dialog that is already showing is left alone, so repeated
		// taps do not show it again.
		if(mConfirmDlg != null && !mConfirmDlg.isShowing()) {
			mConfirmDlg.setXLTitle(title);
			mConfirmDlg.show();
		}
	}
	
	/**
	* @Title: hideDialog
	* @Description: 隐藏对话框
	*/		
	private void hideDialog() {
		if (mConfirmDlg != null && mConfirmDlg.isShowing()) {
			mConfirmDlg.dismiss();
		}
	}
	
	/** 任务刷新线程 **/
	private final class TaskRefreshThread implements Runnable {
		@Override
		public void run() {
			// Runs on the main thread through mUploadHandler and turns each tick into
			// TASK_REFRESH_MSG, so all refresh work goes through one handler case.
			Message msg = mUploadHandler.obtainMessage(TASK_REFRESH_MSG);
			msg.sendToTarget();
		}
	}
	
	/**
	* @Title: removeTaskRefreshThread
	* @Description: 停止任务刷新线程
	*/	
	private void removeTaskRefreshThread()	{
		if (bTaskRefreshThreadRunning) {
			// Clearing the flag makes addFail and deleteFail apply changes at once again, and lets
			// status messages start a new loop.
			bTaskRefreshThreadRunning = false;
			mUploadHandler.removeCallbacks(mTaskRefreshThread);
		}
	}
	
	/**
	* @Title: postTaskRefreshDelayed
	* @param delayMillis
	* @Description: 推迟任务刷新线程
	*/	
	private void postTaskRefreshDelayed(int delayMillis) {
		// Each call posts one more tick, so callers check bTaskRefreshThreadRunning first to avoid
		// running two loops.
		mUploadHandler.postDelayed(mTaskRefreshThread, delayMillis);
		bTaskRefreshThreadRunning = true;
	}
	
	/**
	* @Title: send
	* @Description: 发送任务
	*/	
	private void send() {
		// Sending works in two steps. With no host, the device picker opens and its result sets
		// mHostInfo and calls back here; with a host, upload tasks are created and the
		// conversation screen opens.
		if (mHostInfo == null) {
			Intent intent = new Intent(this, DeviceFragmentActivity.class);
			if (mSendFilePath != null) {
				intent.putExtra("send_number", mSendFilePath.size());
			}

			intent.putExtra("send_anim", true);
			startActivityForResult(intent, ACTIVITY_REQUEST_CODE);
		} else {
			Intent intent = new Intent(this, TransportConversationActivity.class);
			UtilUI.intentSetHostInfo(intent, mHostInfo);
			
			// The chosen paths are sent with the "IMAGE" type. The last argument of
			// createUploadTask is passed as 0.
			List<FilesReqInfo.FileInfo> list = Util.getFileInfoFromPath(mSendFilePath, "IMAGE");
			FBTaskManager.getInstance().createUploadTask(mHostInfo, list, 0);
			startActivity(intent);
			// The host is cleared, so the next send opens the device picker again.
			mHostInfo = null;
		}
	}
	
	/**
	* @Title: startLoginForResult
	* @Description: 开启登录界面数据
	*/	
	private void startLoginForResult() {
		Intent intent = new Intent(this, LoginActivity.class);
		// This extra asks the login screen to return a result, which onActivityResult handles
		// under ACTIVITY_REQUEST_LOGIN.
		intent.putExtra("loginforresult", true);
		startActivityForResult(intent, ACTIVITY_REQUEST_LOGIN);
	}	
	
	/** 上传列表项 **/
	private final class UploadItem {
		/**
		 * The row's child views are found once, when the row is inflated, and kept in the row's
		 * tag, so recycled rows skip findViewById.
		 */
		public ImageView ImgSelect;
		public ImageView ImgType;
		public ImageView ImgMask;
		public TextView TVName;
		public TextView TVSize;
		public ImageView ImgState;
		public ProgressBar PBUpload;
		public TextView TVTime; 
	}
	
	/** 上传列表适配器 **/
	private final class UploadListAdapter extends BaseAdapter {

		/** mContext **/
		private Context mContext = null;
		
		/** 构造函数 **/
		public UploadListAdapter(Context context) {
			mContext = context;		
		}		
		
		@Override
		public int getCount() {		
			// Rows are counted as active tasks plus failure records, and a null list counts as
			// zero.
			int uploadNum = 0;
			if (mUploadList == null) { 
				uploadNum = 0;
			} else {
				uploadNum = mUploadList.size();
			}
			if (mFailList != null) {
				uploadNum += mFailList.size();
			}
			return uploadNum;
		}

		@Override
		public Object getItem(int position) {		
			int taskNum = 0;
			if (mUploadList != null) {
				taskNum = mUploadList.size();
			}
			// Uses the same split as the click listener and getView: task rows first, then failure
			// rows offset by the task count.
			if (position < taskNum) {		
				return mUploadList.get(position);
			} else {
				return mFailList.get(position - taskNum);
			}
		}

		@Override
		public long getItemId(int position) {	
			// The position doubles as the row id, so ids change when rows above are removed.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {			
			// A row is inflated only when none is recycled. Recycled rows reuse the holder from
			// their tag.
			if (convertView == null) {
				final UploadItem uploadItem = new UploadItem();
				convertView = LayoutInflater.from(mContext).inflate(R.layout.walkbox_upload_item, null);
				
				uploadItem.ImgSelect = (ImageView) convertView.findViewById(R.id.iv_upload_selected);
				uploadItem.ImgType = (ImageView) convertView.findViewById(R.id.iv_upload_img);
				uploadItem.ImgMask = (ImageView) convertView.findViewById(R.id.iv_upload_img_mask);
				
				uploadItem.TVName = (TextView) convertView.findViewById(R.id.tv_upload_filename);
				uploadItem.TVSize = (TextView) convertView.findViewById(R.id.tv_upload_progress);
				uploadItem.PBUpload = (ProgressBar) convertView.findViewById(R.id.pb_upload_progress);
				uploadItem.ImgState = (ImageView) convertView.findViewById(R.id.iv_upload_in_queue);
				uploadItem.TVTime = (TextView) convertView.findViewById(R.id.tv_upload_lefttime);
				
				convertView.setTag(uploadItem);
			}			
			final UploadItem uploadItem = (UploadItem) convertView.getTag();	
			int taskSize = mUploadList.size();

			if (position < taskSize) {
				final TaskInfo info = mUploadList.get(position);
				File file = new File(info.mfileLocPath);
				// The path is tagged on the ImageView before any async load, and the old drawable
				// is cleared, so a recycled row never shows another file's thumbnail.
				uploadItem.ImgType.setTag(file.getPath());
				uploadItem.ImgType.setImageDrawable(null);
				int type = UtilWalkBox.getFileType(info.mfileName);
				uploadItem.ImgMask.setVisibility(View.INVISIBLE);
				// Every row first gets the icon for its file name. A thumbnail, when loaded, is
				// drawn in front of that background.
				uploadItem.ImgType.setBackgroundResource(UtilWalkBox.getFileIcon(info.mfileName));
				// Type 1001 is decoded through the image thumbnail path, and type 1003 below
				// through the video path.
				if (type == 1001) {
					// Thumbnails are attempted only for files that exist as regular files.
					// Otherwise only the icon shows.
					if (file.exists() && file.isFile()) {
						uploadItem.ImgMask.setVisibility(View.INVISIBLE);
						uploadItem.ImgType.setBackgroundResource(UtilWalkBox.getFileIcon(info.mfileName));	
						// A cached drawable is shown at once; otherwise a loader is queued on the
						// pool.
						if (mRefBitmap.containsKey(file.getPath())) {
							Drawable drawable = mRefBitmap.get(file.getPath());
							uploadItem.ImgType.setImageDrawable(drawable);
						} else {		
							final ImageView img = uploadItem.ImgType;
							final String path = file.getPath();
							// Thumbnails are requested at 44 dp, converted to pixels for this
							// screen's density.
							int size = UtilAndroid.dpToPx(44, WBUploadListActivity.this);
							mImageLoaderManager.addImageLoadTask(new ImageLoader(file.getPath(), size, true, new OnLoadImgListener() {
								
								@Override
								public void onLoadImgCompleted(Drawable drawable) {
									// The row may have been recycled for another file before
									// decoding finished, so the drawable is applied only while the
									// tag still holds this path.
									if (path.equals(img.getTag())) {
										img.setImageDrawable(drawable);
									}
								}
							}));
						}						
					} 
				} else if (type == 1003) {
					if (file.exists() && file.isFile()) {
						uploadItem.ImgMask.setVisibility(View.INVISIBLE);
						uploadItem.ImgType.setBackgroundResource(UtilWalkBox.getFileIcon(info.mfileName));	
						if (mRefBitmap.containsKey(file.getPath())) {
							Drawable drawable = mRefBitmap.get(file.getPath());
							uploadItem.ImgType.setImageDrawable(drawable);
						} else {				
							final ImageView img = uploadItem.ImgType;
							final String path = file.getPath();
							int size = UtilAndroid.dpToPx(44, WBUploadListActivity.this);
							mImageLoaderManager.addImageLoadTask(new ImageLoader(file.getPath(), size, false, new OnLoadImgListener() {
								
								@Override
								public void onLoadImgCompleted(Drawable drawable) {
									if (path.equals(img.getTag())) {
										img.setImageDrawable(drawable);
									}
								}
							}));
						}						
					} 
				} else {
					uploadItem.ImgMask.setVisibility(View.INVISIBLE);
					uploadItem.ImgType.setBackgroundResource(UtilWalkBox.getFileIcon(info.mfileName));	
				}			

				uploadItem.TVName.setText(info.mfileName);			
				StringBuilder strBuilder = new StringBuilder();		
				// Shows transferred and total size, separated by "/".
				strBuilder.append(Util.convertFileSize(info.mtransferredSize, 2)).append("/").append(Util.convertFileSize(info.mfileSize, 2));
				uploadItem.TVSize.setText(strBuilder.toString());	
				
				// In edit mode a checkbox replaces progress, queue state and status text.
				if (mPVOperation.isShowing()) {	
					uploadItem.ImgSelect.setVisibility(View.VISIBLE);

					if (!mUploadEditList.isEmpty()) {
						if (mUploadEditList.contains(mUploadList.get(position))) {
							uploadItem.ImgSelect.setImageResource(R.drawable.list_check_s);
						} else {
							uploadItem.ImgSelect.setImageResource(R.drawable.list_check_uns);
						}
					} else {
						// When nothing is selected, task rows use the item_checkbox_uns drawable
						// rather than list_check_uns.
						uploadItem.ImgSelect.setImageResource(R.drawable.item_checkbox_uns);
					}			
					uploadItem.PBUpload.setVisibility(View.GONE);
					uploadItem.ImgState.setVisibility(View.GONE);
					uploadItem.TVTime.setVisibility(View.GONE);
				} else {
					uploadItem.TVTime.setVisibility(View.VISIBLE);
					uploadItem.ImgSelect.setVisibility(View.GONE);			
					// Waiting tasks show the queue icon and "wait" text. Every other active status
					// shows the progress bar.
					if (info.mstatus == TaskInfo.WAITING) {
						uploadItem.PBUpload.setVisibility(View.GONE);
						uploadItem.ImgState.setVisibility(View.VISIBLE);
						uploadItem.ImgState.setImageResource(R.drawable.task_in_queue);
						uploadItem.TVTime.setText(R.string.wait);
					} else {
						uploadItem.ImgState.setVisibility(View.GONE);
						
						// 进度限制在0~100之间
						if (info.mprogress < 0) {
							info.mprogress = 0;
						} else if (info.mprogress > 100) {
							info.mprogress = 100;
						}
						
						uploadItem.PBUpload.setVisibility(View.VISIBLE);				
						uploadItem.PBUpload.setProgress(info.mprogress);
						uploadItem.TVTime.setText(R.string.uploading);
					}
				}
			} else {
				// Failure rows are indexed after the tasks. With 3 tasks, position 5 reads failure
				// 2.
				final int pos = position - taskSize;
				final UploadFailInfo info = mFailList.get(pos);
				File file = new File(info.mFilePath);
				uploadItem.ImgType.setTag(file.getPath());
				uploadItem.ImgType.setImageDrawable(null);
				int type = UtilWalkBox.getFileType(info.mFileName);
				uploadItem.ImgMask.setVisibility(View.INVISIBLE);
				uploadItem.ImgType.setBackgroundResource(UtilWalkBox.getFileIcon(info.mFilePath));
				if (type == 1001) {
					if (file.exists() && file.isFile()) {
						uploadItem.ImgMask.setVisibility(View.INVISIBLE);
						uploadItem.ImgType.setBackgroundResource(UtilWalkBox.getFileIcon(info.mFileName));	
						if (mRefBitmap.containsKey(file.getPath())) {
							Drawable drawable = mRefBitmap.get(file.getPath());
							uploadItem.ImgType.setImageDrawable(drawable);
						} else {				
							final ImageView img = uploadItem.ImgType;
							final String path = file.getPath();
							int size = UtilAndroid.dpToPx(44, WBUploadListActivity.this);
							mImageLoaderManager.addImageLoadTask(new ImageLoader(file.getPath(), size, true, new OnLoadImgListener() {
								
								@Override
								public void onLoadImgCompleted(Drawable drawable) {
									if (path.equals(img.getTag())) {
										img.setImageDrawable(drawable);
									}
								}
							}));
						}						
					} 
				} else if (type == 1003) {
					if (file.exists() && file.isFile()) {
						uploadItem.ImgMask.setVisibility(View.INVISIBLE);
						uploadItem.ImgType.setBackgroundResource(UtilWalkBox.getFileIcon(info.mFilePath));
						if (mRefBitmap.containsKey(file.getPath())) {
							Drawable drawable = mRefBitmap.get(file.getPath());
							uploadItem.ImgType.setImageDrawable(drawable);
						} else {				
							final ImageView img = uploadItem.ImgType;
							final String path = file.getPath();
							int size = UtilAndroid.dpToPx(44, WBUploadListActivity.this);
							mImageLoaderManager.addImageLoadTask(new ImageLoader(file.getPath(), size, false, new OnLoadImgListener() {
								
								@Override
								public void onLoadImgCompleted(Drawable drawable) {
									if (path.equals(img.getTag())) {
										img.setImageDrawable(drawable);
									}
								}
							}));
						}						
					} 
				} else {
					uploadItem.ImgMask.setVisibility(View.INVISIBLE);
					uploadItem.ImgType.setBackgroundResource(UtilWalkBox.getFileIcon(info.mFilePath));	
				}
				
				uploadItem.TVName.setText(info.mFileName);			
				StringBuilder strBuilder = new StringBuilder();		
				strBuilder.append(Util.convertFileSize(info.mUploadSize, 2)).append("/").append(Util.convertFileSize(info.mFileSize, 2));
				uploadItem.TVSize.setText(strBuilder.toString());
				// Failure rows never show a progress bar or queue icon, whatever the mode.
				uploadItem.PBUpload.setVisibility(View.GONE);
				uploadItem.ImgState.setVisibility(View.GONE);
				if (mPVOperation.isShowing()) {			
					uploadItem.ImgSelect.setVisibility(View.VISIBLE);	

					if (!mFailEditList.isEmpty()) {
						if (mFailEditList.contains(mFailList.get(pos))) {
							uploadItem.ImgSelect.setImageResource(R.drawable.list_check_s);
						} else {
							uploadItem.ImgSelect.setImageResource(R.drawable.list_check_uns);
						}
					} else {
						// Unselected failure rows use list_check_uns whether or not anything is
						// selected.
						uploadItem.ImgSelect.setImageResource(R.drawable.list_check_uns);
					}
					uploadItem.TVTime.setVisibility(View.GONE);
				} else {
					uploadItem.ImgSelect.setVisibility(View.GONE);
					uploadItem.TVTime.setVisibility(View.VISIBLE);
					// Outside edit mode, every failure row shows the upload-failed text.
					uploadItem.TVTime.setText(R.string.upload_fail);
				}				
			}	
			return convertView;
		}		
	}
}

/*
 * Hosts the shared behaviour of pages that browse a batch of files kept in the application-wide
 * MyAppShare list: local files, files held by WalkBox, or a photo album of WalkBox files. onCreate
 * fills that list from the launching Intent and clears it again in onDestroy, but only when this
 * activity did the filling, so later pages can reuse it. Subclasses record list positions in
 * mSelectedItem and then call doSend or doDel. Deletion and paged loading run off the main thread
 * and report back through Handler messages, whose handlers update the shared list and dismiss the
 * waiting dialog.
 */
package com.cyvolio.fastpass;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Display;
import android.view.LayoutInflater;
import android.widget.Toast;

import com.cyvolio.fastpass.customview.XLDialogNew;
import com.cyvolio.fastpass.fb.host.HostInfo;
import com.cyvolio.fastpass.fb.host.HostManager;
import com.cyvolio.fastpass.hp.view.XLBubbleView.SimpleFileItem;
import com.cyvolio.fastpass.task.FBTaskManager;
import com.cyvolio.fastpass.task.server.FilesReqInfo.FileInfo;
import com.cyvolio.fastpass.utils.FileItem;
import com.cyvolio.fastpass.utils.MyAppShare;
import com.cyvolio.fastpass.utils.Util;
import com.cyvolio.fastpass.utils.UtilAndroid;
import com.cyvolio.fastpass.utils.UtilUI;
import com.cyvolio.fastpass.utils.UtilWalkBox;
import com.cyvolio.fastpass.wb.WalkBox;
import com.cyvolio.fastpass.wb.WalkBox.WalkboxUIListener;
import com.cyvolio.fastpass.wb.commit.CommitInfo;
import com.cyvolio.fastpass.wb.commit.CommitList;
import com.cyvolio.fastpass.wb.list.Info;
import com.cyvolio.fastpass.wb.list.WBFile;
import com.cyvolio.fastpass.wb.record.stat.StatListInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Vector;

public class SecondaryPageBaseActivity  extends Activity
{
	
	/**
	 * Intent extra keys read in onCreate and initData; callers launching a subclass must use these
	 * exact keys.
	 */
	public static final String LIST_NAME = "LIST";
	public static final String BATCH_ID_NAME = "BATCHID";
	public static final String TYPE_NAME = "TYPE";
	public static final String BATCH_FILE_SIZE_NAME = "FILESIZE";
	public static final String SYNC_LIST_ON_DELETE_NAME = "SyncListOnDelete";
	public static final String INDEX_NAME = "INDEX";
	public static final String MODE_SWITCHABLE_NAME = "SWITCHABLE";
	public static final String LOAD_OVER_NAME = "IS_LOAD_OVER";
	public static final String CLEAR_APPLICATION_SHARE_NAME = "CLEAR_APPLICATION_SHARE";
	
	/**
	 * Values for the TYPE extra; the type decides which FileItem field (locf or wbf) each entry
	 * carries, and every switch below branches on it.
	 */
	public static final int TYPE_WB = 1;
	public static final int TYPE_LOCAL = 2;
	public static final int TYPE_PHOTO_ALBUM = 3;
	
	/**
	 * Request codes tying onActivityResult back to the device picker (SEND) and the transport page
	 * (SENT) started by doSend.
	 */
	public static final int REQUESTCODE_SEND = 0x1990;
	public static final int REQUESTCODE_SENT = 0x1991;
	
	private final String TAG = "SecondaryPageBaseActivity";

	protected Context mContext;
	protected ContentResolver mResolver;
	protected LayoutInflater  mInflater;
	protected int mScreenWidth;
	protected int mScreenHeight;
	/**
	 * Placeholder values that onCreate replaces with 70dp converted to pixels.
	 */
	protected int mThumbnailWidth = 72;
	protected int mThumbnailHeight = 72;
	protected int mIndex = 0;
	protected boolean mModeSwitchable = true;
	protected boolean mSyncListOnDelete = false;
	/**
	 * True only when onCreate cleared and filled mAppShare; onDestroy clears the shared list only
	 * in that case, so an activity reusing another's list leaves it alone.
	 */
	protected boolean mIsAppShareInitByThisActivity = false;
	protected MyAppShare mAppShare;
	/**
	 * Positions into the shared file list, not item references, so they go stale when items are
	 * removed.
	 */
	protected Vector<Integer> mSelectedItem = new Vector<Integer>() ;
	protected ProgressDialog mWaitingDialog = null;
	protected XLDialogNew mDeleteDialog = null;

	// handler message
	public static final int MSG_LOAD_FILE_LIST_COMPLETE = 0x9990;
	public static final int MSG_LOAD_THUMBNAIL_COMPLETE = 0x9991;
	public static final int MSG_DELETE_LOC_FILE_COMPLETE = 0x9992;
	public static final int MSG_DELETE_WB_FILE_COMPLETE = 0x9993;

	protected void initScreenSize()
	{
		// Called from onConfigurationChanged before super, so subclasses see the new size after a
		// rotation.
		Display display = getWindow().getWindowManager().getDefaultDisplay();
		mScreenWidth = display.getWidth();
		mScreenHeight = display.getHeight();
		UtilAndroid.log(TAG,"initScreenSize--mScreenWidth:"+mScreenWidth+" mScreenHeight:"+mScreenHeight);
	}
	
	private void initData(Intent intent){
		
		Bundle bundle = intent.getExtras();
		if (null != bundle) {

			UtilAndroid.log(TAG,"--Init App Share--by--"+getClass().getSimpleName()+" "+hashCode());
			
			// A missing TYPE extra falls back to TYPE_LOCAL, and a missing total size to 0.
			mIndex = bundle.getInt(SecondaryPageBaseActivity.INDEX_NAME, 0);
			mAppShare.setType(bundle.getInt(TYPE_NAME, TYPE_LOCAL));
			mModeSwitchable = bundle.getBoolean(SecondaryPageBaseActivity.MODE_SWITCHABLE_NAME, true);
			mAppShare.setTotalFiles(bundle.getInt(BATCH_FILE_SIZE_NAME, 0));
			List<?> list = null;
			FileItem fileItem;
			switch (mAppShare.getType()) {
			case TYPE_LOCAL:
				list = (List<?>) bundle.getSerializable(LIST_NAME);
				if (null == list) {
					list = new ArrayList<SimpleFileItem>();
				}
				// The loop stops at the first null entry, so later items are dropped rather than
				// skipped.
				int length = list.size();
				for (int i = 0; i < length; ++i) {
					SimpleFileItem item = (SimpleFileItem) list.get(i);
					if (null == item) {
						break;
					}
					fileItem = new FileItem();
					fileItem.locf = item;
					fileItem.fileType = UtilWalkBox.getFileType(fileItem.locf.fileLocPath);
					fileItem.iconId = UtilWalkBox.getFileIcon(fileItem.locf.fileName);
					
					//为处理链上的文件特意标记下载中未下载完成时候
					if(fileItem.locf.fileSource != 2){
						File file = new File(fileItem.locf.fileLocPath);
						if(!file.exists())
						{
							fileItem.deleted = true;
						}
					}
					else
					{
						//链上文件检测路径是否存在
						if((fileItem.locf.taskType!=1)&&(!new File(fileItem.locf.fileLocPath).exists()))
						{
							fileItem.deleted = true;
						}
					}
					mAppShare.addFileItem(fileItem);
				}
				break;
			case TYPE_WB:
				// String.valueOf turns a missing batch id into the text "null" rather than a null
				// reference, so getmBatchId never returns null from here.
				mAppShare.setmBatchId(new StringBuilder(String.valueOf(bundle.getString(BATCH_ID_NAME))).toString());
				// The WB list starts with only this FileItem(true) entry; real entries arrive
				// later through loadFile and doLoadFileListComplete.
				fileItem = new FileItem(true);
				mAppShare.addFileItem(fileItem);
				break;
			case TYPE_PHOTO_ALBUM:
				list = (List<?>) bundle.getSerializable(LIST_NAME);
				if (null == list) {
					list = new ArrayList<WBFile>();
				}
				int size = list.size();
				for (int i = 0; i < size; ++i) {
					WBFile wbf = (WBFile) list.get(i);
					if (null == wbf) {
						break;
					}
					// Only entries whose type code is 1001 are kept; an entry with an empty cid is
					// shown but flagged deleted.
					if(1001 == UtilWalkBox.getFileType(wbf.mName)){
						fileItem = new FileItem();
						fileItem.wbf = wbf;
						fileItem.deleted = TextUtils.isEmpty(wbf.mCid);
						mAppShare.addFileItem(fileItem);
					}
				}
				break;
			}
			UtilAndroid.log(TAG, "initData--mFileItemList.size="+mAppShare.getFileItemSize());
		}
		
	}

	/**
	 * Created with the no-argument Handler constructor while the activity is built, so it runs on
	 * the main thread and the worker threads below can safely hand results to UI code through it.
	 */
	protected final Handler mBaseHandler = new Handler(){
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case MSG_DELETE_LOC_FILE_COMPLETE:
				// Local deletes pass the positions that were actually deleted; WB deletes pass the
				// service return code in arg1 and the CommitList in obj.
				onDeleteComplete(0, null, (Vector<Integer>) msg.obj);
				break;
			case MSG_DELETE_WB_FILE_COMPLETE:
				onDeleteComplete(msg.arg1, (CommitList) msg.obj, null);
				break;
			}
		};
	};
	
	/**
	 * Builds one FileInfo and sorts it into lslf or lsrf. With isLocal, an existing url goes to
	 * lslf, otherwise fileLocPath is used and it goes to lsrf. Without isLocal, a missing file is
	 * returned unlisted; an existing one gets its size from disk and a computed cid (left unset if
	 * hashing throws) and goes to lslf.
	 */
	private FileInfo newFileInfo(SimpleFileItem item,String url, boolean isLocal,List<FileInfo> lslf,List<FileInfo> lsrf){
		
		FileInfo fi = new FileInfo();
		fi.mName = item.fileName;
		fi.mCatolog = UtilWalkBox.getFileCatalog(item.fileName);

		fi.mFileSize = item.fileSize;
		fi.mUrl = url;
		File file = new File(url);
		if(isLocal){
			if(file.exists()){
				fi.mUrl = url;
				lslf.add(fi);
			}else{
				fi.mUrl = item.fileLocPath;
				lsrf.add(fi);
			}
		}else{
			if(!file.exists()) {
				return fi;
			}

			// 文件存在的情况下计算cid
			fi.mFileSize = file.length();
			fi.mUrl = url;
			try {
				fi.mCid = Util.creatFileCid(url);
			} catch (Exception e) {
				e.printStackTrace();
			}
			lslf.add(fi);
		}
		
		return fi;
	}
	
	/**
	 * Two-step send: with no host, the device picker opens for a result; onActivityResult looks up
	 * the chosen peer and calls back in here with a real host, which builds the upload lists from
	 * the current selection.
	 */
	protected void doSend(HostInfo host){
		if(null == host){
			Intent intent =  new Intent(this,DeviceFragmentActivity.class
					);
			if(null != mSelectedItem && mSelectedItem.size()>0){
				intent.putExtra("send_number", mSelectedItem.size());
				intent.putExtra("send_anim", true);
				startActivityForResult(intent, REQUESTCODE_SEND);
			}else{
				UtilUI.showToast(mContext, R.string.photo_browser_action_tran, Toast.LENGTH_SHORT);
			}
		}else{
			
			String url = null;
			List<FileInfo> lslf = new ArrayList<FileInfo>();
			List<FileInfo> lsrf = new ArrayList<FileInfo>();
			switch(mAppShare.getType()){
			case TYPE_LOCAL:
				for(int i = 0; i < mSelectedItem.size(); i++){
					FileItem fl = mAppShare.getFileItem(mSelectedItem.get(i));
					SimpleFileItem item = fl.locf;
					
					if (item.fileSource!=2)
						newFileInfo(item, item.fileLocPath, false, lslf, lsrf);
					else 
					{
						// For these items the path sent depends on taskType: taskType 1 uses the
						// path from getUploadLinkFileLocalPath, anything else the item's own
						// fileLocPath.
						url = UtilWalkBox.getUploadLinkFileLocalPath(item.fileName);
						if(item.taskType == 1)
							newFileInfo(item, url, true, lslf, lsrf);
						else
							newFileInfo(item, item.fileLocPath, true, lslf, lsrf);
					}

				}
				break;
			case TYPE_WB:
			case TYPE_PHOTO_ALBUM:
				// WalkBox entries are never on disk here, so each goes to lsrf with its share URL
				// and a -1 database id.
				for(int i = 0; i < mSelectedItem.size(); i++){
					FileItem fl = mAppShare.getFileItem(mSelectedItem.get(i));
					WBFile f = fl.wbf;
					FileInfo fi = new FileInfo();
					fi.mdbid = -1;
					fi.mName = f.mName;
					fi.mCatolog = UtilWalkBox.getFileCatalog(f.mName);
					fi.mFileSize = f.mSize;
					fi.mUrl = f.mShareUrl;
					lsrf.add(fi);
				}
				break;
			}
			// With a WiFi link both lists are uploaded, lslf with mode 0 and lsrf with mode 2;
			// over the WB transfer link only lslf is uploaded and a toast appears when lsrf has
			// entries.
			if(host.canWifiLink()){
				if(lslf.size()>0){
					FBTaskManager.getInstance().createUploadTask(host, lslf, 0);
				}
				if(lsrf.size()>0){
					FBTaskManager.getInstance().createUploadTask(host, lsrf, 2);
				}
			}else if(host.canWBTranLink()){
				if(lslf.size()>0){
					FBTaskManager.getInstance().createUploadTask(host, lslf, 0);
				}
				if(lsrf.size()>0 && lsrf.size()>0){
					UtilUI.showToast(mContext, R.string.hp_no_wbtranlink, Toast.LENGTH_SHORT);
				}
			}
			// The transport page opens even when no task was created; CLEAR_TOP brings an existing
			// instance to the front.
			Intent intent  = new Intent(mContext, TransportConversationActivity.class);
			UtilUI.intentSetHostInfo(intent, host);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivityForResult(intent, REQUESTCODE_SENT);
		}
		
	}
	
	/**
	 * Only logs; reached after returning from the transport page, so nothing here confirms the
	 * files arrived.
	 */
	protected void onSendComplete(){
			UtilAndroid.log(TAG, "创建发送文件的任务ok，但是不确定发送成功与否.");
	}

	protected void showWaitingDialog(){
		// The dialog is built once and reused; later calls only re-show it if hidden.
		if(null == mWaitingDialog){
			mWaitingDialog = new ProgressDialog(this);
			mWaitingDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);				
			mWaitingDialog.setTitle(R.string.tip);
			mWaitingDialog.setMessage(getResources().getString(R.string.photo_browser_delete_waiting));
		}
		
		if(!mWaitingDialog.isShowing()){
			mWaitingDialog.show();
		}
	}
	
	protected void dissmissWaitingDialog(){
		if(null != mWaitingDialog && mWaitingDialog.isShowing()){
			mWaitingDialog.cancel();
		}
	}
	
	/**
	 * The field is cleared only when the dialog was showing, so a hidden dialog stays referenced.
	 */
	protected void dismissDeleteDialog(){
		if (null != mDeleteDialog && mDeleteDialog.isShowing()) {
			mDeleteDialog.dismiss();
			mDeleteDialog = null;
		}
	}

	
	/**
	 * Result step for both delete paths, run on the main thread via mBaseHandler.
	 * mSyncListOnDelete decides whether deleted entries leave the shared list (and the total drops
	 * by one each) or stay flagged deleted.
	 */
	protected void onDeleteComplete(int retcode, CommitList commitList,Vector<Integer> deletedList){
		
		int deletedCount = 0;
		switch (mAppShare.getType()) {
		case TYPE_LOCAL:
			
			// From the highest position down, so a removal does not shift the positions still to go.
			Collections.sort(deletedList);
			for(int i = deletedList.size() - 1; i >= 0; i--)
			{	
				if (mSyncListOnDelete) {
					mAppShare.removeFileItem(deletedList.get(i).intValue());
					mAppShare.setTotalFiles(mAppShare.getTotalFiles() - 1);
					deletedCount++;
				}
				else
				{
					FileItem fi = mAppShare.getFileItem(deletedList.get(i));
					fi.deleted = true;
					deletedCount++;
				}
			}
			
			// An empty deletedList, for example when every selected file was already gone, falls
			// to the failure toast.
			if(deletedCount>0){
				String tip = String.format(getResources().getString(
						R.string.photo_browser_delete_count),
						deletedCount);
				Toast.makeText(mContext, tip, Toast.LENGTH_SHORT).show();
			}
			else
				UtilUI.showToast(mContext, R.string.photo_browser_delete_failure, Toast.LENGTH_SHORT);
			
			break;
		case TYPE_WB:
		case TYPE_PHOTO_ALBUM:
			
			// Only commit entries with status 0 count as deleted; each is matched to the first
			// item whose path equals it ignoring case, and the break stops after that one match.
			if(retcode == 0 && null != commitList){
				List<CommitInfo> infos = commitList.mCommitList;
				for (int i = 0; i < infos.size(); ++i) {
					CommitInfo info = infos.get(i);
					if (info.mStatus == 0) {
						for(int j = 0; j < mAppShare.getFileItemSize(); j++){
							FileItem fi = mAppShare.getFileItem(j);
							if(fi.wbf.mPath.equalsIgnoreCase(info.mPath)){
								if (mSyncListOnDelete) {
									mAppShare.removeFileItem(fi);
									mAppShare.setTotalFiles(mAppShare.getTotalFiles() - 1);
								}else{
									fi.deleted = true;
								}
								break;
							}
						}
					}
				}
				
				// The toast count is the number of commit entries returned.
				String tip = String.format(getResources().getString(
						R.string.photo_browser_delete_count),
						commitList.mCommitList.size());
				Toast.makeText(mContext, tip, Toast.LENGTH_SHORT).show();
			}
			else
				UtilUI.showToast(mContext, R.string.photo_browser_delete_failure, Toast.LENGTH_SHORT);
			
			break;
		}
		// Runs after both branches so the spinner from showWaitingDialog always closes.
		dissmissWaitingDialog();
		
	}

	protected void doDelLocF(){
		
		
		showWaitingDialog();
		// Captured before the thread starts. The worker reads only these copies of the selected
		// positions and their items, not mSelectedItem or the shared list.
		final int size = mSelectedItem.size();
		final Vector<Integer> selected = new Vector<Integer>(mSelectedItem);
		final List<FileItem> items = new ArrayList<FileItem>(size);
		for (int i = 0; i < size; i++) {
			items.add(mAppShare.getFileItem(selected.get(i)));
		}

		new Thread() {
			@Override
			public void run() {
				FileItem fi;
				File lsdf = null;
				Vector<Integer> deletedList = new Vector<Integer>();
				// Items already flagged deleted are skipped, and a position is reported only when
				// the file existed and File.delete returned true.
				for(int i = 0; i < size; i++){
					fi = items.get(i);
					if(fi.deleted){
						continue;
					}
					SimpleFileItem f = fi.locf;
					
					if (f.fileSource != 2) {
						
						lsdf = new File(f.fileLocPath);
						if (lsdf.exists()&&lsdf.delete()) {
							deletedList.add(selected.get(i));
						}						
					}else
					{
						UtilAndroid.log(TAG, "");
						
						// Mirrors doSend: taskType 1 deletes the file at
						// getUploadLinkFileLocalPath, any other value the item's own fileLocPath.
						if (f.taskType == 1)
						{
							String url = UtilWalkBox.getUploadLinkFileLocalPath(f.fileName);
							lsdf = new File(url);
							if (lsdf.exists()&&lsdf.delete()) {
								deletedList.add(selected.get(i));
							}
						}
						else
						{
							lsdf = new File(f.fileLocPath);
							if (lsdf.exists()&&lsdf.delete()) {
								deletedList.add(selected.get(i));
							}
						}
					}
					
				}
				// Always posted, even with an empty list, so onDeleteComplete runs and closes the
				// waiting dialog.
				mBaseHandler.obtainMessage(MSG_DELETE_LOC_FILE_COMPLETE,0, 0,deletedList).sendToTarget();
			}
		}.start();
	
		
	}
	
	protected void doDelWBF(){

		showWaitingDialog();

        final int size = mSelectedItem.size();
        
        
		// Unlike doDelLocF, the selection is read here on the calling thread and only the request
		// is asynchronous.
		List<Info> detFileList = new ArrayList<Info>();
		Info info = null;
		for(int i = 0; i < size; i++){
			WBFile wbf = mAppShare.getFileItem(mSelectedItem.get(i)).wbf;
			info = wbf;
			detFileList.add(info);
		}

		WalkBox.getInstance().delFile(detFileList,
				new WalkboxUIListener() {

					@Override
					public void onCompleted(int type, Object data,Object extraData) {
						
						// The listener may run off the main thread, so the result is forwarded
						// through mBaseHandler with the type as arg1.
						mBaseHandler.obtainMessage(MSG_DELETE_WB_FILE_COMPLETE,type, 0,data).sendToTarget();

					}
				}, "NETDISK", detFileList);
	}
	
	/**
	 * Entry point for deletion: checks for an empty list, then an empty selection, then asks for
	 * confirmation; the chosen path depends on the page type.
	 */
	protected void doDel(){
		
		if(0 == mAppShare.getFileItemSize()){
			UtilUI.showToast(mContext, R.string.no_photos, Toast.LENGTH_SHORT);
			return;
		}

		final int size = mSelectedItem.size();
		if (size<=0) {
			UtilUI.showToast(mContext, R.string.photo_browser_action_delete, Toast.LENGTH_SHORT);
			return;
		}
		
		// delete file
		String tipStr = String
				.format(getResources().getString(
						R.string.photo_browser_delete_confirm),
						size);
		mDeleteDialog = new XLDialogNew(mContext);
		mDeleteDialog.setXLTitle(mContext.getResources().getString(R.string.tip));
		mDeleteDialog.setXLInfo(tipStr);
		mDeleteDialog.setXLButtonL(true, getResources().getString(R.string.confirm), 0, new OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (mAppShare.getType()) {
				case TYPE_WB:
				case TYPE_PHOTO_ALBUM:
					doDelWBF();
					break;
				case TYPE_LOCAL:
					doDelLocF();
					break;
				}
				// Dismissed after the delete starts; the waiting dialog from showWaitingDialog is
				// already up by then.
				dismissDeleteDialog();
			}
		});
		mDeleteDialog.setXLButtonR(true, getResources().getString(R.string.cancel), 0, new OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dismissDeleteDialog();
			}
		});
		mDeleteDialog.show();


	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		initScreenSize();
		super.onConfigurationChanged(newConfig);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The application object must be FastBoatApplication; the shared list outlives this
		// activity.
		mAppShare = ((FastBoatApplication) getApplicationContext()).getMyAppShare();
		mResolver = getContentResolver();
		mInflater = LayoutInflater.from(this);
		mContext = this;

		mThumbnailWidth = mThumbnailHeight = UtilAndroid.dpToPx(70,this);

		/* Init data. */
		Intent intent = getIntent();
		
		mSyncListOnDelete = intent.getBooleanExtra(SYNC_LIST_ON_DELETE_NAME, false);
		
		// Defaults to true, so an activity opened without the extra starts from a cleared list
		// filled from its own Intent; passing false reuses whatever an earlier page left.
		if(intent.getBooleanExtra(CLEAR_APPLICATION_SHARE_NAME, true))
		{
			mIsAppShareInitByThisActivity = true;
			mAppShare.clear();
			initData(intent);
		}
		else
		{
			mIsAppShareInitByThisActivity = false;
		}
	}
	
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		if(mIsAppShareInitByThisActivity)
		{
			UtilAndroid.log(TAG, "--Clear App Share--by--"+getClass().getSimpleName()+" "+hashCode());
			mAppShare.clear();		
		}
	}

	/**
	 * Counts entries not flagged deleted; for five items with two flagged, the result is 3.
	 */
	protected int findCountOfUndeletedItem() {
		int count = 0;
		for (int i = 0; i < mAppShare.getFileItemSize(); ++i) {
			FileItem item = mAppShare.getFileItem(i);
			if (!item.deleted) {
				++count;
			}
		}
		return count;
	}

	/**
	 * Handles one page of WB results: arg1 0 means success and obj holds a StatListInfo. A
	 * trailing entry whose isTrick is set is removed first, the new files are appended, and
	 * another FileItem(true) is added when needTrickItem holds and the page came back full.
	 */
	protected void doLoadFileListComplete(Message msg, boolean needTrickItem){
		if(msg.arg1 == 0){
			if (mAppShare.getFileItemSize() > 0) {
				FileItem lastItem = mAppShare.getFileItem(mAppShare.getFileItemSize() - 1);
				if (null != lastItem && lastItem.isTrick) {
					mAppShare.removeFileItem(lastItem);
				}
			}
			List<WBFile> wbfs = null;
			StatListInfo statlList = (StatListInfo) msg.obj;
			if(statlList != null){
				if(null != statlList.statFiles){
					wbfs = statlList.statFiles;
				}else{
					wbfs = new ArrayList<WBFile>();
				}
				
				FileItem fileItem;
				for(WBFile wbf : wbfs){
					fileItem = new FileItem();
					fileItem.wbf = wbf;
					fileItem.iconId = UtilWalkBox.getFileIcon(wbf.mPath);
					fileItem.fileType = UtilWalkBox.getFileType(wbf.mPath);
					// As in initData, an entry without a cid is shown but flagged deleted.
					fileItem.deleted = TextUtils.isEmpty(wbf.mCid);
					fileItem.isTrick = false;
					mAppShare.addFileItem(fileItem);
				}
				
				mAppShare.addLoadedFiles(wbfs.size());
				// Example: with a page size of 20, a reply of 20 files appends the trailing entry,
				// while 12 files do not.
				if (needTrickItem && statlList.numFile >= mAppShare.getLoadPage()) {
					mAppShare.addFileItem(new FileItem(true));
				}
			}
			
		}
		
		// Reset on success and failure alike, so a failed request does not block the next
		// loadFile.
		mAppShare.setLoadingMore(false);
	
	}
	
	/**
	 * Also requires a non-empty batch id, which loadFile itself does not check.
	 */
	protected boolean canLoadFile() {
		return !mAppShare.isLoadingMore() && !mAppShare.isLoadOver() && !"".equals(mAppShare.getmBatchId());
	}

	protected void loadFile(final Handler handler) {
		
		if (!WalkBox.isNetAvailable()) {
			UtilUI.showToast(mContext, R.string.no_wifi, Toast.LENGTH_SHORT);
			return;
		}
		
		// The loading flag is set before the request so repeated calls cannot start a second page;
		// the offset is the count of files loaded so far.
		if(!mAppShare.isLoadingMore() && !mAppShare.isLoadOver()){
			UtilAndroid.log(TAG, "LoadingFileList...");
			mAppShare.setLoadingMore(true);
			// 查询文件列表
			WalkBox.getInstance().statRecord(mAppShare.getmBatchId(),
					mAppShare.getLoadedFiles(), UtilAndroid.getPeerId(this), mAppShare.getLoadPage(),
					null, new WalkboxUIListener() {

						@Override
						public void onCompleted(int type, Object data,
								Object extraData) {
							// Result goes to the caller's handler, not mBaseHandler, with the
							// service type as arg1 and the StatListInfo as obj.
							handler.obtainMessage(MSG_LOAD_FILE_LIST_COMPLETE, type, 0, data).sendToTarget();
							UtilAndroid.log(TAG, "LoadingFileList Complete...");
						}
					});
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if(requestCode == REQUESTCODE_SEND && data != null){
			
			// The picker returns a peer id; the host is looked up by it, then resolved again
			// through getHostInfoByHostInfo before sending.
			String peerid = data.getStringExtra("peerid");
			HostInfo hin = HostManager.getInstance().getHostInfoByPeerId(peerid);
			hin = HostManager.getInstance().getHostInfoByHostInfo(hin);
			if(hin != null){
				doSend(hin);
			}
		}
		if(requestCode == REQUESTCODE_SENT){
			onSendComplete();
		}
	}
	
	
}

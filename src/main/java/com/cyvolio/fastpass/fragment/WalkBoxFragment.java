/*
 * Shows the signed-in user's WalkBox network disk as a paged, pull-to-refresh file list, and lets
 * the user browse folders, open or download files, create folders, delete items and send files to
 * another device. Each WalkBox or thumbnail request finishes in a listener object that turns the
 * result into a message code, and the static mHandler applies it to the views in handleMessage.
 * While the handler is null, from onPause until onResume or onActivityResult, results are dropped.
 * The listing state (mCurPath, mOffset, mTotalNodes, mInfoList, mFileList) is shared by the fetch,
 * filter and fill steps, and a call to getFileList with offset 0 resets it. mEditMode decides
 * whether a tap opens an item or toggles its check, and whether the operation bar deletes or sends
 * the checked items.
 */
package com.cyvolio.fastpass.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.DataSetObserver;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cyvolio.fastpass.DeviceFragmentActivity;
import com.cyvolio.fastpass.LoginActivity;
import com.cyvolio.fastpass.R;
import com.cyvolio.fastpass.RegisterActivity;
import com.cyvolio.fastpass.TransportConversationActivity;
import com.cyvolio.fastpass.customview.XLDialogNew;
import com.cyvolio.fastpass.customview.XLPopupView;
import com.cyvolio.fastpass.customview.XLPopupWindow;
import com.cyvolio.fastpass.customview.XLPullListView;
import com.cyvolio.fastpass.fb.host.HostInfo;
import com.cyvolio.fastpass.fb.host.HostManager;
import com.cyvolio.fastpass.task.FBTaskManager;
import com.cyvolio.fastpass.task.TaskInfo;
import com.cyvolio.fastpass.task.server.FilesReqInfo;
import com.cyvolio.fastpass.task.wb.UploadTaskManager;
import com.cyvolio.fastpass.task.wb.WBTaskInfo;
import com.cyvolio.fastpass.thumbnail.WBThumbnailHelper;
import com.cyvolio.fastpass.utils.Configs;
import com.cyvolio.fastpass.utils.PreferenceHelper;
import com.cyvolio.fastpass.utils.Util;
import com.cyvolio.fastpass.utils.UtilAndroid;
import com.cyvolio.fastpass.utils.UtilUI;
import com.cyvolio.fastpass.utils.UtilWalkBox;
import com.cyvolio.fastpass.wb.WalkBox;
import com.cyvolio.fastpass.wb.account.AccountInfo;
import com.cyvolio.fastpass.wb.commit.CommitList;
import com.cyvolio.fastpass.wb.list.Info;
import com.cyvolio.fastpass.wb.list.InfoList;
import com.cyvolio.fastpass.wb.list.WBFile;
import com.cyvolio.fastpass.wb.task.WTask;
import com.cyvolio.fastpass.wb.ui.WBUPloadActivity;
import com.cyvolio.fastpass.wb.ui.WBUploadListActivity;
import com.cyvolio.fastpass.wb.user.UserInfo;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Relies on mHeadView (the title bar) and mActivityR (the context), which this class uses without
 * declaring, so they come from BaseFragment, together with the dispatchKeyEvent and
 * adaptHeadViewToMyView hooks it overrides.
 */
public class WalkBoxFragment extends BaseFragment {

	/**
	 * Request codes for startActivityForResult; startLoginForResult passes REQUESTCODE_LOGIN, and
	 * onActivityResult acts only on REQUESTCODE_SELECT_DEVICE.
	 */
	private static final int REQUESTCODE_LOGIN = 1;
	private static final int REQUESTCODE_REGISTER = 2;
	private static final int REQUESTCODE_SELECT_DEVICE = 3;

	private static final String TAG = "WalkBoxFragment";

	/**
	 * Static, so one handler is shared by every instance; registerHandler creates it only when it
	 * is null and unRegisterHandler clears it. sendMessage and judgeErrorCode do nothing while it
	 * is null, so callbacks that finish after onPause change no views.
	 */
	private static Handler mHandler = null;
	private LayoutInflater mInflater;
	private View mWBContainer;

	/**
	 * downView values for downloadFile: DOWNLOAD_URL skips the progress window, and every other
	 * value, including the -1 that each caller here passes, shows it.
	 */
	private static final int DOWNLOAD_OPEN = 200;
	private static final int DOWNLOAD_DOWN = 201;
	private static final int DOWNLOAD_URL = 202;
	/**
	 * Edit modes held in mEditMode. In MODE_NORMAL a tap opens the item; MODE_DEL and MODE_SEND
	 * show check boxes and the operation bar, whose button deletes or sends the checked rows.
	 */
	private static final int MODE_NORMAL = 203;
	private static final int MODE_DEL = 204;
	private static final int MODE_SEND = 205;
	/**
	 * Number of entries asked for per getFileList request, and also the minimum number of filtered
	 * entries a listing must gather before it stops fetching further pages on its own.
	 */
	private static final int PAGE_COUNT = 50;
	/**
	 * Special paths read from string resources in initParams. WB_FAVO marks the favourites
	 * listing, whose entries are filtered and displayed differently, and judgeFolderDel refuses to
	 * delete the five FOLDER_ paths.
	 */
	private static String WB_FAVO = null;
	private static String FOLDER_PHOTO = null;
	private static String FOLDER_MUSIC = null;
	private static String FOLDER_MOVIE = null;
	private static String FOLDER_TAPE = null;
	private static String FOLDER_FAVO = null;

	/**
	 * what codes for messages posted through sendMessage. Listener callbacks post these instead of
	 * touching views, and each one is handled by one case in registerHandler's handleMessage.
	 */
	private final int GET_INFOLIST_SUCCESS = 100;
	private final int GET_INFOLIST_FAILED = 101;
	private final int DOWNLOAD_CHOOSED_ITEM_SUCCESS = 102;
	private final int DOWNLOAD_URL_SUCCESS = 103;
	private final int DOWNLOAD_SUCCESS = 104;
	private final int DOWNLOAD_EXCEPTION = 105;
	private final int NEW_FOLER_SUCCESS = 106;
	private final int NEW_FOLER_FAIL = 107;
	private final int NEW_FOLER_DUPLI = 108;
	private final int DELETE_SUCCESS =109;
	private final int THUMBNAIL_SUCCESS = 110;
	private final int SHOW_TOAST = 111;
	private final int SHOW_DLG = 112;
	private final int SHOW_DLG_DEL = 113;
	private final int SHOW_DLG_NO_LIST = 114;
	private final int SHOW_DLG_NOT_WIFI_NET = 115;
	private final int SHOW_DLG_CD = 116;
	private final int SHOW_WIN_DOWNLOADING = 117;
	private final int SHOW_NOT_LOGIN_LAYOUT = 118;
	private final int SHOW_PANDA = 119;
	private final int HIDE_FOOTVIEW = 120;
	private final int SHOW_WB_VOL_AND_FLOW = 121;
	private final int SWITCH_TITLE = 122;
	private final int SWITCH_OP_POP = 123;
	private final int SET_OP_NUM = 124;
    private final int SET_TITLE = 125;

	private View mLoginView;
	private XLPullListView mFileListView;
	private FileListAdapter mFileAdapter;
	/**
	 * Rows on screen. The adapter is given this same list object, so a change here shows after
	 * notifyDataSetChanged. The list is cleared by every getFileList call with offset 0.
	 */
	private List<FileListItem> mFileList = new ArrayList<FileListItem>();
	private InfoList infoList = null;
	/**
	 * Filtered entries gathered across the pages of the current listing; infoListFilter compares
	 * its size with PAGE_COUNT to decide whether to fetch the next page at once.
	 */
	private List<Info> mInfoList = new ArrayList<Info>();
	/**
	 * Wifi send list that sendFiles builds from the checked rows, using share URLs as mUrl; send
	 * hands it to createUploadTask.
	 */
	private List<FilesReqInfo.FileInfo> mFileListWifi = new ArrayList<FilesReqInfo.FileInfo>();
	/**
	 * WBFile of the same checked rows, used by send when the chosen host has no wifi or WB link;
	 * downloadFileForBlueTooth downloads them first.
	 */
	private List<WBFile> mInfoFileListBt = new ArrayList<WBFile>();
	/**
	 * Byte total of the checked files, summed in sendFiles and compared with the 5 MiB limit in
	 * downloadFileForBlueTooth.
	 */
	private int mFileListBtSize = 0;
	/**
	 * Local copies collected by DOWNLOAD_SUCCESS while sending; once its size equals
	 * mSelectedCount, sendWhenDownloadDone uploads them.
	 */
	private List<FilesReqInfo.FileInfo> mFileListBt = new ArrayList<FilesReqInfo.FileInfo>();
	/**
	 * Handles of running WalkBox tasks, kept so they can be cancelled. Setting one to null also
	 * marks it as cancelled: mGetListListener ignores a list when mCdTask is null, and
	 * DOWNLOAD_SUCCESS ignores a file when mDownloadTask is null.
	 */
	private WTask mCdTask = null;
	private WTask mDownloadTask = null;
	/**
	 * Cid of the file shown in the downloading window; sendProgress moves the bar only for
	 * callbacks carrying this cid.
	 */
	private String mDownloadFileCid = null;
	private WTask mDelTask = null;
	private WTask mNewFolderTask = null;
	/**
	 * Root of the disk. Child paths are joined with "/" except under the root, so "/" plus "docs"
	 * gives "/docs" and not "//docs".
	 */
	private String mRootPath = "/";
	private String mCurPath = null;
	/**
	 * Target device for sending. sendFiles sets it to null so that send opens the device picker,
	 * and onActivityResult fills it from the chosen peer id.
	 */
	private HostInfo mHostInfo = null;
	/**
	 * Count of checked rows in mFileList. setItemChecked and setAllSelected keep it in step, and
	 * it is shown in the operation bar and compared with list sizes.
	 */
	private int mSelectedCount = 0;
	private int mEditMode = MODE_NORMAL;

	private String mUserId = null;

	/**
	 * mOffset is the start index of the last page requested for mCurPath, and mTotalNodes is the
	 * total the server reported for it; loadMore, getMoreData and showLoadMore all test mOffset +
	 * PAGE_COUNT < mTotalNodes.
	 */
	private int mOffset = 0;
	private int mTotalNodes = 0;

	private String mPeerId = null;

	private TextView mWbSto;
	private TextView mWbFlow;
	private ProgressBar mWbStoPro;
	private ProgressBar mWbFlowPro;

	/**
	 * Thumbnails keyed by cid. The cache is never cleared here, so it lasts across listings and
	 * getThumbnail skips the request on a hit.
	 */
	private HashMap<String, Drawable> mThumbnailMap = new HashMap<String, Drawable>();
	/**
	 * Maps a favourite's name without suffix to the thumbnail URL of the jpg entry of the same
	 * name; infoListFilter fills it and scaleInfoList reads it.
	 */
	private HashMap<String, String> mFavoMap = new HashMap<String, String>();

	private Button mLoginBtn;
	private Button mRegisterBtn;
	private View mNotLoginView;

	private View mListHeadView;
	private View mCdUp;
	private View mFootView;

	private TextView mLoadMore;

	private View mNothingView;

	private Button mSelectAllBtn;
	private LinearLayout mOpBg;
	private TextView mOpTxt;
	
	private TextView mTitleName;

	private XLDialogNew mDlg;

	private XLPopupWindow mTitlePopWin;

	private XLPopupWindow mDownloadingWin;

	private XLPopupView mOpPop;
	private XLPopupView mToolPop;

	private TextView mDlText;
	private ProgressBar mDlPro;
	private Button mDlCancel;

	private ImageButton mUploadView;
	private ImageButton mNewView;
	private ImageButton mUpListView;
	
	/**
	 * Receives one page of the listing; object is the InfoList and object2 is the path that was
	 * asked for.
	 */
	private WalkBox.WalkboxUIListener mGetListListener = new WalkBox.WalkboxUIListener() {

		@Override
		public void onCompleted(int statusCode, Object object, Object object2) {
			String callPath = (String) object2;

			// Drops replies for a path the user has since left, for example a late reply for "/a"
			// after the user has opened "/b".
			if(mCurPath == null || callPath == null || !mCurPath.equals(callPath)) {
				return;
			}
			
			if (statusCode == 0) {
				// A null mCdTask means the reading dialog or onPause cancelled the listing, so the
				// result is ignored.
				if(mCdTask == null) {
					return;
				}
				infoList = (InfoList) object;
				if(infoList != null) {
					mTotalNodes = infoList.mTotalNodes;
					// An empty folder posts the empty view and a GET_INFOLIST_SUCCESS without a
					// payload, which ends the pull-to-refresh indicator but skips fillList.
					if(mTotalNodes == 0 && mFileList.isEmpty()) {
						sendMessage(SHOW_PANDA, null, -1, -1);
						sendMessage(GET_INFOLIST_SUCCESS, null,-1,-1);
					}
					else if(infoList.mInfoList.size() > 0) {
						if(infoList.mInfoList.get(0) == null)
							return;
						// The path of the first entry stands for the whole page; infoListFilter
						// returns an empty result unless it equals mCurPath.
						String path = infoList.mInfoList.get(0).mPath;
						InfoListRe infoListRe = infoListFilter(
								infoList.mInfoList, path);
						sendMessage(GET_INFOLIST_SUCCESS, infoListRe,-1,-1);
					}
				}
				else {
					sendMessage(SHOW_DLG_NO_LIST, null, -1, -1);
				}
			}
			else {
				// A failed listing still posts GET_INFOLIST_SUCCESS so the refresh indicator
				// stops, and then the status code picks the error reaction.
				sendMessage(GET_INFOLIST_SUCCESS, null,-1,-1);
				judgeErrorCode(statusCode);
			}
		}
	};

	/**
	 * Result of infoListFilter for one page: the entries that survive the filter, the path they
	 * belong to, and pageDone, which is false when another page has already been requested so
	 * fillList keeps the reading dialog open.
	 */
	class InfoListRe {
		List<Info> infoList = new ArrayList<Info>();
		String path = null;
		boolean pageDone = true;

		public InfoListRe() {
		}
	}

	private WalkBox.DownloadListener mDownloadListener = new WalkBox.DownloadListener() {

		@Override
		public void onCompleted(int statusCode, TaskInfo task, Object object) {
			// Status 1001 or 1002 with task state 4 counts as a finished download. A fast one can
			// finish before downloadFile has stored mDownloadTask, so the cancel check is left to
			// the DOWNLOAD_SUCCESS handling on the main thread.
			if(statusCode == 1002 || statusCode == 1001) {
				if(task != null && task.mstatus == TaskInfo.SUCCESS) {
					sendMessage(DOWNLOAD_SUCCESS, task, -1, -1);
				}
			}
			else {
				judgeErrorCode(statusCode);
			}

		}

		@Override
		public void sendProgress(int percent, Object object) {
			String cid = (String)object;
			// Progress is matched by the cid passed as the callback object, so updates for another
			// download do not move this window's bar. This runs on the download thread, so the
			// window is closed by the DOWNLOAD_SUCCESS/DOWNLOAD_EXCEPTION messages, not here.
			if (mDownloadTask != null && mDownloadFileCid.equals(cid)) {
				setDlWinPro(percent);
			}
		}
	};

	/**
	 * object2 is the row list that delWbFiles passed to delFile, returned here so the handler
	 * removes exactly the rows whose delete succeeded.
	 */
	private WalkBox.WalkboxUIListener mDelListener = new WalkBox.WalkboxUIListener() {

		@Override
		public void onCompleted(int statusCode, Object object, Object object2) {
			if(statusCode == 0) {
				List<FileListItem> fileList = (List<FileListItem>)object2;
				sendMessage(DELETE_SUCCESS, fileList, -1, -1);
			}
			else {
				judgeErrorCode(statusCode);
			}
		}
	};

	/**
	 * Last step of making a folder. Only the first commit entry's status is read; object2 is the
	 * folder name passed to mkdir, used in the success toast.
	 */
	private WalkBox.WalkboxUIListener mNewFolderListener = new WalkBox.WalkboxUIListener() {

		@Override
		public void onCompleted(int statusCode, Object object, Object object2) {
			if(statusCode == 0) {
				if(object instanceof CommitList) {
					CommitList commitList = (CommitList)object;
					if(commitList != null && commitList.mCommitList != null && !commitList.mCommitList.isEmpty()){
					int commitStatus = commitList.mCommitList.get(0).mStatus;
					if(commitStatus == 0) {
						sendMessage(NEW_FOLER_SUCCESS,object2,-1,-1);
					}
					else {
						sendMessage(NEW_FOLER_FAIL,null,-1,-1);
					}
					}
				}

			}
			else {
				judgeErrorCode(statusCode);
			}
		}
	};

	/**
	 * First step of making a folder: receives the stat of the new path, which newFolder passes as
	 * object2. A non-empty InfoList means a file or folder with that name exists already;
	 * otherwise mkdir is called.
	 */
	private WalkBox.WalkboxUIListener mDupliListener = new WalkBox.WalkboxUIListener() {

		@Override
		public void onCompleted(int statusCode, Object object, Object object2) {
			if(object2 != null && object2 instanceof String) {
				String newFolderPath = (String)object2;
				String newFolderName = UtilWalkBox.getFileName(newFolderPath);
				if(object instanceof InfoList) {
					InfoList infolist = (InfoList)object;
					if(!infolist.mInfoList.isEmpty()) {
						//重名
						sendMessage(NEW_FOLER_DUPLI, newFolderName, -1, -1);
					}
					else {
						//创建文件夹
						List<String> tmpList = new ArrayList<String>();
						tmpList.add(newFolderPath);
						WalkBox.getInstance().mkdir(tmpList, mNewFolderListener, "NETDISK",newFolderName);
					}
				}
				else {
					//出错
					sendMessage(NEW_FOLER_FAIL, newFolderName, -1, -1);
				}
			}

		}
	};

	/**
	 * Caches the decoded thumbnail by cid and tells the handler which row to refresh.
	 */
	private WBThumbnailHelper.OnGetThumbnailListener mGetThumbnailListener = new WBThumbnailHelper.OnGetThumbnailListener() {

		@Override
		public void onGetThumbnail(int statusCode, String imgPath, Object object) {
			if(statusCode == 1001 || statusCode == 1002) {
				if(object != null && imgPath != null) {
					// The callback object is the list item the thumbnail was requested for, set in
					// getThumbnail.
					FileListItem item = (FileListItem)object;
					Drawable img = Drawable.createFromPath(imgPath);
					if(mFileList != null && img != null) {
						if(item.cid != null && item.cid.length() > 0) {
							if(!mThumbnailMap.containsKey(item.cid)) {
								mThumbnailMap.put(item.cid, img);
							}
							// indexOf compares references, so when the list has been reloaded
							// since the request it returns -1 and no message is posted.
							int offset = mFileList.indexOf(item);
							if(offset >= 0) {
								sendMessage(THUMBNAIL_SUCCESS, null, offset, -1);
							}
						}
					}
				}
			}
		}
	};

	/**
	 * Back is consumed in this order: close the title popup, close the downloading window, leave
	 * edit mode, go up one folder. Only when the user is logged in and none of these applies does
	 * it return false and leave the key to the caller.
	 */
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		if(event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			if(WalkBox.isLogin()) {
				if(mTitlePopWin.isShowing()) {
					dismissTitlePopWin();
					return true;
				}
				else if(mDownloadingWin.isShowing()) {
					dismissDownloadingWin();
					return true;
				}
				else if(mEditMode != MODE_NORMAL){
					switchMode(MODE_NORMAL);
					return true;
				}
				else if (mCurPath != null && !mCurPath.equals(mRootPath)) {
					cdUp();
					return true;
				}
			}
		}
		return false;


	}

	@Override
	public void adaptHeadViewToMyView() {
		initTitle();
	}

	@Override
	public View getView() {
		return super.getView();
	}

	/**
	 * Asks WalkBox for quota and traffic; a successful AccountInfo is posted so the handler fills
	 * the bars in the title popup.
	 */
	private void getWBStorageAndFlow() {
		if(WalkBox.isLogin()) {
			WalkBox.getInstance().getUserStorage(new WalkBox.WalkboxUIListener() {
				@Override
				public void onCompleted(int statusCode, Object object,
						Object object2) {
					if(statusCode == 0 && object != null && object instanceof com.cyvolio.fastpass.wb.account.AccountInfo) {
						sendMessage(SHOW_WB_VOL_AND_FLOW, object, -1, -1);
					}

				}
			});
		}
	}

	/**
	 * In edit mode the up action only returns to normal mode; otherwise it lists the parent
	 * folder, and at the root it hides the up row instead.
	 */
	private void cdUp() {
		if(mEditMode == MODE_NORMAL) {
			if (mCurPath == null) {
				hideCdUp();
			}
			else if (mCurPath.equals(mRootPath)) {
				hideCdUp();
			}
			else {
				getFileList(getParentPath(mCurPath), 0);
			}
		}
		else {
			switchMode(MODE_NORMAL);
		}
	}

	private boolean checkLocalFileExists(String localPath) {
		if(localPath == null) {
			return false;
		}
		return new File(localPath).exists();
	}

	/**
	 * Collects the checked rows. A protected folder stops the whole delete before any local file
	 * is removed, because the local deletes run only after the loop has finished.
	 */
	private void delFiles() {
		List<Info> infoList = new ArrayList<Info>();
		List<FileListItem> fileList = new ArrayList<FileListItem>();
		List<String> localPaths = new ArrayList<String>();
		if (mFileList != null && mFileList.size() > 0) {
			int listNum = mFileList.size();
			for (int i = 0; i < listNum; i++) {
				FileListItem tmpItem = mFileList.get(i);
				if (tmpItem.checked) {
					String localPath = null;
					if(!tmpItem.folder) {
						// The local copy of a file is removed before the server delete is
						// requested, once no protected folder has stopped the delete.
						localPath = UtilWalkBox.getWbFileLocalPath(tmpItem.info.mName,tmpItem.cid);
						localPaths.add(localPath);
					}
					else {
						if(!judgeFolderDel(tmpItem)) {
							return;
						}
					}
					fileList.add(tmpItem);
					infoList.add(tmpItem.info);
				}
			}
			for (int i = 0; i < localPaths.size(); i++) {
				delLocalFile(localPaths.get(i));
			}
			delWbFiles(infoList,fileList);
		}
	}

	/**
	 * Removes the local copy of a file, descending into it when the path is a directory.
	 */
	private void delLocalFile(String localPath) {
		if(localPath != null) {
			File file = new File(localPath);
			if(file.exists()) {
				if(file.isDirectory()) {
					delLocalFolder(file);
				}
				else {
					delSingleLocalFile(file);
				}
			}
		}
	}

	/**
	 * Depth first: every child is removed before the directory itself, because File.delete does
	 * not remove a directory that still has entries. Exceptions from listing are ignored.
	 */
	private void delLocalFolder(File dir) {
		if(dir != null) {
			if(dir.isDirectory()) {
				try{
					if(dir.exists()) {
						File[] files = dir.listFiles();
						for(int i=0;i<files.length;i++) {
							if(files[i].isDirectory()) {
								delLocalFolder(files[i]);
							}
							else {
								delSingleLocalFile(files[i]);
							}
						}
					}
				}catch (Exception e) {
				}
			}
			else {
				delSingleLocalFile(dir);
			}
		   dir.delete();
		}
	}

	/**
	 * Removes the deleted rows by reference. When the list becomes empty, or falls below a page
	 * while more nodes remain, it reloads from offset 0; for example, with 50 rows of 120 and 3
	 * deleted, 47 < 50 and 0 + 50 < 120, so it reloads.
	 */
	private void delSelectedItems(List<FileListItem> fileList) {
		if(fileList != null && fileList.size() > 0) {
			int num = fileList.size();
			for(int i=0; i<num; i++) {
				FileListItem item = fileList.get(i);
				mFileList.remove(item);
			}
			mFileAdapter.updateFileListAdapter(mFileList);
			if(mFileList.isEmpty()) {
				getFileList(mCurPath, 0);
			}
			else if(mFileList.size() < PAGE_COUNT && (mOffset + PAGE_COUNT < mTotalNodes) && mCurPath != null){
				getFileList(mCurPath, 0);
			}
		}
	}

	private void delSingleLocalFile(File file) {
		try{
		if(file != null && file.exists()) {
		   file.delete();
		}
		}catch (Exception e) {
		}
	}

	/**
	 * Shows the cancelable deleting dialog before starting the task, so mDelTask is set by the
	 * time the cancel button can be pressed.
	 */
	private void delWbFiles(List<Info> infoList, List<FileListItem> fileList) {
		showDlgDeleting();
		mDelTask = WalkBox.getInstance().delFile(infoList, mDelListener, "NETDISK",fileList);
	}

	/**
	 * Also sets mDlg to null, so showDlg cannot bring back a dialog that was closed.
	 */
	private void dismissDlg() {
		if (mDlg != null && mDlg.isShowing()) {
			mDlg.dismiss();
			mDlg = null;
		}
	}

	/**
	 * Resets the bar to 0 so the next download starts from an empty bar.
	 */
	private void dismissDownloadingWin() {
		if (mDownloadingWin.isShowing()) {
			setDlWinPro(0);
			mDownloadingWin.dismiss();
		}
	}

	private void dismissTitlePopWin() {
		if(mTitlePopWin.isShowing()) {
			mTitlePopWin.dismiss();
		}
	}

	/**
	 * For modes other than DOWNLOAD_URL it records the cid for progress matching and shows the
	 * window: arg1 0 (normal mode, the file will be opened) selects the reading text, and arg1 -1
	 * (edit mode, the file will be sent) selects the downloading text.
	 */
	private void downloadFile(final WBFile infoFile,WalkBox.DownloadListener listener, int downView, Object object) {
		if (infoFile != null) {
			switch (downView) {
			case DOWNLOAD_URL:
				break;
			case DOWNLOAD_OPEN:
			case DOWNLOAD_DOWN:
			default:
				mDownloadFileCid = infoFile.mCid;
				if(mEditMode == MODE_NORMAL) {
					sendMessage(SHOW_WIN_DOWNLOADING, infoFile, 0, -1);
				}
				else {
					sendMessage(SHOW_WIN_DOWNLOADING, infoFile, -1, -1);
				}
				break;
			}
			// The local file is named cid plus the original suffix, so two files with the same
			// name in different folders do not overwrite each other.
			String path = UtilWalkBox.getWbLocalPath();
			String suffix = UtilWalkBox.getSuffix(infoFile.mName);
			mDownloadTask = WalkBox.getInstance().downloadFile(path,
					infoFile.mCid + suffix, infoFile.mUrl, listener, object);
		}
	}

	/**
	 * Starts one download per selected file; DOWNLOAD_SUCCESS gathers the results into
	 * mFileListBt, which is emptied here first.
	 */
	private void downloadFileForBlueTooth(List<WBFile> infoFileList) {
		if(mFileListBt == null) {
			mFileListBt = new ArrayList<FilesReqInfo.FileInfo>();
		}
		else {
			mFileListBt.clear();
		}
		// 5*1024*1024 is 5,242,880 bytes; a larger selection is refused as a whole with a dialog,
		// and nothing is downloaded.
		if(mFileListBtSize > 5*1024*1024) {
			sendMessage(SHOW_DLG, getResources().getString(R.string.over_size), -1, -1);
		}
		else if(infoFileList != null && infoFileList.size() > 0) {
			int num = infoFileList.size();
			for(int i=0; i<num; i++) {
				beforeDownloadFile(infoFileList.get(i));
			}
		}
	}

	/**
	 * Checks in order: the file is uploaded, a network is present, and the network is not mobile.
	 * On mobile the user is asked first through SHOW_DLG_NOT_WIFI_NET, whose confirm button calls
	 * downloadFile.
	 */
	private void beforeDownloadFile(final WBFile infoFile) {
		if(infoFile != null) {
			if(!infoFile.isUploaded) {
				sendMessage(SHOW_TOAST, getResources().getString(R.string.file_not_exist), -1, -1);
			}
			else if(!WalkBox.isNetAvailable()) {
				sendMessage(SHOW_TOAST, getResources().getString(R.string.no_wifi), -1, -1);
			}
			else if(WalkBox.isMobile()) {
				sendMessage(SHOW_DLG_NOT_WIFI_NET, infoFile, -1, -1);
			}
			else {
				downloadFile(infoFile, mDownloadListener,-1,infoFile.mCid);
			}
		}
	}

	/**
	 * Turns a filtered page into rows on the main thread. Folders get a path-based icon and
	 * fileType 1000. Files are added only when uploaded; in favourites the size column carries the
	 * web URL.
	 */
	private void fillList(InfoListRe infoListRe) {
		if(infoListRe != null && mFileList != null) {
			List<Info> infoList = infoListRe.infoList;
			boolean onePageDone = infoListRe.pageDone;
			String path = infoListRe.path;
			if(!infoList.isEmpty()) {
				int num = infoList.size();
				for(int i=0; i<num; i++) {
					Info info = new Info();
					info = infoList.get(i);
					FileListItem item = new FileListItem();
					item.info = info;
					item.wpath = info.mPath;
					if(info.mType == 2) {
						item.folder = true;
						String newPath;
						// Builds the folder's full path, for example path "/a" with name "b" gives
						// "/a/b", while the root "/" with "b" gives "/b".
						if(info.mPath.equals(mRootPath)) {
							newPath = info.mPath + info.mName;
						}
						else {
							newPath = info.mPath + "/" +info.mName;
						}
						item.fileIconId = getFolderIcon(newPath);
						item.fileType = 1000;
						item.fileSize = Util.convertFileSize(info.mSize,2);
						mFileList.add(item);
					}
					else {
						item.folder = false;
						WBFile infoFile = (WBFile)info;
						item.fileIconId = UtilWalkBox.getFileIcon(info.mName);
						item.fileType = UtilWalkBox.getFileType(info.mName);
						if(path != null && path.equals(WB_FAVO)) {
							// In favourites fileSize holds the web URL instead of a size;
							// openSingleFile parses this field as the Uri to view.
							item.fileSize = infoFile.propsWebUrl;
						}
						else {
							item.fileSize = Util.convertFileSize(info.mSize,2);
						}
						item.sharePath = infoFile.mShareUrl;
						item.cid = infoFile.mCid;
						// getThumbnail runs after the add, so the item is in the list when its
						// thumbnail arrives.
						if(infoFile.isUploaded) {
							mFileList.add(item);
							getThumbnail(infoFile,item);
						}
					}

				}
			}
			// pageDone false means infoListFilter has already asked for the next page, so the
			// reading dialog stays open until that page arrives.
			if(onePageDone) {
				dismissDlg();
				showLoadMore();
				if(mFileList.isEmpty()) {
					sendMessage(SHOW_PANDA, null, -1, -1);
				}
			}
		}
		updateFileList();
	}

	/**
	 * Accepts a folder name only if it does not start with "." or a space and contains none of / \
	 * : * < > |; for example "a:b" and ".x" are rejected and "photos" passes.
	 */
	private boolean filterString(String str) {
		if(str != null && !str.startsWith(".") && !str.startsWith(" ") && !Pattern.compile("[/\\\\:*<>|]").matcher(str).find()) {
			return true;
		}
		else {
			return false;
		}
	}

	/**
	 * Pull-to-refresh reloads the current folder from its first page.
	 */
	private void fresh() {
		if (mCurPath != null) {
			getFileList(mCurPath, 0);
		}
	}

	/**
	 * Cancels the listing, download and delete tasks and drops the handler, so no later result
	 * changes the views.
	 */
	private void finishFileBrowser() {
		cancelTask(mCdTask);
		mCdTask=null;
		cancelTask(mDownloadTask);
		mDownloadTask = null;
		cancelTask(mDelTask);
		mDelTask = null;
		unRegisterHandler();
	}

	private void cancelTask(WTask task) {
		if(task != null) {
			task.cancel();
		}
	}

	/**
	 * A negative offset is treated as 0. Offset 0 starts a new listing: it sets the title, shows
	 * the reading dialog and clears both lists and the selection count. A later offset appends to
	 * what is shown. The request goes out only when the stored login result is 0.
	 */
	private void getFileList(String pathName, int offset) {
		if(pathName != null) {
			hideFootView();
			if(offset >= 0) {
				mOffset = offset;
			}
			else {
				mOffset = 0;
			}
			infoList = null;
			mCurPath = pathName;
			if (mOffset == 0) {
				sendMessage(SET_TITLE, null, -1, -1);
				sendMessage(SHOW_DLG_CD, null, -1, -1);
				if (mInfoList == null) {
					mInfoList = new ArrayList<Info>();
				}
				else {
					mInfoList.clear();
				}
				if (mFileList == null) {
					mFileList = new ArrayList<FileListItem>();
				}
				else {
					mFileList.clear();
				}

				mSelectedCount = 0;

				updateFileList();
			}

			UserInfo rsp = WalkBox.getUserInfo();
			if(rsp != null && rsp.mLoginResult == 0) {
				mCdTask = WalkBox.getInstance().getFileList(pathName, mOffset, PAGE_COUNT, mGetListListener, "NETDISK");
				UtilAndroid.log(TAG, "getFileList path="+pathName + "start="+offset);
			}
		}
	}

	/**
	 * Returns wb_img_folder only for the photo folder path and wb_normal_folder for every other
	 * path.
	 */
	private int getFolderIcon(String path) {
		int result = R.drawable.wb_normal_folder;
		if(path != null) {
			if(path.equals(FOLDER_PHOTO)) {
				result = R.drawable.wb_img_folder;
			}
			else if(path.equals(FOLDER_MOVIE)) {
			}
			else if(path.equals(FOLDER_MUSIC)) {
			}
		}
		return result;
	}

	/**
	 * Asks for the next page while fewer than PAGE_COUNT filtered entries have been gathered and
	 * more nodes remain, so a page that is mostly hidden or non-uploaded entries still fills the
	 * screen.
	 */
	private void getMoreData() {
		if(mInfoList.size() < PAGE_COUNT && (mOffset + PAGE_COUNT < mTotalNodes)) {
			mOffset += PAGE_COUNT;
			getFileList(mCurPath, mOffset);
		}
	}

	/**
	 * Cuts at the last "/": "/a/b" gives "/a", and "/a" gives "" which becomes "/".
	 */
	private String getParentPath(String path) {
		if (path == null) {
			path = null;
		}
		else {
			if (path == mRootPath) {
				path = mRootPath;
			}
			else {
				int index = path.lastIndexOf("/");
				path = path.substring(0, index);
				if (path.length() == 0) {
					path = "/";
				}
			}
		}
		return path;
	}

	/**
	 * Uses a cached drawable at once when the cid has one; otherwise it asks WBThumbnailHelper,
	 * created with 72, passing the row as the callback object so mGetThumbnailListener can find it
	 * again.
	 */
	private void getThumbnail(WBFile infoFile,FileListItem item) {
		if(infoFile != null && infoFile.mThumbnailUrl != null && item != null) {
			UtilAndroid.log(TAG, "getThumbnail infoFile.mThumbnailUrl="+infoFile.mThumbnailUrl);
			if(item.cid.length()>0) {
				if(mThumbnailMap.get(item.cid) == null) {
					WBThumbnailHelper helper = new WBThumbnailHelper(72, mGetThumbnailListener);
					helper.getThumbnail(infoFile.mThumbnailUrl, infoFile.mCid, item);
				}
				else {
					item.img = mThumbnailMap.get(item.cid);
				}
			}
		}
	}

	/**
	 * Shows the last path segment, for example "/docs/work" gives "work"; at the root or when
	 * logged out it shows the wb_fb string.
	 */
	private String getTitle(String path) {
		String title = getString(R.string.wb_fb);
		if(WalkBox.isLogin() && path != null && !path.equals(mRootPath)) {
			title = path.substring(path.lastIndexOf("/")+1, path.length());
		}
		return title;
	}

	private void getUploadList() {
		WBTaskInfo taskInfo;
		List<WBTaskInfo> wbTaskList = UploadTaskManager.getInstance().getTaskList();
		int number = wbTaskList.size();
		for (int i = 0; i < number; i++) {
			taskInfo = wbTaskList.get(i);
			if (taskInfo.mstatus != TaskInfo.WAITING) {
			}
		}
	}

	/**
	 * Decrypts the stored user name bytes with Configs.AES_KEY_128 and appends a fixed suffix;
	 * returns null when logged out or when nothing is stored as bytes.
	 */
	private String getUserName() {
		String username = null;
		if(WalkBox.isLogin()) {
			Object username_obj = PreferenceHelper.getObject(getApplicationContext(), "username", null);
			if(username_obj instanceof byte[]) {
				byte[] username_bytes = (byte[]) username_obj;
				username = new String(Util.aesDecrypt(username_bytes, Configs.AES_KEY_128));
			}
			if(username != null && !username.equals("")) {
				username = username + "的网盘";
			}
		}
		return username;
	}

	private void hideCdUp() {
		mCdUp.setVisibility(View.GONE);
	}

	private void hideLoadMore() {
		mLoadMore.setVisibility(View.GONE);
	}

	private void hideOpPop() {
		if(mOpPop.isShowing()) {
			mOpPop.dismiss();
		}
	}

	private void hidePanda() {
		mNothingView.setVisibility(View.GONE);
	}

	private void hideFootView() {
		hideLoadMore();
		hidePanda();
	}

	private void hideToolPop() {
		if(mToolPop.isShowing()) {
			mToolPop.dismiss();
		}
	}

	/**
	 * Runs in the listing callback before the handler step. For favourites it first removes the
	 * jpg entries and records their thumbnail URLs by name, then scaleInfoList keeps the visible
	 * entries, and it requests another page when fewer than PAGE_COUNT have been gathered.
	 */
	private InfoListRe infoListFilter(List<Info> infoList, String path) {
		InfoListRe infoListRe = new InfoListRe();
		if(infoList != null && path != null && path.equals(mCurPath)) {
			if(path.equals(WB_FAVO)) {
				int num = infoList.size();
				for(int i=0; i<num; i++) {
					Info tmpInfo = infoList.get(i);
					if(tmpInfo.mType != 2) {
						WBFile infoFile = (WBFile) tmpInfo;
						if(UtilWalkBox.getPureSuffix(infoFile.mName).equals("jpg")) {
							// jpg entries provide the thumbnails of the favourites with the same name
							String name = UtilWalkBox.getPureFileName(infoFile.mName);
							mFavoMap.put(name, infoFile.mThumbnailUrl);
							// Removing while iterating shifts the later entries left, so i is
							// stepped back and num re-read; with [x.jpg, y.mp3], removing index 0
							// gives i = -1, and the loop then reads y.mp3 at index 0.
							infoList.remove(i);
							i--;
							num = infoList.size();
						}
					}
				}
				scaleInfoList(infoList, path, infoListRe);
			}
			else {
				scaleInfoList(infoList, path, infoListRe);
			}
			// With 120 nodes and 45 entries kept from the first page, 45 < 50 and 0 + 50 < 120, so
			// the page at offset 50 is requested at once and this result is marked unfinished.
			if(mInfoList.size() < PAGE_COUNT && (mOffset + PAGE_COUNT < mTotalNodes)) {
				getMoreData();
				infoListRe.pageDone = false;
			}
			else {
				infoListRe.pageDone = true;
			}
		}
		return infoListRe;
	}

	/**
	 * Rebuilds the folder's full path the same way fillList does and refuses, with a dialog, any
	 * of the five special folders; files and other folders return true.
	 */
	private boolean judgeFolderDel(FileListItem item) {
		if(item == null) {
			return false;
		}
		else {
			if(item.folder) {
				String folderPath;
			if(item.info.mPath.equals(mRootPath)) {
				folderPath = item.info.mPath + item.info.mName;
			}
			else {
				folderPath = item.info.mPath + "/" +item.info.mName;
			}
			if(folderPath.equals(FOLDER_PHOTO)) {
				showSimpleDlg(getResources().getString(R.string.canot_del_photo_folder));
				return false;
			}
			else if(folderPath.equals(FOLDER_MOVIE)) {
				showSimpleDlg(getResources().getString(R.string.canot_del_movie_folder));
				return false;
			}
			else if(folderPath.equals(FOLDER_MUSIC)) {
				showSimpleDlg(getResources().getString(R.string.canot_del_music_folder));
				return false;
			}
			else if (folderPath.equals(FOLDER_TAPE)) {
				showSimpleDlg(getResources().getString(R.string.wb_no_del_tape));
				return false;
			}
			else if (folderPath.equals(FOLDER_FAVO)) {
				showSimpleDlg(getResources().getString(R.string.wb_no_del_favo));
				return false;
			}
		}
		}
		return true;
	}

	private void loadMore() {
		// Example with PAGE_COUNT 50 and 120 nodes: at offset 0, 50 < 120, so offset becomes 50;
		// at 50, 100 < 120, so 100; at 100, 150 < 120 fails and no further page is requested.
		if((mOffset + PAGE_COUNT) < mTotalNodes) {
			mOffset += PAGE_COUNT;
			getFileList(mCurPath, mOffset);
		}
	}

	/**
	 * Builds the new path under mCurPath and asks statWBFile for it first, so an existing name is
	 * reported by mDupliListener instead of calling mkdir.
	 */
	private void newFolder(String folderName) {
		if(folderName != null && folderName.length() > 0 && mCurPath != null) {
			if(filterString(folderName)) {
				String newFolderPath;
				if(mCurPath.equals(mRootPath)) {
					newFolderPath = mRootPath + folderName;
				}
				else {
					newFolderPath = mCurPath + "/" + folderName;
				}

				List<String> tmpList = new ArrayList<String>();
				tmpList.add(newFolderPath);
				WalkBox.getInstance().statWBFile(tmpList, mDupliListener, newFolderPath);
			}
			else {
				Toast.makeText(mActivityR, R.string.wb_wrong_folder_name, Toast.LENGTH_SHORT).show();
			}
		}
		else {
			Toast.makeText(mActivityR, R.string.wb_null_folder_name, Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * The cancel button cancels the download and sets mDownloadTask to null, so a DOWNLOAD_SUCCESS
	 * that arrives later neither opens nor collects the file.
	 */
	private void initDownloadingWin() {
		RelativeLayout layout = (RelativeLayout) LayoutInflater.from(mActivityR).inflate(R.layout.wbfile_open_buffer, null);
		mDownloadingWin = new XLPopupWindow(mActivityR, layout,Gravity.CENTER);
		mDlText = (TextView) layout.findViewById(R.id.buffer_text);
		mDlPro = (ProgressBar) layout.findViewById(R.id.buffer_prog);
		mDlCancel = (Button) layout.findViewById(R.id.buffer_cancel_btn);
		mDlCancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				cancelTask(mDownloadTask);
				mDownloadTask = null;
				dismissDownloadingWin();
			}
		});
		// Not focusable but closes on outside touches; the empty BitmapDrawable background gives
		// PopupWindow the background it needs to dismiss on outside touches.
		mDownloadingWin.setFocusable(false);
        mDownloadingWin.setOutsideTouchable(true);
        mDownloadingWin.setBackgroundDrawable(new BitmapDrawable());
	}

	/**
	 * The list gets one header view (the up row) and one footer view (load more plus the empty
	 * view); the click listener depends on how many header positions these add.
	 */
	private void initListView() {
		mFileListView = (XLPullListView) mWBContainer.findViewById(R.id.wb_fb_list);
		mFileListView.setOnItemClickListener(mClickListener);
		mFileListView.setOnRefreshListener(new XLPullListView.OnRefreshListener(){
			@Override
			public void onRefresh() {
				fresh();
			}});

		mListHeadView = mInflater.inflate(R.layout.wb_fb_cdup2, null);
		mFileListView.addHeaderView(mListHeadView);
		mCdUp = mListHeadView.findViewById(R.id.wb_fb_cdup_layout);
		mCdUp.setOnClickListener(mBtnListener);
		hideCdUp();

		mFootView = mInflater.inflate(R.layout.wb_fb_load_more2, null);
		mFileListView.addFooterView(mFootView);
		mLoadMore = (TextView) mFootView.findViewById(R.id.wb_fb_load_more_txt);
		mLoadMore.setOnClickListener(mBtnListener);
		hideLoadMore();

		mNothingView = mFootView.findViewById(R.id.wb_fb_panda_layout);
		hidePanda();

		mFileAdapter = new FileListAdapter(mActivityR, mFileList);
		mFileListView.setAdapter(mFileAdapter);
		mFileListView.enablePullToRefresh(true);
	}

	private void initNotLoginLayout() {
		mLoginBtn = (Button) mWBContainer.findViewById(R.id.wb_guide_btn_login);
		mLoginBtn.setOnClickListener(mBtnListener);

		mRegisterBtn = (Button) mWBContainer.findViewById(R.id.wb_guide_btn_register);
		mRegisterBtn.setOnClickListener(mBtnListener);
	}

	/**
	 * The head right button is disabled when tapped and re-enabled only when the operation bar's
	 * animation ends in edit mode, so a second tap cannot start another switch in the middle of an
	 * animation.
	 */
	private void initOpPop() {
		mOpPop = (XLPopupView) mWBContainer.findViewById(R.id.wb_fb_op_pop);
		mOpPop.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {

			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}

			@Override
			public void onAnimationEnd(Animation animation) {
				if(mEditMode != MODE_NORMAL) {
					mHeadView.setHeadRightTVEnabled(true);
				}
			}
		});
		mSelectAllBtn = (Button) mWBContainer.findViewById(R.id.wb_fb_select_all_btn);
		mOpBg = (LinearLayout) mWBContainer.findViewById(R.id.wb_fb_op_bg);
		mOpTxt = (TextView) mWBContainer.findViewById(R.id.wb_fb_op_txt);
		mSelectAllBtn.setOnClickListener(mBtnListener);
		mOpBg.setOnClickListener(mBtnListener);
		mOpTxt.setEnabled(false);
	}

	/**
	 * Must run before any listing, since fillList, judgeFolderDel and infoListFilter compare paths
	 * with these statics. The argument "jumpToUploadList" opens the upload list screen at once.
	 */
	private void initParams() {
		WB_FAVO = getString(R.string.wb_favo);
		FOLDER_PHOTO = getString(R.string.wb_folder_photo);
		FOLDER_MUSIC = getString(R.string.wb_folder_music);
		FOLDER_MOVIE = getString(R.string.wb_folder_movie);
		FOLDER_TAPE = getString(R.string.wb_folder_tape);
		FOLDER_FAVO = getString(R.string.wb_folder_favo);

		mPeerId = UtilAndroid.getPeerId(mActivityR);
		Bundle bundle = getArguments();
		if(bundle != null) {
			if(bundle.getBoolean("jumpToUploadList")) {
				Intent intent = new Intent();
				intent.setClass(mActivityR, WBUploadListActivity.class);
				startActivity(intent);
			}
		}
	}

	/**
	 * Sets up the normal-mode title bar: panel button, delete button, transport button and a title
	 * that opens the account popup.
	 */
	private void initTitle() {
		mHeadView.setHeadLeftTVVisibility(View.VISIBLE);
		mHeadView.setHeadLeftTVBackgroundResource(R.drawable.panel_selector);
		mHeadView.setHeadRightTVVisibility(View.VISIBLE);
		mHeadView.setHeadRightTVBackgroundResource(R.drawable.btn_del_selector);
		mHeadView.setHeadRightTVOnClickListener(mBtnListener);
		mHeadView.setHeadRightTV2Visibility(View.VISIBLE);
		mHeadView.setHeadRightTV2BackgroundResource(R.drawable.general_btn_transport_selector);
		mHeadView.setHeadRightTV2OnClickListener(mBtnListener);
		mHeadView.setCenterTitleVisibility(View.VISIBLE);
		String title = getTitle(mCurPath);
		mHeadView.setCenterTitleText(title);
		mHeadView.setCenterTitleOnClickListener(mBtnListener);
		mHeadView.setCenterViewOnClickListener(mBtnListener);
	}

	/**
	 * Account popup under the title bar: user name with storage and traffic bars, filled by
	 * showTitlePopWindow and SHOW_WB_VOL_AND_FLOW.
	 */
	private void initTitlePopWindow() {
		RelativeLayout container_float = (RelativeLayout) mInflater.inflate(R.layout.wb_fb_float_window, null);
		mTitlePopWin = new XLPopupWindow(mActivityR, container_float);
		mTitleName = (TextView) container_float.findViewById(R.id.fw_title_name);
		mWbFlow = (TextView) container_float.findViewById(R.id.fw_flow_num);
		mWbFlowPro = (ProgressBar) container_float.findViewById(R.id.fw_flow_pro);
		mWbFlowPro.setProgress(0);
		mWbSto = (TextView) container_float.findViewById(R.id.fw_sto_num);
		mWbStoPro = (ProgressBar) container_float.findViewById(R.id.fw_sto_pro);
		mWbStoPro.setProgress(0);
		mTitlePopWin.setFocusable(false);
        mTitlePopWin.setOutsideTouchable(true);
        mTitlePopWin.setBackgroundDrawable(new BitmapDrawable());

	}

	/**
	 * Bottom tool bar for upload, new folder and upload list; its animation end re-enables the
	 * head right button in normal mode, the counterpart of initOpPop.
	 */
	private void initToolPop() {
		mToolPop = (XLPopupView) mWBContainer.findViewById(R.id.wb_fb_tool_pop);
		mToolPop.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {

			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}

			@Override
			public void onAnimationEnd(Animation animation) {
				if(mEditMode == MODE_NORMAL) {
					mHeadView.setHeadRightTVEnabled(true);
				}
			}
		});
		mUploadView = (ImageButton) mWBContainer.findViewById(R.id.wb_fb_upload_btn);
		mNewView = (ImageButton) mWBContainer.findViewById(R.id.wb_fb_new_btn);
		mUpListView = (ImageButton) mWBContainer.findViewById(R.id.wb_fb_list_btn);
		mUploadView.setOnClickListener(mBtnListener);
		mNewView.setOnClickListener(mBtnListener);
		mUpListView.setOnClickListener(mBtnListener);
	}

	/**
	 * Both layouts start hidden; onResume shows one of them after checking the network and login
	 * state.
	 */
	private void initView() {
		mLoginView = mWBContainer.findViewById(R.id.wb_fb_login_layout);
		mLoginView.setVisibility(View.GONE);
		mNotLoginView = mWBContainer.findViewById(R.id.wb_fb_not_login_layout);
		mNotLoginView.setVisibility(View.GONE);
		initNotLoginLayout();
		initTitlePopWindow();
		initToolPop();
		initOpPop();
		initListView();
		initDownloadingWin();
	}

	/**
	 * Maps a failed status to a reaction: 1003 fails the download, 403 shows the logged-out
	 * layout, 404 lists the parent folder with a toast, 10012 offers a retry dialog, and anything
	 * else reports a missing network when there is none.
	 */
	private void judgeErrorCode(int statusCode) {
		if (mHandler == null) {
			return;
		}
		if (statusCode == 1003) {
			sendMessage(DOWNLOAD_EXCEPTION, null, -1, -1);
		}
		else if (statusCode == 403) {
			sendMessage(SHOW_NOT_LOGIN_LAYOUT, null, -1, -1);
		}
		else if(statusCode == 403) {
			sendMessage(SHOW_DLG_NO_LIST,null,-1,-1);
		}
		else if (statusCode == 404) {
			sendMessage(SHOW_TOAST, getResources().getString(R.string.path_not_exist), -1, -1);
			getFileList(getParentPath(mCurPath), 0);
		}
		else if(statusCode == 10012) {
			sendMessage(SHOW_DLG_NO_LIST, null, -1, -1);
		}
		else if(!WalkBox.isNetAvailable()){
			sendMessage(SHOW_TOAST, getResources().getString(R.string.no_wifi), -1, -1);
		}
	}

	/**
	 * Folders are opened by computing the child path from the item and listing it from offset 0;
	 * files go to openSingleFile.
	 */
	private void openFile(FileListItem item) {
		if (item != null && item.info.mPath != null) {
			if (item.folder) {
				if(mCurPath.equals(mRootPath)) {
					mCurPath = item.info.mPath + item.info.mName;
				}
				else {
					mCurPath = item.info.mPath + "/" + item.info.mName;
				}
				getFileList(mCurPath, 0);
			}
			else {
				openSingleFile(item);
			}
		}
	}

	/**
	 * Favourites open the URL kept in fileSize in a viewer app. Other files open their local copy
	 * at getWbFileLocalPath(name, cid) when it exists and are downloaded first when it does not.
	 */
	private void openSingleFile(FileListItem item) {
		if(item != null && item.fileType != 1000) {
			WBFile infoFile = (WBFile)item.info;
			if(item.info.mPath != null && item.info.mPath.equals(WB_FAVO)) {
				try{
				if(item.fileSize != null) {
					Uri uri = Uri.parse(item.fileSize);
					Intent intent = new Intent(Intent.ACTION_VIEW, uri);
					startActivity(intent);
				}
				}catch (Exception e) {
					UtilAndroid.log(TAG, "openSingleFile open url error="+e.getMessage());
				}
			}
			else {
				String fileName = infoFile.mName;
				String localPath = UtilWalkBox.getWbFileLocalPath(fileName,infoFile.mCid);
				if(localPath != null) {
					File file = new File(localPath);
					if (file.exists()) {
						UtilWalkBox.openLocalFile(file, mActivityR);
					}
					else {
						beforeDownloadFile(infoFile);
					}
				}
			}
		}
	}

	/**
	 * Returns null when the file is missing or reading throws.
	 */
	private String parseUrl(File file) {
		String url = null;
		if(file.exists()) {
			try {
				BufferedReader reader = new BufferedReader(new FileReader(file));
				int lineNum = 0;
				while(reader.readLine() != null && lineNum < 2) {
					String line = reader.readLine();
					lineNum++;
					if(lineNum == 1 && line != null) {
						url = line.substring(line.lastIndexOf("=") + 1, line.length());
					}
				}
			}
			catch (Exception e) {
				UtilAndroid.log(TAG, "parse url exception" + e.getMessage());
			}
		}
		return url;
	}

	/**
	 * Handler is created only when null. All view changes from listener callbacks pass through
	 * here, and each case reads msg.obj with the type its sender put there.
	 */
	private void registerHandler() {
		if (mHandler == null) {
			mHandler = new Handler() {
				@Override
				public void handleMessage(Message msg) {
					switch (msg.what) {
					case GET_INFOLIST_SUCCESS:
						mFileListView.onRefreshComplete();
						if(msg.obj instanceof InfoListRe) {
							InfoListRe infoListRe = (InfoListRe)msg.obj;
							fillList(infoListRe);
						}
						break;

					case DOWNLOAD_URL_SUCCESS:
						mFileAdapter.notifyDataSetChanged();
						break;

					case DOWNLOAD_SUCCESS:
						dismissDownloadingWin();
						// A null mDownloadTask means the download was cancelled or the fragment
						// paused, so the finished file is ignored.
						if (mDownloadTask != null) {
							TaskInfo taskInfo = (TaskInfo)msg.obj;
							String localPath = taskInfo.mfileLocPath + "/" + taskInfo.mfileName;
							File file = new File(localPath);
							if (mEditMode == MODE_NORMAL) {
								UtilWalkBox.openLocalFile(localPath,
										mActivityR);
							}
							else if (file.exists() && mDownloadTask != null) {
								FilesReqInfo.FileInfo info = new FilesReqInfo.FileInfo();
								info.mName = taskInfo.mfileName;
								info.mUrl = localPath;
								info.mFileSize = taskInfo.mfileSize;
								info.mCatolog = "OTHER";
								mFileListBt.add(info);
								// Uploads only when every selected file has arrived; for example,
								// with 3 selected, the third DOWNLOAD_SUCCESS triggers
								// sendWhenDownloadDone.
								if(mSelectedCount > 0 && mFileListBt.size() == mSelectedCount)
								sendWhenDownloadDone();
							}
						}
						break;

					case DOWNLOAD_EXCEPTION:
						dismissDownloadingWin();
						showSimpleDlg(getResources().getString(R.string.fail_download_file));
						break;

					case NEW_FOLER_SUCCESS:
						if(msg.obj != null && msg.obj instanceof String) {
							String newFolderName = (String)msg.obj;
							String newFolderNameSuc = getString(R.string.wb_new_folder_suc, newFolderName);
							Toast.makeText(mActivityR, newFolderNameSuc, Toast.LENGTH_SHORT).show();
							if(mCurPath != null) {
								getFileList(mCurPath, 0);
							}
						}
						break;

					case NEW_FOLER_FAIL:
						Toast.makeText(mActivityR, R.string.wb_new_folder_fail, Toast.LENGTH_SHORT).show();
						break;

					case NEW_FOLER_DUPLI:
						if(msg.obj instanceof String) {
							String newFolderName = (String)msg.obj;
							String newFolderNameDupli = getString(R.string.wb_new_folder_dupli, newFolderName);
							Toast.makeText(mActivityR, newFolderNameDupli, Toast.LENGTH_SHORT).show();
						}
						break;

					case DELETE_SUCCESS:
						dismissDlg();
						if(mEditMode != MODE_NORMAL) {
							switchMode(MODE_NORMAL);
						}
						List<FileListItem> fileList = (List<FileListItem>)msg.obj;
						delSelectedItems(fileList);
						break;

					case THUMBNAIL_SUCCESS:
						int offset = msg.arg1;
						// The offset was taken when the thumbnail arrived, so its size is checked
						// again before use and the cache entry is read back by cid.
						if(mFileList != null && mFileList.size() > offset) {
							FileListItem item = mFileList.get(offset);
							if(item.cid != null && item.cid.length() > 0) {
								if(mThumbnailMap.containsKey(item.cid)) {
									Drawable tmpImg = mThumbnailMap.get(item.cid);
									if(tmpImg != null) {
										item.img = tmpImg;
										mFileAdapter.notifyDataSetChanged();
									}
								}
							}
						}
						break;

					case SHOW_TOAST:
						if(msg.obj instanceof String) {
							String text = (String)msg.obj;
							showToast(text);
						}
						break;

					case SHOW_DLG:
						String text = (String)msg.obj;
						showSimpleDlg(text);
						break;

					case SHOW_DLG_DEL:
						 showDlgDel();
						break;

					case SHOW_DLG_NO_LIST:
						showDlgNoList();
						break;
					case SHOW_DLG_NOT_WIFI_NET:
						WBFile infoFile = (WBFile)msg.obj;
						showDlgNotWifi(infoFile);
						break;

					case SHOW_DLG_CD :
						showDlgCd();
						break;

					case SHOW_WIN_DOWNLOADING:
						WBFile file = (WBFile)msg.obj;
						if(msg.arg1 == 0) {
						showWinDownloading(file,getResources().getString(R.string.reading_the_file));
						}
						else {
							showWinDownloading(file,getResources().getString(R.string.downloading_the_file));
						}
						break;

					case SHOW_NOT_LOGIN_LAYOUT:
						showNotLoginLayout();
						break;

					case SHOW_PANDA:
						dismissDlg();
						if(mFileList.isEmpty()) {
							mLoadMore.setVisibility(View.GONE);
							showPanda();
						}
						break;

					case HIDE_FOOTVIEW:
						hideFootView();
						break;
					case SHOW_WB_VOL_AND_FLOW:
						AccountInfo info = (AccountInfo)msg.obj;
						if(info != null) {
							long usedVol = info.mUsedSpace;
							long totalVol = info.mTotalSpace;
							String volBefore = Util.convertFileSize(usedVol, 2);
							String volAfter = Util.convertFileSize(totalVol, 2);
							String volText = volBefore + "/" + volAfter;
							mWbSto.setText(volText);
							// Percentages are truncated: 3 GB used of 10 GB gives 0.3 * 100 = 30.
							int volPro = (int)((double)usedVol / (double)totalVol * 100);
							mWbStoPro.setProgress(volPro);
							long usedFlow = info.mUsedBandwidth;
							long totalFlow = info.mTotalBandwidth;
							String flowBefore = Util.convertFileSize(usedFlow, 2);
							String flowAfter = Util.convertFileSize(totalFlow, 2);
							String flowText = flowBefore + "/" + flowAfter;
							mWbFlow.setText(flowText);
							int flowPro = (int)((double)usedFlow / (double)totalFlow * 100);
							mWbFlowPro.setProgress(flowPro);
						}
						break;
					case SWITCH_TITLE:
						switchTitle();
						break;
					case SWITCH_OP_POP:
						switchOpPop();
						break;
					case SET_OP_NUM:
						setOpNum();
						break;
					case SET_TITLE:
						setTitle();
						break;
					default:
						break;
					}
				}
			};
		}
	}

	/**
	 * Keeps folders whose name does not start with "." and files that are uploaded, adding each to
	 * both the page result and mInfoList. In favourites it drops jpg entries and gives each other
	 * entry the thumbnail URL recorded for its name.
	 */
	private void scaleInfoList(List<Info> infoList, String path,InfoListRe infoListRe) {
		if (infoList == null || path == null || infoListRe == null) {
			return;
		}
		infoListRe.path = path;
		int num = infoList.size();
		WBFile infoFile;
		for (int i = 0; i < num; i++) {
			Info tmpInfo = infoList.get(i);
			if(tmpInfo.mType == 2) {
				if(!tmpInfo.mName.startsWith(".")) {
				infoListRe.infoList.add(infoList.get(i));
				mInfoList.add(infoList.get(i));
				}
			} else {
				infoFile = (WBFile) tmpInfo;
				if(path.equals(WB_FAVO)) {
					String suffix = UtilWalkBox.getPureSuffix(infoFile.mName);
					String name = UtilWalkBox.getPureFileName(infoFile.mName);
					if(!suffix.equals("jpg")) {
						if(infoFile.isUploaded) {
							infoListRe.infoList.add(infoList.get(i));
							mInfoList.add(infoList.get(i));
						}
						infoFile.mThumbnailUrl = mFavoMap.get(name);
					}
				}
				else {
					if(infoFile.isUploaded) {
						infoListRe.infoList.add(infoList.get(i));
						mInfoList.add(infoList.get(i));
					}
				}
			}
		}
	}

    /**
     * With no host it opens the device picker, whose result calls send again through
     * onActivityResult. With a host that has a wifi or WB link it queues the share URLs as upload
     * type 2 and opens the conversation; otherwise it downloads the files first.
     */
    private void send() {
        if (mHostInfo == null) {
            Intent intent = new Intent(mActivityR, DeviceFragmentActivity.class);
            if(mFileListWifi != null) {
            intent.putExtra("send_number", mFileListWifi.size());
            }
            intent.putExtra("send_anim", true);
            startActivityForResult(intent, REQUESTCODE_SELECT_DEVICE);
        } else {
            Intent intent = new Intent(mActivityR, TransportConversationActivity.class);
            UtilUI.intentSetHostInfo(intent, mHostInfo);
            if(mHostInfo.canWifiLink() || mHostInfo.canWBTranLink()){
              if(mFileListWifi != null && mFileListWifi.size() > 0) {
            	  FBTaskManager.getInstance().createUploadTask(mHostInfo, mFileListWifi, 2);
                  // Cleared before opening the conversation, so the next send starts from the
                  // device picker again.
                  mHostInfo = null;
                  startActivity(intent);
              }
              if(mEditMode != MODE_NORMAL) {
            	  switchMode(MODE_NORMAL);
              }
            }
            else {
            	if(mInfoFileListBt != null && mInfoFileListBt.size() > 0) {
            		downloadFileForBlueTooth(mInfoFileListBt);
            	}
            }
        }
    }

	/**
	 * Builds both send lists from the checked rows. A checked folder stops the scan and cancels
	 * the send with a toast; checked favourites are skipped with a toast while the other files are
	 * still sent.
	 */
	private void sendFiles() {
		boolean favoStat = false;
		boolean fileAvailable = true;
		if (mFileList != null && mFileList.size() > 0) {
			mFileListWifi.clear();
			mInfoFileListBt.clear();
			mFileListBtSize = 0;
			if (mSelectedCount > 0) {
				int listNum = mFileList.size();
				for (int i = 0; i < listNum; i++) {
					FileListItem tmpItem = mFileList.get(i);
					if (tmpItem.checked) {
						if(tmpItem.folder) {
							fileAvailable = false;
							break;
						}
						if(tmpItem.info.mPath.equals(WB_FAVO)) {
							favoStat = true;
							continue;
						}
						FilesReqInfo.FileInfo fileInfo = new FilesReqInfo.FileInfo();
						fileInfo.mName = tmpItem.info.mName;
						fileInfo.mFileSize = tmpItem.info.mSize;
						// Running byte total, stored as int, tested against the 5 MiB limit in
						// downloadFileForBlueTooth.
						mFileListBtSize = (int)(mFileListBtSize + fileInfo.mFileSize);
						fileInfo.mCatolog = UtilWalkBox
								.getFileCatalog(tmpItem.info.mName);
						fileInfo.mUrl = mFileList.get(i).sharePath;
						fileInfo.mWpath = mFileList.get(i).wpath;
						mFileListWifi.add(fileInfo);
						WBFile wbFile = (WBFile)mFileList.get(i).info;
						mInfoFileListBt.add(wbFile);
					}
				}
				if(favoStat) {
					sendMessage(SHOW_TOAST, getString(R.string.wb_cannot_send_favo), -1, -1);
				}
				if(fileAvailable) {
				   if(mFileListWifi != null && mFileListWifi.size() > 0) {
					   mHostInfo = null;
					   send();
				   }
				}
				else {
					sendMessage(SHOW_TOAST, getString(R.string.canot_send_folder), -1, -1);
				}
			}
		}
	}

	/**
	 * obj is set only when object is non-null, so handlers that test msg.obj with instanceof get
	 * null for payload-free messages.
	 */
	private void sendMessage(int command, Object object, int arg1, int arg2) {
		if(mHandler != null) {
			Message message = mHandler.obtainMessage();
			message.what = command;
			if(object != null) {
				message.obj = object;
			}
			message.arg1 = arg1;
			message.arg2 = arg2;
			mHandler.sendMessage(message);
		}
	}

	/**
	 * Upload of the downloaded local files as type 0 through the peer id of the host's BT MAC; it
	 * needs a host with canBTLink and does nothing otherwise.
	 */
	private void sendWhenDownloadDone(){
		if (mHostInfo != null) {
			Intent intent = new Intent(mActivityR,
					TransportConversationActivity.class);
			if (mHostInfo.canBTLink()) {
				intent.putExtra("peerid", mHostInfo.getPeerIdOfBtMac());
				if (mFileListBt != null && mFileListBt.size() > 0) {
					FBTaskManager.getInstance().createUploadTask(mHostInfo,
							mFileListBt, 0);
					mHostInfo = null;
					startActivity(intent);
				}
				if (mEditMode != MODE_NORMAL) {
					switchMode(MODE_NORMAL);
				}
			}
		}
	}

	/**
	 * Sets every row's check and makes mSelectedCount equal the list size or 0, then refreshes the
	 * bar count and the rows.
	 */
	private void setAllSelected(boolean selected) {
		if (mFileList != null) {
			int num = mFileList.size();
			if (selected) {
				mSelectedCount = num;
			}
			else {
				mSelectedCount = 0;
			}
			for (int i = 0; i < num; i++) {
				FileListItem item = mFileList.get(i);
				item.checked = selected;
			}
			sendMessage(SET_OP_NUM, null, -1, -1);
			updateAdapter();
		}
	}

	private void setDlWinPro(int progress) {
		mDlPro.setProgress(progress);
	}

	/**
	 * Toggles one row; the count never drops below 0.
	 */
	private void setItemChecked(FileListItem fileItem) {
		if (fileItem != null) {
			if (fileItem.checked) {
				fileItem.checked = false;
				if ((mSelectedCount - 1) >= 0) {
					mSelectedCount--;
				}
			}
			else {
				fileItem.checked = true;
				mSelectedCount++;
			}
			sendMessage(SET_OP_NUM, null, -1, -1);
			updateAdapter();
		}
	}

	/**
	 * In edit mode it shows the count and shows the unmark icon only when every row is checked; on
	 * an empty list it disables select-all.
	 */
	private void setOpNum() {
		if(mEditMode != MODE_NORMAL) {
			if(mSelectedCount < 0) {
				mSelectedCount = 0;
			}
			else if(mFileList != null) {
			if(mFileList.isEmpty()) {
				mSelectAllBtn.setEnabled(false);
				mSelectAllBtn.setBackgroundResource(R.drawable.bottom_mark_bg_selector);
				mOpTxt.setText("");
			}
			else {
				mSelectAllBtn.setEnabled(true);
				if(mSelectedCount == mFileList.size()) {
					mSelectAllBtn.setBackgroundResource(R.drawable.bottom_unmark_bg_selector);
				}
				else {
					mSelectAllBtn.setBackgroundResource(R.drawable.bottom_mark_bg_selector);
				}
				mOpTxt.setText(String.valueOf(mSelectedCount));
			  }
			}
		}
	}

	/**
	 * Updates the title and the up row together for the path being opened.
	 */
	private void setTitle() {
		if(mCurPath != null) {
		String title = getTitle(mCurPath);
		mHeadView.setCenterTitleText(title);
		showCdup();
		}
	}

	private void showCdup() {
		if(mCurPath != null) {
			if(!mCurPath.equals(mRootPath)) {
				mCdUp.setVisibility(View.VISIBLE);
			}
			else {
				hideCdUp();
			}
		}
	}

	/**
	 * Shows mDlg only if one was built and is not already showing.
	 */
	private void showDlg() {
		if (mDlg != null && !mDlg.isShowing()) {
			mDlg.show();
		}
	}

	/**
	 * Reading dialog for a listing; its cancel button cancels mCdTask and sets it to null so a
	 * late result is dropped by mGetListListener.
	 */
	private void showDlgCd() {
		dismissDlg();
		mDlg = new XLDialogNew(mActivityR);
		mDlg.setXLTitle(getString(R.string.reading_file));
		mDlg.setXLInfo(null);
		mDlg.setXLButtonL(true, getString(R.string.cancel), 0,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						cancelTask(mCdTask);
						mCdTask = null;
					}
				});
		showDlg();
	}

	/**
	 * Confirmation dialog with the number of checked rows; shows nothing when none are checked.
	 */
	private void showDlgDel() {
		if (mSelectedCount > 0) {
			dismissDlg();
			mDlg = new XLDialogNew(mActivityR);
			mDlg.setXLTitle(getString(R.string.delete_file_msg,
					mSelectedCount));
			mDlg.setXLInfo(null);
			mDlg.setXLButtonL(true, getResources().getString(R.string.sure),
					0, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							delFiles();
						}
					});
			mDlg.setXLButtonR(true, getString(R.string.cancel), 0,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
			showDlg();
		}
	}

	/**
	 * Cancel stops the server delete; the local copies removed in delFiles stay removed.
	 */
	private void showDlgDeleting() {
		dismissDlg();
		mDlg = new XLDialogNew(mActivityR);
		mDlg.setXLTitle(getResources().getString(R.string.deleting));
		mDlg.setXLInfo(null);
		mDlg.setXLButtonL(true, getResources().getString(R.string.cancel), 0,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						if (mDelTask != null) {
							mDelTask.cancel();
							mDelTask = null;
						}
					}
				});
		showDlg();
	}


	/**
	 * Sends the typed name to newFolder and hides the keyboard before closing the dialog.
	 */
	private void showDlgNewFolder() {
		dismissDlg();
		mDlg = new XLDialogNew(mActivityR);
		String title = getString(R.string.wb_fb_new_folder);
		String hint = getString(R.string.wb_fb_new_folder_hint);
		mDlg.setXLTitle(title);
		mDlg.setXLInfo(null);
		final EditText edit = mDlg.setXLEdit(true, hint);
		mDlg.setXLButtonL(true,
				getResources().getString(R.string.sure), 0,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						newFolder(edit.getText().toString());
						UtilUI.hiddenInput(getApplicationContext(), edit);
						dialog.dismiss();
					}
				});
		showDlg();
	}

	/**
	 * Retry lists mCurPath again. Cancel goes to the parent folder, or at the root ends the
	 * browser, which cancels the tasks and drops the handler.
	 */
	private void showDlgNoList() {
		dismissDlg();
		mDlg = new XLDialogNew(mActivityR);
		mDlg.setXLTitle(getResources().getString(R.string.filelist_is_null));
		mDlg.setXLInfo(null);
		mDlg.setXLButtonL(true, getResources().getString(R.string.get_file_list_again), 0,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						getFileList(mCurPath, 0);
					}
				});
		mDlg.setXLButtonR(true, getString(R.string.cancel), 0,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						if(mCurPath.equals(mRootPath)) {
						finishFileBrowser();
						}
						else {
							String path = getParentPath(mCurPath);
							getFileList(path, 0);
						}
					}
				});
		showDlg();
	}

	/**
	 * Confirmation before downloading on a mobile network; infoFile is captured for the confirm
	 * button.
	 */
	private void showDlgNotWifi(final WBFile infoFile) {
		dismissDlg();
		mDlg = new XLDialogNew(mActivityR);
		mDlg.setXLTitle(getString(R.string.mobile_network));
		mDlg.setXLInfo(null);
		mDlg.setXLButtonL(true, getResources().getString(R.string.sure), 0,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						downloadFile(infoFile, mDownloadListener,-1,infoFile.mCid);
					}
				});
		mDlg.setXLButtonR(true, getString(R.string.cancel), 0,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		showDlg();
	}

	/**
	 * The load-more row and the empty view share the footer, so the empty view is hidden whenever
	 * load more is shown or hidden here.
	 */
	private void showLoadMore() {
		hidePanda();
		if((mOffset + PAGE_COUNT) < mTotalNodes) {
			mLoadMore.setVisibility(View.VISIBLE);
		}
		else {
			hideLoadMore();
		}
	}

	/**
	 * Shows the browser and rebuilds the normal title bar.
	 */
	private void showLoginLayout() {
		mLoginView.setVisibility(View.VISIBLE);
		mNotLoginView.setVisibility(View.GONE);
		initTitle();
		dismissTitlePopWin();
	}

	/**
	 * Hides the browser and the title bar buttons, clears the title click handlers, and closes any
	 * dialog or window left over from the session.
	 */
	private void showNotLoginLayout() {
		mNotLoginView.setVisibility(View.VISIBLE);
		mLoginView.setVisibility(View.GONE);
		mHeadView.setHeadRightTVVisibility(View.GONE);
		mHeadView.setHeadRightTV2Visibility(View.GONE);
		mHeadView.setCenterTitleText(R.string.wb_fb);
		mHeadView.setCenterTitleOnClickListener(null);
		mHeadView.setCenterViewOnClickListener(null);
		dismissDlg();
		dismissDownloadingWin();
		dismissTitlePopWin();
	}

	private void showOpPop() {
		if(!mOpPop.isShowing()) {
			mOpPop.show();
			UtilAndroid.log(TAG, "showOpPop");
		}
	}

	private void showPanda() {
		mNothingView.setVisibility(View.VISIBLE);
	}

	private void showSimpleDlg(String text) {
		dismissDlg();
		mDlg = new XLDialogNew(mActivityR);
		mDlg.setXLTitle(text);
		mDlg.setXLInfo(null);
		mDlg.setXLButtonL(true, getResources().getString(R.string.sure),
				0, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		showDlg();
	}

	/**
	 * Refreshes name and quota every time it is opened; the quota bars fill in later, when
	 * SHOW_WB_VOL_AND_FLOW arrives.
	 */
	private void showTitlePopWindow() {
		String username = getUserName();
		if(username != null) {
			mTitleName.setText(username);
		}
		getWBStorageAndFlow();
		if(!mTitlePopWin.isShowing()) {
			mTitlePopWin.showAsDropDown(mHeadView);
		}
	}

	/**
	 * Closes any dialog and the downloading window first, so an error toast also ends the reading
	 * or progress display.
	 */
	private void showToast(String info) {
		dismissDlg();
		dismissDownloadingWin();
		if(info != null)
		Toast.makeText(mActivityR, info, Toast.LENGTH_SHORT).show();
	}

	private void showToolPop() {
		if(!mToolPop.isShowing()) {
			mToolPop.show();
			UtilAndroid.log(TAG, "showToolPop");
		}
	}

	/**
	 * Text is the given prefix followed by the file name.
	 */
	private void showWinDownloading(WBFile infoFile,String info) {
		if(infoFile != null) {
			mDlText.setText(info + infoFile.mName);
		if (!mDownloadingWin.isShowing()) {
			mDownloadingWin.show();
		}
		}
	}

	private void startLoginForResult() {
		Intent intent = new Intent(mActivityR, LoginActivity.class);
		intent.putExtra("loginforresult", true);
		startActivityForResult(intent, REQUESTCODE_LOGIN);
	}

	/**
	 * Entering an edit mode with an empty list only shows a toast and re-enables the head button
	 * that the tap disabled. Any real switch clears all checks and posts the title and bar
	 * changes.
	 */
	private void switchMode(int mode) {
		if (mEditMode != mode) {
			UtilAndroid.log(TAG, "switchMode mEditMode=" + mode);
			if(mode != MODE_NORMAL && mFileList.isEmpty()) {
				Toast.makeText(mActivityR, getResources().getString(R.string.have_no_file),Toast.LENGTH_SHORT).show();
				mHeadView.setHeadRightTVEnabled(true);
			}
			else {
			mEditMode = mode;
			setAllSelected(false);
			sendMessage(SWITCH_TITLE, null, -1, -1);
			sendMessage(SWITCH_OP_POP, null, -1, -1);
			}
		}
	}

	/**
	 * Normal mode shows the tool bar and load more; the edit modes hide the footer and tool bar
	 * and style the operation button red for delete or blue for send.
	 */
	private void switchOpPop() {
		switch (mEditMode) {
		case MODE_NORMAL:
			hideOpPop();
			showToolPop();
			showLoadMore();
			break;

		case MODE_DEL:
			hideFootView();
			hideToolPop();
			mOpBg.setBackgroundResource(R.drawable.btn_red_selector);
			mOpTxt.setCompoundDrawablesWithIntrinsicBounds(
					null,
					null,
					getResources().getDrawable(
							R.drawable.delete_m_selector), null);
			showOpPop();
			break;

		case MODE_SEND:
			hideFootView();
			hideToolPop();
			mOpBg.setBackgroundResource(R.drawable.btn_blue_selector);
			mOpTxt.setCompoundDrawablesWithIntrinsicBounds(
					null,
					null,
					getResources().getDrawable(
							R.drawable.transport_small_selector), null);
			showOpPop();
			break;

		default:
			break;
		}
	}

	/**
	 * Edit modes hide the left and second right buttons, turn the right button into cancel and
	 * make the title inert.
	 */
	private void switchTitle() {
		switch (mEditMode) {
		case MODE_NORMAL:
			initTitle();
			break;

		case MODE_DEL:
		case MODE_SEND:
			mHeadView.setHeadLeftTVVisibility(View.GONE);
			mHeadView.setHeadRightTVVisibility(View.VISIBLE);
			mHeadView.setHeadRightTVBackgroundResource(R.drawable.btn_cancel_selector);
			mHeadView.setHeadRightTVOnClickListener(mBtnListener);
			mHeadView.setHeadRightTV2Visibility(View.GONE);
			mHeadView.setCenterTitleVisibility(View.VISIBLE);
			String title = getTitle(mCurPath);
			mHeadView.setCenterTitleText(title);
			mHeadView.setCenterTitleOnClickListener(null);
			mHeadView.setCenterViewOnClickListener(null);
			break;

		default:
			break;
		}
	}

	private void unRegisterHandler() {
		mHandler = null;
	}

	private void updateAdapter() {
		mFileAdapter.notifyDataSetChanged();
	}

	private void updateFileList() {
		if (mFileList != null) {
			mFileAdapter.updateFileListAdapter(mFileList);
		}
	}

	/**
	 * Routes a row tap to openFile in normal mode and to setItemChecked in edit modes.
	 */
	AdapterView.OnItemClickListener mClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view,
				int position, long id) {
			if ((mFileList != null && mFileList.size() > 0)) {
				// the first two list positions are the list headers, the last one the footer
				if(position < 2 || position >= (mFileList.size() + 2)) {
					return;
				}
				FileListItem item = mFileList.get(position - 2);
				if (mEditMode == MODE_NORMAL) {
					openFile(item);
				}
				else {
					setItemChecked(item);
				}
			}
		}
	};



	/**
	 * Single click handler for the title bar, login guide, list header and footer, operation bar
	 * and tool bar views, told apart by view id.
	 */
	private View.OnClickListener mBtnListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.head_view_left_tv:
				if(!mCurPath.equals(mRootPath)) {
				     cdUp();
				}
				break;
			case R.id.head_view_right_tv:
				// Disabled until the pop animation ends; the AnimationListeners in initToolPop and
				// initOpPop enable it again.
				mHeadView.setHeadRightTVEnabled(false);
				if (mEditMode == MODE_NORMAL) {
					switchMode(MODE_DEL);
				}
				else {
					switchMode(MODE_NORMAL);
				}
				break;
			case R.id.head_view_right_tv2:
				mHeadView.setHeadRightTVEnabled(false);
				if (mEditMode == MODE_NORMAL) {
					switchMode(MODE_SEND);
				}
				break;
			case R.id.head_view_center_layout:
			case R.id.head_view_center_title:
				if(!mTitlePopWin.isShowing()) {
				    showTitlePopWindow();
				}
				else {
					dismissTitlePopWin();
				}
				break;
			case R.id.wb_guide_btn_login:
				Intent loginIntent = new Intent();
				loginIntent.setClass(mActivityR, LoginActivity.class);
				startActivity(loginIntent);
				break;
			case R.id.wb_guide_btn_register:
				Intent registerIntent = new Intent();
				registerIntent.setClass(mActivityR, RegisterActivity.class);
				startActivity(registerIntent);
				break;
			case R.id.wb_fb_cdup_layout:
				cdUp();
				break;
			case R.id.wb_fb_load_more_txt:
				loadMore();
				break;
			case R.id.wb_fb_op_bg:
				if(mEditMode == MODE_DEL) {
					sendMessage(SHOW_DLG_DEL, null, -1, -1);
				}
				else if(mEditMode == MODE_SEND) {
					sendFiles();
				}

				break;
			case R.id.wb_fb_select_all_btn:
				if(mEditMode != MODE_NORMAL) {
					if(mSelectedCount < mFileList.size()) {
						setAllSelected(true);
					}
					else {
						setAllSelected(false);
					}
				}
				break;
			case R.id.wb_fb_upload_btn:
				//upload
				if(mEditMode == MODE_NORMAL  && mCurPath != null) {
				Intent uploadIntent = new Intent();
				uploadIntent.putExtra("curPath", mCurPath);
				uploadIntent.setClass(mActivityR, WBUPloadActivity.class);
				startActivity(uploadIntent);
				}
				break;
			case R.id.wb_fb_new_btn:
				//new folder
				if(mEditMode == MODE_NORMAL) {
				showDlgNewFolder();
				}
				break;
			case R.id.wb_fb_list_btn:
				//upload list
				if(mEditMode == MODE_NORMAL ) {
				Intent listIntent = new Intent();
				listIntent.setClass(mActivityR, WBUploadListActivity.class);
				startActivity(listIntent);
				}
				break;
			default:
				break;
			}
		}
	};

	/**
	 * Adapter over the same list object as mFileList; getView shows check boxes only in edit
	 * modes, and thumbnails when loaded, falling back to the type icon.
	 */
	class FileListAdapter extends BaseAdapter {
		private Context mContext = null;
		private List<FileListItem> mList = new ArrayList<FileListItem>();

		public FileListAdapter(Context context, List<FileListItem> list) {
			mContext = context;
			mList = list;
		}

		class viewHolder {
			ImageView check;
			ImageView fileIcon;
			TextView fileName;
			TextView fileSize;
		}

		@Override
		public int getCount() {
			if (mList != null && mList.size() > 0) {
				return mList.size();
			}
			return 0;
		}

		@Override
		public Object getItem(int position) {
			if (mList.size() > position && mList.get(position) != null) {
				return mList.get(position);
			}
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			View view = convertView;
			viewHolder fileHolder;
			FileListItem item;
			if (mList.size() > position && mList.get(position) != null) {
				item = mList.get(position);
			}
			else {
				item = null;
			}

			if (view == null) {
				fileHolder = new viewHolder();
				RelativeLayout layout = (RelativeLayout) LayoutInflater
						.from(mContext).inflate(R.layout.wb_fb_item2, null);
				fileHolder.check = (ImageView) layout
						.findViewById(R.id.wb_fb_check);
				fileHolder.fileIcon = (ImageView) layout
						.findViewById(R.id.wb_fb_icon);
				fileHolder.fileName = (TextView) layout
						.findViewById(R.id.wb_fb_name);
				fileHolder.fileSize = (TextView) layout
						.findViewById(R.id.wb_fb_size);
				layout.setTag(fileHolder);
				view = layout;
			}
			else {
				fileHolder = (viewHolder) view.getTag();
			}

			// A new listener is set on every bind so the check box toggles the row at the current
			// position.
			if (mEditMode != MODE_NORMAL ) {
				fileHolder.check.setVisibility(View.VISIBLE);
				fileHolder.check.setSelected(item.checked);
				fileHolder.check.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						FileListItem item = mList.get(position);
						setItemChecked(item);
					}
				});
			}
			else {
				fileHolder.check.setVisibility(View.GONE);
			}
			if (item.folder) {
				fileHolder.fileIcon.setBackgroundDrawable(null);
				fileHolder.fileIcon.setImageResource(item.fileIconId);
			}
			else {
				// Files show their thumbnail over a default background once loaded, and their type
				// icon before that.
				fileHolder.fileIcon.setBackgroundResource(R.drawable.default_head);
				if(item.img != null) {
					fileHolder.fileIcon.setImageDrawable(item.img);
				}
				else {
					fileHolder.fileIcon.setImageResource(item.fileIconId);
				}
			}
			fileHolder.fileSize.setText(item.fileSize);
			// Favourites are shown without their suffix, matching the name key used in mFavoMap.
			if(item.info.mPath != null && item.info.mPath.equals(WB_FAVO)) {
				String name = UtilWalkBox.getPureFileName(item.info.mName);
				fileHolder.fileName.setText(name);
			}
			else {
			    fileHolder.fileName.setText(item.info.mName);
			}
			return view;
		}

		/**
		 * Passes only non-null observers to BaseAdapter.
		 */
		@Override
		public void unregisterDataSetObserver(DataSetObserver observer) {
			if (observer != null) {
				super.unregisterDataSetObserver(observer);
			}
		}

		public void updateFileListAdapter(List<FileListItem> list) {
			mList = list;
			notifyDataSetChanged();
		}
	}

	/**
	 * Registers the handler because, by the Android lifecycle, this can run before onResume while
	 * the handler is still null after onPause. Result code 1 with a peer id resolves the host and
	 * continues send.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		registerHandler();
		switch (requestCode) {
		case REQUESTCODE_SELECT_DEVICE:
			if (resultCode == 1) {
				if (data != null) {
					String mSelectPeerid = data
							.getStringExtra("peerid");
					HostInfo hostInfoTmp = HostManager.getInstance()
							.getHostInfoByPeerId(mSelectPeerid);

					mHostInfo = HostManager.getInstance().getHostInfoByHostInfo(
							hostInfoTmp);
					send();
				}
			}
			break;
		default:
			break;
		}
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	/**
	 * initView runs before initParams, so every view exists before initParams may start the upload
	 * list screen.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mInflater = inflater;
		mWBContainer = mInflater.inflate(R.layout.wb_fb_view2, container, false);
		initView();
		initParams();
		return mWBContainer;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}

	/**
	 * Cancels all running tasks and drops the handler, so no callback changes the views while
	 * paused.
	 */
	@Override
	public void onPause() {
		super.onPause();
		cancelTask(mCdTask);
		mCdTask = null;
		cancelTask(mDownloadTask);
		mDownloadTask = null;
		cancelTask(mDelTask);
		mDelTask = null;
		unRegisterHandler();
	}

	/**
	 * No network shows the logged-out layout. Logged in, it lists the root on first show, relists
	 * the current folder when the list is empty, and returns to the root when the stored user id
	 * differs from the current one.
	 */
	@Override
	public void onResume() {
		super.onResume();
		registerHandler();
		if(!WalkBox.isNetAvailable()) {
			sendMessage(SHOW_TOAST, getResources().getString(R.string.no_wifi), -1, -1);
			sendMessage(SHOW_NOT_LOGIN_LAYOUT, null, -1, -1);
		}
		else if (WalkBox.isLogin()) {
			showLoginLayout();
			if(!mOpPop.isShowing()) {
			   showToolPop();
			}
		if(mUserId == null) {
			mUserId = WalkBox.getUserInfo().mUserID;
		}
		if (mCurPath == null) {
			getFileList(mRootPath, 0);
		}
		else if(mFileList.isEmpty()){
			getFileList(mCurPath, 0);
		}
		else if (mUserId != null) {
			String userID = WalkBox.getUserInfo().mUserID;
			if(!mUserId.equals(userID)) {
				mUserId = userID;
				getFileList(mRootPath, 0);
			}
		}
		}
		else {
			sendMessage(SHOW_NOT_LOGIN_LAYOUT, null, -1, -1);
		}
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	/**
	 * One row: the server Info, display values derived in fillList, the cid that keys the
	 * thumbnail cache, and the checked state used in edit modes. In favourites fileSize holds the
	 * web URL.
	 */
	public static class FileListItem {
		Info info = null;
		boolean folder = false;
		int fileType = 1008;
		int fileIconId = R.drawable.icon_file;
		String fileSize = null;
		String sharePath = null;
		String wpath;
		Drawable img = null;
		String cid = null;
		boolean checked = false;
	}

}

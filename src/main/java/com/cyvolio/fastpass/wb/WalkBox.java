/*
 * Central client for a remote storage and transit service. It is a lazily built singleton that
 * wraps each request (login, listing, commits, device and transit-file records, downloads) in a
 * task object, runs it on a three-thread pool and reports back through listener callbacks. It also
 * runs a batched upload pipeline: uploadFile queues files in mWaitInfos, commitUploadCmd sends up
 * to 1000 of them to get upload URLs, and postFile hands the resulting UploadInfo list to
 * UploadTaskManager. Later batches are committed when mHandler, which is registered with
 * UploadTaskManager, receives a completed or retry message while 20 or fewer tasks remain, and the
 * isUploading, isCommitting and isCancelUpload flags tie these steps to cancelUpload. The same
 * handler runs two self-rescheduling polls: one fetches transit files on Wi-Fi every mPeroidTime,
 * and the other refreshes the shared device list every ten minutes while logged in.
 */
package com.cyvolio.fastpass.wb;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;

import com.cyvolio.fastpass.FastBoatApplication;
import com.cyvolio.fastpass.LoginActivity;
import com.cyvolio.fastpass.fb.host.HostInfo;
import com.cyvolio.fastpass.fb.host.HostManager;
import com.cyvolio.fastpass.fb.host.ServerInfo;
import com.cyvolio.fastpass.fb.host.scan.DefaultThreadFactory;
import com.cyvolio.fastpass.notification.XLNotification;
import com.cyvolio.fastpass.task.FBTaskInfo;
import com.cyvolio.fastpass.task.TaskInfo;
import com.cyvolio.fastpass.task.client.ClientTaskManager;
import com.cyvolio.fastpass.task.server.FBServerTask;
import com.cyvolio.fastpass.task.wb.UploadFileInfo;
import com.cyvolio.fastpass.task.wb.UploadInfo;
import com.cyvolio.fastpass.task.wb.UploadTaskManager;
import com.cyvolio.fastpass.task.wb.WBTaskInfo;
import com.cyvolio.fastpass.utils.Configs;
import com.cyvolio.fastpass.utils.UtilAndroid;
import com.cyvolio.fastpass.utils.UtilWalkBox;
import com.cyvolio.fastpass.wb.account.AccountThread;
import com.cyvolio.fastpass.wb.commit.CommitCpThread;
import com.cyvolio.fastpass.wb.commit.CommitInfo;
import com.cyvolio.fastpass.wb.commit.CommitList;
import com.cyvolio.fastpass.wb.commit.CommitMkdirThread;
import com.cyvolio.fastpass.wb.commit.CommitRMThread;
import com.cyvolio.fastpass.wb.commit.CommitRenameThread;
import com.cyvolio.fastpass.wb.commit.CommitUploadThread;
import com.cyvolio.fastpass.wb.list.Info;
import com.cyvolio.fastpass.wb.list.ListThread;
import com.cyvolio.fastpass.wb.record.commit.CommitAudio;
import com.cyvolio.fastpass.wb.record.commit.CommitMemo;
import com.cyvolio.fastpass.wb.record.commit.CommitModifyMemoThread;
import com.cyvolio.fastpass.wb.record.commit.CommitNetdiskAction;
import com.cyvolio.fastpass.wb.record.commit.RemoveBatch;
import com.cyvolio.fastpass.wb.record.list.ListBatchThread;
import com.cyvolio.fastpass.wb.record.stat.StatThread;
import com.cyvolio.fastpass.wb.stat.WBStatThread;
import com.cyvolio.fastpass.wb.task.DownLoadTask;
import com.cyvolio.fastpass.wb.task.WTask;
import com.cyvolio.fastpass.wb.tools.BatchIdGenerater;
import com.cyvolio.fastpass.wb.transit.commitdev.CommitDevThread;
import com.cyvolio.fastpass.wb.transit.commitfile.CommitFileThread;
import com.cyvolio.fastpass.wb.transit.listdev.DevInfo;
import com.cyvolio.fastpass.wb.transit.listdev.DevListInfo;
import com.cyvolio.fastpass.wb.transit.listdev.ListDevThread;
import com.cyvolio.fastpass.wb.transit.listfile.ListTransitFileThread;
import com.cyvolio.fastpass.wb.transit.listfile.TransitFileInfo;
import com.cyvolio.fastpass.wb.transit.listfile.TransitFileInfoList;
import com.cyvolio.fastpass.wb.uploaddb.UploadFailInfo;
import com.cyvolio.fastpass.wb.uploaddb.UploadFailManager;
import com.cyvolio.fastpass.wb.user.LoginThread;
import com.cyvolio.fastpass.wb.user.LogoutThread;
import com.cyvolio.fastpass.wb.user.UserInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The constructor is private, so getInstance is the only way to obtain the single instance.
 */
public class WalkBox {
	/**
	 * Node name used for every upload commit made by the handler, by uploadFile's callers in this
	 * class and by the public commitTransitFile.
	 */
	public static final String NETDISK = "NETDISK";
	public static final String WALKBOX = "WALKBOX";
	/**
	 * Record list type codes; removeMemo and removeNetdiskRecord pass 1 and 2 to RemoveBatch.
	 */
	public static final int LIST_TYPE_MEMO = 1;
	public static final int LIST_TYPE_NETDISK_ACTION = 2;
	public static final int LIST_TYPE_WEBFAVO = 3;
	public static final int LIST_TYPE_AUDIO = 4;
	public static final int LIST_TYPE_ALL = 5; // 请求所有类型

	public static final String FILE_CLASS_NETDISK = "netdisk";
	public static final String FILE_CLASS_WEBFAVO = "webfavo";
	public static final String FILE_CLASS_AUDIO = "audio";

	private static final String TAG = "WalkBox";

	/**
	 * COMPLETED and RETRY are handled identically by mHandler, while FINISHED and NETWORK_DISABLE
	 * are sent only to the UI handler given to setUIHandler.
	 */
	public static final int WALKBOX_UPLOAD_TASK_COMPLETED = 2000;
	public static final int WALKBOX_UPLOAD_TASK_RETRY = 2001;
	public static final int WALKBOX_UPLOAD_TASK_FINISHED = 2002;
	public static final int WALKBOX_UPLOAD_NETWORK_DISABLE = 2003;

	/**
	 * CLIENT and SERVICE each drive a separate transit-file poll chain, so each can be started and
	 * stopped on its own; PERIOD_GET_DEVLIST drives the device-list refresh.
	 */
	public static final int WALKBOX_TRANSIT_LIST_FILE_CLIENT = 2004;
	public static final int WALKBOX_TRANSIT_LIST_FILE_SERVICE = 2005;
	public static final int WALKBOX_TRANSIT_PERIOD_LIST_FILE = 2006;
	public static final int WALKBOX_TRANSIT_PERIOD_GET_DEVLIST = 2007;

	private static final long DEFAULT_GET_TRANS_FILE_LIST_PERIOD_TIME = 1 * 60 * 1000L; // 1 分钟
	private static final long DEFAULT_GET_DEVLIST_PERIOD_TIME = 10 * 60 * 1000L; // 10分钟
	/**
	 * Minimum gap between two login prompts caused by 401 or 403 replies to the transit poll.
	 */
	private static final long PERIOD_LOGIN_TIME = 30 * 60 * 1000L; // 30分钟
	public static final int DOWNLOAD_ERROR = 1000;
	public static final int DOWNLOAD_ERROR_FILE_EXISTED = 1001;
	public static final int DOWNLOAD_COMPLETED = 1002;
	public static final int DOWNLOAD_EXCEPTION = 1003;
	/**
	 * Pool size: at most three requests run at once, and further submissions wait in the pool's
	 * queue.
	 */
	private static final int THREAD_NUM = 3;

	private static final int MAX_NODES = 1000; // 最多同时提交1000个文件
	private static final int LEFT_TASK = 20; // 还有多少任务时进行提交

	/**
	 * Shared cached user, loaded lazily from storage by getUserInfo and written through to storage
	 * by setUserInfo.
	 */
	private static UserInfo mUserInfo;
	private static volatile WalkBox sInstance = null;
	/**
	 * Files accepted for upload but not yet committed. An entry leaves when its batch commits
	 * successfully, or when the whole list is cleared by a cancel or by a commit failure without
	 * Wi-Fi.
	 */
	private List<UploadFileInfo> mWaitInfos = new ArrayList<UploadFileInfo>();
	/**
	 * The handler will not start another commit while this is set.
	 */
	private boolean isCommitting = false;
	/**
	 * Set by uploadFile and reUploadFile, and cleared when the wait list drains, a cancel
	 * completes or Wi-Fi is lost during a commit; cancelUpload reads it.
	 */
	private boolean isUploading = false;
	private boolean isCancelUpload = false;
	// the transit poll interval until the first reply sets it
	private static long mPeroidTime = DEFAULT_GET_TRANS_FILE_LIST_PERIOD_TIME;

	private Handler mUIHandler = null;
	private ExecutorService executor = null;
	private Activity mContext;
	/**
	 * Time of the last login or login prompt, compared against mCurLoginTime to limit prompts to
	 * one per PERIOD_LOGIN_TIME.
	 */
	private long mPreLoginTime = 0;
	private long mCurLoginTime = 0;
	/**
	 * Latest device list, updated in place so anything holding this object sees the new contents.
	 */
	private  static DevListInfo devListInfo = new DevListInfo();
	public TransitFileInfoList preInfoList;
	/**
	 * When true, pushed transit files become download tasks; otherwise they only raise a
	 * notification.
	 */
	public static  boolean isFastPassStarted = false;
    /**
     * Set from outside through setIsWifi and setIsMb; the upload and transit code here reads only
     * the Wi-Fi flag.
     */
    private static boolean mIsWifi = false;
	private static boolean mIsMb = false;
    
	/**
	 * Built with the no-argument Handler constructor, so it is bound to the Looper of the thread
	 * that first calls getInstance, and that thread must have one. Upload batching and both polls
	 * run here one message at a time.
	 */
	private Handler mHandler = new Handler() {
		// Each poll keeps going only by re-posting its own message after periodTime milliseconds,
		// so removing the queued message stops the chain.
		private void sendPeriodListFileMsg( int what,long periodTime){
			Message msg = mHandler.obtainMessage(what);
			mHandler.sendMessageDelayed(msg, periodTime);
		}	
		
		public void handleMessage(Message msg) {
			List<UploadFileInfo> infos;
			switch (msg.what) {
			case WALKBOX_UPLOAD_TASK_COMPLETED:
			case WALKBOX_UPLOAD_TASK_RETRY:
				// The next batch waits until the upload manager holds 20 or fewer tasks; with 25
				// left this message is ignored and a later one must arrive.
				int leftTaskNum = UploadTaskManager.getInstance().getTaskList()
						.size();
				if (leftTaskNum > LEFT_TASK || isCommitting) {
					return;
				}
				// Set before the commit is submitted; the commit callback or a cancel path clears
				// it.
				isCommitting = true;
				// Large backlogs are committed 1000 at a time. With 2500 waiting, entries 0 to 999
				// go first, then 1000 and finally 500 as later messages arrive, because each
				// successful commit removes its batch from mWaitInfos.
				if (mWaitInfos.size() > MAX_NODES) {
					HashMap<String, UploadFileInfo> tempMap = new HashMap<String, UploadFileInfo>();
					infos = new ArrayList<UploadFileInfo>();
					for (int i = 0; i < MAX_NODES; i++) {
						UploadFileInfo infoTemp = mWaitInfos.get(i);
						infos.add(infoTemp);
						// Keyed by the path the server echoes back, so the callback can match each
						// CommitInfo to its file.
						tempMap.put(commitPath(infoTemp), infoTemp);
					}
					commitUploadCmd(tempMap, NETDISK, infos);
				} else if (mWaitInfos.size() == 0) {
					isCommitting = false;
					isUploading = false;
					if (UploadTaskManager.getInstance().isCompleted()
							&& mUIHandler != null)
						mUIHandler.sendEmptyMessage(WALKBOX_UPLOAD_TASK_FINISHED);
				} else {
					HashMap<String, UploadFileInfo> tempMap = new HashMap<String, UploadFileInfo>();
					infos = new ArrayList<UploadFileInfo>();
					for (UploadFileInfo infoTemp : mWaitInfos) {
						tempMap.put(commitPath(infoTemp), infoTemp);
						infos.add(infoTemp);
					}
					commitUploadCmd(tempMap, NETDISK, infos);
				}
				break;
			case WALKBOX_TRANSIT_LIST_FILE_CLIENT:
				UtilAndroid.log(TESTTAG, "client start to get transitfiles");
				// The transit list is fetched only on Wi-Fi, but the poll is rescheduled either
				// way so it resumes when Wi-Fi returns. mPeroidTime is read now, and the request
				// runs on the executor, so an interval set by its reply may only apply from the
				// poll after this one.
				if (isWifiable()) {
					getWalkBoxTransitListFiles();
				}
				sendPeriodListFileMsg(WALKBOX_TRANSIT_LIST_FILE_CLIENT, mPeroidTime);
				break;
			case WALKBOX_TRANSIT_LIST_FILE_SERVICE:
				UtilAndroid.log(TESTTAG, "service start to get transitfiles");
				if(isWifiable()){
					getWalkBoxTransitListFiles();
				}
				
				sendPeriodListFileMsg(WALKBOX_TRANSIT_LIST_FILE_SERVICE, mPeroidTime);
				break;
			case WALKBOX_TRANSIT_PERIOD_GET_DEVLIST: //获取设备列表
				if(isLogin()){//保持登录状态时获取设备列表
					// The next refresh is scheduled from this callback on success and on error.
					// The cycle therefore continues only while replies arrive, and it stops at the
					// first run that finds the user logged out.
					WalkboxUIListener listener = new WalkboxUIListener(){
						@Override
						public void onCompleted(int error, Object result, Object tag) {
							if(error == 0){
								// The contents are replaced rather than the object, so references
								// held elsewhere stay current.
								devListInfo.devInfos.clear();
								DevListInfo pDListInfo = (DevListInfo)result;
								devListInfo.devInfos.addAll(pDListInfo.devInfos);
								devListInfo.devNum = pDListInfo.devNum;
							}
							
							sendPeriodListFileMsg(WALKBOX_TRANSIT_PERIOD_GET_DEVLIST,DEFAULT_GET_DEVLIST_PERIOD_TIME);
							
						}
					};
					getInstance().getDevList(ServerInfo.getInstance().getPeerId(), true, listener, null);
				}
				break;
			}
		}
	};
	
	public static final String GET_TRANSIT_FILE_INTENT = "gettransit";
	/**
	 * Log tag used for transit polling traces.
	 */
	public static String TESTTAG = "tracetag";
	
	private WalkBox() {
		// Registers mHandler with UploadTaskManager and builds the three-thread pool that all
		// request tasks share.
		UploadTaskManager.getInstance().setWalkBoxHandler(mHandler);
		executor = Executors.newFixedThreadPool(THREAD_NUM,
				new DefaultThreadFactory("Walkbox-thead-"));
	}
	
	
	public static void clearUserInfo() {
		// The stored copy is cleared as well, because getUserInfo would otherwise reload it on its
		// next call.
		mUserInfo = null;
		UserInfo.clearUserInfo(FastBoatApplication.getContext());
	}

	/**
	 * Generic record commit; the public commitNetdiskAction wrappers fill its slots by position
	 * with an action name and their own arguments.
	 */
	private void commitNetdiskAction(String action, String srcPath,
			String dstPath, String orgPath, String fileSize,
			WalkboxUIListener listener) {
		CommitNetdiskAction task = new CommitNetdiskAction(action, srcPath,
				dstPath, orgPath, fileSize, listener);
		executor.submit(task);
	}
	/**
	 * Shared by addTransitFile and removeTransitFile, which differ only in the action string,
	 * "add" or "rm".
	 */
	private void commitTransitFile(String action, String sUserID,
			String sPeerid, String sDevice, String sComputerName,
			String dPeerid, String url, String tPath,
			String name, boolean srcFile,long size, WalkboxUIListener listener){
		CommitFileThread task = new CommitFileThread(action, sUserID, sPeerid, sDevice, sComputerName,
				dPeerid, url, tPath, name, srcFile,size,listener);
		executor.submit(task);
	}
	
	
	/**
	 * Commits one batch to get an upload URL, transaction id and node id for each file. infos is
	 * the batch and taskMap indexes the same files by commitPath. A pending cancel is honored here
	 * before any request is made.
	 */
	private void commitUploadCmd(final HashMap<String, UploadFileInfo> taskMap,
			String nodeName, final List<UploadFileInfo> infos) {
		if (isCancelUpload) {
			mWaitInfos.clear();
			isCommitting = false;
			isUploading = false;
			if (mUIHandler != null)
				mUIHandler.sendEmptyMessage(WALKBOX_UPLOAD_TASK_FINISHED);
			isCancelUpload = false;
			return;
		}
		CommitUploadThread task = new CommitUploadThread(infos,nodeName,
				new WalkboxLocalListener() {
					@Override
					public void onCompleted(int error, Object result,
							Protocol tag) {
						// On 403 the user is sent to log in. The batch stays in mWaitInfos and
						// isUploading stays set, so a later completed or retry message can commit
						// it again.
						if (error == 403) {
							 startLoginActivity();
							isCommitting = false;
							return;
						}
						if (error == 0) {
							// The whole batch is removed first, including files the reply does not
							// mention, so the next handler pass starts after this batch.
							for (UploadFileInfo nInfo : infos) {
								mWaitInfos.remove(nInfo); // 如果mWaitInfos包含了infos，则删除需要的
							}
							CommitList cInfos = (CommitList) result;
							if (cInfos != null) {
								List<CommitInfo> list = cInfos.mCommitList;
								List<UploadInfo> uploadList = new ArrayList<UploadInfo>();
								// The server path is trimmed to match keys built by commitPath,
								// and entries with an unknown path are skipped.
								for (CommitInfo info : list) {
									UploadFileInfo fInfo = taskMap
											.get(info.mPath.trim());
									if (fInfo == null) {
										// 正常情况不会为空
										continue;
									}
									UploadInfo uInfo = new UploadInfo(
											fInfo.mLocalPath, fInfo.mWpath,
											info.mUploadUrl,
											info.mTransactionId,
											fInfo.mFileName, fInfo.mFileSize,
											info.mNodeId, fInfo.mBatchId,
											fInfo.mParam, fInfo.mType);
									uploadList.add(uInfo);
								}
								// postFile can still stop the upload here if a cancel was raised
								// while the commit was running.
								postFile(uploadList);
							}
							isCommitting = false;
							return;
						} else {
							isCommitting = false;
							// Without Wi-Fi the whole queue is dropped and the UI is told. With
							// Wi-Fi the batch is still queued and the retry message commits it
							// again, subject to the handler's task-count gate.
							if (!isWifiable()) {
								if (mUIHandler != null)
									mUIHandler
											.sendEmptyMessage(WALKBOX_UPLOAD_NETWORK_DISABLE);
								isUploading = false;
								mWaitInfos.clear();
								return;
							} else {
								mHandler.sendEmptyMessage(WALKBOX_UPLOAD_TASK_RETRY);
							}
						}
					}
				});
		executor.submit(task);
	}

	/**
	 * Turns each pushed transit file into a server task for ClientTaskManager. All tasks share one
	 * timestamp and a handshake carrying the total file count; when the service isn't started,
	 * only a notification is updated.
	 */
	private void doGetTransitFile(TransitFileInfoList result) {
		UtilAndroid.log("WalkBox", "doGetTransitFile");
		
		List<TransitFileInfo> infos = result.fileInfos;
		List<FBServerTask> tasksList = new ArrayList<FBServerTask>();
		long now = System.currentTimeMillis();
		if(isFastPassStarted){
			for (TransitFileInfo fInfo : infos) {
				// The sender is rebuilt as a device record so HostManager can resolve it to a
				// known host; loginTime is left at 0.
				DevInfo peerid = new DevInfo();
				peerid.userid = fInfo.srcUserid ;
				peerid.peerid = fInfo.srcPeerid;
				peerid.device = fInfo.srcDevice;
				peerid.computerName = fInfo.srcComputerName;
				peerid.loginTime = 0;
		
				HostInfo host = HostInfo.createHostInfo(peerid);
				HostInfo newHost = HostManager.getInstance().getHostInfoByHostInfo(host);
		
				UtilAndroid.log("WalkBox", "fInfo.mShareUrl!=null && !fInfo.mShareUrl.equals(\"\")");
				// The file name is the part after the last "/", so "/a/b/c.mp4" gives "c.mp4";
				// with no "/" the whole path is kept. The file is saved under its catalog's
				// directory.
				String fileName = fInfo.srcPath.substring(fInfo.srcPath.lastIndexOf("/")+1, fInfo.srcPath.length());
				String catalog = UtilWalkBox.getFileCatalog(fileName);
				String path = Configs.getCatalogDir(catalog)+"/"+fileName;
				FBTaskInfo.HandshakeInfo hInfo = new FBTaskInfo.HandshakeInfo(newHost.getPeerId(), 2, infos.size(), 0L,now);
				FBTaskInfo taskInfo = null;
				taskInfo = new FBTaskInfo(path, fInfo.mShareUrl, fileName, fInfo.mSize,catalog, 2, 3, newHost.getPeerId(), 2, now, hInfo);
		
				// Marks the task as pushed and records the destination peer id from the transit
				// entry.
				taskInfo.dstPeerid = fInfo.dstPeerid;
				taskInfo.isPushMes = true;
				FBServerTask task = new FBServerTask(taskInfo);
				tasksList.add(task);
			}
			ClientTaskManager.getInstance().addServerTask(tasksList);
			UtilAndroid.log(TESTTAG, "doGetTransitFile" + " tasksList size" + tasksList.size());
		}else{
			XLNotification.getInstance().updateFbPushedMes2(infos);
			UtilAndroid.log(TESTTAG, "FastPass is not Started start notify pushMes");
		}
		
		
	}

	/**
	 * Double-checked lazy creation. The volatile field lets callers skip the lock once it is set,
	 * and the second check inside the lock keeps two racing callers from building two instances.
	 */
	public static WalkBox getInstance() {
		if (sInstance == null) {
			synchronized (TAG) {
				if (sInstance == null)
					sInstance = new WalkBox();
			}
		}
		return sInstance;
	}

	public static UserInfo getUserInfo() {
		// Loads the saved user on first use. A user with mLoginResult 0 also sets isReadyDir,
		// which nothing in this class resets.
		if (mUserInfo == null) {
			mUserInfo = UserInfo.loadUserInfo(FastBoatApplication.getContext());
		}
		if(mUserInfo!=null && mUserInfo.mLoginResult==0){
			isReadyDir = true;
		}
		return mUserInfo;
	}
	
	/**
	 * Requests the transit list using this device's peer id as both the source and the destination
	 * peer id, with bNeedNum false, count 0 and ascending order.
	 */
	private void getWalkBoxTransitListFiles() {
		UserInfo userInfo = getUserInfo();
		UtilAndroid.log(TESTTAG, "userid " + userInfo.mUserID + "sessionId "+ userInfo.mSessionID);
		String pUserid = UtilAndroid.getPeerId(FastBoatApplication.getContext());
		String pDevice = UtilAndroid.getSystemInfo();
		String pComputerName = UtilAndroid.getdeviceNmae(FastBoatApplication.getContext());
		WalkboxUIListener listener = new WalkboxUIListener() {
			@Override
			public void onCompleted(int error, Object result, Object tag) {
				UtilAndroid.log(TESTTAG, "error:" + error);
				if (error == 0) {
					final TransitFileInfoList infoList = (TransitFileInfoList)result;
					UtilAndroid.log(TESTTAG, infoList == null ? "null" : "infoList.numFile: "+ infoList.numFile);
					if ( infoList != null && infoList.fileInfos != null && infoList.fileInfos.size() > 0) {
						doGetTransitFile(infoList);
						// timeInterval is in seconds and accepted only from 1 to 3600, so 90 gives
						// a 90000 ms poll. Any other value, an empty list or a non-auth error
						// falls back to one minute.
						if (infoList.timeInterval >= 1 && infoList.timeInterval<=3600){
							mPeroidTime = infoList.timeInterval*1000l;
						}else{
							mPeroidTime = DEFAULT_GET_TRANS_FILE_LIST_PERIOD_TIME;
						}
					}else{
						mPeroidTime = DEFAULT_GET_TRANS_FILE_LIST_PERIOD_TIME;
					}
				} else if (error == 401 || error == 403) {
					mCurLoginTime = System.currentTimeMillis();
					if ((mCurLoginTime - mPreLoginTime) > PERIOD_LOGIN_TIME) {
						mPreLoginTime = mCurLoginTime;
						startLoginActivity();
					}
				}else{
					mPeroidTime = DEFAULT_GET_TRANS_FILE_LIST_PERIOD_TIME;
				}
			}
		};
		getInstance().getTransitFileList(pUserid, userInfo.mUserID, pUserid,pDevice, pComputerName, false, 0, true, listener, null);
	}

	public static boolean isLogin() {
		// Logged in means a user is available and its login result is 0.
		UserInfo info = getUserInfo();
		return (info != null && info.mLoginResult == 0);

	}

	public static boolean isMobile() {
		return mIsMb;
	}

	public static boolean isNetAvailable() {
		return mIsMb || mIsWifi;
	}

	public static boolean isWifiable() {
		return mIsWifi;
	}

	public static boolean isReadyDir = false;
	public static final Object isReadyDirLock = "lock";

	/**
	 * type selects which record list the batch removal targets, for example LIST_TYPE_MEMO.
	 */
	private void removeBatch(List<String> idList, String token, Object tag,
			WalkboxUIListener listener, int type) {
		RemoveBatch task = new RemoveBatch(idList, token, listener, type, tag);
		executor.submit(task);
	}

	/**
	 * Filters list in place, dropping each file whose local and remote paths both match a file
	 * already waiting to commit or already held by the upload manager. After a removal the index
	 * steps back, so the element shifted into slot i is still checked.
	 */
	private void removeSameUploadFile(List<UploadFileInfo> list,
			String nodeName) {
		if (mWaitInfos != null && !mWaitInfos.isEmpty()) {
			for (int i = 0, size = list.size(); i < size; i++) {
				UploadFileInfo uInfo = list.get(i);
				for (int j = 0, size2 = mWaitInfos.size(); j < size2; j++) {
					UploadFileInfo bInfo = mWaitInfos.get(j);
					if (bInfo.mLocalPath.equals(uInfo.mLocalPath)
							&& bInfo.mWpath.equals(uInfo.mWpath)) {
						list.remove(i);
						i--;
						size--;
						break;
					}
				}
			}
		}
		List<WBTaskInfo> uList = UploadTaskManager.getInstance().getTaskList();
		if (uList != null && !uList.isEmpty()) {
			for (int i = 0, size = list.size(); i < size; i++) {
				UploadFileInfo uInfo = list.get(i);
				for (int j = 0, size2 = uList.size(); j < size2; j++) {
					WBTaskInfo tInfo = uList.get(j);
					if (tInfo.mfileLocPath.equals(uInfo.mLocalPath)
							&& tInfo.mWpath.equals(uInfo.mWpath)) {
						list.remove(i);
						i--;
						size--;
						break;
					}
				}
			}
		}
	}

	/**
	 * Reports this device to the service as logged in; the outcome is only logged.
	 */
	private void reportLoginDev() {
		String PeerId = UtilAndroid.getPeerId(FastBoatApplication.getContext());
		String deviceName = ServerInfo.getInstance().getDeviceName();
		String os = UtilAndroid.getSystemInfo();
		
		getInstance().commitLoginDev(PeerId, deviceName, os, new WalkboxUIListener() {
			@Override
			public void onCompleted(int error, Object result, Object tag) {
				if (error == 0) {
					// 记录log
					UtilAndroid.log(TAG, "success commit login device ");
				}else{
					UtilAndroid.log(TAG, "fail commit login device ");
				}
			}
		});
	}

	public static void setIsMb(boolean isMb) {
		mIsMb = isMb;
	}

	public static void setIsWifi(boolean isWifi) {
		mIsWifi = isWifi;
	}

	public static void setUserInfo(UserInfo userInfo) {
		// Updates the cache and persists the user in one step.
		mUserInfo = userInfo;
		UserInfo.saveUserInfo(FastBoatApplication.getContext(), mUserInfo);
	}

	public void ModifyMemo(String itemId, String text, String userId,
			WalkboxUIListener listener) {
		CommitModifyMemoThread task = new CommitModifyMemoThread(itemId,
				listener, text, userId);
		executor.submit(task);
	}
	
	public void addTransitFile(String sUserID,String sPeerid, String sDevice,
			String sComputerName,String dPeerid, String url,
			String tPath, String name, boolean srcFile,long size, WalkboxUIListener listener){
		commitTransitFile("add", sUserID, sPeerid, sDevice, sComputerName, dPeerid, url, tPath,name,srcFile,size, listener);
	}

	public void cancelUpload() {
		// Cancels the manager's tasks and empties the wait list at once.
		UploadTaskManager.getInstance().cancelAll();
		mWaitInfos.clear();
		// isCancelUpload is set only while a commit is in flight in an active upload session. The
		// flag is acted on by that commit's commitUploadCmd or postFile.
		if (isUploading && isCommitting)
			isCancelUpload = true;
		else
			isUploading = false;
	}
	
	public void clearClientPeroidGetTransitFile(){
		// Stops the client transit poll by removing its queued message, since each poll continues
		// only by re-posting it.
		if(mHandler.hasMessages(WALKBOX_TRANSIT_LIST_FILE_CLIENT)){
			mHandler.removeMessages(WALKBOX_TRANSIT_LIST_FILE_CLIENT);
		}
	}
	public void clrearServicePeroidGetTransitFile(){
		if(mHandler.hasMessages(WALKBOX_TRANSIT_LIST_FILE_SERVICE)){
			mHandler.removeMessages(WALKBOX_TRANSIT_LIST_FILE_SERVICE);
		}
	}

	public void commitAudio(String itemId, String filePath, String cookie,
			long duration, WalkboxUIListener listener) {
		CommitAudio task = new CommitAudio(itemId, filePath, cookie, duration,
				listener);
		executor.submit(task);
	}

	public void commitCpFile(String srcPath, String dstPath,
			WalkboxUIListener listener) {
		CommitCpThread task = new CommitCpThread(srcPath, dstPath, listener);
		executor.submit(task);
	}
	
	public void commitLoginDev(String peerid, String dname,String os,
			WalkboxUIListener listener) {
		CommitDevThread task = new CommitDevThread(peerid, dname, os,"add",listener);
		executor.submit(task);
	}

	public void commitMemo(String userId, String text,
			WalkboxUIListener listener) {
		CommitMemo task = new CommitMemo(userId, text, listener);
		executor.submit(task);
	}

	public void commitNetdiskActionAddFile(String url, String fileKey,
			String userId, String tSize, WalkboxUIListener listener) {
		commitNetdiskAction("add_file", url, fileKey, userId, tSize, listener);
	}

	public void commitNetdiskActionMkdir(String tPath, String dirName,
			String userId, String oId, WalkboxUIListener listener) {
		commitNetdiskAction("mkdir", tPath, dirName, userId, oId, listener);
	}

	public void commitNetdiskActionRemove(String tPath, String dirName,
			String userId, String oId, WalkboxUIListener listener) {
		commitNetdiskAction("rm", tPath, dirName, userId, oId, listener);
	}

	public void commitTransitFile(List<UploadFileInfo> infos,WalkboxLocalListener listener){
		// Commits a caller's list directly with the NETDISK node. Unlike uploadFile it leaves
		// mWaitInfos and the pipeline flags alone, and the result goes straight to listener.
		CommitUploadThread task = new CommitUploadThread(infos,NETDISK,listener);
		executor.submit(task);
	}
	
	public WTask delFile(List<Info> infoList, WalkboxUIListener listener,
			String userId, Object tag) {
		CommitRMThread task = new CommitRMThread(infoList, listener, userId,
				tag);
		executor.submit(task);
		return task;
	}

	public WTask downloadFile(String url, String path, String name,
			DownloadListener listener, Object tag) {
		// The user's drive id is sent as a cookie and the task is started with execute;
		// downloadFileSync builds the same task but runs it through runSync.
		String cookie = "xdriveid=" + getUserInfo().mXDriveID;
		DownLoadTask task = new DownLoadTask(cookie, name, url, path, listener,
				tag);
		task.execute((Object[]) null);
		return task;
	}

	public WTask downloadFileSync(String url, String path, String fileName,
			DownloadListener listener) {
		String cookie = "xdriveid=" + getUserInfo().mXDriveID;
		DownLoadTask task = new DownLoadTask(cookie, fileName, url, path,
				listener, null);
		task.runSync();
		return task;
	}

	public void getDevList(String peerId, boolean bNeedCommitRecord,
			WalkboxUIListener listener, Object tag) {
		ListDevThread task = new ListDevThread(peerId, bNeedCommitRecord,listener,tag);
		executor.submit(task);
	}

	public WTask getFileList(String cookie, int currentPage, int limit,
			WalkboxUIListener listener, String userId) {
		ListThread task = new ListThread(cookie, currentPage, limit, listener,
				userId);
		executor.submit(task);
		return task;
	}

	public Handler getHandler() {
		return mHandler;
	}

	public void getRecordList(int fileType, int page, String size, int bid,
			int datetime, Object tag, WalkboxUIListener listener) {
		ListBatchThread task = new ListBatchThread(fileType, page, size, bid,
				datetime, tag, listener);
		executor.submit(task);
	}
	
	public void getTransitFileList(String sPeerid,String sUserID,String sDPeerid,
			String sDevice,String sComputerName,boolean bNeedNum, int count,boolean ascend,
			WalkboxUIListener listener,Object tag){
		ListTransitFileThread task = new ListTransitFileThread(sPeerid,sUserID,sDPeerid,
				sDevice,sComputerName, bNeedNum,count,ascend,listener,tag);
		executor.submit(task);
	}

	public WTask getUserStorage(WalkboxUIListener listener) {

		AccountThread task = new AccountThread(listener);
		executor.submit(task);
		return task;
	}

	public Context getmContext() {
		return mContext;
	}

	public boolean isUploading() {
		// Reports activity from either stage, files still waiting to commit or tasks still held by
		// UploadTaskManager, independent of the isUploading flag.
		return mWaitInfos.size() != 0
				|| UploadTaskManager.getInstance().getTaskList().size() != 0;
	}

	public WTask login(String accountName, String pswd, String cookie,
			String peer_id, String device, String computer_name,
			WalkboxUIListener listener) {
		LoginThread task = new LoginThread(accountName, pswd, cookie, peer_id,
				device, computer_name, listener);
		executor.submit(task);
		return task;
	}

	public WTask logout(WalkboxUIListener listener) {
		LogoutThread task = new LogoutThread(listener);
		executor.submit(task);
		return task;
	}

	public WTask mkdir(List<String> infoList, WalkboxUIListener listener,
			String userId, Object tag) {
		CommitMkdirThread task = new CommitMkdirThread(infoList, listener,
				userId, tag);
		executor.submit(task);
		return task;
	}

	public void onLogined(UserInfo userInfo) {
		// Saves the user and restarts the login-prompt throttle from now. It then passes the user
		// id to ServerInfo, reports the device and starts the client transit poll.
		UtilAndroid.log(TESTTAG, "onLogined [thread name]"+Thread.currentThread().getName());
		setUserInfo(userInfo);
		mPreLoginTime = System.currentTimeMillis();
		ServerInfo.getInstance().setXlUserId(userInfo.mUserID);
		reportLoginDev();
		peroidGetTransitFile(WalkBox.WALKBOX_TRANSIT_LIST_FILE_CLIENT);
	}

	public void onLogouted() {
		// Clears the user, stops the client poll and cancels uploads. The service poll is not
		// removed here, and the device-list refresh stops on its next run once isLogin is false.
		clearUserInfo();
		clearClientPeroidGetTransitFile();
		cancelUpload();
		ServerInfo.getInstance().setXlUserId(null);
	}

	public void peroidGetTransitFile(int what){
		// A poll starts immediately unless one of that kind is already queued, so repeated calls
		// don't create parallel poll chains.
		if(!mHandler.hasMessages(what)){
			Message msg = mHandler.obtainMessage(what);
			msg.sendToTarget();
		}
	}

	public void postFile(List<UploadInfo> infoList) {
		// This is the last gate before upload tasks exist: a cancel raised during the commit
		// resets state and reports FINISHED instead.
		if (isCancelUpload) {
			mWaitInfos.clear();
			isCommitting = false;
			isUploading = false;
			if (mUIHandler != null)
				mUIHandler.sendEmptyMessage(WALKBOX_UPLOAD_TASK_FINISHED);
			isCancelUpload = false;
			return;
		}
		UploadTaskManager.getInstance().createUploadTask(infoList);
	}

	public WTask reName(List<Info> infoList, WalkboxUIListener listener,
			String userId, Object tag) {
		CommitRenameThread task = new CommitRenameThread(infoList, listener,
				userId, tag);
		executor.submit(task);
		return task;
	}

	public void reUploadCaptureFile() {
		UploadFailManager mgr = UploadFailManager.getInstance();
		List<UploadFileInfo> captureList = mgr.getCaptureUploadList();
		if (captureList == null || captureList.size() == 0)
			return;
		UtilAndroid.log(TAG, "reupload capture files ");
		uploadFile(captureList, NETDISK);
		// The stored capture list is deleted right after it is queued, not after the upload
		// succeeds.
		mgr.deleteCaptureUploadList();
	}

	public void reUploadFile() {
		// Loads every stored failure record into mWaitInfos and posts a retry so the handler
		// commits them in batches. If no list is returned or the user is not logged in,
		// isUploading is reset and nothing is queued.
		isUploading = true;
		UploadFailManager mgr = UploadFailManager.getInstance();
		int size = mgr.getUploadFailCount();
		List<UploadFailInfo> tempList = mgr.getUploadFailList(0, size);
		if (tempList == null) {
			isUploading = false;
			return;
		}
		if (WalkBox.isLogin()) {
			for (UploadFailInfo tempInfo : tempList) {
				UploadFileInfo info = new UploadFileInfo(tempInfo.mFilePath,
						tempInfo.mWBPath, tempInfo.mFileName,
						tempInfo.mFileSize, 1);
				mWaitInfos.add(info);
			}
			mHandler.sendEmptyMessage(WALKBOX_UPLOAD_TASK_RETRY);
		} else {
			isUploading = false;
		}
	}
	
	public void removeLoginDev(String peerid, String dname, String os, WalkboxUIListener listener) {
		CommitDevThread task = new CommitDevThread(peerid, dname, os,"rm",listener);
		executor.submit(task);
	}

	public void removeMemo(List<String> idList, String userId, Object tag,
			WalkboxUIListener listener) {
		removeBatch(idList, userId, tag, listener, LIST_TYPE_MEMO);
	}

	public void removeNetdiskRecord(List<String> idList, String userId,
			Object tag, WalkboxUIListener listener) {
		removeBatch(idList, userId, tag, listener, LIST_TYPE_NETDISK_ACTION);
	}

	public void removeTransitFile(String sUserID,String sPeerid, String sDevice,
			String sComputerName,String dPeerid, String url,
			String tPath, String name, boolean srcFile,long size, WalkboxUIListener listener){
		commitTransitFile("rm", sUserID, sPeerid, sDevice, sComputerName, dPeerid, url, tPath,name,srcFile,size, listener);
	}
	
	public void setUIHandler(Handler handler) {
		mUIHandler = handler;
	}

	public void setmContext(Activity mContext) {
		this.mContext = mContext;
	}
	public void startLoginActivity(){
		// The activity is started from the application context, so FLAG_ACTIVITY_NEW_TASK is
		// required; CLEAR_TOP removes activities above an existing LoginActivity in that task.
		Intent intent = new Intent();
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("authrized_fail", true);
		intent.setClass(FastBoatApplication.getContext(), LoginActivity.class);
		FastBoatApplication.getContext().startActivity(intent);
	}

	public void statRecord(final String itemId, final int type,
			final String url, final int imgHeight, final Object tag,
			final WalkboxUIListener listener) {
		// Unlike most requests, this one runs through StatThread.execute rather than the shared
		// pool.
		StatThread st = new StatThread(itemId, type, imgHeight, url, tag,
				listener);
		st.execute((Object[]) null);
	}

	public void statWBFile(List<String> list, WalkboxUIListener listener,
			Object tag) {
		WBStatThread task = new WBStatThread(list, listener, tag);
		executor.submit(task);
	}

	public void unSetUIHandler() {
		mUIHandler = null;
	}

	public void uploadFile(List<UploadFileInfo> infos, String nodeName) {
		// Starts an upload session. Duplicates are removed from infos, each remaining file gets
		// one new batch id, and all of them are queued, but only the first 1000 are committed now
		// while the rest follow through mHandler. isCommitting is set first, so handler messages
		// arriving meanwhile won't start a second commit.
		isUploading = true;
		isCommitting = true;

		HashMap<String, UploadFileInfo> tempMap = new HashMap<String, UploadFileInfo>();
		List<UploadFileInfo> tempList = new ArrayList<UploadFileInfo>();

		removeSameUploadFile(infos, nodeName);
		String batchId = BatchIdGenerater.generateBatchId(FastBoatApplication
				.getContext());

		// tempList and tempMap are capped separately, and files sharing a commit path collapse to
		// one map entry, with the later file kept.
		for (UploadFileInfo nInfo : infos) {
			nInfo.mBatchId = batchId;
			mWaitInfos.add(nInfo);
			if (tempList.size() < MAX_NODES) {
				tempList.add(nInfo);
			}
			if (tempMap.size() < MAX_NODES) {
				tempMap.put(commitPath(nInfo), nInfo);
			}
		}
		commitUploadCmd(tempMap, nodeName, tempList);
	}
	
	/**
	 * The path a commit sends for a file, as the server echoes it back: "/" and "a.jpg" give
	 * "/a.jpg", "/docs" gives "/docs/a.jpg". The commit callback looks files up by it.
	 */
	private static String commitPath(UploadFileInfo info) {
		return (info.mWpath.equals("/") ? ("/" + info.mFileName)
				: info.mWpath + "/" + info.mFileName).trim();
	}

	/**
	 * Callback for downloadFile and downloadFileSync, carrying progress updates and then a final
	 * result with an error code.
	 */
	public interface DownloadListener {
		public void onCompleted(int error, TaskInfo info, Object tag);

		public void sendProgress(int progress, Object tag);
	}
	
	/**
	 * Callback for upload commits; commitUploadCmd treats error 0 as success and 403 as a reason
	 * to prompt for login.
	 */
	public interface WalkboxLocalListener{
		public void onCompleted(int error,Object result,Protocol tag);
	}
	
	/**
	 * Callback for most requests; the callers in this class treat error 0 as success.
	 */
	public interface WalkboxUIListener {
		public void onCompleted(int error, Object result, Object tag);
	}
}

/*
 * Singleton that creates upload tasks, starts them through TaskManager, and handles their status
 * changes in mTaskStatusHandler. Each status message is forwarded to the UI handler. A success
 * removes the saved fail record and commits a follow-up action chosen by the upload type. A
 * failure deletes the file created in advance on the remote side. mFileCount, mFileTotalSize and
 * mFinishedCount are shared by createUploadTask and the handler, and they drive a notification
 * refresh every second. When every counted file has finished, the refresh posts a summary and
 * resets the counters.
 */
package com.cyvolio.fastpass.task.wb;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.cyvolio.fastpass.FastBoatApplication;
import com.cyvolio.fastpass.notification.XLNotification;
import com.cyvolio.fastpass.task.TaskInfo;
import com.cyvolio.fastpass.task.TaskManager;
import com.cyvolio.fastpass.utils.UtilAndroid;
import com.cyvolio.fastpass.wb.WalkBox;
import com.cyvolio.fastpass.wb.list.Info;
import com.cyvolio.fastpass.wb.uploaddb.UploadFailManager;
import com.cyvolio.fastpass.wb.user.UserInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class UploadTaskManager extends TaskManager {
	private static volatile UploadTaskManager sInstance;
	private Handler mUIHandler;
	private Handler mWBHandler;
	private static final String TAG = "UploadTaskManager";
	private int mFileCount;
	private long mFileTotalSize;
	private int mFinishedCount;

	/**
	 * handleMessage treats this what value as a refresh tick and every other what value as a task
	 * status change.
	 */
	private static final int MSG_PERIOD_UPDATE_NOTIY = 2200;
	private static final int PERIOD_TIME_UPDATE_NOTIY = 1000;

	private UploadTaskManager() {
		// Field initializers run before the constructor body, so mTaskStatusHandler already exists
		// at this point.
		registerTaskChangeHandler(mTaskStatusHandler);
	}

	/**
	 * The no-argument Handler constructor binds to the Looper of the thread that creates it, so
	 * the first getInstance call must run on a thread that has a Looper.
	 */
	private Handler mTaskStatusHandler = new Handler() {

		// Holds the most recently scheduled tick. Older ticks are ignored, so only one refresh
		// loop runs at a time.
		private Message lastPeriodMsg = null;
		private int mSuccessTask = 0;

		// Sends WalkBox a one-item delete request with type 1 for the file on NETDISK; the result
		// is only logged.
		private void removeFile(WBTaskInfo fbInfo) {
			List<Info> fl = new ArrayList<Info>();
			Info f = new Info();
			f.mName = fbInfo.mfileName;
			f.mPath = fbInfo.mWpath;
			f.mType = 1;
			fl.add(f);
			WalkBox.getInstance().delFile(fl, new WalkBox.WalkboxUIListener() {
				@Override
				public void onCompleted(int error, Object rsp,
						Object errorMessage) {
					if (error == 0) {
						UtilAndroid.log(TAG, "successed to del failed file ");
					}
				}
			}, "NETDISK", null);
		}

		private void sendUpdateMsgUpdate(long delay) {
			Message msg = mTaskStatusHandler
					.obtainMessage(MSG_PERIOD_UPDATE_NOTIY);
			mTaskStatusHandler.sendMessageDelayed(msg, delay);
			lastPeriodMsg = msg;
		}

		@Override
		public void handleMessage(Message msg) {
			if (msg.what != MSG_PERIOD_UPDATE_NOTIY) {
				WBTaskInfo info = (WBTaskInfo) msg.obj;
				int nStatus = msg.arg1;
				if (mUIHandler != null) {
					// A new Message is built because msg is still being handled here, and Android
					// recycles it after handleMessage returns.
					Message sendMsg = mUIHandler.obtainMessage();
					sendMsg.what = msg.what;
					sendMsg.arg1 = msg.arg1;
					sendMsg.obj = msg.obj;
					sendMsg.sendToTarget();
				}

					// Status 4 is handled as success, and 5 or 6 as a finished failure. Both kinds
					// count toward mFinishedCount.
					if (4 == nStatus) {
						mSuccessTask++;
						mFinishedCount++;
						// This removes the record that saveHistory stored when the task was
						// created.
						UploadFailManager.getInstance().deleteUploadFailItem(
								info.mUserid, info.mfileLocPath, info.mWpath);

						if (mWBHandler != null) {
							mWBHandler.obtainMessage(2000)
							.sendToTarget();
						}

						// Builds the remote path: a wpath of "/" with name "a.mp3" gives "/a.mp3",
						// and "/music" gives "/music/a.mp3".
						String filename = info.mWpath;
						if (filename.equals("/")) {
							filename += info.mfileName;
						} else {
							filename += "/" + info.mfileName;
						}
						if (info.mType == UploadFileInfo.UPLOAD_FILE_TYPE_AUDIO) {
							Context context = FastBoatApplication.getContext();
							String peerid = UtilAndroid.getPeerId(context);
							WalkBox.getInstance()
									.commitAudio(filename,
										peerid, info.mBatchId, (Long)info.mParma, new WalkBox.WalkboxUIListener() {
									
									@Override
									public void onCompleted(int error, Object rsp,
											Object errorMessage) {
										if (error == 0) {
											UtilAndroid.log(
													"UploadTaskManager",
													"add netdisk action successed");
										} else {
											UtilAndroid.log(
													"UploadTaskManager",
													"add netdisk action fail");
										}
									}
								});
						}
						else if(info.mType == UploadFileInfo.UPLOAD_FILE_TYPE_WEBFAVO) {
							Context context = FastBoatApplication.getContext();
							String peerid = UtilAndroid.getPeerId(context);
							WalkBox.getInstance()
									.commitNetdiskActionAddFile(filename,
											peerid,"webfavo", info.mBatchId, new WalkBox.WalkboxUIListener() {
											
											@Override
											public void onCompleted(int error, Object rsp,
													Object errorMessage) {
												if (error == 0) {
													UtilAndroid.log(
															"UploadTaskManager",
															"add netdisk action successed");
												} else {
													UtilAndroid.log(
															"UploadTaskManager",
															"add netdisk action fail");
												}
											}
										});
						} else if(info.mType == UploadFileInfo.UPLOAD_FILE_TYPE_NETDISK) {
							Context context = FastBoatApplication.getContext();
							String peerid = UtilAndroid.getPeerId(context);
							WalkBox.getInstance()
									.commitNetdiskActionAddFile(filename,
											peerid,"netdisk", info.mBatchId, new WalkBox.WalkboxUIListener() {
											
											@Override
											public void onCompleted(int error, Object rsp,
													Object errorMessage) {
												if (error == 0) {
													UtilAndroid.log(
															"UploadTaskManager",
															"add netdisk action successed");
												} else {
													UtilAndroid.log(
															"UploadTaskManager",
															"add netdisk action fail");
												}
											}
										});
						} else if(info.mType == UploadFileInfo.UPLOAD_FILE_TYPE_TRANS) {
							
						}
					} else if (5 == nStatus
							|| 6 == nStatus) {
						mFinishedCount++;
						if (mWBHandler != null) {
							mWBHandler.obtainMessage(
									2000).sendToTarget();
						}

						// 删除预创建的文件
						removeFile(info);
					}
					UtilAndroid.log(TAG, "task status:" + msg.arg1);
					// Every status change schedules an immediate tick, which replaces any tick
					// still pending.
					sendUpdateMsgUpdate(0);
			} else {
				// Stale ticks are dropped; only the latest one scheduled by sendUpdateMsgUpdate is
				// handled.
				if (lastPeriodMsg == msg) {

					List<WBTaskInfo> taskList = getTaskList();
					// For example, with 3 files queued and 2 successes, the finished notification
					// shows 3 and 2. All counters are then reset, and no new tick is scheduled.
					if (mFileCount == mFinishedCount) {
						UtilAndroid.log(TAG, "Finish Upload File:"
								+ mFileCount + " success:" + mSuccessTask);

						// When nothing was queued, the counters are both 0, so no notification is
						// shown.
						if (mFileCount != 0) {
							XLNotification.getInstance().updateWbFinishedNf(
									mFileCount, mSuccessTask);
						}
						mFileCount = 0;
						mFileTotalSize = 0;
						mSuccessTask = 0;
						mFinishedCount = 0;
					} else {
						XLNotification.getInstance().updateWbRunningNf(taskList,
								mFileCount, mFileTotalSize);
						UtilAndroid.log(TAG, "Uploading File:" + mFileCount
								+ " Size:" + mFileTotalSize);
						int size = taskList.size();
						// A new tick is scheduled only while tasks are running. Otherwise the loop
						// stops until the next status message arrives.
						if (size > 0) {
							UtilAndroid.log(TAG, "size >0 ,send upadte msg");
							sendUpdateMsgUpdate(PERIOD_TIME_UPDATE_NOTIY);
						}
					}
				}
			}
		}
	};

	public static UploadTaskManager getInstance() {
		if (sInstance == null) {
			// Double-checked locking on the TAG constant; sInstance is volatile, so a fully built
			// instance is seen.
			synchronized (TAG) {
				if (sInstance == null) {
					sInstance = new UploadTaskManager();
				}
			}
		}
		return sInstance;
	}

	public boolean cancel(TaskInfo info) {
		// An id of 0 is treated as a task that has no id, and nothing is cancelled.
		if (info.mid != 0) {
			return cancel(info.mid);
		}
		return false;
	}

	public boolean isCompleted() {
		// This is also true before any upload, when both counters are 0.
		return mFileCount == mFinishedCount;
	}

	@Override
	public void cancelAll() {
		List<WBTaskInfo> list = getTaskList();
		for (WBTaskInfo info : list) {
			cancel(info.mid);
		}
	}

	/********************************** 上传任务 *************************************************/
	/**
	 * 创建并启动上传任务
	 */
	public void createUploadTask(List<UploadInfo> list) {
		List<WBUploadTask> ll = new ArrayList<WBUploadTask>();
		// The user id is read once and used for every task in the list.
		UserInfo userInfo = WalkBox.getUserInfo();
		for (UploadInfo info : list) {
			WBTaskInfo wbtaskinfo = new WBTaskInfo(info.mUrl, info.mLocalPath,
					info.mTransactionID, info.mWpath, info.mFileName,
					info.mFileSize, info.mNodeid, userInfo.mUserID,
					info.mBatchId, info.mParam, info.mType);
			// The fail record is written before the upload starts, so an upload that is
			// interrupted stays recorded.
			wbtaskinfo.saveHistory();
			WBUploadTask task = new WBUploadTask(wbtaskinfo);
			mFileCount++;
			mFileTotalSize += info.mFileSize;
			ll.add(task);
		}

		// Every task is counted before any task starts, so the totals shown in the notification
		// cover the whole batch.
		for (WBUploadTask wbTaskInfo : ll) {
			start(wbTaskInfo);
		}
	}

	public List<WBTaskInfo> getTaskList() {
		List<WBTaskInfo> ll = new ArrayList<WBTaskInfo>();
		ll.addAll(getRunnerWBTaskInfos());
		Collections.sort(ll, new Comparator<WBTaskInfo>() {

			@Override
			public int compare(WBTaskInfo lhs, WBTaskInfo rhs) {
				// Sorts the tasks by mid in ascending order, so the notification lists them in
				// creation order.
				return lhs.mid - rhs.mid;
			}
		});
		return ll;
	}
	
	public boolean isUploading() {
		boolean b = true;
		List<WBTaskInfo> l = getRunnerWBTaskInfos();
		if(l.size() == 0) {
			b = false;
		}
		return b;
	}

	/********************************** 注册消息处理器 *************************************************/
	public void registerUIHandler(Handler handler) {
		// While this is null, status changes are not forwarded to the UI.
		mUIHandler = handler;
	}

	public void setWalkBoxHandler(Handler handler) {
		mWBHandler = handler;
	}

	public void unRegisterUIHandler() {
		mUIHandler = null;
	}

}

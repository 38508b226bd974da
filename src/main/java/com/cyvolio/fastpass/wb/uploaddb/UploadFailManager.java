/*
 * Keeps a database of one user's upload records (failed, pending and capture uploads) behind one
 * shared manager, and tells a single registered listener when the current user's failed-upload
 * list changes. initializeManager must run first: until it has opened the database, every query
 * and write is skipped and returns false, 0 or null, and finalizeManager closes the database
 * again. saveUploadFailItem is the main entry point: it looks a record up by user id, local path
 * and remote path, then deletes, updates or inserts it. Most public calls act on the user returned
 * by WalkBox.getUserInfo().
 */
package com.cyvolio.fastpass.wb.uploaddb;

import android.content.Context;

import com.cyvolio.fastpass.task.wb.UploadFileInfo;
import com.cyvolio.fastpass.task.wb.WBTaskInfo;
import com.cyvolio.fastpass.utils.UtilAndroid;
import com.cyvolio.fastpass.wb.WalkBox;
import com.cyvolio.fastpass.wb.user.UserInfo;
import com.cyvolio.fastpass.task.TaskInfo;

import java.util.ArrayList;

public class UploadFailManager {
	/**
	 * Event codes passed as the what argument of OnUploadListener.onUploadChange.
	 */
	public static final int UPLOAD_ADD_ITEM = 2010;
	public static final int UPLOAD_DELETE_ITEM = 2011;
	public static final int UPLOAD_DELETE_ALL = 2012;
	public static final int UPLOAD_DELETE_BY_TIME = 2013;
	public static final int UPLOAD_UPLOAD_ITEM = 2014;

	private static final String TAG = "UploadFailManager";

	/**
	 * Created lazily by getInstance under mManagerLock.
	 */
	private static UploadFailManager mInstance = null;
	private static Object mManagerLock = new Object();

	private UploadFailDb mUploadDb = null;

	/**
	 * Set by initializeManager and cleared by finalizeManager; it guards every use of mUploadDb,
	 * which is null before the first initialization.
	 */
	private boolean mbInitialized = false;

	/**
	 * Only one listener is held, so registering another replaces the previous one.
	 */
	private OnUploadListener mUploadListener = null;

	public interface OnUploadListener {

		/**
		 * <p>
		 * 功能：上传状态更改。
		 * </p>
		 * 
		 * @param what
		 *            表示当前上传状态更改的操作。
		 * @param obj
		 *            上传状态相关的信息，{@link #UPLOAD_ADD_ITEM}表示当前正常在上传中的文件，
		 *            {@link #UPLOAD_DELETE_ITEM}表示删除上传失败的文件<br>
		 *            其他则为null
		 */
		public void onUploadChange(int what, UploadFailInfo obj);
	};

	/**
	 * Double-checked locking: the outer null test skips the lock once the instance exists, and the
	 * inner test stops two threads that both saw null from each building an instance.
	 */
	public static UploadFailManager getInstance() {
		if (mInstance == null) {
			synchronized (mManagerLock) {
				if (mInstance == null) {
					mInstance = new UploadFailManager();
				}
			}
		}
		return mInstance;
	}

	public UploadFailManager() {

	}

	/**
	 * <p>
	 * 功能：插入上传失败记录条目。
	 * </p>
	 * 
	 * @param userid
	 *            保存上传失败文件的所属用户id
	 * @param filelocPath
	 *            保存上传文件在本地的路径。
	 * @param fileName
	 *            保存上传文件在本地的文件名。
	 * @param fileSize
	 *            保存上传文件在本地的文件大小（单位字节）。
	 * @param wPath
	 *            保存上传文件的网盘路径
	 * @param transactionID
	 *            保存上传文件的事务id
	 * @param fileURL
	 *            保存上传文件对应的网盘http下载链接
	 * @param ndid
	 *            保存上传文件对应的网盘nodeid
	 * @return 如果操作成功则返回true，操作失败则返回false
	 */
	private boolean insertUploadFailItem(String userid, String filelocPath,
			String fileName, long fileSize, long time, String wPath,
			String transactionID, String fileURL, String ndid, int state) {
		boolean bResult = false;
		// Without the user id, local path and remote path, no row is written and false is
		// returned.
		if (wPath != null && filelocPath != null && userid != null) {
			if (mbInitialized) {
				bResult = mUploadDb.insert(userid, filelocPath, fileName,
						fileSize, time, wPath, transactionID, fileURL, ndid,
						state);
				// The listener hears only about rows inserted in state 5 that belong to the
				// logged-in user, and it gets the row as read back from the database.
				UserInfo user = WalkBox.getUserInfo();
				// state 5: upload failed
				if (bResult && state == 5
						&& userid.equals(user.mUserID)) {
					if (mUploadListener != null) {
						UploadFailInfo info = mUploadDb
								.queryByFilePath(userid, filelocPath, wPath);
						if (info != null) {
							mUploadListener.onUploadChange(UPLOAD_ADD_ITEM,
									info);
						}
					}
				}
			}
		}
		return bResult;
	}

	private boolean updateUploadFailItem(String userid, String filelocPath,
			String wPath, int state) {
		boolean bResult = false;
		// Uses the same notification rule as insertion: when a row of the current user changes to
		// state 5, it is read back and reported as UPLOAD_ADD_ITEM, so a row moving into that
		// state joins the listener's list.
		if (mbInitialized) {
			if (filelocPath != null && wPath != null && userid != null) {
				UserInfo user = WalkBox.getUserInfo();
				bResult = mUploadDb.update(userid, filelocPath, wPath, state);
				if (state == 5 && bResult
						&& userid.equals(user.mUserID)) {
					UploadFailInfo info = mUploadDb.queryByFilePath(userid,
							filelocPath, wPath);
					if (mUploadListener != null && info != null) {
						mUploadListener.onUploadChange(UPLOAD_ADD_ITEM, info);
					}
				}
			}
		}
		return bResult;
	}

	/**
	 * <p>
	 * 功能：删除当前用户所有上传失败的文件记录条目。
	 * </p>
	 * @return 如果操作成功则返回true，操作失败则返回false。
	 */
	public boolean deleteAllUploadFailItem() {
		boolean bResult = false;
		if (mbInitialized) {
			UserInfo user = WalkBox.getUserInfo();
			// Removes only the current user's rows; the listener gets UPLOAD_DELETE_ALL with no
			// record and has to reload its list.
			bResult = mUploadDb.deleteAll(user.mUserID);
			if (bResult && mUploadListener != null) {
				mUploadListener.onUploadChange(UPLOAD_DELETE_ALL, null);
			}
		}
		return bResult;
	}

	/**
	 * <p>
	 * 功能：删除拍照上传文件列表。
	 * </p>
	 * @return 如果操作成功则返回true，操作失败则返回false。
	 */
	public boolean deleteCaptureUploadList() {
		boolean bResult = false;
		if (mbInitialized) {
			UserInfo user = WalkBox.getUserInfo();
			// No listener event is sent for this deletion.
			bResult = this.mUploadDb.deleteAllCapture(user.mUserID);
		}
		return bResult;
	}

	/**
	 * <p>
	 * 功能：删除指定时间之前的记录条目。
	 * </p>
	 * 
	 * @param basetime
	 *            指定的时间。
	 * @return 如果操作成功则返回true，操作失败则返回false。
	 */
	public boolean deleteItemByBasetime(long basetime) {
		boolean bResult = false;
		// A basetime of 0 counts as no time given, so nothing is deleted.
		if (basetime != 0 && mbInitialized) {
			UserInfo user = WalkBox.getUserInfo();
			// Milliseconds, as the rows' times are stored.
			bResult = mUploadDb.deleteByBaseTime(user.mUserID, basetime);
			if (bResult && mUploadListener != null) {
				mUploadListener.onUploadChange(UPLOAD_DELETE_BY_TIME, null);
			}
		}
		return bResult;
	}

	/**
	 * <p>
	 * 功能：删除上传失败文件的记录条目。
	 * </p>
	 * 
	 * @param userid
	 *            上传失败文件的所属用户的id
	 * @param id
	 *            上传失败文件条目在数据库中的索引
	 * @return 操作成功则返回true，操作失败则返回false。
	 */
	public boolean deleteUploadFailItem(String userid, int id) {
		boolean bResult = false;
		if (mbInitialized && userid != null) {
			UserInfo user = WalkBox.getUserInfo();
			// The row is read before it is deleted so the listener can still be given its
			// contents; if no row was found, the delete still runs but no event is sent.
			UploadFailInfo info = mUploadDb.queryByIndex(userid, id);
			bResult = mUploadDb.delete(userid, id);
			// Events are sent only for rows of the logged-in user.
			if (bResult && userid.equals(user.mUserID)) {
				if (mUploadListener != null && info != null) {
					mUploadListener.onUploadChange(UPLOAD_DELETE_ITEM, info);
				}
			}
		}
		return bResult;
	}

	/**
	 * <p>
	 * 功能：删除上传失败的文件的条目
	 * </p>
	 * 
	 * @param userid
	 *            上传失败文件所属用户的id
	 * @param filelocPath
	 *            上传失败文件对应的本地路径
	 * @param wPath
	 *            上传失败文件对应的网盘路径
	 * @return 如果操作成功则返回true，操作失败则返回false
	 */
	public boolean deleteUploadFailItem(String userid, String filelocPath,
			String wPath) {
		boolean bResult = false;
		if (filelocPath != null && (wPath != null || userid == null)
				&& mbInitialized) {
			// The row is read before deletion, as in the index variant, but here the event is sent
			// even when info is null.
			UploadFailInfo info = mUploadDb.queryByFilePath(userid,
					filelocPath, wPath);
			bResult = mUploadDb.delete(userid, filelocPath, wPath);
			UserInfo user = WalkBox.getUserInfo();
			if (bResult && userid.equals(user.mUserID)) {
				if (mUploadListener != null) {
					mUploadListener.onUploadChange(UPLOAD_DELETE_ITEM, info);
				}
			}
		}
		return bResult;
	}

	public void finalizeManager() {
		if (mbInitialized) {
			mbInitialized = false;
			// Closing the database and clearing the flag lets a later initializeManager open a
			// fresh one.
			mUploadDb.close();
		}
	}

	/**
	 * <p>
	 * 功能：获取拍照上传文件列表。
	 * </p>
	 * 
	 * @return 返回DB数据，
	 */
	public ArrayList<UploadFileInfo> getCaptureUploadList() {
		// Returns null rather than an empty list when the manager is not initialized.
		ArrayList<UploadFileInfo> list = null;
		if (mbInitialized) {
			UserInfo user = WalkBox.getUserInfo();
			list = this.mUploadDb.queryCaptureUploadList(user.mUserID);
		}
		return list;
	}

	/**
	 * <p>
	 * 功能：获取当前用户上传失败文件的条目数。
	 * </p>
	 * 
	 * @return 返回DB数据，
	 */
	public int getUploadFailCount() {
		int count = 0;
		if (mbInitialized) {
			UserInfo user = WalkBox.getUserInfo();
			count = this.mUploadDb.getCount(user.mUserID);
		}
		return count;
	}

	/**
	 * <p>
	 * 功能：根据开始坐标和条目属性获取上传失败文件的信息。
	 * </p>
	 * 
	 * @param start
	 *            开始坐标
	 * @param totalcount
	 *            总的条目属性
	 * @return 返回的数据类型为{@link UploadFailInfo}
	 */
	public ArrayList<UploadFailInfo> getUploadFailList(int start, int totalcount) {
		ArrayList<UploadFailInfo> list = null;
		if (mbInitialized) {
			UserInfo user = WalkBox.getUserInfo();
			// start and totalcount are passed to the database query unchanged.
			list = mUploadDb.query(user.mUserID, start, totalcount);
		}
		return list;
	}

	public void initializeManager(Context context) {
		if (!mbInitialized) {
			// A second call while initialized is ignored, so the database opened with the first
			// context is kept.
			mUploadDb = new UploadFailDb(context);
			mbInitialized = true;
		}
	}

	public void registerListener(OnUploadListener listener) {
		mUploadListener = listener;
	}

	public boolean saveCaptureUploadItem(String path, String filename,
			String wPath, long filesize) {
		// Builds a task record for the current user from the given paths, name and size with
		// status UNSTARTED, then stores it through saveUploadFailItem, so a row with the same user
		// and paths is updated rather than duplicated.
		UserInfo user = WalkBox.getUserInfo();
		WBTaskInfo info = new WBTaskInfo("", path, "", filename, wPath,
				filesize, "", user.mUserID, null, null,
				1);
		// state 7: capture upload
		info.mstatus = TaskInfo.UNSTARTED;
		boolean bResult = saveUploadFailItem(info);
		UtilAndroid.log(TAG,
				"here to capture upload item result[" + bResult + "]");
		return bResult;
	}

	public boolean saveUploadFailItem(WBTaskInfo info) {
		boolean bResult = false;
		// The key is the user id, local path and remote path; a null in any of them, or an
		// uninitialized manager, returns false without touching the database.
		if (mbInitialized && info.mfileLocPath != null && info.mWpath != null
				&& info.mUserid != null) {
			if (mUploadDb.checkExists(info.mUserid, info.mfileLocPath,
					info.mWpath)) {
				// state 6: upload succeeded
				if (info.mstatus == TaskInfo.DELETED) {
					bResult = deleteUploadFailItem(info.mUserid,
							info.mfileLocPath, info.mWpath);
					UtilAndroid.log(TAG, "here to delete upload fail item result["
									+ bResult + "]state[" + info.mstatus + "]");
				} else {
					bResult = updateUploadFailItem(info.mUserid,
							info.mfileLocPath, info.mWpath, info.mstatus);
					UtilAndroid.log(TAG, "here to update upload fail item result["
									+ bResult + "]state[" + info.mstatus + "]");
				}
			} else {
				// New rows are written with time 0, and a state 5 insert notifies the listener
				// through insertUploadFailItem.
				bResult = insertUploadFailItem(info.mUserid, info.mfileLocPath,
						info.mfileName, info.mfileSize, 0, info.mWpath,
						info.mTransactionID, info.mfileUrl, info.mNodeid,
						info.mstatus);
				UtilAndroid.log(TAG, "here to insert upload fail item result["
								+ bResult + "]state[" + info.mstatus + "]");
			}
		}
		return bResult;
	}

	public void unregisterListener() {
		mUploadListener = null;
	}
}

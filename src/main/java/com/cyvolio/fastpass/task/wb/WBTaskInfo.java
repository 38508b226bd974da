/*
 * A task record for one upload that adds the destination, user, batch and type to TaskInfo.
 * saveHistory stores the record as an upload fail item; UploadTaskManager deletes that item when
 * the upload succeeds.
 */
package com.cyvolio.fastpass.task.wb;

import com.cyvolio.fastpass.task.TaskInfo;
import com.cyvolio.fastpass.wb.uploaddb.UploadFailManager;

public class WBTaskInfo extends TaskInfo {

	public String mTransactionID; // 目的

	public String mNodeid;// 目的
	public String mWpath; // 目的
	public String mUserid;
	public int mType;
	public String mBatchId;
	/**
	 * Holds the param passed to the constructor. For audio uploads, UploadTaskManager casts it to
	 * Long.
	 */
	public Object mParma;

	public WBTaskInfo(String fileUrl, String fileLocPath,
			String transactionID, String wpath, String fileName, long fileSize,
			String nodeid, String userId, String batchId, Object param, int type) {
		super();
		mfileLocPath = fileLocPath;
		mfileName = fileName;
		mfileUrl = fileUrl;
		mfileSize = fileSize;
		mWpath = wpath;
		mTransactionID = transactionID;
		mNodeid = nodeid;
		mUserid = userId;
		// Every new record starts with the status UNKNOW, until the task reports a real status.
		mstatus = TaskInfo.UNKNOW;
		mBatchId = batchId;
		mParma = param;
		mType = type;
	}

	@Override
	public void saveHistory() {
		UploadFailManager.getInstance().saveUploadFailItem(this);
	}

}

/*
 * Adds the upload URL, transaction id, node id and batch id to an UploadFileInfo; createUploadTask
 * copies these into a WBTaskInfo.
 */
package com.cyvolio.fastpass.task.wb;

public class UploadInfo extends UploadFileInfo {
	public String mUrl;
	public String mTransactionID;
	public String mNodeid;
	/**
	 * This hides the inherited mBatchId. createUploadTask reads it through an UploadInfo
	 * reference, so it gets this field.
	 */
	public String mBatchId;

	public UploadInfo(String localpath, String wpath, String url,
			String transactionId, String fileName, long fileSize, String nodeid,
			String batchId, Object param, int type) {
		super(localpath, wpath, fileName, fileSize, type);
		mUrl = url;
		mTransactionID = transactionId;
		mNodeid = nodeid;
		mBatchId = batchId;
		// Set directly because the superclass constructor does not take param.
		mParam = param;
	}

}

/*
 * Describes one file to upload: its local path, destination wpath, name, size, type and an
 * optional extra parameter.
 */
package com.cyvolio.fastpass.task.wb;

public class UploadFileInfo {

	/**
	 * UploadTaskManager uses these type values after a successful upload to choose which follow-up
	 * call to make; TRANS gets none.
	 */
	public static final int UPLOAD_FILE_TYPE_NETDISK = 1;
	public static final int UPLOAD_FILE_TYPE_AUDIO = 2;
	public static final int UPLOAD_FILE_TYPE_TRANS = 3;
	public static final int UPLOAD_FILE_TYPE_WEBFAVO = 4;
	public String mLocalPath;
	public String mWpath;
	public String mFileName;
	public long mFileSize;
	public int mType;
	public String mBatchId;
	/**
	 * For audio uploads, UploadTaskManager later casts this value to Long, so it must be a Long or
	 * null.
	 */
	public Object mParam;

	public void setParam(Object param) {
		mParam = param;
	}
	
	public UploadFileInfo(String localpath, String wpath, String fileName,
			long fileSize, int type) {
		mLocalPath = localpath;
		mWpath = wpath;
		mFileName = fileName;
		mFileSize = fileSize;
		mType = type;
	}
}

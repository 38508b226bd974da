/*
 * Task record for one transferred file: stores the file name, size and local path in the base
 * TaskInfo fields, plus the peer id.
 */
package com.cyvolio.fastpass.transit;

import com.cyvolio.fastpass.task.TaskInfo;

public class TransitTaskInfo extends TaskInfo {
	public int		mFileSource;
	public long		mTs;
	public String	mPeerId;
	public String	mFileName;

	public TransitTaskInfo(String fileName, long fileSize, String peerId, String fileLocPath){
		this.mfileName = fileName;
		this.mfileSize = fileSize;
		this.mPeerId = peerId;
		this.mfileLocPath = fileLocPath;
	}
}

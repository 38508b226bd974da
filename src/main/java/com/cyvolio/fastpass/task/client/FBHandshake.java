/*
 * Base for a handshake that runs before uploads start. A subclass's run talks to the host and
 * calls notifyResult, which posts a message to the Handler and message id given at construction,
 * with the result in arg1 and the handshake itself in obj. An optional map of passed sizes can be
 * attached to the result.
 */
package com.cyvolio.fastpass.task.client;

import android.os.Handler;

import com.cyvolio.fastpass.fb.host.HostInfo;
import com.cyvolio.fastpass.task.FBTaskInfo;
import com.cyvolio.fastpass.task.server.FilesReqInfo;
import com.cyvolio.fastpass.task.TaskInfo;
import com.cyvolio.fastpass.utils.Configs;

import java.util.List;
import java.util.Map;

public abstract class FBHandshake implements Runnable {
	public FBHandshake(HostInfo hostInfo, List<FilesReqInfo.FileInfo> fileInfoList,
			int stype, Handler handler, int msgID) {
		mHostInfo = hostInfo;
		mFileInfoList = fileInfoList;
		mSourceType = stype;
		mHandler = handler;
		mmsgId = msgID;
		
	}
	
	protected HostInfo mHostInfo;

	protected List<FilesReqInfo.FileInfo> mFileInfoList;
	protected FBTaskInfo.HandshakeInfo mhsInfo;
	protected Map<String, Long> mTaskPassedMap=null;
	protected final int mSourceType;

	/**
	 * The result codes 0 to 3 index errCode, so a new code needs a matching entry there or the
	 * manager's lookup goes out of range.
	 */
	protected static final int FAIL_TIMEOUT = 2;
	protected static final int FAIL_EXCEPTION = 3;
	// task error code for each handshake result
	protected static final int[] errCode = { Configs.ERROR_NONE,
			Configs.ERROR_REJECT, Configs.ERROR_TIMEOUT,
			Configs.ERROR_REJECT };
	protected static final int RESULT_ACCEPT = 0;
	protected static final int RESULT_REJECT = 1;
	
	private final Handler mHandler;
	private final int mmsgId;
	 
	public abstract void run();

	public void setHSInfo(FBTaskInfo.HandshakeInfo handshakeInfo) {
		this.mhsInfo = handshakeInfo;
	}
	public List<FilesReqInfo.FileInfo> getmFileInfoList() {
		return mFileInfoList;
	}
	public Map<String, Long> getmTaskPassedMap() {
		return mTaskPassedMap;
	}
	public void setmTaskPassedMap(Map<String, Long> mTaskPassedMap) {
		this.mTaskPassedMap = mTaskPassedMap;
	}

	protected void notifyResult(int result) {
		// With no Handler the result is dropped without notice.
		if(mHandler != null){
			mHandler.obtainMessage(mmsgId, result, 0,this).sendToTarget();
		}
	}
	
	protected void notifyResult(int result,Map<String, Long> m) {
		if(mHandler != null){
			// The map is stored before the message is sent, so the receiver can read it through
			// getmTaskPassedMap; with no Handler it is not stored at all.
			this.mTaskPassedMap=m;
			mHandler.obtainMessage(mmsgId, result, 0,this).sendToTarget();
		}
	}

}

/*
 * Holds the details of one file transfer: its direction (client upload or server-side get),
 * connection kind, file source and peer, plus the HandshakeInfo whose timeStamp marks the batch it
 * came in with. Saving history stores the task with FriendManager and reports it as coded file
 * type, outcome, source and link count. Both steps are skipped when HostInfo.isFackPeerId flags
 * the peer id.
 */
package com.cyvolio.fastpass.task;

import com.cyvolio.fastpass.FastBoatApplication;
import com.cyvolio.fastpass.fb.friends.FriendManager;
import com.cyvolio.fastpass.fb.host.HostInfo;
import com.cyvolio.fastpass.utils.ReportHelper;
import com.cyvolio.fastpass.utils.Configs;

public class FBTaskInfo extends TaskInfo{
	public static final int TASK_TYPE_UNKNOW = 0;
	public static final int TASK_TYPE_CLIENT_UPLOAD = 1;
	public static final int TASK_TYPE_SERVER_GET_UPLOAD = 2;

	public static final int TASK_SOURCE_LOCAL_FILE_UPLOAD = 0;
	public static final int TASK_SOURCE_LOCAL_SERVER_LINK = 1;
	public static final int TASK_SOURCE_NET_LINK = 2;
	
	public static final int CONN_TYPE_UNKNOW = 0;
    public static final int CONN_TYPE_WIFI = 1;
    public static final int CONN_TYPE_BT = 2;
    public static final int CONN_TYPE_TRANSIT = 3;
	
    public String mCid;
	public String mpeerId;
	public final int mtaskType;
	public final int mconnType;
	public final int mfileSource;
	public final long mtimeStamp;

	public HandshakeInfo mhsInfo;
	public String mCatalog; 	
	public long mpassedSize;
	
	public boolean isPushMes;
	public String dstPeerid;
	
	public FBTaskInfo(String fileLocPath, String fileUrl, String fileName,
			       long fileSize, String catalog, int taskType, int connType, 
			       String peerId, int fileSource, long timestamp, HandshakeInfo hsInfo){
		mfileUrl = fileUrl;
		mfileName = fileName;
		mfileLocPath = fileLocPath;
		mfileSize = fileSize;
		mtaskType = taskType;
		mconnType = connType;
		mpeerId = peerId;
		mCatalog = catalog;
		mfileSource = fileSource;
		mtimeStamp = timestamp;
		mhsInfo = hsInfo;
	}
	
	/**
	 * Describes one handshake: the file count and total size announced for the batch and when it
	 * happened. lastVistTs starts equal to timeStamp and is moved forward by updateTimestamp.
	 */
	public static class HandshakeInfo{
		public String peerId;
		public final int fileSource;
		public final int count;
		public long totalSize;
		public final long timeStamp;
		public long lastVistTs; 
		public HandshakeInfo(String peerId, int fileSource, int count, long totalSize, long timeStamp){
			this.peerId = peerId;
			this.fileSource = fileSource;
			this.count = count;
			this.totalSize = totalSize;
			
			this.timeStamp = timeStamp;
			lastVistTs = timeStamp;
		}
	}
	 	
	public void setMpassedSize(long passedSize) {
        this.mpassedSize = passedSize;
    }

    public long getMpassedSize() {
        return mpassedSize;
    }
    
    /**
     * Needs mhsInfo to be set; stamps the current wall-clock time into the handshake record.
     */
    public void updateTimestamp()
    {
    	mhsInfo.lastVistTs = System.currentTimeMillis();
    }
    
    public String getmCid() {
        return mCid;
    }

    public void setmCid(String cid) {
        this.mCid = cid;
    }
    
    @Override
    public boolean eqaulsPeerId(String peerId){
    	return this.mpeerId.equals(peerId);
    }

    @Override
	public void saveHistory() {
    	// fake host 不保存历史
    	if (!HostInfo.isFackPeerId(mpeerId)) {
    		FriendManager.getInstance().saveHistory(this);
    		reportTask();
    	}
	}
    
    /**
     * The type is the text after the last dot, so "clip.mp4" gives "mp4", and a name with no dot
     * is reported whole. Outcome is 0 for success, 1 for timeout, 2 for rejection, 3 for no-space,
     * file-length or not-found errors, and 4 otherwise. Source is 4 for client uploads over
     * transit, else 0 for a local file and 2 for other sources. Server-side gets use 5, 1 and 3,
     * and other task types report 0. The link count needs mhsInfo to be set.
     */
    private void reportTask() {
		if(mfileName == null ){
			return;
		}
		String type = mfileName;
		int index = mfileName.lastIndexOf(".");
		if(index != -1 && index != mfileName.length()){
			type = mfileName.substring(index + 1);
		}
		long size = mfileSize;
		int status = 4;
		if(mstatus != SUCCESS){
			switch(merrCode){
			case Configs.ERROR_NO_SPACE :
				status = 3; 
				break;
			case Configs.ERROR_TIMEOUT : 
				status = 1;
				break;
			case Configs.ERROR_FILELENGTH :
			    status = 3;
			    break;
			case Configs.ERROR_NOT_FOUND :
			    status = 3;
			    break;
			case Configs.ERROR_REJECT : 
				status = 2;
				break;
			default :
				status = 4;
			}
		}else if(mstatus == SUCCESS){
			status = 0;
		}
		int source = 0;
		if(mtaskType == TASK_TYPE_CLIENT_UPLOAD){
			if(mconnType == CONN_TYPE_TRANSIT){
				source = 4;
			}else{
				source = mfileSource == 0 ? 0 : 2;
			}
		}else if(mtaskType == TASK_TYPE_SERVER_GET_UPLOAD){
			if(mconnType == CONN_TYPE_TRANSIT){
				source = 5;
			}else{
				source = mfileSource == 0 ? 1 : 3;
			}
		}
		int linkNum = mhsInfo.count;
		ReportHelper.getInstatnce(FastBoatApplication.getContext()).reportTransportInfo(type, size, status, source, linkNum);
	}
}

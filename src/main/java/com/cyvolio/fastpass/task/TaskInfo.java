/*
 * Shared state for any transfer task: an id, a status taken from the constants below, an error
 * code, file details and progress. Subclasses override saveHistory and eqaulsPeerId.
 */
package com.cyvolio.fastpass.task;

public class TaskInfo {
    public static final int UNKNOW = 0;
    public static final int WAITING = 1;
    public static final int RUNNING = 2;
    public static final int PAUSED = 3;
    public static final int SUCCESS = 4;
    public static final int FAILED = 5;
    public static final int DELETED = 6;
    public static final int UNSTARTED = 7;
    
    public int mid;
    public int mstatus;
    public int merrCode = 0;
    public int mdbId = -1;
	public String mfileName;
	public String mfileLocPath;
	public String mfileUrl;
	public String mparam;
    
	public long mfileSize;
    public long mtransferredSize = 0;
    public int mprogress = 0;
    
	/**
	 * Integer percent computed in long arithmetic: 50 of 200 bytes gives 25. A zero size leaves
	 * mprogress unchanged.
	 */
	public void calcProgress(){
		if(mfileSize != 0){
			mprogress = (int)(mtransferredSize * 100/mfileSize);
		}
	}
	
	@Override
	public boolean equals(Object otherObj){
        boolean res = super.equals(otherObj);
        if(!res && otherObj != null){
        	if(otherObj instanceof TaskInfo){
        		TaskInfo otherTask = (TaskInfo)otherObj;
        		res = ((mdbId != -1) && (mdbId == otherTask.mdbId));
        	}else{
        		res = otherObj.equals(this);
        	}
        }
        return res;
    }
	
	public boolean eqaulsPeerId(String peerId){
		return false;
	}
	
	public void setDbId(int dbId){
		this.mdbId = dbId;
	}
	
	public void saveHistory(){
		
	}
	
    public void setErrCode(int err) {
        merrCode = err;
    }
}

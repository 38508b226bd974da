/*
 * Task details for a transit transfer. Adds a user id and a remote path to the base fields, starts
 * in the UNKNOW status, and saves history exactly as TaskInfo does.
 */
package com.cyvolio.fastpass.task;

public class FBTransitTaskInfo extends TaskInfo{

    public String mUserid;
    public String mWpath;
    
    public FBTransitTaskInfo(String wpath, String userid, String fileLocPath, String fileName, long fileSize) {
        mfileLocPath = fileLocPath;
        mfileName = fileName;
        mfileSize = fileSize;
        mWpath = wpath;
        mUserid = userid;
        mstatus = TaskInfo.UNKNOW;
    }

    @Override
    public void saveHistory() {
        super.saveHistory();
    }
}

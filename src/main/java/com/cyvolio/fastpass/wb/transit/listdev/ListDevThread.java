/*
 * Runs one device-list request as a task. run reads the current user from WalkBox and calls
 * ListDevProtocol.list, and the result goes to the UI listener together with the caller's user
 * data.
 */
package com.cyvolio.fastpass.wb.transit.listdev;

import com.cyvolio.fastpass.wb.WalkBox;
import com.cyvolio.fastpass.wb.task.WTask;
import com.cyvolio.fastpass.wb.user.UserInfo;

public class ListDevThread implements Runnable, WTask{
    private String mPeerid;
    private boolean mIsDesc;
    private WalkBox.WalkboxUIListener mListener;
    private Object mUserData;
  
    public ListDevThread(String peerid,boolean isDesc,WalkBox.WalkboxUIListener listener,Object userData){
        mPeerid = peerid;
        mIsDesc = isDesc;
        mListener = listener;
        mUserData = userData;
    }
    
    public void run() {
        doList();
    }
    
    /**
     * Always returns false and stops nothing; a request already issued still reaches its callback.
     */
    public boolean cancel() {
        return false;
    }
    
    private void doList() {
        UserInfo userInfo = WalkBox.getUserInfo();
        ListDevProtocol protocol = new ListDevProtocol();
        // Passes mWalkboxSessionID as the sessionid attribute, while list builds the cookie from
        // mSessionID.
        protocol.list(userInfo.mUserID, userInfo.mWalkboxSessionID,
        		mPeerid, mIsDesc,new ListDevProtocol.ListDevListener() {

            public void onCompleted(int error, DevListInfo info) {
                if (mListener != null) {
                	mListener.onCompleted(error, info, mUserData);
                }
            }
        });
    }
}

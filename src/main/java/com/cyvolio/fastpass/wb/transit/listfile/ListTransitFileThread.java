/*
 * Runs one transit-file list request as a task, with every filter fixed at construction. run reads
 * the current user from WalkBox when it executes and calls ListFileProtocol.list with the stored
 * source peer, destination and read options. It forwards the result, with the caller's user data,
 * to the UI listener.
 */
package com.cyvolio.fastpass.wb.transit.listfile;

import com.cyvolio.fastpass.wb.WalkBox;
import com.cyvolio.fastpass.wb.task.WTask;
import com.cyvolio.fastpass.wb.user.UserInfo;

public class ListTransitFileThread implements Runnable, WTask{
    private String mDstUserid;
    private String mSrcPeerid;
    private String mDstPeerid;
    private String mDstDev;
    private String mDstComputerName;
    private boolean mIsToAllDstDev;
    private int mReadType;
    private boolean mIsDes;
    private WalkBox.WalkboxUIListener mListener;
    private Object mUserData;
  
    /**
     * The source peer is passed first but becomes the peerid attribute of the request, ahead of
     * the destination values.
     */
    public ListTransitFileThread(String srcPeerid,String dstUserid,String dstPeerid,String dstDev,
    		String dstComputerName, boolean isToAllDstDev, int readType, boolean isDes, 
    		WalkBox.WalkboxUIListener listener,Object userData){
        mSrcPeerid = srcPeerid;
        mDstPeerid = dstPeerid;
        mDstUserid = dstUserid;
        mDstDev = dstDev;
        mDstComputerName = dstComputerName;
        mIsToAllDstDev = isToAllDstDev;
        mReadType = readType;
        mIsDes = isDes;
        mListener = listener;
        mUserData = userData;
    }
    
    public void run() {
        doList();
    }
    
    /**
     * Always returns false; a request already issued still reaches its callback.
     */
    public boolean cancel() {
        return false;
    }
    
    private void doList() {
        UserInfo userInfo = WalkBox.getUserInfo();
        ListFileProtocol protocol = new ListFileProtocol();
        protocol.list(userInfo.mUserID, userInfo.mWalkboxSessionID,mSrcPeerid,
        		mDstUserid, mDstPeerid, mDstDev, mDstComputerName, mIsToAllDstDev, 
        		mReadType, mIsDes, new ListFileProtocol.ListFileListener() {

            public void onCompleted(int error, TransitFileInfoList info) {
                // A null listener simply drops the result.
                if (mListener != null) {
                	mListener.onCompleted(error, info, mUserData);
                }
            }
        });
    }
}

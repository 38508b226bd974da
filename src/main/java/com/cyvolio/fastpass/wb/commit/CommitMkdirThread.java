/*
 * Runnable task that creates the given folders through one commit request, sent to the endpoint
 * named by mType ("NETDISK" or "WALKBOX"), and forwards the CommitList with the caller's user
 * data. A 403 result clears the stored user info before the listener is told.
 */
package com.cyvolio.fastpass.wb.commit;

import com.cyvolio.fastpass.wb.WalkBox;
import com.cyvolio.fastpass.wb.task.WTask;
import com.cyvolio.fastpass.wb.user.UserInfo;

import java.util.List;

public class CommitMkdirThread implements Runnable, WTask {
	private WalkBox.WalkboxUIListener mListener;
	private String mType;
	private List<String> mPathList;
	private Object mUserData;
	public CommitMkdirThread(List<String> pathList, WalkBox.WalkboxUIListener listener, String type, Object userData){
		mListener = listener;
		mType = type;
		mPathList = pathList;
		mUserData = userData;
	}
	
	private void doCommit(){
		CommitProcotol commitProtocol = new CommitProcotol();
		String requestData = CommitInfoRequestGenerator.genMkdirRequest(mPathList);
		UserInfo userInfo = WalkBox.getUserInfo();
		commitProtocol.commit(userInfo.mUserID,userInfo.mWalkboxSessionID, requestData, mType,
				new CommitProcotol.CommitListener() {
					@Override
					public void onCompleted(int err, CommitList commitList,
							CommitProcotol commitProtocol) {
						if(err == 403){
							WalkBox.clearUserInfo();
						}
						mListener.onCompleted(err,
								commitList, mUserData);
					}
				});
	}

	@Override
	public boolean cancel() {
		// Cancellation is not supported; this always returns false.
		return false;
	}
	@Override
	public void run() {
		doCommit();
	}
}

/*
 * Runnable task that deletes the given files and folders through one commit request to the
 * endpoint named by mType and forwards the CommitList with the caller's user data. A 403 result
 * clears the stored user info before the listener is told.
 */
package com.cyvolio.fastpass.wb.commit;

import com.cyvolio.fastpass.wb.WalkBox;
import com.cyvolio.fastpass.wb.list.Info;
import com.cyvolio.fastpass.wb.task.WTask;
import com.cyvolio.fastpass.wb.user.UserInfo;

import java.util.List;

public class CommitRMThread implements Runnable,WTask{
	private List<Info> mInfos;
	private WalkBox.WalkboxUIListener mListener;
	private String mType;
	private Object mUserData = null;
	private volatile boolean isCancel = false;
	public CommitRMThread(List<Info> infos, WalkBox.WalkboxUIListener listener, String type, Object userData){
		mInfos = infos;
		mListener = listener;
		mType = type;
		mUserData = userData;
	}
	
	private void doCommit(){
		CommitProcotol commitProtocol = new CommitProcotol();
		String requestData = CommitInfoRequestGenerator.genRmRequset(mInfos);
		UserInfo userInfo = WalkBox.getUserInfo();
		// Cancel is checked only here, before sending; once the request is out the result is
		// always forwarded, even if cancel is called later.
		if(!isCancel){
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
	}
	
	@Override
	public boolean cancel() {
		isCancel = true;
		return isCancel;
	}
	@Override
	public void run() {
		doCommit();
	}
}

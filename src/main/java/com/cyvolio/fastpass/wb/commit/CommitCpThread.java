/*
 * Runnable task that asks the server to copy one file from a source path into a destination
 * directory, always through the NETDISK endpoint, and forwards the resulting CommitList to the UI
 * listener with null user data.
 */
package com.cyvolio.fastpass.wb.commit;

import com.cyvolio.fastpass.wb.WalkBox;
import com.cyvolio.fastpass.wb.task.WTask;
import com.cyvolio.fastpass.wb.user.UserInfo;

public class CommitCpThread implements Runnable,WTask{
	private WalkBox.WalkboxUIListener mListener;
	private String mPath;
	private String mDstPath;
	public CommitCpThread(String srcPath, String dstPath, WalkBox.WalkboxUIListener listener){
		mPath = srcPath;
		mDstPath = dstPath;
		mListener = listener;
	}
	private void doCommit(){
		String requestData = CommitInfoRequestGenerator.genCpFileRequest(mPath, mDstPath);
		CommitProcotol commitProtocol = new CommitProcotol();
		UserInfo userInfo = WalkBox.getUserInfo();
		commitProtocol.commit(userInfo.mUserID,userInfo.mWalkboxSessionID,
				requestData, "NETDISK", new CommitProcotol.CommitListener() {
			@Override
			public void onCompleted(int err, CommitList commitList,
					CommitProcotol commitProtocol) {
				// A null listener is allowed; the result is then dropped.
				if(mListener != null){
					mListener.onCompleted(err, commitList, null);
				}
			}
		});
	}
	@Override
	public boolean cancel() {
		// Cancellation is not supported: no flag is set and this always returns false.
		return false;
	}

	@Override
	public void run() {
		doCommit();
	}
}

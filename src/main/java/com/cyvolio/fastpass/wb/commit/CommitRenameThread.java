/*
 * Builds a rename request from the Info list and the caller's user data with
 * CommitInfoRequestGenerator.genRename, then commits it through CommitProcotol with the current
 * user's ID and walkbox session. When the commit finishes, a 403 clears the stored user info, and
 * then the UI listener gets the code and commit list. run only calls doCommit, so the task does
 * its work on whatever thread runs it.
 */
package com.cyvolio.fastpass.wb.commit;

import com.cyvolio.fastpass.utils.UtilAndroid;
import com.cyvolio.fastpass.wb.WalkBox;
import com.cyvolio.fastpass.wb.list.Info;
import com.cyvolio.fastpass.wb.task.WTask;
import com.cyvolio.fastpass.wb.user.UserInfo;

import java.util.List;

public class CommitRenameThread implements Runnable, WTask {
	private static final String TAG = "CommitRenameThread";
	private List<Info> mInfo = null;
	private WalkBox.WalkboxUIListener mListener = null;
	private String mType = null;
	private Object mUserData = null;

	public CommitRenameThread(List<Info> info, WalkBox.WalkboxUIListener listener, String type, Object userData) {
		mListener = listener;
		mType = type;
		mInfo = info;
		mUserData = userData;
	}

	/**
	 * There is no cancel flag, so a commit that has started cannot be stopped and this always
	 * reports false.
	 */
	public boolean cancel() {
		return false;
	}

	public void doCommit() {
		CommitProcotol commitProcotol = new CommitProcotol();
		UtilAndroid.log(TAG, mInfo.toString());
		String request = CommitInfoRequestGenerator.genRename(mInfo, mUserData);
		UtilAndroid.log(TAG, request);
		UserInfo userInfo = WalkBox.getUserInfo();
		commitProcotol.commit(userInfo.mUserID, userInfo.mWalkboxSessionID, request, mType, new CommitProcotol.CommitListener() {
			public void onCompleted(int code, CommitList commitList, CommitProcotol commitProcotol) {
				// 403: session no longer valid
				if (code == 403) {
					WalkBox.clearUserInfo();
				}

				// mUserData is handed back unchanged so the caller can match this callback to the
				// rename it asked for.
				mListener.onCompleted(code, commitList, mUserData);
			}
		});

	}

	public void run() {
		doCommit();
	}
}

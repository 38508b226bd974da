/*
 * Runs one commit on an AsyncTask background thread with a fixed CommitInfoReq (type 5, one path,
 * size "1234") sent as WALKBOX with the current user's session. Only a result code of 0 stores the
 * returned list in mCommitList, and doInBackground always returns null.
 */
package com.cyvolio.fastpass.wb.commit;

import android.os.AsyncTask;

import com.cyvolio.fastpass.wb.WalkBox;
import com.cyvolio.fastpass.wb.user.UserInfo;

public class CommitThread extends AsyncTask
{
	private boolean isCancel = false;
	private CommitList mCommitList;

	protected  Object doInBackground(Object... params)
	{
		CommitProcotol commitProcotol = new CommitProcotol();
		CommitInfoReq req = new CommitInfoReq();
		req.mType = 5;
		req.mPath = "/test1/t1.txt";
		req.mNodeType = 1;
		req.mFrom = "1";
		req.mSize = "1234";
		req.mLastModified = "0";
		req.mNodeType = 1;
		UserInfo userInfo = WalkBox.getUserInfo();
		commitProcotol.commit(userInfo.mUserID, userInfo.mWalkboxSessionID, req.toString(), "WALKBOX", new CommitProcotol.CommitListener()
		{
			public void onCompleted(int errCode, CommitList commitList, CommitProcotol info)
			{
				if (errCode == 0)
					mCommitList = commitList;
			}
		});

		return null;
	}
}

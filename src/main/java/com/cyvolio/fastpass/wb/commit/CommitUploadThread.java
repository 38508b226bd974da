package com.cyvolio.fastpass.wb.commit;

import com.cyvolio.fastpass.task.wb.UploadFileInfo;
import com.cyvolio.fastpass.wb.WalkBox;
import com.cyvolio.fastpass.wb.task.WTask;
import com.cyvolio.fastpass.wb.user.UserInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * Sends one commit that adds every uploaded file in mInfos. cancel always returns false.
 */
public class CommitUploadThread implements Runnable, WTask
{
	private List<UploadFileInfo> mInfos = null;
	private WalkBox.WalkboxLocalListener mListener = null;
	private String mType = null;

	public CommitUploadThread(List<UploadFileInfo> list, String type, WalkBox.WalkboxLocalListener listener)
	{
		mListener = listener;
		// The list is copied, so later changes to the caller's list do not alter the request.
		mInfos = new ArrayList<UploadFileInfo>(list);
		mType = type;
	}

	public boolean cancel()
	{
		return false;
	}

	private void doCommit()
	{
		// wait until the remote directory is ready
		if (!WalkBox.isReadyDir)
		{
			// The flag is tested again under the lock so the wait is skipped if the directory
			// became ready in between. The commit goes ahead when LoginThread's folder step
			// wakes it, after at most 30 s, or if the thread is interrupted.
			synchronized (WalkBox.isReadyDirLock)
			{
				if (!WalkBox.isReadyDir)
				{
					try
					{
						WalkBox.isReadyDirLock.wait(30 * 1000);
					} catch (InterruptedException e)
					{
						e.printStackTrace();
					}
				}
			}
		}

		CommitProcotol commitProcotol = new CommitProcotol();
		StringBuffer buf = new StringBuffer();
		for (UploadFileInfo info : mInfos)
		{
			String path = null;
			// The root gets no extra separator: "/" and "a.txt" give "/a.txt", while "/docs" gives
			// "/docs/a.txt".
			if (info.mWpath.equals("/"))
			{
				path = "/" + info.mFileName;
			} else
			{
				path = info.mWpath + "/" + info.mFileName;
			}
			// All files are joined into one request body. An empty list still sends a commit with
			// an empty body.
			buf.append(CommitInfoRequestGenerator.genAddfileRequest(path, info.mFileSize));
		}
		UserInfo userInfo = WalkBox.getUserInfo();
		commitProcotol.commit(userInfo.mUserID, userInfo.mWalkboxSessionID, buf.toString(), mType, new CommitProcotol.CommitListener()
		{
			public void onCompleted(int code, CommitList commitList, CommitProcotol info)
			{
				if (code == 403) {
					WalkBox.clearUserInfo();
				}
				// This task has no user data, so the listener always gets null.
				mListener.onCompleted(code, commitList, null);
			}
		});

	}

	public void run()
	{
		doCommit();
	}

}

/*
 * Lists one page of a remote folder for the current user and passes the result, with the path, to
 * the UI listener. It uses the user ID as both user and owner, the walkbox session, no dcid, no
 * recursion, and ascending name order. cancel sets a flag that is checked before sending and again
 * when the result arrives, and a 403 clears the stored user info.
 */
package com.cyvolio.fastpass.wb.list;

import com.cyvolio.fastpass.wb.WalkBox;
import com.cyvolio.fastpass.wb.task.WTask;
import com.cyvolio.fastpass.wb.user.UserInfo;

public class ListThread implements Runnable, WTask
{
	private int mOffset;
	private int mMax;
	private String mPath;
	private int mPageno;
	private static final int PAGE_SIZE = 100;
	private boolean isCancel = false;
	private WalkBox.WalkboxUIListener mListener;
	private String mType = null;

	public ListThread(String path, int offset,  int max,
			WalkBox.WalkboxUIListener listener, String type)
	{
		mListener = listener;
		mPath = path;
		mOffset = offset;
		mMax = max;
		mType = type;
	}

	private void doList()
	{
		ListProtocol listProtocol = new ListProtocol();
		UserInfo userInfo = WalkBox.getUserInfo();
		if (!isCancel)
		{
			listProtocol.list(userInfo.mUserID, userInfo.mUserID, userInfo.mWalkboxSessionID,
					mPath, "", false, mOffset, mMax, "name", false, mType,new ListProtocol.ListListener()
					{
						public void onCompleted(int errCode, InfoList list, ListProtocol info)
						{
							// If cancel came after the request was sent, the result is dropped and
							// the listener is never called.
							if (isCancel) {
							    return;
							}
							if (errCode == 403) {
								WalkBox.clearUserInfo();
							}
							
							mListener.onCompleted(errCode, list, mPath);
						}
					});
		}
        
	}
	
	public boolean cancel()
	{
		isCancel = true;
		return isCancel;
	}

	public void run()
	{
		doList();
	}
}

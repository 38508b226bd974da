/*
 * Task that deletes one or more batches in a single commit request. run emits one rm action per
 * batch ID in list order and posts them together through BatchCommitProtocol, with the caller's
 * type choosing the endpoint. The caller's user data object is handed back to the listener along
 * with the error code and parsed list.
 */
package com.cyvolio.fastpass.wb.record.commit;

import com.cyvolio.fastpass.wb.WalkBox;
import com.cyvolio.fastpass.wb.task.WTask;
import com.cyvolio.fastpass.wb.user.UserInfo;

import java.util.List;

public class RemoveBatch implements Runnable, WTask
{
	public List<String> mBatchIds;
	public WalkBox.WalkboxUIListener mWalkboxUIListener;
	private String mPeerid;
	private Object mUserData;
	private int mType;

	public RemoveBatch(List<String> batchIds, String mPeerid, WalkBox.WalkboxUIListener runnable, int type, Object userData)
	{
		this.mBatchIds = batchIds;
		this.mWalkboxUIListener = runnable;
		this.mPeerid = mPeerid;
		mUserData = userData;
		mType = type;
	}


	@Override
	public boolean cancel()
	{
		return false;
	}

	@Override
	public void run()
	{
		doRemove();
	}

	private void doRemove() 
	{
		StringBuffer sb = new StringBuffer();
		// An empty list returns here before any request is built, so the listener is not called at
		// all.
		if (0 == mBatchIds.size())
			return;
	       
	    for (String mBatchId : this.mBatchIds) 
	    {
			// Batch IDs go in without escaping, so they must hold no quote or angle bracket.
			sb.append("<action type=\"rm\" " +
					"batch_id=\"" + mBatchId + "\" " + " /> ");

	    }
		
		final BatchCommitProtocol protocol = new BatchCommitProtocol();
		UserInfo userInfo = WalkBox.getUserInfo();		
		protocol.commit(userInfo.mUserID, userInfo.mWalkboxSessionID, sb.toString(), mPeerid,
				mType, new BatchCommitProtocol.BatchCommitListener()
				{
					public void onCompleted(int errCode, BatchCommitList batchCommitList)
					{
						errCode = 200 == errCode ? 0 : errCode;
						mWalkboxUIListener.onCompleted(errCode, batchCommitList, mUserData);
					}
				});
	}
}

/*
 * Task that adds a new memo through the memo endpoint. The constructor draws a fresh batch ID from
 * BatchIdGenerater with the application context, so each instance carries its own ID. run then
 * builds one add action of class memo holding the content's byte size and escaped text, and
 * commits it with the current user's ID and walkbox session ID. The UI listener receives the
 * result with 0 for success and null user data.
 */
package com.cyvolio.fastpass.wb.record.commit;

import com.cyvolio.fastpass.FastBoatApplication;
import com.cyvolio.fastpass.wb.Protocol;
import com.cyvolio.fastpass.wb.WalkBox;
import com.cyvolio.fastpass.wb.task.WTask;
import com.cyvolio.fastpass.wb.tools.BatchIdGenerater;
import com.cyvolio.fastpass.wb.user.UserInfo;

public class CommitMemo implements Runnable, WTask
{
	/**
	 * batch id
	 */
	private String mBatchId;
	
	/**
	 * the content
	 */
	private String mMemoContent;
	
	/**
	 * the listener
	 */
	private WalkBox.WalkboxUIListener mWalkboxUIListener;
	
	/**
	 * peerid
	 */
	private String mPeerid;

	public CommitMemo(String memoContent, String mPeerid, WalkBox.WalkboxUIListener runnable)
	{
		this.mMemoContent = memoContent;
		this.mBatchId = BatchIdGenerater.generateBatchId(FastBoatApplication.getContext());
		this.mWalkboxUIListener = runnable;
		this.mPeerid = mPeerid;
	}
	
	@Override
	public boolean cancel()
	{
		// Reports false and takes no other action.
		return false;
	}

	@Override
	public void run()
	{
		doCommit();
	}
	
	private void doCommit() 
	{
		StringBuffer sb = new StringBuffer();
		// memo_size counts bytes in the platform default charset before escaping; for two
		// characters that each encode as three bytes it is 6, not 2.
		sb.append("<action type=\"add\" batch_id=\"" + mBatchId + "\" class=\"memo\" " +
				"memo_size=\"" + mMemoContent.getBytes().length + "\" " +
				"memo_content=\"" + Protocol.getValidXmlString(mMemoContent) + "\" />");
		
		final BatchCommitProtocol protocol = new BatchCommitProtocol();
		UserInfo userInfo = WalkBox.getUserInfo();		
		protocol.commit(userInfo.mUserID, userInfo.mWalkboxSessionID, sb.toString(), mPeerid,
					BatchCommitProtocol.TYPE_MEMO, new BatchCommitProtocol.BatchCommitListener()
				{
					public void onCompleted(int errCode, BatchCommitList batchCommitList)
					{
						// Repeats the 200-to-0 mapping that BatchCommitProtocol already applies.
						errCode = 200 == errCode ? 0 : errCode;
						mWalkboxUIListener.onCompleted(errCode, batchCommitList, null);
					}
				});
	}
}

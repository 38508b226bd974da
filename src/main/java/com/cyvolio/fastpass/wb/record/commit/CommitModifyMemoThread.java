/*
 * Task that rewrites an existing memo, identified by the batch ID the caller passes in rather than
 * a generated one. It is built like CommitMemo but emits a modify action of class memo with the
 * content's byte size and escaped text, committed to the memo endpoint with the current user's
 * credentials. Either run or the public doCommit starts the request, and the UI listener gets 0 on
 * success with null user data.
 */
package com.cyvolio.fastpass.wb.record.commit;

import com.cyvolio.fastpass.wb.Protocol;
import com.cyvolio.fastpass.wb.WalkBox;
import com.cyvolio.fastpass.wb.task.WTask;
import com.cyvolio.fastpass.wb.user.UserInfo;

public class CommitModifyMemoThread implements Runnable, WTask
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

	public CommitModifyMemoThread(String memoContent, WalkBox.WalkboxUIListener runnable, String mPeerid, String batchId)
	{
		this.mMemoContent = memoContent;
		this.mBatchId = batchId;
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
	
	public void doCommit() 
	{
		StringBuffer sb = new StringBuffer();
        // memo_size counts default-charset bytes of the raw content, so it can differ from the
        // character count and from the escaped text's length.
        sb.append("<action type=\"modify\" batch_id=\"" + mBatchId + "\" class=\"memo\" " +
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

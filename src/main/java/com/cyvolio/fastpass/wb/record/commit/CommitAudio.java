/*
 * Task that commits one audio recording as an add action of class audio, carrying the batch ID,
 * the escaped path and the record length. When run, it builds that single action element and sends
 * it through BatchCommitProtocol with TYPE_NETDISK_ACTION, using the current user's ID and walkbox
 * session ID. The reply goes to mListener, with 0 for success and null as user data.
 */
package com.cyvolio.fastpass.wb.record.commit;

import com.cyvolio.fastpass.wb.Protocol;
import com.cyvolio.fastpass.wb.WalkBox;
import com.cyvolio.fastpass.wb.task.WTask;
import com.cyvolio.fastpass.wb.user.UserInfo;

public class CommitAudio implements Runnable, WTask
{
	public String mPath;
	public String mBatchId;
	public WalkBox.WalkboxUIListener   mListener = null;	
	/**
	 * peerid
	 */
	private String mPeerid;
	private long   mRecordLength;

	public CommitAudio(String path, String peerid, String batchId, long mRecordLength, WalkBox.WalkboxUIListener listener)
	{
		this.mPath = path;
		this.mListener = listener;
		mBatchId = batchId;
		mPeerid = peerid;
		this.mRecordLength = mRecordLength;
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
		// Only the path is escaped; the batch ID is inserted as given, so it must hold no quote or
		// angle bracket.
		sb.append("<action type=\"add\" batch_id=\"" + mBatchId + "\" class=\"audio\" " +
			"path=\"" + Protocol.getValidXmlString(mPath) + "\" record_length=\"" + mRecordLength + "\" />");
		
		final BatchCommitProtocol protocol = new BatchCommitProtocol();
		UserInfo userInfo = WalkBox.getUserInfo();		
		protocol.commit(userInfo.mUserID, userInfo.mWalkboxSessionID, sb.toString(), mPeerid,
				BatchCommitProtocol.TYPE_NETDISK_ACTION, new BatchCommitProtocol.BatchCommitListener()
				{
					public void onCompleted(int errCode, BatchCommitList batchCommitList)
					{
						// Repeats the 200-to-0 mapping that BatchCommitProtocol already applies.
						errCode = 200 == errCode ? 0 : errCode;
						mListener.onCompleted(errCode, batchCommitList, null);
					}
				});
	}

}

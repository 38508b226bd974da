/*
 * Task that records one net-disk operation as an add action whose class is the caller's file class
 * and whose action_type is the caller's type, with the escaped destination path. run builds that
 * element and commits it through BatchCommitProtocol with TYPE_NETDISK_ACTION, which routes it to
 * the timeline endpoint. The listener receives the parsed reply with 0 for success and null user
 * data.
 */
package com.cyvolio.fastpass.wb.record.commit;

import com.cyvolio.fastpass.wb.Protocol;
import com.cyvolio.fastpass.wb.WalkBox;
import com.cyvolio.fastpass.wb.task.WTask;
import com.cyvolio.fastpass.wb.user.UserInfo;

public class CommitNetdiskAction implements Runnable, WTask
{
	/**
	 * batch id
	 */
	private String mBatchId;
	
	/**
	 * the destination path
	 */
	private String mPathDest;
	private final String actionClass = "netdisk";
	private String mActionType;
	/**
	 * the listener
	 */
	private WalkBox.WalkboxUIListener mWalkboxUIListener;
	/**
	 * peerid
	 */
	private String mPeerid;
	private String mFileClass;

	public CommitNetdiskAction(String type, String pathDest, String mPeerid, String fileClass, String batchId, WalkBox.WalkboxUIListener runnable)
	{
		this.mActionType = type;
		this.mPathDest = pathDest;
		this.mBatchId = batchId;
		this.mWalkboxUIListener = runnable;
		this.mPeerid = mPeerid;
		this.mFileClass = fileClass;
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
		// Only the path is escaped; batch ID, file class and action type are inserted as given, so
		// they must hold no quote or angle bracket.
		sb.append("<action type=\"add\" batch_id=\"" + mBatchId + "\" class=\"" + mFileClass + "\" " +
				"action_type=\"" 
				+ mActionType + "\" " + "path=\"" + Protocol.getValidXmlString(mPathDest) + "\" />");
		
		final BatchCommitProtocol protocol = new BatchCommitProtocol();
		UserInfo userInfo = WalkBox.getUserInfo();		
		protocol.commit(userInfo.mUserID, userInfo.mWalkboxSessionID, sb.toString(), mPeerid,
						BatchCommitProtocol.TYPE_NETDISK_ACTION, new BatchCommitProtocol.BatchCommitListener()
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

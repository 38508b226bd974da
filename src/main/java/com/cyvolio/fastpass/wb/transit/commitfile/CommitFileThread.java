/*
 * A runnable task that asks the server to commit a file transfer. It keeps the source peer,
 * device, computer and path, the destination user, peer, device and computer, a flag for all
 * destination devices, and a live time. run builds one action element from these and the current
 * user id, then sends it through CommitFileProtocol under the source peer id. The error and the
 * result list go to the UI listener, and cancel always returns false.
 */
package com.cyvolio.fastpass.wb.transit.commitfile;

import com.cyvolio.fastpass.wb.Protocol;
import com.cyvolio.fastpass.wb.WalkBox;
import com.cyvolio.fastpass.wb.task.WTask;
import com.cyvolio.fastpass.wb.user.UserInfo;

public class CommitFileThread implements Runnable, WTask {
	private String mActionType;
	private String mSrcPeerid;
	private String mSrcDev;
	private String mSrcComputerName;
	private String mSrcPath;
	private String mDstUserid;
	private String mDstPeerid;
	private String mDstDev;
	private String mDstComputerName;
	private boolean mIsToAllDstDev;
	/**
	 * Written unchanged as the live_time attribute in decimal form.
	 */
	private long mLiveTime;

	private WalkBox.WalkboxUIListener mListener;

	public CommitFileThread(String actionType, String srcPeerid, String srcDev, String srcComputerName, String srcPath,
			String dstUserid, String dstPeerid, String dstDev, String dstComputerName, boolean isToAllDstDev,
			long liveTime, WalkBox.WalkboxUIListener listener) {
		mActionType = actionType;
		mSrcPeerid = srcPeerid;
		mSrcDev = srcDev;
		mSrcComputerName = srcComputerName;
		mSrcPath = srcPath;
		mDstUserid = dstUserid;
		mDstPeerid = dstPeerid;
		mDstDev = dstDev;
		mDstComputerName = dstComputerName;
		mIsToAllDstDev = isToAllDstDev;
		mLiveTime = liveTime;
		mListener = listener;
	}

	private void doCommit() {
		UserInfo userInfo = WalkBox.getUserInfo();

		// free-text values are escaped so they cannot break the XML attributes
		String body = "<action type=\"" + Protocol.getValidXmlString(mActionType) + "\" src_userid=\""
				+ Protocol.getValidXmlString(userInfo.mUserID) + "\" src_peerid=\""
				+ Protocol.getValidXmlString(mSrcPeerid) + "\" src_device=\"" + Protocol.getValidXmlString(mSrcDev) + "\" src_computer_name=\""
				+ Protocol.getValidXmlString(mSrcComputerName) + "\"  src_path=\"" + Protocol.getValidXmlString(mSrcPath)
				+ "\" dst_userid=\"" + Protocol.getValidXmlString(mDstUserid) + "\" dst_peerid=\""
				+ Protocol.getValidXmlString(mDstPeerid) + "\" dst_device=\""
				+ Protocol.getValidXmlString(mDstDev) + "\" dst_computer_name=\""
				+ Protocol.getValidXmlString(mDstComputerName) + "\" to_all_dst_dev=\""
				+ String.valueOf(mIsToAllDstDev) + "\" live_time=\"" + mLiveTime + "\" />";

		// The flag and the live time are not escaped because their text can only be true or false,
		// or digits with an optional minus sign. The source peer id also serves as the request's
		// peerid attribute.
		CommitFileProtocol commitFileProtocol = new CommitFileProtocol();
		commitFileProtocol.commit(userInfo.mUserID, userInfo.mWalkboxSessionID, mSrcPeerid, body.toString(),
				new CommitFileProtocol.CommitFileListener() {

					@Override
					public void onCompleted(int error, CommitFileRespInfoList list) {
						// With no listener set, the result is dropped; the third argument is
						// always null.
						if (mListener != null) {
							mListener.onCompleted(error, list, null);
						}
					}
				});
	}

	@Override
	public void run() {
		doCommit();
	}

	@Override
	public boolean cancel() {
		return false;
	}
}

/*
 * A runnable task that commits one device action for the logged-in user. On run it builds an
 * action element from the stored peer id, device, computer name and action type plus the current
 * user id. It sends that element through a new CommitDevProtocol and forwards the error and
 * ResponseInfoList to the UI listener, with null as the third argument. cancel always returns
 * false.
 */
package com.cyvolio.fastpass.wb.transit.commitdev;

import com.cyvolio.fastpass.wb.Protocol;
import com.cyvolio.fastpass.wb.WalkBox;
import com.cyvolio.fastpass.wb.task.WTask;
import com.cyvolio.fastpass.wb.user.UserInfo;

public class CommitDevThread implements Runnable, WTask {
	private String mPeerid;
	private String mDev;
	private String mComputerName;
	private String mActionType;

	private WalkBox.WalkboxUIListener mListener;

	public CommitDevThread(String peerid, String dev, String computerName, String actionType,
			WalkBox.WalkboxUIListener listener) {
		mPeerid = peerid;
		mDev = dev;
		mComputerName = computerName;
		mActionType = actionType;
		mListener = listener;
	}

	private void doCommit() {
		StringBuffer body = new StringBuffer();
		UserInfo userInfo = WalkBox.getUserInfo();
		// Escaping every value keeps quotes in names or ids from breaking the attributes. The
		// session id is not written here because it is passed to commit separately.
		body.append("<action type=\"" + Protocol.getValidXmlString(mActionType) + "\" userid=\""
				+ Protocol.getValidXmlString(userInfo.mUserID) + "\" peerid=\"" + Protocol.getValidXmlString(mPeerid)
				+ "\" device=\"" + Protocol.getValidXmlString(mDev) + "\" computer_name=\""
				+ Protocol.getValidXmlString(mComputerName) + "\" />");

		CommitDevProtocol commitProtocol = new CommitDevProtocol();
		commitProtocol.commit(userInfo.mUserID, userInfo.mWalkboxSessionID, mPeerid, mDev, mComputerName, body
				.toString(), new CommitDevProtocol.CommitDevListener() {

			@Override
			public void onCompleted(int error, ResponseInfoList list) {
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

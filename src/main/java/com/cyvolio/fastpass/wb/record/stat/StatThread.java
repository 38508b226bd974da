/*
 * AsyncTask that asks for one page of a stat batch. doInBackground builds the paging text, then
 * calls StatProtocol.stat with the current user's id and walkbox session id. The reply reaches the
 * UI listener through the StatProtocol callback, together with the user data given at
 * construction. doInBackground returns null as soon as the request is started, so the result never
 * passes through onPostExecute.
 */
package com.cyvolio.fastpass.wb.record.stat;

import android.os.AsyncTask;

import com.cyvolio.fastpass.wb.WalkBox;
import com.cyvolio.fastpass.wb.task.WTask;
import com.cyvolio.fastpass.wb.user.UserInfo;

public class StatThread extends AsyncTask implements WTask {
	private WalkBox.WalkboxUIListener mListener;
	private String mBatchid;
	private int mOffset;
	private int mMax;
	private Object mUserData;
	private String mPeerid;

	public StatThread(String batchid, int offset, int max, String peerid, Object userData,
			WalkBox.WalkboxUIListener listener) {
		mBatchid = batchid;
		mOffset = offset;
		mMax = max;
		mUserData = userData;
		mListener = listener;
		mPeerid = peerid;
	}

	@Override
	public boolean cancel() {
		// Returns false and stops nothing.
		return false;
	}

	@Override
	protected Object doInBackground(Object... arg0) {
		StringBuffer commit = new StringBuffer();
		// For batch b, offset 20 and max 10, this gives batch_id="b" offset="20" max="10"
		// desc="true" with a trailing space.
		commit.append("batch_id=\"" + mBatchid + "\" offset=\"" + mOffset + "\" "
				+ "max=\"" + mMax + "\" desc=\"true\" ");
		UserInfo userInfo = WalkBox.getUserInfo();
		StatProtocol protocol = new StatProtocol();
		protocol.stat(userInfo.mUserID, userInfo.mWalkboxSessionID, commit.toString(), 
				mPeerid, new StatProtocol.StatListener() {

			@Override
			public void onCompleted(int error, StatListInfo result) {
				if (mListener != null) {
					// HTTP 200 is reported to the UI as no error
					if (200 == error) {
						error = 0;
					}
					mListener.onCompleted(error, result, mUserData);
				}
			}
		});
		return null;
	}

}

/*
 * Builds a commit_login_dev_req request from the user, session and peer ids plus a prebuilt action
 * fragment. It posts the request with AES through XMLLoader, sending the stored cookies and the
 * session id, and hands the parsed ResponseInfoList to the caller's listener. The HTTP status
 * becomes a single error code: 200 becomes 0, and any other status is passed on unchanged.
 */
package com.cyvolio.fastpass.wb.transit.commitdev;

import com.cyvolio.fastpass.tools.DataLoader;
import com.cyvolio.fastpass.tools.XMLLoader;
import com.cyvolio.fastpass.wb.Protocol;
import com.cyvolio.fastpass.wb.ProtocolInfo;
import com.cyvolio.fastpass.wb.WalkBox;

public class CommitDevProtocol extends Protocol {
	private static final String TAG = "CommitDevProtocol";
	private CommitDevListener mListener;

	public static final String ACTION_ADD = "add";
	public static final String ACTION_RM = "rm";

	private static final String CMD_COMMIT_LOGIN_DEV_REQ = "commit_login_dev_req";

	public interface CommitDevListener {
		public void onCompleted(int error, ResponseInfoList list);
	}

	public void commit(String userId, String sessionId, String peerId, String device, String computerName, String action,
			CommitDevListener listener) {
		mListener = listener;

		// Each attribute is escaped and ends with a space so the next one can follow. The three
		// attributes then go to generateRequest with the command name and the action text.
		StringBuffer body = new StringBuffer();
		body.append("userid=\"").append(Protocol.getValidXmlString(userId)).append("\" ");
		body.append("sessionid=\"").append(Protocol.getValidXmlString(sessionId)).append("\" ");
		body.append("peerid=\"").append(Protocol.getValidXmlString(peerId)).append("\" ");

		String data = generateRequest(CMD_COMMIT_LOGIN_DEV_REQ, body.toString(), action);

		// String.valueOf turns a null mCookies into the text "null" rather than throwing.
		StringBuffer cookies = new StringBuffer(String.valueOf(ProtocolInfo.mCookies));
		cookies.append("sessionid=").append(WalkBox.getUserInfo().mSessionID);

		XMLLoader loader = new XMLLoader(new CommitDevParser());
		loader.loadURLByPostAES("http://portal.m.pan.example/wireless_interface_trans", cookies.toString(), data,
				new DataLoader.DataLoaderListener() {

			@Override
			public void loadCompleted(int httpError, Object data, DataLoader loader) {
				// mListener is read only when the load completes, so a later commit on the same
				// instance redirects this result to the newer listener.
				if (mListener != null) {
					int error = 0;
					if (httpError != 200) {
						error = httpError;
					}

					// On a failed load the listener receives the HTTP status itself; for example,
					// a 404 arrives as error 404.
					mListener.onCompleted(error, (ResponseInfoList) data);
				}
			}
		});
	}
}

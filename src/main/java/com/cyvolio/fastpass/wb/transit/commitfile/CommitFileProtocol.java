/*
 * Sends a commit_trans_file_req request for one peer along with a prebuilt action element. It
 * posts the request with AES, sending the stored cookies plus the session id, and delivers the
 * parsed CommitFileRespInfoList to the listener. A 200 status maps to error 0, and any other HTTP
 * status becomes the error code itself.
 */
package com.cyvolio.fastpass.wb.transit.commitfile;

import com.cyvolio.fastpass.tools.DataLoader;
import com.cyvolio.fastpass.tools.XMLLoader;
import com.cyvolio.fastpass.wb.Protocol;
import com.cyvolio.fastpass.wb.ProtocolInfo;
import com.cyvolio.fastpass.wb.WalkBox;

public class CommitFileProtocol extends Protocol {

	public static final String ACTION_ADD = "add";
	public static final String ACTION_RM = "rm";

	private static final String CMD_COMMIT_TRANS_FILE_REQ = "commit_trans_file_req";

	public interface CommitFileListener {
		public void onCompleted(int error, CommitFileRespInfoList list);
	}

	/**
	 * Set on each commit call and read only in the completion callback, so overlapping commits on
	 * one instance all report to the latest listener.
	 */
	private CommitFileListener mListener;

	public void commit(String userId, String sessionId, String peerId, String action, CommitFileListener listener) {
		mListener = listener;

		StringBuffer body = new StringBuffer();
		body.append("userid=\"").append(Protocol.getValidXmlString(userId)).append("\" ");
		body.append("sessionid=\"").append(Protocol.getValidXmlString(sessionId)).append("\" ");
		body.append("peerid=\"").append(Protocol.getValidXmlString(peerId)).append("\" ");

		String data = generateRequest(CMD_COMMIT_TRANS_FILE_REQ, body.toString(), action);

		// String.valueOf keeps a null cookie string from throwing. The sessionid cookie is
		// appended straight after the stored cookies, with no separator added here.
		StringBuffer cookies = new StringBuffer(String.valueOf(ProtocolInfo.mCookies));
		cookies.append("sessionid=").append(WalkBox.getUserInfo().mSessionID);

		XMLLoader loader = new XMLLoader(new CommitFileParser());
		loader.loadURLByPostAES("http://portal.m.pan.example/wireless_interface_trans", cookies.toString(), data,
				new DataLoader.DataLoaderListener() {

			@Override
			public void loadCompleted(int httpError, Object data, DataLoader loader) {
				int error = 0;
				if (httpError != 200) {
					error = httpError;
				}

				if (mListener != null) {
					mListener.onCompleted(error, (CommitFileRespInfoList) data);
				}
			}
		});
	}
}

/*
 * Sends a batch list request and returns the parsed BatchListInfo through a callback. The list
 * method builds a body of userid, sessionid and peerid attributes followed by the caller's commit
 * info, and adds the session id to the cookie. It posts to the memo endpoint for LIST_MEMO and to
 * the timeline endpoint for every other type. The XMLLoader posts with AES and uses
 * ListBatchParser, and the completion callback turns code 200 into 0 before it calls the listener.
 */
package com.cyvolio.fastpass.wb.record.list;

import com.cyvolio.fastpass.tools.DataLoader;
import com.cyvolio.fastpass.tools.XMLLoader;
import com.cyvolio.fastpass.wb.Protocol;
import com.cyvolio.fastpass.wb.ProtocolInfo;
import com.cyvolio.fastpass.wb.WalkBox;

public class ListBatchProtocol extends Protocol {
	public static final String CMD_TYPE_LIST_BATCH_REQ = "list_batch_req";
	public static final int LIST_MEMO = 1;
	public static final int LIST_NETDISK_ACTION = 2;
	public static final int LIST_WEBFAVO = 3;
	public static final int LIST_AUDIO = 4;
	public static final int LIST_ALL = 5;
	/**
	 * Each list call replaces this field, and the callback reads it when the request completes. A
	 * second call made before that point redirects the first result to the new listener.
	 */
	private ListBatchListener mListBatchListener;

	public interface ListBatchListener {
		public void onCompleted(int errorCode, BatchListInfo batchListInfo);
	}

	public void list(String userid, String sessionid, String commitInfo,
			String peerid, int listType, ListBatchListener listBatchListener) {
		mListBatchListener = listBatchListener;
		StringBuffer reqBody = new StringBuffer();
		reqBody.append("userid=" + "\"" + userid + "\" ");
		reqBody.append("sessionid=" + "\"" + sessionid + "\" ");
		reqBody.append("peerid=" + "\"" + peerid + "\" ");
		// Added verbatim, so commitInfo must already be in key="value" form with trailing spaces,
		// as ListBatchThread builds it.
		reqBody.append(commitInfo);
		String reqCookie = ProtocolInfo.mCookies;
		// Added directly after ProtocolInfo.mCookies with no separator of its own.
		reqCookie += "sessionid=";
		reqCookie += WalkBox.getUserInfo().mSessionID;
		String url = "";
		if (listType==LIST_MEMO) {
			url = "http://portal.m.cloudbox.example/wireless_interface_memo";
		} else {
			url = "http://portal.m.cloudbox.example/wireless_interface_timeline";
		}
		String requestString = generateRequest(CMD_TYPE_LIST_BATCH_REQ,
				reqBody.toString(), null);
		XMLLoader createBlockDirXMLLoader = new XMLLoader(
				new ListBatchParser());
		createBlockDirXMLLoader.loadURLByPostAES(url, reqCookie, requestString,
				new DataLoader.DataLoaderListener() {

					@Override
					public void loadCompleted(int errorCode, Object obj,
							DataLoader laoder) {
						if (mListBatchListener != null) {
							// Listeners see 0 for HTTP 200; any other code is passed on unchanged.
							errorCode = (errorCode == 200) ? 0 : errorCode;
							mListBatchListener.onCompleted(errorCode, (BatchListInfo) obj);
						}
					}
				});
	}
}

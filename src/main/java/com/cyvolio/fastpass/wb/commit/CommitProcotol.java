/*
 * Sends one commit_req request carrying caller-built action elements and reports the parsed
 * CommitList to a listener. commit picks the endpoint from commitType, builds the body and session
 * cookie, and posts it encrypted through an XMLLoader with a CommitParser; HTTP 200 is reported as
 * error 0 and any other code passes through unchanged.
 */
package com.cyvolio.fastpass.wb.commit;

import com.cyvolio.fastpass.tools.DataLoader;
import com.cyvolio.fastpass.tools.XMLLoader;
import com.cyvolio.fastpass.wb.Protocol;
import com.cyvolio.fastpass.wb.ProtocolInfo;
import com.cyvolio.fastpass.wb.WalkBox;

public class CommitProcotol extends Protocol {
	private static final String TAG                        = "CommitProcotol";
	private static final String WALKBOX_URL = "http://portal.netdisk.example/wireless_interface_walkbox";
	private static final String NETDISK_URL = "http://portal.netdisk.example/wireless_interface_netdisk";
	
	/**
	 * Command kinds read by CommitInfoReq.toString to pick the action element; only RM, MKDIR and
	 * ADDFILE are rendered there.
	 */
	public final static int COMMIT_COMMAND_RM = 1;
	public final static int COMMIT_COMMAND_MV = 2;
	public final static int COMMIT_COMMAND_CP = 3;
	public final static int COMMIT_COMMAND_MKDIR = 4;
	public final static int COMMIT_COMMAND_ADDFILE = 5;
	
	public static interface CommitListener{
		public void onCompleted(int err, CommitList commitList , CommitProcotol commitProtocol);
	}
	private CommitListener     mCommitListener           = null;
	public void commit(String userID, String walkboxSessionID,
			String requestData,String commitType, CommitListener commitListener){
		mCommitListener = commitListener;
		String postData = generateRequest("commit_req", "userid=\""+userID+"\" sessionid=\""+walkboxSessionID+"\"",requestData);
		// The cookie takes its session id from WalkBox's stored user info, separate from the
		// walkboxSessionID placed in the body.
		String cookies = ProtocolInfo.mCookies+"sessionid="+WalkBox.getUserInfo().mSessionID;
		XMLLoader loader = null;
		String url = null;
		// commitType must be exactly "NETDISK" or "WALKBOX"; the match is case-sensitive.
		if("NETDISK".equals(commitType)){
			url = NETDISK_URL;
		}else if("WALKBOX".equals(commitType)){
			url = WALKBOX_URL;
		}
		loader = new XMLLoader(new CommitParser());
		loader.loadURLByPostAES(url,cookies,postData,new DataLoader.DataLoaderListener() {
			@Override
			public void loadCompleted(int code, Object result, DataLoader loader) {
				if (mCommitListener != null) {
					if(200 == code){
						code = 0;
					}
					mCommitListener.onCompleted(code,
							(CommitList) result, CommitProcotol.this);
				}
			}
		});
	}
}

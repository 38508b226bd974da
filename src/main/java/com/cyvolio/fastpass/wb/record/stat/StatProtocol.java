/*
 * Sends a stat_netdisk_batch_req command and hands the parsed StatListInfo to a listener. stat
 * joins user, session and peer ids with the caller's commit text, then wraps the result with
 * generateRequest. It posts the request through XMLLoader.loadURLByPostAES, using the shared
 * cookies extended with the current session id. The loader's code goes to the listener unchanged
 * as the error.
 */
package com.cyvolio.fastpass.wb.record.stat;

import com.cyvolio.fastpass.tools.DataLoader;
import com.cyvolio.fastpass.tools.XMLLoader;
import com.cyvolio.fastpass.wb.Protocol;
import com.cyvolio.fastpass.wb.ProtocolInfo;
import com.cyvolio.fastpass.wb.WalkBox;

public class StatProtocol extends Protocol {
	public static final String CMD_TYPE_STAT_NETDISK_BATCH_REQ = "stat_netdisk_batch_req"; 
	public StatListener mListener;
	public void stat(String userid, String sessionid, String commit,
			String peerid, StatListener listener) {
		mListener = listener;
		// For userid u1, sessionid s1, peerid p1 and commit batch_id="b", input is userid="u1"
		// sessionid="s1" peerid="p1" batch_id="b".
		String input = "userid=\"" + userid + "\"" + " sessionid=\"" + sessionid
				+ "\"" + " peerid=\"" + peerid + "\"" + " " + commit;
		 String cookies = ProtocolInfo.mCookies;
		 String sessionVal = "sessionid=" + WalkBox.getUserInfo().mSessionID;
		 cookies += sessionVal;
		 String request = generateRequest(CMD_TYPE_STAT_NETDISK_BATCH_REQ, input, null);
		 XMLLoader loader = new XMLLoader(new StatParser());
		 loader.loadURLByPostAES("http://portal.netdisk.example/wireless_interface_timeline", cookies, request, new DataLoader.DataLoaderListener() {
			
			@Override
			public void loadCompleted(int code, Object obj, DataLoader sender) {
				// The callback reads the field, so a second stat call on the same object redirects
				// the first result to the newer listener.
				if (mListener != null) {
					mListener.onCompleted(code, (StatListInfo)obj);
				}
			}
		});
	
	}
	public static interface StatListener{
		public void onCompleted(int error, StatListInfo listInfo);
	}
}

/*
 * Sends a stat_req for a set of paths to the netdisk endpoint as an AES-encrypted POST and hands
 * the parsed InfoList to a StatListener. stat first stores the listener in a field, then builds
 * the request body and cookie. The loader's callback maps the HTTP result to an error code before
 * calling that listener.
 */
package com.cyvolio.fastpass.wb.stat;

import com.cyvolio.fastpass.tools.DataLoader;
import com.cyvolio.fastpass.tools.XMLLoader;
import com.cyvolio.fastpass.wb.Protocol;
import com.cyvolio.fastpass.wb.ProtocolInfo;
import com.cyvolio.fastpass.wb.WalkBox;
import com.cyvolio.fastpass.wb.list.InfoList;

import java.net.HttpURLConnection;

public class StatProtocol extends Protocol {
	private static final String NETDISK_URL = "http://portal.m.netdisk.example/wireless_interface_netdisk";
	
	public interface StatListener {
		void onCompleted(int errCode, InfoList infoList);
	}
	
	public StatListener mListener;
	
	public void stat(String userID, String sessionID, String path, StatListener listener) {
		mListener = listener;
		
		String dataInfo = " userid=\"" + userID + "\" "
						+ "sessionid=\"" + sessionID + "\" ";
		
		String postString = generateRequest("stat_req", dataInfo, path);
		
		// The cookie takes its session id from the global user info, not from the sessionID
		// argument.
		String cookie = ProtocolInfo.mCookies + "sessionid=" + WalkBox.getUserInfo().mSessionID;
		
		XMLLoader loader = new XMLLoader(new StatParser());
		loader.loadURLByPostAES(NETDISK_URL, cookie, postString, new DataLoader.DataLoaderListener() {
			@Override
			public void loadCompleted(int errCode, Object object, DataLoader loader) {
				int retErrCode = 0;
				// HTTP 200 becomes 0; every other code is passed on unchanged.
				if (HttpURLConnection.HTTP_OK == errCode) {
					retErrCode = 0;
				}
				else if(ProtocolInfo.isErrorInProtocolInfo(errCode)) {
					retErrCode = errCode;
				}
				else {
					retErrCode = errCode;
				}
				
				mListener.onCompleted(retErrCode, (InfoList)object);
			}
		});
	}
}

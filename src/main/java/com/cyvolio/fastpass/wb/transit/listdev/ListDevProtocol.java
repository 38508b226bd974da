/*
 * Sends the list_login_dev_req command for one user and session, then hands the parsed DevListInfo
 * to a callback. list builds the command attributes and wraps them with generateRequest. It posts
 * them with the session cookie through an XMLLoader fed by a ListDevParser, and on completion maps
 * the load error before calling the listener.
 */
package com.cyvolio.fastpass.wb.transit.listdev;

import com.cyvolio.fastpass.tools.DataLoader;
import com.cyvolio.fastpass.tools.XMLLoader;
import com.cyvolio.fastpass.wb.Protocol;
import com.cyvolio.fastpass.wb.ProtocolInfo;
import com.cyvolio.fastpass.wb.WalkBox;

import java.net.HttpURLConnection;

public class ListDevProtocol extends Protocol{
	private static String CMD_LIST_LOGIN_DEV_REQ = "list_login_dev_req";
	
	/**
	 * Read only when the load completes, so a second list call on the same instance before then
	 * sends the first result to the newer listener.
	 */
	private ListDevListener mListener;
	
   


    public void list(String userid, String sessionid, String peerid, boolean isDesc, ListDevListener listener) {
        mListener = listener;

        String xmldata = "userid=\"" + userid + "\" "
        		+" sessionid=\"" + sessionid + "\" "
        		+"peerid=\"" + peerid + "\" "
        		+ "desc=\"" + String.valueOf(isDesc) + "\" ";
        
        String requestString = generateRequest(CMD_LIST_LOGIN_DEV_REQ, xmldata, null);
        String posturl = "http://portal.m.filebox.example/wireless_interface_trans";
    	String cookie = ProtocolInfo.mCookies + "sessionid=" + WalkBox.getUserInfo().mSessionID;
        ListDevParser parser = new ListDevParser();
        XMLLoader loader = new XMLLoader(parser);
        loader.loadURLByPostAES(posturl,cookie,requestString, new DataLoader.DataLoaderListener() {
			
			@Override
			public void loadCompleted(int error, Object result, DataLoader loader) {
				if (mListener != null) {
					// An HTTP 200 becomes 0, and any other code, such as 404, is passed on
					// unchanged.
					int errorCode = error == HttpURLConnection.HTTP_OK ? 0 : error;
					mListener.onCompleted(errorCode, (DevListInfo)result);
				}
			}
		});
    }
    
    public interface ListDevListener{
      public void onCompleted(int error, DevListInfo info);
    }

	
}

/*
 * Sends one account_req request, posted encrypted to the netdisk endpoint, and reports the parsed
 * AccountInfo to a listener. account stores the listener, builds the request body and session
 * cookie, and hands an AccountParser to an XMLLoader; when loading completes, HTTP 200 is reported
 * as error 0 and other codes pass through unchanged.
 */
package com.cyvolio.fastpass.wb.account;

import com.cyvolio.fastpass.tools.DataLoader;
import com.cyvolio.fastpass.tools.XMLLoader;
import com.cyvolio.fastpass.wb.Protocol;
import com.cyvolio.fastpass.wb.ProtocolInfo;
import com.cyvolio.fastpass.wb.WalkBox;

public class AccountProtocol extends Protocol {
	private static final String TAG                        = "AccountProtocol";
	private static final String WALKBOX_URL = "http://portal.netdisk.example/wireless_interface_walkbox";
	private static final String NETDISK_URL = "http://portal.netdisk.example/wireless_interface_netdisk";
	public static interface AccountListener{
		public void onCompleted(int err, AccountInfo accountInfo , AccountProtocol accountProtocol);
	}
	/**
	 * Held in a field, so a second account call on the same instance replaces the listener of the
	 * first.
	 */
	private AccountListener     mAccountListener           = null;
	public void account(String userID,String walkboxSessionID, AccountListener accountListener){
		mAccountListener = accountListener;
		String postData = generateRequest("account_req", "userid=\""+userID+"\" sessionid=\""+walkboxSessionID+"\"",null);
		// The cookie takes its session id from WalkBox's stored user info, while the
		// walkboxSessionID argument goes into the request body.
		String cookies = ProtocolInfo.mCookies+"sessionid="+WalkBox.getUserInfo().mSessionID;
		XMLLoader loader = null;
		loader = new XMLLoader(new AccountParser());
		loader.loadURLByPostAES(NETDISK_URL,cookies,postData,new DataLoader.DataLoaderListener() {
			@Override
			public void loadCompleted(int code, Object result, DataLoader loader) {
				if (mAccountListener != null) {
					if(200 == code){
						code = 0;
					}else if(!ProtocolInfo.isErrorInProtocolInfo(code)){
						code += 0;
					}
					mAccountListener.onCompleted(code,
							(AccountInfo) result, AccountProtocol.this);
				}
			}
		});
	}
}

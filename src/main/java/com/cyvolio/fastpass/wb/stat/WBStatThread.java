/*
 * Runnable task that asks the server for the stat of several paths in one request and forwards the
 * result, with the caller's user data, to a WalkBox UI listener.
 */
package com.cyvolio.fastpass.wb.stat;

import com.cyvolio.fastpass.wb.Protocol;
import com.cyvolio.fastpass.wb.WalkBox;
import com.cyvolio.fastpass.wb.list.InfoList;
import com.cyvolio.fastpass.wb.task.WTask;
import com.cyvolio.fastpass.wb.user.UserInfo;

import java.util.List;

public class WBStatThread implements Runnable, WTask {
	private List<String> mWpathList;
	private WalkBox.WalkboxUIListener mListener;
	private Object mUserData;
	
	public WBStatThread(List<String> pathList, WalkBox.WalkboxUIListener listener, Object userData) {
		mWpathList = pathList;
		mListener = listener;
		mUserData = userData;
	}
	
	private void doStat() {
		StringBuffer pathBuffer = new StringBuffer();
		for(String wpath : mWpathList) {
			// Each path becomes one self-closing node element and goes through
			// Protocol.getValidXmlString first; two paths give two node elements side by side.
			pathBuffer.append("<node path=\"" + Protocol.getValidXmlString(wpath) + "\" /> ");
		}
		
		StatProtocol protocol = new StatProtocol();
		UserInfo userInfo = WalkBox.getUserInfo();
		// Uses the walkbox session id from the global user info. With a null UI listener the
		// result is dropped.
		protocol.stat(userInfo.mUserID, userInfo.mWalkboxSessionID, pathBuffer.toString(), 
				new com.cyvolio.fastpass.wb.stat.StatProtocol.StatListener() {
					@Override
					public void onCompleted(int errCode, InfoList infoList) {
						if(mListener != null) {
							mListener.onCompleted(errCode, infoList, mUserData);
						}
					}
				});
	}
	
	@Override
	public boolean cancel() {
		return false;
	}

	@Override
	public void run() {
		doStat();
	}
}

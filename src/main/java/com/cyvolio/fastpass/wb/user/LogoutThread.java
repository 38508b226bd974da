/*
 * Logs the current user out of the service and then informs WalkBox and the optional listener. The
 * server's result code is only logged: onLogouted runs and the listener receives 0 whatever the
 * server answered, and cancel does nothing but return true.
 */
package com.cyvolio.fastpass.wb.user;

import com.cyvolio.fastpass.utils.UtilAndroid;
import com.cyvolio.fastpass.wb.WalkBox;
import com.cyvolio.fastpass.wb.task.WTask;
import com.cyvolio.fastpass.wb.walkbox.WalkboxProtocol;

public class LogoutThread implements Runnable, WTask {

	private static final String TAG = "LogoutThread";

	private UserInfo mUserInfo;

	private WalkBox.WalkboxUIListener mLogoutListener;

	public LogoutThread(WalkBox.WalkboxUIListener logoutListener) {
		mLogoutListener = logoutListener;
	}

	private void doLogout() {
		WalkboxProtocol proto = new WalkboxProtocol();
		mUserInfo = WalkBox.getUserInfo();
		
		proto.logout(mUserInfo.mUserID,
				mUserInfo.mWalkboxSessionID, new WalkboxProtocol.LogoutListener() {
					@Override
					public void onCompleted(int code, WalkboxProtocol protocol) {
						UtilAndroid.log(TAG, "Logout result:" + code);

						WalkBox.getInstance().onLogouted();
						if (mLogoutListener != null)
							mLogoutListener.onCompleted(0, null, null);
					}
				});
	}

	@Override
	public boolean cancel() {
		return true;
	}

	@Override
	public void run() {
		doLogout();
	}

}

/*
 * Runnable task that fetches account details for the user stored in WalkBox and forwards the
 * result to a UI listener with null user data. A 403 result clears the stored user info before the
 * listener is told.
 */
package com.cyvolio.fastpass.wb.account;

import com.cyvolio.fastpass.utils.UtilAndroid;
import com.cyvolio.fastpass.wb.WalkBox;
import com.cyvolio.fastpass.wb.task.WTask;
import com.cyvolio.fastpass.wb.user.UserInfo;

public class AccountThread implements Runnable, WTask{
	private static final String TAG	= "AccountThread";
	private WalkBox.WalkboxUIListener mListener;
	private volatile boolean isCancel=false;
	public AccountThread(WalkBox.WalkboxUIListener listener){
		mListener = listener;
	}
	private void doAccount(){
		AccountProtocol protocol=new AccountProtocol();
		UserInfo info = WalkBox.getUserInfo();
		protocol.account(info.mUserID, info.mWalkboxSessionID, new AccountProtocol.AccountListener() {	
			@Override
			public void onCompleted(int err, AccountInfo accountInfo,
					AccountProtocol accountProtocol) {
				// Cancelling only suppresses this callback; the request already sent still runs to
				// completion.
				if(!isCancel){
					if(err == 0){
						UtilAndroid.log(TAG, "account successed!");
					}
					if(err==403){
						WalkBox.clearUserInfo();
					}
					mListener.onCompleted(err, accountInfo, null);
				}
			}
		});
	}
	@Override
	public boolean cancel(){
		isCancel=true;
		// Always returns true.
		return isCancel;
	}
	@Override
	public void run() {
		doAccount();
	}
}

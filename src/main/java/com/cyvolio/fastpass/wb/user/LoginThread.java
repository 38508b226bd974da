/*
 * Runs a three-step login chained through callbacks: an account login with the user's credentials,
 * then a service login with the returned session, then an account lookup that fills in one more
 * id. Each step starts only inside the previous step's callback, and each callback first checks
 * the cancel flag; when the flag is set, it clears the stored user info and stops without
 * notifying anyone. On success the default remote folders are requested alongside the last step,
 * and the final result goes through doNotify to both WalkBox and the caller's listener.
 */
package com.cyvolio.fastpass.wb.user;

import com.cyvolio.fastpass.utils.UtilAndroid;
import com.cyvolio.fastpass.wb.WalkBox;
import com.cyvolio.fastpass.wb.account.AccountInfo;
import com.cyvolio.fastpass.wb.account.AccountProtocol;
import com.cyvolio.fastpass.wb.task.WTask;
import com.cyvolio.fastpass.wb.walkbox.WalkboxProtocol;

import java.util.ArrayList;
import java.util.List;

public class LoginThread implements Runnable, WTask {
	public static final String TAG = "LoginThread";

	private UserInfo mInfo;
	private String mUserid;
	private String mUserpwd;
	private String mVerifyKey;
	private String mVerifyCode;
	private WalkBox.WalkboxUIListener mLoginListener;
	private String mPeerid;
	private String mComputerName;

	/**
	 * Set by cancel and read by every callback in the chain; it cannot stop a request already
	 * sent, only what happens after that request answers.
	 */
	private boolean isCancel = false;

	public LoginThread(String userid, String userpwd, String verifyKey,
			String verifyCode, String peerid, String computerName,
			WalkBox.WalkboxUIListener loginListener) {
		mLoginListener = loginListener;
		mUserid = userid;
		mUserpwd = userpwd;
		mVerifyKey = verifyKey;
		mVerifyCode = verifyCode;
		mPeerid = peerid;
		mComputerName = computerName;
	}

	@Override
	public boolean cancel() {
		// Stored user info is cleared here at once, and again by any callback that answers later,
		// because the first callback stores the info before it checks the flag.
		WalkBox.clearUserInfo();
		isCancel = true;
		return true;
	}

	/**
	 * This creates the default folders. Both 0 and 107 (folder already exists) mark the folders
	 * ready. Any other state sets isReadyDir false. Either way the threads waiting on
	 * isReadyDirLock are woken, so a commit never waits for good.
	 */
	private void checkDeafaultDir() {
		// All three folders are requested in one mkdir call; the result is not awaited here but
		// delivered to threads waiting on WalkBox.isReadyDirLock.
		List<String> wPath = new ArrayList<String>();
		wPath.add("/手机相册");
		wPath.add("/录音");
		wPath.add("/.transport");
		WalkBox.getInstance().mkdir(wPath, new WalkBox.WalkboxUIListener() {

			@Override
			public void onCompleted(int state, Object obj, Object reserved) {
				if (state == 0) {
					synchronized (WalkBox.isReadyDirLock) {
						WalkBox.isReadyDir = true;
						WalkBox.isReadyDirLock.notifyAll();
					}
				} else if (state == 107) {
					// folder already exists
					synchronized (WalkBox.isReadyDirLock) {
						WalkBox.isReadyDir = true;
						WalkBox.isReadyDirLock.notifyAll();
					}
				} else {
					synchronized (WalkBox.isReadyDirLock) {
						WalkBox.isReadyDir = false;
						WalkBox.isReadyDirLock.notifyAll();
					}
				}

			}
		}, "NETDISK", null);
	}

	private void doLoing() {

	}

	@Override
	public void run() {
		UtilAndroid.log(TAG, "UserProtocol.login start");

		// step1 account
		UserProtocol proto = new UserProtocol();
		// A cancel before run starts skips the whole chain, and the listener is never called.
		if (!isCancel) {
			proto.login(mUserid, mUserpwd, mVerifyKey, mVerifyCode, new UserProtocol.LoginListener() {
				// The obj and resver arguments are ignored: WalkBox and the listener both receive
				// the current mInfo, so mInfo must be set before this is called.
				private void doNotify(int error, Object obj, Object resver) {
					WalkBox.getInstance().onLogined(mInfo);
					if (mLoginListener != null) {
						mLoginListener.onCompleted(error, mInfo, null);
					}
				}

				@Override
				public void onCompleted(int error, UserInfo info, UserProtocol protocol) {
					UtilAndroid.log(TAG, "UserProtocol.login end, error="+error);
					// step1 end
					mInfo = info;
					// The protocol's info is stored before the error is checked; on a step-1
					// failure mInfo is then replaced below by a fresh UserInfo.
					WalkBox.setUserInfo(mInfo);
					if (true == isCancel) {
						WalkBox.clearUserInfo();
					} else if (error == 0 || error == 11001) {
						new WalkboxProtocol().login(mInfo.mUserID,
								mInfo.mSessionID, mPeerid, mComputerName,
								new WalkboxProtocol.LoginListener() {
									@Override
									public void onCompleted(int error,
											String seviceSession,
											WalkboxProtocol protocol) {
										// step2 walkbox
										if (true == isCancel) {
											WalkBox.clearUserInfo();
										} else {
											UtilAndroid.log(TAG,
													"WalkboxProtocol.login end, error="+error);
											if (error == 0) {
												UtilAndroid.log(TAG, "login successed");
												// 保存data
												mInfo.mWalkboxSessionID = seviceSession;
												mInfo.mLoginResult = error;
												WalkBox.setUserInfo(mInfo);
												// Folder creation runs alongside the account step,
												// and the reported login result does not depend on
												// it.
												checkDeafaultDir();
												// step3 account
												new AccountProtocol()
														.account(mInfo.mUserID,
																mInfo.mWalkboxSessionID,
																new AccountProtocol.AccountListener() {

																	@Override
																	public void onCompleted(
																			int error,
																			AccountInfo account,
																			AccountProtocol proto) {
																		if (true == isCancel) {
																			WalkBox.clearUserInfo();
																		} else {
																			// A failed account lookup does not fail the login:
																			// mXDriveID stays unset and the stored result, 0 on
																			// this path, is still reported.
																			if (0 == error
																					&& null != account) {
																				mInfo.mXDriveID = account.mCookie;
																			}
																			// step3
																			// end
																			doNotify(
																					mInfo.mLoginResult,
																					mInfo,
																					null);
																		}
																	}
																});
												// step2 end
											} else {
												// step2 error
												mInfo.mLoginResult = error;
												// The service error is stored in mLoginResult and
												// reported unchanged.
												doNotify(error, mInfo, null);
											}
										}
									}
								});
					} else {
						// step1 error
						UtilAndroid.log(TAG, "Login failed");
						mInfo = new UserInfo();
						// mLoginResult stores the step-1 error offset by 10000, so error 5 becomes
						// 10005, while the listener still receives the raw 5.
						mInfo.mLoginResult = 10000 + error;
						doNotify(error, mInfo, null);
					}
				}
			});
		}
	}
}

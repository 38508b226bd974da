/*
 * Turns the login server's JSON reply into a UserInfo and an error code. parse must run before
 * getError or getResult: it reads the rtn code, fills the user fields only when the nested login
 * result is 0, and picks up optional upgrade info.
 */
package com.cyvolio.fastpass.wb.user;

import com.cyvolio.fastpass.utils.UtilAndroid;
import com.cyvolio.fastpass.wb.tools.JSONLoaderParser;

import java.net.URLDecoder;

import org.json.JSONException;
import org.json.JSONObject;

public class UserInfoParser extends JSONLoaderParser {
	private static final String TAG = "UserInfoParser";

	private UserInfo mUserInfo;
	private int mError;

	public UserInfoParser() {
		super();

		UtilAndroid.log(TAG, "New a UserInfoParser Object");
	}

	public int getError() {
		return mError;
	}

	public String getMessage() {
		return null;
	}

	public Object getResult() {
		return mUserInfo;
	}

	public void parse(JSONObject json) {
		try {
			mError = json.getInt("rtn");
			mUserInfo = new UserInfo();

			// Codes 1001 and 1002 also carry a data object, so their login result and upgrade info
			// are read as well.
			if ((mError == 0) || (1001 == mError) || (1002 == mError)) {
				JSONObject data = json.getJSONObject("data");
				mUserInfo.mLoginResult = Integer.parseInt(data
						.getString("blogresult"));

				if (mUserInfo.mLoginResult == 0) {
					mUserInfo.mUserID = data
							.getString("userid");

					mUserInfo.mUserName = data
							.getString("usrname");
					if (mUserInfo.mUserName != null)
						mUserInfo.mUserName = URLDecoder
								.decode(mUserInfo.mUserName);

					mUserInfo.mNickName = data
							.getString("usernick");
					mUserInfo.mSessionID = data
							.getString("sessionid");
					mUserInfo.mJumpKey = data
							.getString("jumpkey");

					// An empty decoded name falls back to the usernewno value.
					if (mUserInfo.mUserName == null
							|| mUserInfo.mUserName.equals("")) {
						mUserInfo.mUserName = data
								.getString("usernewno");
					}
				}

				// upgrade info is optional
				try {
					// If newVersion is missing, both upgrade fields stay null; if only downloadUrl
					// is missing, newVersion is kept.
					mUserInfo.mNewVersionCode = data.getString("newVersion");
					mUserInfo.mDownloadURL = data.getString("downloadUrl");
				} catch (Exception e) {
				}
			}

			// Only rtn 0 lets the login result replace the error: rtn 0 with blogresult 3 gives
			// getError 3, while rtn 1001 stays 1001.
			if (mError == 0)
				mError = mUserInfo.mLoginResult;
		} catch (JSONException e) {
			UtilAndroid.log(TAG, "JSONException");
			// getResult then returns null, while mError keeps the rtn already read, or its earlier
			// value if rtn itself could not be read.
			mUserInfo = null;
		}
	}
}

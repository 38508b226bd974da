/*
 * Holds the logged-in user's ids, session tokens, login result and upgrade info, and stores the
 * whole object through PreferenceHelper under one fixed key, so only one user is kept at a time.
 * The class is Serializable for that storage, and it also offers a Parcel creator that rebuilds an
 * instance by reading its fields in a fixed order.
 */
package com.cyvolio.fastpass.wb.user;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.cyvolio.fastpass.utils.PreferenceHelper;
import com.cyvolio.fastpass.utils.UtilAndroid;

import java.io.Serializable;

public class UserInfo implements Serializable {
	private static final long serialVersionUID = 1L;
	private static final String TAG = "UserInfo";
	private static final String USER_ICON_URL_FORMATER = "http://img.example/%S.gif";

	public String mWalkboxSessionID;
	public String mXDriveID;
	public String mUserID;
	public String mUserName;
	public String mNickName;
	public String mSessionID;
	/**
	 * Stays -1 until a login result is set; the parser fills the user fields only when this is 0.
	 */
	public int mLoginResult = -1;
	public String mJumpKey;
	public String mNewVersionCode;
	public String mDownloadURL;

	public UserInfo() {
		UtilAndroid.log(TAG, "New a UserInfo Object");
	}

	public static void clearUserInfo(Context context) {
		UtilAndroid.log(TAG, "clearUserInfo: " + context);

		String key = "key_user_info";
		PreferenceHelper.delete(context, key);
	}

	public static UserInfo loadUserInfo(Context context) {
		UtilAndroid.log(TAG, "loadUserInfo: " + context);

		String key = "key_user_info";
		UserInfo userInfo = (UserInfo) PreferenceHelper.getObject(context, key,
				null);
		// Never returns null: a missing entry yields an empty UserInfo whose mLoginResult is -1.
		return (userInfo == null ? new UserInfo() : userInfo);
	}

	public static void saveUserInfo(Context context, UserInfo userInfo) {
		UtilAndroid.log(TAG, "saveUserInfo: " + context);

		String key = "key_user_info";

		// A null userInfo leaves any stored entry in place, so clearUserInfo is the only way to
		// remove it.
		if (userInfo != null)
			PreferenceHelper.setObject(context, key, userInfo);
	}

	public String getUserIconURL() {

		// %S upper-cases the inserted name, and a null mUserName appears as NULL in the URL.
		return String.format(USER_ICON_URL_FORMATER, mUserName);
	}

    public static final Parcelable.Creator<UserInfo> CREATOR = new Parcelable.Creator<UserInfo>() {
        public UserInfo createFromParcel(Parcel source) { 
        	UserInfo info = new UserInfo();
        	// Nine strings and one int, mLoginResult, are read in a fixed order; the writer must
        	// use the same order, or values land in the wrong fields.
        	info.mWalkboxSessionID = source.readString();
        	info.mXDriveID = source.readString();
        	info.mUserID = source.readString();
        	info.mUserName = source.readString();
        	info.mNickName = source.readString();
        	info.mSessionID = source.readString();
        	info.mLoginResult = source.readInt();
        	info.mJumpKey = source.readString();
        	info.mNewVersionCode = source.readString();
        	info.mDownloadURL = source.readString();
        	
            return info; 
        } 
        
        public UserInfo[] newArray(int size) { 
            return new UserInfo[size]; 
        } 
    };
}

/*
 * A plain record of one friend device's identity, counters and timestamps, compared by mId alone.
 */
package com.cyvolio.fastpass.fb.friends;

public class FriendInfo {

	public int mId = 0;
	public String mPeerid = null;// device id
	public String mNickName = null; // 好友昵称
	public int mProductId = 0; // 设备类型
	public int mStatus = 1; // 好友状态
	public int mAuthTime = 0; // 好友验证时间
	public int mSendTimes = 0; // 传输发送次数
	public int mReceiveTimes = 0; // 传输接收次数
	public long mLastTime = 0; // 好友最后登录或最后通信时间

	/**
	 * Overloads rather than overrides equals(Object), so collections, and code that holds the
	 * value as an Object, still compare by identity.
	 */
	public boolean equals(FriendInfo obj) {
		if (obj == null) {
			return false;
		}
		return this.mId == obj.mId;
	}

	@Override
	public String toString() {
		return "FriendInfo: _id[" + mId + "]_peerid[" + mPeerid + "]_nickname["
				+ mNickName + "]_status[" + mStatus + "]authtime[" + mAuthTime
				+ "]send[" + mSendTimes + "]_rec[" + mReceiveTimes + "]time["
				+ mLastTime + "]";
	}
}

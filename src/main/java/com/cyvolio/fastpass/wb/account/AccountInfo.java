/*
 * Plain holder for one account's details as read from an account response: cookie, storage and
 * bandwidth totals, VIP state and user id. Numeric fields start at -1 and booleans at false until
 * a parser fills them, and toString joins most fields as key=value pairs for logging.
 */
package com.cyvolio.fastpass.wb.account;

public class AccountInfo {
	public String mCookie = null;
	public long mTotalSpace = -1;
	public long mUsedSpace = -1;
	public boolean mIsVip = false;
	public String mRefPage = null;
	public int mVipLevel = 0;;
	public boolean mIsYear = false;
	public String mExpire = null;
	public int mUserId = 0;
	public long mTotalBandwidth = -1;
	public long mUsedBandwidth = -1;
	@Override
	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append("cookie="+mCookie+" ").
		append("total_space="+mTotalSpace+" ").
		append("used_space="+mUsedSpace+" ").
		append("is_vip="+mIsVip+" ").
		append("ref_page="+mRefPage+" ").
		append("level="+mVipLevel+" ").
		append("is_year="+mIsYear+" ").
		append("expire="+mExpire+" ").
		append("userid="+mUserId);
		return sb.toString();
	}
}

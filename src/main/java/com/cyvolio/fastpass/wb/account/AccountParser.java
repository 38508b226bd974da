/*
 * SAX handler that turns an account response into one AccountInfo plus an error code and message.
 * The Command element of type account_resp sets the status code and message, the Response element
 * builds the AccountInfo from its attributes, and a later vip element adds VIP details, so vip
 * must come after Response. The caller reads the outcome through getError, getMessage and
 * getResult once parsing ends.
 */
package com.cyvolio.fastpass.wb.account;

import com.cyvolio.fastpass.tools.XMLLoaderParser;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class AccountParser extends XMLLoaderParser {
	private AccountInfo mAccountInfo = null;
	private int mError = 0;
	private String mMessage = null;
	@Override
	public int getError() {
		return mError;
	}

	@Override
	public String getMessage() {
		return mMessage;
	}

	@Override
	public Object getResult() {
		return mAccountInfo;
	}

	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes attributes) throws SAXException {
		if (localName.equals("Command")) {
			String type = attributes.getValue("type");
			if (type != null) {
				if (type.equals("account_resp")) {
					String status = attributes.getValue("status");
					if(status!=null){
						// A missing status attribute leaves the error at 0; a present one must be
						// valid integer text.
						mError = Integer.parseInt(status);
					}
					mMessage = attributes.getValue("message");
				}
			}
		}else if (localName.equals("Response")) {
			mAccountInfo = new AccountInfo();
			mAccountInfo.mCookie = attributes.getValue("cookie");
			// Missing numeric attributes become 0 here, not the -1 that AccountInfo starts with;
			// present ones must be valid long text.
			mAccountInfo.mTotalSpace = attributes.getValue("total_space")==null?0:Long.parseLong(attributes.getValue("total_space"));
			mAccountInfo.mUsedSpace = attributes.getValue("used_space")==null?0:Long.parseLong(attributes.getValue("used_space"));
			mAccountInfo.mIsVip = attributes.getValue("is_vip")==null?false:Boolean.parseBoolean(attributes.getValue("is_vip"));
			mAccountInfo.mRefPage = attributes.getValue("ref_page");
			mAccountInfo.mTotalBandwidth = attributes.getValue("total_bandwidth")==null?0:Long.parseLong(attributes.getValue("total_bandwidth"));;
			mAccountInfo.mUsedBandwidth = attributes.getValue("used_bandwidth")==null?0:Long.parseLong(attributes.getValue("used_bandwidth"));;
			mAccountInfo.mUserId = 0;
			if(mAccountInfo.mRefPage != null){
				String key = "userid=";
				if(mAccountInfo.mRefPage!= null && mAccountInfo.mRefPage.trim().length() > 0){
					int pos = mAccountInfo.mRefPage.indexOf(key);
					if(pos != -1){
						pos = pos + key.length();
						// Everything after "userid=" is parsed as the id, so a ref_page ending in
						// "?userid=42" gives 42; with no key found the id stays 0.
						mAccountInfo.mUserId = Integer.parseInt(mAccountInfo.mRefPage.substring(pos));
					}
				}
			}
		}else if(localName.equals("vip")) {
			if(mAccountInfo.mIsVip){
				mAccountInfo.mVipLevel = attributes.getValue("level")==null?0:Integer.parseInt(attributes.getValue("level"));
				mAccountInfo.mIsYear = attributes.getValue("is_year")==null?false:Boolean.parseBoolean(attributes.getValue("is_year"));
				// A missing expire becomes an empty string rather than null.
				mAccountInfo.mExpire = attributes.getValue("expire")==null?"":attributes.getValue("expire");
			}else{
				// For non-VIP accounts the vip attributes are ignored and level, yearly flag and
				// expiry are reset to 0, false and empty.
				mAccountInfo.mVipLevel = 0;
				mAccountInfo.mIsYear = false;
				mAccountInfo.mExpire = "";
			}
		}
	}
}

/*
 * Turns the SAX events of a login-device commit response into results: a matching Command element
 * sets the error code and message, a Response element starts a fresh list, and each action element
 * adds one entry with its type and status.
 */
package com.cyvolio.fastpass.wb.transit.commitdev;

import com.cyvolio.fastpass.tools.XMLAttrGetter;
import com.cyvolio.fastpass.tools.XMLLoaderParser;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class CommitDevParser extends XMLLoaderParser {
	private ResponseInfo mInfo;
	private ResponseInfoList mInfoList;
	private int mError = 0;
	private String mMsg = null;

	@Override
	public int getError() {
		return mError;
	}

	@Override
	public String getMessage() {
		return mMsg;
	}

	@Override
	public Object getResult() {
		return mInfoList;
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
		// Only a Command whose type is commit_login_dev_resp changes mError and mMsg, so for any
		// other response they keep 0 and null.
		if (localName.equals("Command")) {
			String type = attributes.getValue("type");
			if (type != null && type.equals("commit_login_dev_resp")) {
				String status = attributes.getValue("status");
				if (status != null) {
					mError = Integer.parseInt(status);
				}

				mMsg = attributes.getValue("message");
			}
		} else if (localName.equals("Response")) {
			mInfoList = new ResponseInfoList();
		} else if (localName.equals("action")) {
			mInfo = new ResponseInfo();
			mInfo.type = XMLAttrGetter.getString(attributes, "type");
			mInfo.status = XMLAttrGetter.getInt(attributes, "status");

			// Appends to the list made by the latest Response element, so action elements are
			// expected inside or after a Response.
			mInfoList.responseInfos.add(mInfo);
		}
	}
}

/*
 * Reads a commit_trans_file_resp response through SAX callbacks. The matching Command element
 * supplies the error code and message, each Response element starts a new CommitFileRespInfoList,
 * and every action element adds one entry with its type and status. getResult returns the list
 * from the last Response seen.
 */
package com.cyvolio.fastpass.wb.transit.commitfile;

import com.cyvolio.fastpass.tools.XMLAttrGetter;
import com.cyvolio.fastpass.tools.XMLLoaderParser;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class CommitFileParser extends XMLLoaderParser {
	private CommitFileRespInfo mInfo;
	private CommitFileRespInfoList mInfoList;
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
		if (localName.equals("Command")) {
			String type = attributes.getValue("type");
			if (type != null && type.equals("commit_trans_file_resp")) {
				String status = attributes.getValue("status");
				if (status != null) {
					mError = Integer.parseInt(status);
				}

				mMsg = attributes.getValue("message");
			}
		} else if (localName.equals("Response")) {
			// A second Response element would replace this list, dropping the actions gathered
			// before it.
			mInfoList = new CommitFileRespInfoList();
		} else if (localName.equals("action")) {
			mInfo = new CommitFileRespInfo();
			mInfo.actinType = XMLAttrGetter.getString(attributes, "type");
			mInfo.status = XMLAttrGetter.getInt(attributes, "status");

			mInfoList.infoList.add(mInfo);
		}
	}
}

/*
 * SAX handler that turns a commit response into a CommitList, one CommitInfo per action element,
 * along with an error code and message. The Command element of type commit_resp supplies status
 * and message, Response creates the list, and each following action is appended, so actions must
 * appear after Response.
 */
package com.cyvolio.fastpass.wb.commit;

import com.cyvolio.fastpass.tools.XMLAttrGetter;
import com.cyvolio.fastpass.tools.XMLLoaderParser;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class CommitParser extends XMLLoaderParser {
	private int mError = 0;
	private String mMsg = null;
	private CommitList mCommitList = null;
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
		return mCommitList;
	}

	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes attributes) throws SAXException {
		if (localName.equals("Command")) {
			String type = attributes.getValue("type");
			if (type != null) {
				if (type.equals("commit_resp")) {
					String status = attributes.getValue("status");
					if (status != null) {
						// A missing status leaves the error at 0.
						mError = Integer.parseInt(status);
					}
					mMsg = attributes.getValue("message");
				}
			}
		} else if (localName.equals("Response")) {
			// A second Response element would start a fresh list, dropping actions read before it.
			mCommitList = new CommitList();
		} else if (localName.equals("action")) {
			CommitInfo info = new CommitInfo();
			info.mPath = XMLAttrGetter.getString(attributes, "path");
			info.mStatus = XMLAttrGetter.getInt(attributes, "status");
			info.mNeedUpload = XMLAttrGetter.getBoolean(attributes,"need_upload");
			info.mNodeId = XMLAttrGetter.getString(attributes, "nodeid");
			info.mTransactionId = XMLAttrGetter.getString(attributes, "transaction_id");
			info.mUploadUrl = XMLAttrGetter.getString(attributes, "url");
			mCommitList.addCommitInfo(info);
		}
	}
}

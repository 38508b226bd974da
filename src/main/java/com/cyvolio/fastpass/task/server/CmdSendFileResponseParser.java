/*
 * Parses the send-file response into a FilesReqInfo. The element named by NODE_RESPONSE starts a
 * new result, and each following file element adds a FileInfo with name, cid and the offset stored
 * as mPassedSize. getResult returns null if no response element was seen, and a file element
 * before one is logged and dropped.
 */
package com.cyvolio.fastpass.task.server;

import com.cyvolio.fastpass.tools.XMLAttrGetter;
import com.cyvolio.fastpass.tools.XMLLoaderParser;
import com.cyvolio.fastpass.utils.UtilAndroid;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class CmdSendFileResponseParser extends XMLLoaderParser {
	public static final String NODE_RESPONSE = "Reponse";
	public static final String NODE_FILE = "file";
	
	public static final String ATTR_FILE_NAME = "name";
	public static final String ATTR_FILE_CID = "cid";
	public static final String ATTR_FILE_OFFSET = "offset";
	private static final String TAG = "CmdSendFileResponseParser";
	
	private FilesReqInfo mFileReq;
	
	
	
	@Override
	public int getError() {
		
		return 0;
	}

	@Override
	public String getMessage() {
		
		return null;
	}

	@Override
	public Object getResult() {
		return mFileReq;
	}
	
	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes attributes) throws SAXException {
		
		try {
			if (localName.equals(NODE_RESPONSE)){
				mFileReq = new FilesReqInfo();
			}else if(localName.equals(NODE_FILE)) {
				FilesReqInfo.FileInfo fileInfo = new FilesReqInfo.FileInfo();
				fileInfo.mName = XMLAttrGetter.getString(attributes, ATTR_FILE_NAME);
				// Unlike the request parser, a missing cid is left as returned by the getter, with
				// no empty-string default.
				fileInfo.mCid = XMLAttrGetter.getString(attributes, ATTR_FILE_CID);
				fileInfo.mPassedSize = XMLAttrGetter.getLong(attributes, ATTR_FILE_OFFSET);
				mFileReq.mFileList.add(fileInfo);
			}
		} catch (Exception e) {
			UtilAndroid.loge(TAG,e.getMessage());
		}
	}

}

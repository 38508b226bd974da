/*
 * Writes and reads the send-file request XML. buildXmlOfHandshake serializes a
 * FastBoat/Command/Request tree with one file element per entry, and returns null if serialization
 * throws. As a SAX handler, startElement creates a new FilesReqInfo at Request and appends one
 * FileInfo for each later file element; getResult returns that object. A file element seen before
 * any Request finds mInfo null, so its exception is logged and the element is dropped.
 */
package com.cyvolio.fastpass.task.server;

import android.util.Xml;

import com.cyvolio.fastpass.tools.XMLAttrGetter;
import com.cyvolio.fastpass.tools.XMLLoaderParser;
import com.cyvolio.fastpass.utils.Util;
import com.cyvolio.fastpass.utils.UtilAndroid;

import java.io.StringWriter;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xmlpull.v1.XmlSerializer;

public class CmdSendFileReqParser extends XMLLoaderParser{
	
	private static final String TAG = "CmdSendFileReqParser";
	
	private static final String NODE_REQUEST = "Request";
	private static final String ATTR_FILE_NUM = "file_num";
	private static final String ATTR_TOTAL_SIZE = "total_size";
	
	private static final String NODE_FILE = "file";
	private static final String ATTR_FILE_NAME = "name";
	private static final String ATTR_FILE_SIZE = "size";
	private static final String ATTR_FILE_CID = "cid";
	private static final String ATTR_FILE_URL = "url";
	private static final String ATTR_FILE_CATOLOG = "catolog";
	private static final String ATTR_SOURCE_TYPE = "type";
	
	private FilesReqInfo mInfo;
	
	public static String buildXmlOfHandshake(List<FilesReqInfo.FileInfo> fileList, int type) {
		String xmlString = null;
        XmlSerializer serializer = Xml.newSerializer();  
        StringWriter  writer = new StringWriter();
        try {  
        	serializer.setOutput(writer); 
			serializer.startDocument("UTF-8", true);  
			serializer.startTag("", "FastBoat");
			serializer.attribute("", "version", "1.0");
			serializer.startTag("", "Command");
			serializer.attribute("", "type", CommandInfo.CMD_TYPE_SEND_FILE_REQ);
			long totalSize=0;
			// total_size is the sum of all entries; for example, files of 100 and 250 bytes give
			// file_num 2 and total_size 350.
			for (int i=0; i<fileList.size();i++) {
				totalSize += fileList.get(i).mFileSize;
			}
			serializer.startTag("", NODE_REQUEST);
			serializer.attribute("", ATTR_FILE_NUM, String.valueOf(fileList.size()));
			serializer.attribute("", ATTR_TOTAL_SIZE,  String.valueOf(totalSize));
			serializer.attribute("", ATTR_SOURCE_TYPE,  String.valueOf(type));
			for (FilesReqInfo.FileInfo fileInfo : fileList) {
				String catolog = fileInfo.mCatolog;
				String name = fileInfo.mName;
				long size = fileInfo.mFileSize;
				String url = fileInfo.mUrl;
				// 来源类型为0时，url由目录和文件名组成
				if (type == 0) {
					url = "/"+catolog+"/"+name;
				}
				
				serializer.startTag("", NODE_FILE);
				serializer.attribute("", ATTR_FILE_CATOLOG, catolog);
				serializer.attribute("", ATTR_FILE_NAME, name);
				serializer.attribute("", ATTR_FILE_URL,  url);
				serializer.attribute("", ATTR_FILE_SIZE, String.valueOf(size));
				// The cid is always computed from the original mUrl, even when the url attribute
				// was rebuilt above.
				serializer.attribute("", ATTR_FILE_CID,  Util.creatFileCid(fileInfo.mUrl));
				serializer.endTag("", NODE_FILE);
				
			}
			serializer.endTag("", NODE_REQUEST);
			
			serializer.endTag("", "Command");
			serializer.endTag("", "FastBoat");
			serializer.endDocument();  
			
			xmlString  = writer.toString();  

        } catch (Exception e) {  
        	UtilAndroid.loge(TAG, "write xml error : " + e.getMessage());
        }
		return xmlString;  

	}

	/**
	 * Always reports no error; parse failures are only logged in startElement.
	 */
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
		return mInfo;
	}

	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes attributes) throws SAXException {
		
		try {
			if (localName.equals(NODE_REQUEST)){
				// Each Request element replaces any earlier result, so only files after the last
				// Request are kept.
				mInfo = new FilesReqInfo();
				mInfo.mFileNum = XMLAttrGetter.getInt(attributes,ATTR_FILE_NUM);
				mInfo.mTotalSize = XMLAttrGetter.getLong(attributes,ATTR_TOTAL_SIZE);
				
				mInfo.mSourceType = XMLAttrGetter.getInt(attributes,ATTR_SOURCE_TYPE);
				
			}else if(localName.equals(NODE_FILE)) {
				FilesReqInfo.FileInfo fileInfo = new FilesReqInfo.FileInfo();
				fileInfo.mCatolog = XMLAttrGetter.getString(attributes, ATTR_FILE_CATOLOG);
				fileInfo.mName = XMLAttrGetter.getString(attributes, ATTR_FILE_NAME);
				fileInfo.mUrl = XMLAttrGetter.getString(attributes, ATTR_FILE_URL);
				fileInfo.mFileSize = XMLAttrGetter.getLong(attributes, ATTR_FILE_SIZE);
				String cid = XMLAttrGetter.getString(attributes, ATTR_FILE_CID);
				// A missing cid is stored as an empty string, so mCid is never null for parsed
				// files.
				if (cid ==null) {
					cid = "";
				}
				fileInfo.mCid = cid;
				mInfo.mFileList.add(fileInfo);
			}
		} catch (Exception e) {
			UtilAndroid.loge(TAG,e.getMessage());
		}

	}

}

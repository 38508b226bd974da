/*
 * Turns a SAX stream of a stat response into an InfoList of file and folder entries, plus the
 * status code and message found on the response's Command element. The SAX callbacks share state.
 * A Response element starts a new list, and each node element builds one WBFile or Folder in mInfo
 * from its attributes. A props element under a folder node adds that folder's application type,
 * and the node's end tag appends mInfo to the list. Callers read getError, getMessage and
 * getResult after parsing ends.
 */
package com.cyvolio.fastpass.wb.stat;

import com.cyvolio.fastpass.tools.XMLAttrGetter;
import com.cyvolio.fastpass.tools.XMLLoaderParser;
import com.cyvolio.fastpass.wb.list.Folder;
import com.cyvolio.fastpass.wb.list.Info;
import com.cyvolio.fastpass.wb.list.InfoList;
import com.cyvolio.fastpass.wb.list.WBFile;

import java.util.Date;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class StatParser extends XMLLoaderParser{
	/**
	 * Created only when a Response element starts, so it stays null if the document has none.
	 */
	private InfoList mInfoList = null;
	/**
	 * Stays 0 unless a list_resp Command carries a status attribute.
	 */
	private int mError = 0;
	private String mMessage = null;
	/**
	 * The entry of the node being parsed. It is reset to null at each node start, so a node of
	 * unknown type adds nothing at its end tag.
	 */
	private Info mInfo = null;
	
	public StatParser() {}

	@Override
	public void endElement(String uri, String localName, String name)
			throws SAXException {
		if(localName.equals("node") && mInfo != null) {
			mInfoList.addInfoNode(mInfo);
		}
	}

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
		return mInfoList;
	}

	@Override
	public void startElement(String uri, String localName, String name,
			Attributes attributes) throws SAXException {
		if(localName.equals("Command")) {
			String type = attributes.getValue("type");
			if(type != null && type.equals("list_resp")) {
				String statusStr = attributes.getValue("status");
				
				if(statusStr != null) {
					// A status that is not a number makes parseInt throw NumberFormatException out
					// of the parser.
					mError = Integer.parseInt(statusStr);
				}
				
				mMessage = attributes.getValue("message");
			}
		}
		else if(localName.equals("Response")) {
			mInfoList = new InfoList();
		}
		else if(localName.equals("node")) { //获取文件/文件夹信息
			// Type 1 is read as a file and type 2 as a folder; any other value leaves mInfo null.
			int type = XMLAttrGetter.getInt(attributes, "type");
			mInfo = null;
			if(type == 1) {
				mInfo = new WBFile();
				// Attributes are copied one by one. last_modified is multiplied by 1000 before it
				// goes to Date, so a value of 1200 becomes 1200000 milliseconds.
				mInfo.mPath = XMLAttrGetter.getString(attributes, "path");
				((WBFile)mInfo).mType = type;
				((WBFile)mInfo).mName = XMLAttrGetter.getString(attributes, "name");
				((WBFile)mInfo).mRevision = XMLAttrGetter.getInt(attributes, "revision");
				((WBFile)mInfo).mGcid = XMLAttrGetter.getString(attributes, "gcid");
				((WBFile)mInfo).mCid = XMLAttrGetter.getString(attributes, "cid");
				((WBFile)mInfo).mSize = XMLAttrGetter.getLong(attributes, "size");
				((WBFile)mInfo).mSection = XMLAttrGetter.getString(attributes, "section");
				((WBFile)mInfo).mLastModified = new Date(XMLAttrGetter.getLong(attributes, "last_modified") * 1000L);
				((WBFile)mInfo).mUrl = XMLAttrGetter.getString(attributes, "url");
				((WBFile)mInfo).mHasProps = XMLAttrGetter.getBoolean(attributes, "has_props");
				((WBFile)mInfo).mIcon = XMLAttrGetter.getString(attributes, "icon");
				((WBFile)mInfo).mThumbnail = XMLAttrGetter.getBoolean(attributes, "has_thumbnail");
				((WBFile)mInfo).mShareUrl = XMLAttrGetter.getString(attributes, "share_url");
				((WBFile)mInfo).mThumbnailUrl = XMLAttrGetter.getString(attributes, "thumbnail_url");
			    ((WBFile)mInfo).mStatus = XMLAttrGetter.getString(attributes, "status");	
			    // A status of "0" marks the file as uploaded; any other value leaves isUploaded as
			    // it was.
			    if(((WBFile)mInfo).mStatus.equals("0")){
			    	((WBFile)mInfo).isUploaded = true;
			    }   
			}
			else if(type == 2) {	
				mInfo = new Folder();
				mInfo.mPath = XMLAttrGetter.getString(attributes, "path");
				((Folder)mInfo).mType = type;
				((Folder)mInfo).mName = XMLAttrGetter.getString(attributes, "name");
				((Folder)mInfo).mRevision = XMLAttrGetter.getInt(attributes, "revision");
				((Folder)mInfo).mSize = XMLAttrGetter.getLong(attributes, "size");
				((Folder)mInfo).mHasProps = XMLAttrGetter.getBoolean(attributes, "has_props");
				((Folder)mInfo).mDcid = XMLAttrGetter.getString(attributes, "dcid");
				((Folder)mInfo).mSubFileNum = XMLAttrGetter.getInt(attributes, "num_files");
				((Folder)mInfo).mSubDirNum = XMLAttrGetter.getInt(attributes, "num_dirs");
			}
		}
		else if(localName.equals("props") && mInfo != null && mInfo.mType == 2) {
			((Folder)mInfo).mAppType = XMLAttrGetter.getInt(attributes, "application_type");
		}
	}
}

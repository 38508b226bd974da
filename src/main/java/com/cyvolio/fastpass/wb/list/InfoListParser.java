/*
 * Turns a list_resp XML reply into an InfoList through SAX callbacks. startElement takes the
 * status and message from Command and creates the InfoList on Response. For each node it builds a
 * WBFile (type 1) or Folder (type 2), and props adds extra fields to that node. endElement appends
 * the current node once its node element closes. mInfo carries the node under construction between
 * these callbacks, and every node gets the directory path given to the constructor.
 */
package com.cyvolio.fastpass.wb.list;

import com.cyvolio.fastpass.tools.XMLAttrGetter;
import com.cyvolio.fastpass.tools.XMLLoaderParser;
import com.cyvolio.fastpass.utils.UtilAndroid;

import java.util.Date;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class InfoListParser extends XMLLoaderParser
{
	private static String TAG = "InfoListParser";
	private InfoList mInfoList = null;
	private int mError = 0;
	private String mMessage = null;
	/**
	 * The node being built: set on each node start and read by props and endElement. It is not
	 * cleared when a node closes, so a later props element still goes to the last node.
	 */
	private Info mInfo = null;
	private String mPath = null;
	

	public InfoListParser(String path)
	{
		mPath = path;
	}

	public void endElement(String uri, String localName, String qName) throws SAXException
	{
		// A node with a type other than 1 or 2 leaves mInfo null and is skipped. Response must
		// open before any node, because mInfoList is created there.
		if (localName.equals("node") && mInfo != null)
		{
			mInfoList.addInfoNode(mInfo);
		}
	}

	public int getError()
	{
		return mError;
	}

	public String getMessage()
	{
		return mMessage;
	}

	public Object getResult()
	{
		// Null if no Response element was parsed.
		return mInfoList;
	}

	public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException
	{
		String valueTemp;
		if (localName.equals("Command"))
		{
			valueTemp = attributes.getValue("type");
			if (valueTemp != null)
			{
				if (valueTemp.equals("list_resp"))
				{
					valueTemp = attributes.getValue("status");
					if (valueTemp != null)
					{
						// The status text must be an integer, or Integer.parseInt throws
						// NumberFormatException.
						mError = Integer.parseInt(valueTemp);
						UtilAndroid.log(TAG,"status :" + mError);
					}
					
					mMessage = attributes.getValue("message");
				}
			}
		}
		else if (localName.equals("Response"))
		{
			mInfoList = new InfoList();

			mInfoList.mNodeNum = XMLAttrGetter.getInt(attributes, "num_nodes");
			mInfoList.mTotalNodes = XMLAttrGetter.getInt(attributes, "total_nodes");
			mInfoList.mDcid = XMLAttrGetter.getString(attributes, "dcid");
		}
		else if (localName.equals("node"))
		{
			int type = XMLAttrGetter.getInt(attributes, "type");
			// Reset first, so an unknown node type cannot carry over the previous node.
			mInfo = null;
		
			if (type == 1)
			{
				// last_modified is read as seconds and cast to long before multiplying by 1000, so
				// the millisecond value does not overflow int. For example, 1000 s becomes a Date
				// at 1,000,000 ms.
				mInfo = new WBFile();
				// This is the listed directory's path, not the node's own path.
				mInfo.mPath = mPath;
				((WBFile) mInfo).mType = type;
				((WBFile) mInfo).mName = XMLAttrGetter.getString(attributes, "name");
				((WBFile) mInfo).mRevision = XMLAttrGetter.getInt(attributes, "revision");
				((WBFile) mInfo).mGcid = XMLAttrGetter.getString(attributes, "gcid");
				((WBFile) mInfo).mCid = XMLAttrGetter.getString(attributes, "cid");
				((WBFile) mInfo).mSize = XMLAttrGetter.getLong(attributes, "size");
				((WBFile) mInfo).mSection = XMLAttrGetter.getString(attributes, "section");
				((WBFile) mInfo).mLastModified = new Date((long) XMLAttrGetter.getInt(attributes, "last_modified") * 1000L);
				((WBFile) mInfo).mUrl = XMLAttrGetter.getString(attributes, "url");
				((WBFile) mInfo).mHasProps = XMLAttrGetter.getBoolean(attributes, "has_props");
				((WBFile) mInfo).mIcon = XMLAttrGetter.getString(attributes, "icon");
				((WBFile) mInfo).mThumbnail = XMLAttrGetter.getBoolean(attributes, "has_thumbnail");
				((WBFile) mInfo).mShareUrl = XMLAttrGetter.getString(attributes, "share_url");
				((WBFile) mInfo).mThumbnailUrl = XMLAttrGetter.getString(attributes, "thumbnail_url");
				((WBFile) mInfo).mStatus = XMLAttrGetter.getString(attributes, "status");
				
				// A non-empty cid marks the file as uploaded, and an empty cid leaves isUploaded
				// false.
				if (!((WBFile) mInfo).mCid.equals(""))
				{
					((WBFile) mInfo).isUploaded = true;
				}
			}
			else if (type == 2)
			{
				mInfo = new Folder();
				mInfo.mPath = mPath;
				((Folder) mInfo).mType = type;
				((Folder) mInfo).mName = XMLAttrGetter.getString(attributes, "name");
				((Folder) mInfo).mRevision = XMLAttrGetter.getInt(attributes, "revision");
				((Folder) mInfo).mSize = XMLAttrGetter.getLong(attributes, "size");
				((Folder) mInfo).mHasProps = XMLAttrGetter.getBoolean(attributes, "has_props");
				((Folder) mInfo).mDcid = XMLAttrGetter.getString(attributes, "dcid");
				((Folder) mInfo).mSubFileNum = XMLAttrGetter.getInt(attributes, "num_files");
				((Folder) mInfo).mSubDirNum = XMLAttrGetter.getInt(attributes, "num_dirs");
			}
		}
		else if (localName.equals("props") && mInfo != null)
		{
			// The type stored on the node decides the subclass cast: 2 reads application_type into
			// the Folder, and 1 reads web_url into the WBFile.
			if (mInfo.mType == 2)
			{
				((Folder) mInfo).mAppType = XMLAttrGetter.getInt(attributes, "application_type");
			}
			else if (mInfo.mType == 1)
			{
				((WBFile) mInfo).propsWebUrl = XMLAttrGetter.getString(attributes, "web_url");
				
			}
		}
	}

}

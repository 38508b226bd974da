/*
 * SAX handler that turns a stat reply into a StatListInfo. A Response element creates the info and
 * fills in its batch id and file count. Each file element builds a WBFile in startElement, and
 * endElement appends it to that info's list, so Response must come before any file element. A
 * Command element of type commit_resp stores its status and message in private fields. getResult
 * hands back the info, which is null if no Response element was seen.
 */
package com.cyvolio.fastpass.wb.record.stat;

import com.cyvolio.fastpass.tools.XMLAttrGetter;
import com.cyvolio.fastpass.tools.XMLLoaderParser;
import com.cyvolio.fastpass.wb.list.WBFile;

import java.util.Date;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class StatParser extends XMLLoaderParser {
	private int mError = 0;
    private String mMsg = null;
    private StatListInfo mStatListInfo;
    private WBFile mStatFile;
	
	@Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException 
    {
        // Only a Command whose type is commit_resp is read. Its status is parsed as a decimal int,
        // so a non-numeric status throws NumberFormatException.
        if(localName.equals("Command"))
        {
            String value = attributes.getValue("type");
            if(value != null && value.equals("commit_resp"))
            {
            	value = attributes.getValue("status");
                if(value != null)
                {
                    mError = Integer.parseInt(value);
                }
                mMsg = attributes.getValue("message");
            }
        }
        else if (localName.equals("Response")) {
        	// A second Response replaces the earlier info, so files collected before it are left
        	// out of the result.
        	mStatListInfo = new StatListInfo();
        	mStatListInfo.batchId = XMLAttrGetter.getString(attributes, "batch_id");
        	mStatListInfo.numFile = XMLAttrGetter.getInt(attributes, "num_file");
		}else if(localName.equals("file")){
			// An empty status attribute takes the short branch: only path, type, action type and
			// name are filled, and batchid stays unset.
			if(attributes.getValue("status").equals("")){
				mStatFile = new WBFile();
	        	mStatFile.mPath = XMLAttrGetter.getString(attributes, "path");
	        	mStatFile.mType = 1;
	        	mStatFile.actionType = XMLAttrGetter.getString(attributes, "action_type");
	        	// The name is the text after the last slash, e.g. a/b/c.txt gives c.txt. With no
	        	// slash, lastIndexOf returns -1, so the whole path is kept.
	        	mStatFile.mName = mStatFile.mPath.substring(mStatFile.mPath.lastIndexOf("/")+1, mStatFile.mPath.length());
			}else{
				mStatFile = new WBFile();
				mStatFile.mType = 1;
				// Copies the batch id from the enclosing Response, which must already have been
				// parsed.
				mStatFile.batchid = mStatListInfo.batchId;
				mStatFile.actionType = XMLAttrGetter.getString(attributes, "action_type");
				mStatFile.mPath = XMLAttrGetter.getString(attributes, "path");
				mStatFile.mName = mStatFile.mPath.substring(mStatFile.mPath.lastIndexOf("/")+1, mStatFile.mPath.length());
				mStatFile.mStatus = XMLAttrGetter.getString(attributes, "status");
	        	mStatFile.type = XMLAttrGetter.getInt(attributes, "type");
	        	mStatFile.mSize = XMLAttrGetter.getLong(attributes, "size");
	        	// last_modified is read as milliseconds since the epoch, which is what
	        	// java.util.Date takes.
	        	mStatFile.mLastModified = new Date(XMLAttrGetter.getLong(attributes, "last_modified"));
	        	mStatFile.mUrl = XMLAttrGetter.getString(attributes, "url");
	        	mStatFile.mThumbnail = XMLAttrGetter.getBoolean(attributes, "has_thumbnail");
	        	mStatFile.mThumbnailUrl = XMLAttrGetter.getString(attributes, "thumbnail_url");
	        	mStatFile.revision = XMLAttrGetter.getInt(attributes, "revision");
	        	mStatFile.mGcid = XMLAttrGetter.getString(attributes, "gcid");
	        	mStatFile.mCid = XMLAttrGetter.getString(attributes, "cid");
	        	mStatFile.mSection = XMLAttrGetter.getString(attributes, "section");
	        	mStatFile.mIcon = XMLAttrGetter.getString(attributes, "icon");
	        	mStatFile.isHasProps = XMLAttrGetter.getBoolean(attributes, "has_props");
	        	mStatFile.mShareUrl = XMLAttrGetter.getString(attributes, "share_url");
			}
		}
    }
	@Override
	public void endElement(String uri, String localName, String qName)
			throws SAXException {
		// The entry built in startElement is appended when its closing tag arrives, and
		// mStatListInfo must exist by then.
		if(localName.equals("file")){
			if(mStatFile != null){
				mStatListInfo.statFiles.add(mStatFile);
			}
		}
	}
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
		return mStatListInfo;
	}

}

/*
 * Builds a TransitFileInfoList from the transit-file list response and acts only on element start
 * events. A Command element of type list_trans_file_resp supplies the status and message. A
 * Response element creates the list with its file count and time interval, and each later file
 * element adds one TransitFileInfo filled from its attributes. The finished list is held in a
 * field and returned by getResult.
 */
package com.cyvolio.fastpass.wb.transit.listfile;

import com.cyvolio.fastpass.tools.XMLAttrGetter;
import com.cyvolio.fastpass.tools.XMLLoaderParser;

import java.util.Date;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class ListFileParser extends XMLLoaderParser {
    /**
     * Stays 0, and the message stays null, when no Command of the expected type arrives or it has
     * no status.
     */
    private int mError      = 0;
    private String  mMsg        = null;
    private TransitFileInfo mFileInfo;
    private TransitFileInfoList mFileInfoList;
    
    public ListFileParser (){
   
    }
    
    public int getError() {
        return mError;
    }
    
    public String getMessage() {
        return mMsg;
    }
    
    @Override
    public Object getResult() {
        return mFileInfoList;
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes)
        throws SAXException {
        if(localName.equals("Command")) {
            String type = attributes.getValue("type");
            if(type != null && type.equals("list_trans_file_resp")) {
                String status = attributes.getValue("status");
                // A status that is not a decimal integer makes Integer.parseInt throw
                // NumberFormatException out of this handler.
                if(status!= null)
                    mError = Integer.parseInt(status);
                
                mMsg = attributes.getValue("message");
            }
        }else if(localName.equals("Response")){
            // Each Response replaces the list, so file entries read before a later Response are
            // dropped from the result.
            mFileInfoList = new TransitFileInfoList();
            mFileInfoList.numFile = XMLAttrGetter.getInt(attributes, "num_file");
            mFileInfoList.timeInterval = XMLAttrGetter.getLong(attributes, "time_interval");
        }else if(localName.equals("file")){
            // A fresh object per element, so entries already added are never overwritten; it is
            // appended only after all fields are set, to the list made by the latest Response.
            mFileInfo = new TransitFileInfo();
            mFileInfo.srcUserid = XMLAttrGetter.getString(attributes, "src_userid");
            mFileInfo.srcPeerid = XMLAttrGetter.getString(attributes, "src_peerid");
            mFileInfo.srcPath = XMLAttrGetter.getString(attributes, "src_path");
            mFileInfo.srcDevice = XMLAttrGetter.getString(attributes, "src_device");
            mFileInfo.srcComputerName = XMLAttrGetter.getString(attributes, "src_computer_name");
            mFileInfo.dstUserid = XMLAttrGetter.getString(attributes, "dst_userid");
            mFileInfo.dstPeerid = XMLAttrGetter.getString(attributes, "dst_peerid");
            mFileInfo.dstDevice = XMLAttrGetter.getString(attributes, "dst_device");
            mFileInfo.dstComputerName = XMLAttrGetter.getString(attributes, "dst_computer_name");
            mFileInfo.isToAllDstDev = XMLAttrGetter.getBoolean(attributes, "to_all_dst_dev");
            mFileInfo.liveTime = XMLAttrGetter.getLong(attributes, "live_time");
            mFileInfo.readType = XMLAttrGetter.getInt(attributes, "read_type");
            mFileInfo.type = XMLAttrGetter.getInt(attributes, "type");
            
            mFileInfo.mSize = XMLAttrGetter.getLong(attributes, "size");
            // Date(long) reads the number as milliseconds since the epoch; for example 1000
            // becomes one second past it.
            mFileInfo.mLastModified = new Date(XMLAttrGetter.getLong(attributes, "last_modified"));
            mFileInfo.mUrl = XMLAttrGetter.getString(attributes, "url");
            mFileInfo.mThumbnail = XMLAttrGetter.getBoolean(attributes, "has_thumbnail");
            mFileInfo.mThumbnailUrl = XMLAttrGetter.getString(attributes, "thumbnail_url");
            mFileInfo.revision = XMLAttrGetter.getInt(attributes, "revision");
            mFileInfo.mGcid = XMLAttrGetter.getString(attributes, "gcid");
            mFileInfo.mCid = XMLAttrGetter.getString(attributes, "cid");
            mFileInfo.mSection = XMLAttrGetter.getString(attributes, "section");
            mFileInfo.mIcon = XMLAttrGetter.getString(attributes, "icon");
            mFileInfo.mShareUrl = XMLAttrGetter.getString(attributes, "share_url");
            mFileInfoList.fileInfos.add(mFileInfo);
        }
    }
}

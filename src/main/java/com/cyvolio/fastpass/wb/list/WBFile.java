/*
 * InfoListParser creates this file record for each node of type 1. It has the same fields as File
 * plus props data and a few more. Equality depends only on mUrl.
 */
package com.cyvolio.fastpass.wb.list;

import java.io.Serializable;
import java.util.Date;

public class WBFile extends Info implements Serializable
{
    
    
    private static final long serialVersionUID = -6170325677598949617L;
    public String mGcid = "";
    public String mCid = "";
    public String mSection = null;

    public Date mLastModified = null;
    public String mUrl = null;
    public String mIcon = null;
    public boolean mThumbnail = false;
    public String mThumbnailUrl = null;
    public String mShareUrl = null;

    /**
     * The parser sets this when the node's cid is non-empty.
     */
    public boolean isUploaded = false;

    public String mStatus = "";
    
    /**
     * These are separate from the inherited mHasProps, mType and mRevision. The parser writes the
     * inherited fields and propsWebUrl, taken from the props element's web_url.
     */
    public boolean isHasProps = false;
    public int type;
    public String propsWebUrl;
    public int revision;
    public String batchid;
    public String subClass;
    public String actionType;
    public WBFile()
    {
    }

    /**
     * Equal only when the other object is a WBFile with a non-null mUrl equal to this one's, so a
     * null mUrl on either side gives false.
     */
    public boolean equals(Object obj)
    {
        if (obj == null)
        {
            return false;
        }

        if (!(obj instanceof WBFile))
        {
            return false;
        }
        
        if (((WBFile) obj).mUrl == null)
        {
            return false;
        }

        return ((WBFile) obj).mUrl.equals(mUrl);
    }

    /**
     * Adds the file fields to Info's text. isUploaded, status, share and thumbnail URLs and the
     * props fields are left out.
     */
    public String toString()
    {
        String result = super.toString() + " gcid=" + mGcid + " cid=" + mCid + " section=" + mSection + " last_modified=" + mLastModified + " url="
                + mUrl + "icon=" + mIcon + "thumnail=" + mThumbnail;

        return result;
    }
    
    
    /**
     * The status codes are strings, like mStatus, which the parser copies as text from the status
     * attribute.
     */
    public static final String FILE_STATUS_NORMAL = "0";
    public static final String FILE_STATUS_UP_NEW = "1";
    public static final String FILE_STATUS_UP_MODIFY = "2";
    public static final String FILE_STATUS_UP_FAILE = "3";
    
    public static final String FILE_ICON_PDF = "pdf";
    public static final String FILE_ICON_TXT = "txt";
    public static final String FILE_ICON_IMG = "img";
    public static final String FILE_ICON_UNKNOWN = "unknown";
}

/*
 * Holds one file entry on top of Info: content identifiers, section, modification date, URLs,
 * icon, thumbnail flag, upload flag and status text, plus string constants for status and icon
 * values. Equality depends only on mUrl.
 */
package com.cyvolio.fastpass.wb.list;

import java.util.Date;

public class File extends Info
{
	public static final String FILE_STATUS_NORMAL = "0";
    public static final String FILE_STATUS_UP_NEW = "1";
	public static final String FILE_STATUS_UP_MODIFY = "2";
	public static final String FILE_STATUS_UP_FAILE = "3";
	
	public static final String FILE_ICON_PDF = "pdf";
    public static final String FILE_ICON_TXT = "txt";
    public static final String FILE_ICON_IMG = "img";
    public static final String FILE_ICON_UNKNOWN = "unknown";
    

    
	/**
	 * The identifiers start as empty strings rather than null, so string methods can be called on
	 * them before they are filled.
	 */
	public String mGcid = "";
	public String mCid = "";
	public String mSection = null;

	public Date mLastModified = null;
	public String mUrl = null;
	public String mIcon = null;
	public boolean mThumbnail = false;
	public String mThumbnailUrl = null;
	public String mShareUrl = null;

	public boolean isUploaded = false;
	
	public String mStatus = "";

	public File()
	{
	}

	/**
	 * Equal only when the other object is a File with a non-null mUrl equal to this one's. If
	 * either mUrl is null the result is false, even when both are null.
	 */
	public boolean equals(Object obj)
	{
		if (obj == null)
			return false;
		if (!(obj instanceof File))
			return false;
		if (((File) obj).mUrl == null)
			return false;

		return ((File) obj).mUrl.equals(mUrl);
	}

	/**
	 * Builds on Info's text, so the base fields come first.
	 */
	public String toString()
	{
		String result = super.toString() + " gcid=" + mGcid + " cid=" + mCid + " section=" + mSection + " last_modified=" + mLastModified + " url="
				+ mUrl + "icon=" + mIcon + "thumnail=" + mThumbnail;

		return result;
	}
}

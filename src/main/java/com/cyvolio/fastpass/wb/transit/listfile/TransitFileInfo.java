/*
 * Holds one transit file entry that ListFileParser fills from a file element's attributes,
 * covering source, destination, delivery settings and file metadata.
 */
package com.cyvolio.fastpass.wb.transit.listfile;

import java.util.Date;

public class TransitFileInfo {
    public String srcUserid;
    public String srcPeerid;
    public String srcPath;
    public String srcDevice;
    public String srcComputerName;
    public String dstUserid;
    public String dstPeerid;
    public String dstDevice;
    public String dstComputerName;
    public boolean isToAllDstDev;
    public long liveTime;
    public int readType;
    public int type;

    /**
     * These defaults matter only for objects not built by ListFileParser, which assigns every
     * field from attributes.
     */
    public String mGcid = "";
	public String mCid = "";
	public long mSize = 0;
	public String mSection = null;
	public Date mLastModified = null;
	public String mUrl = null;

	public String mIcon = null;

	public boolean mThumbnail = false;
	public String mThumbnailUrl = null;
	public String mShareUrl = null;
	
	public int revision;
}

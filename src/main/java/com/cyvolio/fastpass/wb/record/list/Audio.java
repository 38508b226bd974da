/*
 * Holds one audio batch record read from a list response: content ids, path, links, size in bytes
 * and recording length.
 */
package com.cyvolio.fastpass.wb.record.list;

public class Audio extends BatchInfo {
    public String mGcid;
    public String mCid;
    public String path;
    public String mUrl;
    public String mShareUrl;
    public long mSize;
    public long mRecordLength;
    
    public Audio() {
        mGcid = "";
        mCid = "";
        mUrl = null;
        mShareUrl = null;
        mSize = 0L;
    }
}

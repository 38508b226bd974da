/*
 * Plain holder for one upload_fail_tbl row, filled field by field by UploadFailDb's query methods
 * and read through its public fields. mTime holds a formatted date string rather than the stored
 * milliseconds.
 */
package com.cyvolio.fastpass.wb.uploaddb;

public class UploadFailInfo
{
    public int    mIndex           = 0;
    public String mFilePath        = null;
    public String mFileName        = null;
    public long   mFileSize        = 0;
    public long   mUploadSize      = 0;
    public String mTime            = null;
    public String mWBPath          = null;
    
    public String mTransactionId   = null;
    public String mFileUrl         = null;
    public String mNodeId          = null;
    
    // state 5: failed upload
    public int    mState           = 5;
    public String mUserId          = null;
    
    
    /**
     * Equality rests on mIndex alone, so two objects for the same row compare equal even when
     * other fields differ. Two objects that both keep the default mIndex of 0 also compare equal.
     */
    @Override
    public boolean equals(Object $object)
    {
        if ($object == null || !($object instanceof UploadFailInfo))
        {
            return false;
        }
        else if (this.mIndex == ((UploadFailInfo)$object).mIndex)
        {
            return true;
        }
        else
        {
            return false;
        }
    }
    
    public String toString()
    {
        return "UploadInfo" + 
               ":index[" + this.mIndex + "]" +
               "path[" + this.mFilePath + "]" +
               "name[" + this.mFileName + "]" +
               "size[" + this.mFileSize + "]" +
               "upload[" + this.mUploadSize + "]" +
               "time[" + this.mTime + "]" +
               "_wbpath[" + this.mWBPath + "]" +
               "_transactionId["+this.mTransactionId+"]"+
               "_fileurl["+this.mFileUrl+"]"+
               "_nodeId["+this.mNodeId+"]"+
               "_userid["+this.mUserId+"]"
               ;
    }
}

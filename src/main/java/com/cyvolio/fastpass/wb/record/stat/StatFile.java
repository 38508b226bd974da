/*
 * Public-field record with no methods; lastModified starts as null, and every other field keeps
 * its Java default until a caller assigns it.
 */
package com.cyvolio.fastpass.wb.record.stat;

import java.util.Date;

public class StatFile {
    public String  section;
    public int     type;
    public long    size;
    public String  cid;
    public String  gcid;
    public int     revision;
    public String  path;
    public String  actionType;
    public String  downloadUrl;
    public boolean isHasThumbnail;
    public boolean isHasProps;
    public String  thumbnailUrl;
    public Date    lastModified = null;
    public int     status;
	public String icon;
	public String batchid;
}

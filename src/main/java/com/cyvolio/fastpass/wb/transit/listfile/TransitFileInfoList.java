/*
 * Result of a transit-file list: the reported count, the entries ListFileParser appends, and the
 * server's time_interval value.
 */
package com.cyvolio.fastpass.wb.transit.listfile;

import java.util.ArrayList;
import java.util.List;

public class TransitFileInfoList {
    public int numFile;
    public List<TransitFileInfo> fileInfos = new ArrayList<TransitFileInfo>();
    public  long timeInterval;
}

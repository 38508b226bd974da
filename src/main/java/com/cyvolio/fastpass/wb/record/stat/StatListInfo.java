/*
 * Result holder for one stat reply: file count, batch id, and a file list that starts empty and
 * non-null.
 */
package com.cyvolio.fastpass.wb.record.stat;

import com.cyvolio.fastpass.wb.list.WBFile;

import java.util.ArrayList;
import java.util.List;

public class StatListInfo {
    public int              numFile;
    public String           batchId;
	public List<WBFile> statFiles = new ArrayList<WBFile>();
}

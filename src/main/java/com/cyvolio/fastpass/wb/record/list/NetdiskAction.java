/*
 * A netdisk batch record with file counts, a subclass and a mix flag. Its file list starts empty,
 * and the parser adds a WBFile each time a file element ends.
 */
package com.cyvolio.fastpass.wb.record.list;

import com.cyvolio.fastpass.wb.list.WBFile;

import java.util.ArrayList;
import java.util.List;

public class NetdiskAction extends BatchInfo {
	public static final String SUBCLASS_PHOTO = "photo";
	public int numFile;
	public List<WBFile> files ;
	public boolean isMixSubclass;
	public String subclass;
	public int netdisk_num_file;

	public NetdiskAction() {
		files = new ArrayList<WBFile>();
	}

}

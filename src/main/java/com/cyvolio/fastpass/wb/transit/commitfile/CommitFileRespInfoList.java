/*
 * Holds the action results of one file-commit response in a list that starts empty, ready for the
 * parser to append to.
 */
package com.cyvolio.fastpass.wb.transit.commitfile;

import java.util.ArrayList;
import java.util.List;

public class CommitFileRespInfoList {
	public List<CommitFileRespInfo> infoList;

	public CommitFileRespInfoList() {
		infoList = new ArrayList<CommitFileRespInfo>();
	}
}

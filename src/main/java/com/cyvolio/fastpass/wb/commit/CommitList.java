/*
 * Ordered list of CommitInfo results from one commit response; the list is created empty in the
 * constructor and addCommitInfo appends in parse order.
 */
package com.cyvolio.fastpass.wb.commit;

import java.util.ArrayList;
import java.util.List;

public class CommitList {
	public List<CommitInfo> mCommitList = null;
	public CommitList(){
		mCommitList = new ArrayList<CommitInfo>();
	}
	public void addCommitInfo(CommitInfo info){
		mCommitList.add(info);
	}
}

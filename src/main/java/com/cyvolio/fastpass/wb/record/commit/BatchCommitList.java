/*
 * Collects BatchCommitInfo entries in the order add receives them; the constructor creates the
 * backing list.
 */
package com.cyvolio.fastpass.wb.record.commit;

import java.util.ArrayList;
import java.util.List;

public class BatchCommitList
{
	public List<BatchCommitInfo> batchCommitInfos = null;

	public BatchCommitList()
	{
		batchCommitInfos = new ArrayList<BatchCommitInfo>();
	}

	public void add(BatchCommitInfo info)
	{
		batchCommitInfos.add(info);
	}
}

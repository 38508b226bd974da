/*
 * Result of one batch list request: the server's num_batch count and the parsed batches.
 */
package com.cyvolio.fastpass.wb.record.list;

import java.util.ArrayList;
import java.util.List;

public class BatchListInfo {
	public int numBatch;
	public List<BatchInfo> batchInfos = new ArrayList<BatchInfo>();
}

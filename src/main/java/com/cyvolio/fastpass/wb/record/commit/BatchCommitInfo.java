/*
 * One action entry of a commit response; batchTime starts at -1.
 */
package com.cyvolio.fastpass.wb.record.commit;

public class BatchCommitInfo
{
	public String type;
	public String batchId;
	public long batchTime = -1;
	public String actionClass;
	public int status;
}

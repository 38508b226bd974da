/*
 * Result of one action in a commit response. CommitParser fills path, status, need_upload, nodeid,
 * transaction_id and url; mPathDest and mType are left null by it, and toString leaves them out.
 */
package com.cyvolio.fastpass.wb.commit;

public class CommitInfo {
	public String mPath     = null;
	public int mStatus;
	public boolean mNeedUpload = false;
	public String mNodeId   = null;
	public String mTransactionId = null;
	public String mUploadUrl =null;
	public String mPathDest = null;
	public String mType = null;
	@Override
	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append("path="+mPath+" ").
		append("status="+mStatus+" ").
		append("need_upload="+mNeedUpload+" ").
		append("nodeid="+mNodeId+" ").
		append("transaction_id="+mTransactionId+" ").
		append("url="+mUploadUrl);
		return sb.toString();
	}
}

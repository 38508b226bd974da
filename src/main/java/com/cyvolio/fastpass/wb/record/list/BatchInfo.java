/*
 * Base record for one listed batch, with an id, a time and one of four type codes. Equality and
 * hashing both use only the batch id, so a Memo and an Audio with the same id compare equal.
 */
package com.cyvolio.fastpass.wb.record.list;

public class BatchInfo {
	
	public static final int BATCH_TYPE_MEMO = 1;
	public static final int BATCH_TYPE_NETDISK = 2;
	public static final int BATCH_TYPE_WEBFAVO = 3;
	public static final int BATCH_TYPE_AUDIO = 4;
	public String batchid;
	public long batchTime;
	public int batchType;

	@Override
	public boolean equals(Object o) {
		if (super.equals(o)) {
			return true;
		} else if (o instanceof BatchInfo) {
			if (((BatchInfo) o).batchid.equals(this.batchid)) {
				return true;
			}
		} else if (o != null && o.equals(this)) {
			return true;
		}

		return false;
	}

	@Override
	public int hashCode() {
		// A null id hashes to 0, and equal ids give equal hashes, which matches equals.
		return batchid == null ? 0 : batchid.hashCode();
	}
}

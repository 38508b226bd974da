/*
 * Holds the fields the video parser reads from one node element of a playvod_resp reply, plus
 * named codes for its status and transcoding state.
 */
package com.cyvolio.fastpass.wb.walkbox;

/**
 * playvod_resp 中 node 节点的信息.
 */
public class VodInfo {
	public static final int STATUS_SUCCEED 	= 0;

	/**
	 * These are the values for mTransState. The parser sets -1 when the reply omits trans_state,
	 * and -1 matches none of these constants.
	 */
	public static final int TRANS_STATE_NO_FILE	= 0;
	public static final int TRANS_STATE_WAITING	= 2;
	public static final int TRANS_STATE_SUCCEED	= 4;
	public static final int TRANS_STATE_FAILED	= 5;
	public static final int TRANS_STATE_NO_TRANS = 1;
	public static final int TRANS_STATE_TRANSING = 3;
	
	public String mPath = null;
	public int mStatus = 0;
	public String mGcid = null;
	public String mCid = null;
	public long mSize = 0;
	public String mVodUrl = null;
	public long mVideoTime = 0;
	public long mRemainTime = 0;
	public int mTransState = 0;
	public int mBitRate = 0;
	public int mFramRate = 0;

	@Override
	public String toString() {
		return "path="+mPath+" status="+mStatus+" gcid"+mGcid+" cid="+mCid+" size="+mSize+" url="+mVodUrl+
				" time="+mVideoTime+" remain="+mRemainTime+" transtate="+mTransState+" rate="+mBitRate+" frame="+mFramRate;
	}	
}

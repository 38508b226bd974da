/*
 * Holder filled by the music parser from one node element's path, status and url.
 */
package com.cyvolio.fastpass.wb.walkbox;

/**
 * playmusic_resp 中 node 节点的信息.
 */
public class MusicInfo {
	public String mPath = null;
	public int mStatus = 0;
	public String mUrl = null;

	@Override
	public String toString() {
		return "path="+mPath+" status="+mStatus+" url="+mUrl;
	}	
}

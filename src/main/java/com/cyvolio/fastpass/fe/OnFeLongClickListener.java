/*
 * Receives a long click on an item as its path plus an extra object, which FEVideoView passes as
 * null.
 */
package com.cyvolio.fastpass.fe;

public interface OnFeLongClickListener {
	public void onFeLongClick(String path,Object obj);
}

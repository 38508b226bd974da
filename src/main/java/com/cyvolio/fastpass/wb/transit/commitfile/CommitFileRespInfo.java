/*
 * Holds one action result from a file-commit response: the action type string and its numeric
 * status.
 */
package com.cyvolio.fastpass.wb.transit.commitfile;

public class CommitFileRespInfo {
	public String actinType;
	public int status;
}

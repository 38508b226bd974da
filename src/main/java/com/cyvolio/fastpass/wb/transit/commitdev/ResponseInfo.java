/*
 * Holds one action entry from a login-device commit response: its type and numeric status.
 */
package com.cyvolio.fastpass.wb.transit.commitdev;

public class ResponseInfo {
	public String type;
	public int status;
}

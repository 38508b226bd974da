/*
 * Defines the command type strings used in FastBoat messages, plus a holder pairing a raw command
 * string with its parsed object.
 */
package com.cyvolio.fastpass.task.server;

public class CommandInfo {
	public static final String CMD_TYPE_SERVER_INFO_REQ = "server_info_req";
	public static final String CMD_TYPE_SERVER_INFO_RESP = "server_info_resp";
	public static final String CMD_TYPE_SEND_FILE_REQ = "send_file_req";
	public static final String CMD_TYPE_SERVER_FILE_RESP = "send_file_resp";
	public String mCmdStr;
	public Object mCmdObj;
}

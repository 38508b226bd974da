/*
 * Plain mutable holder for one session: the pairing and data channels, device ids, URLs, file
 * collections and the current stage. The STATUS constants number the stages from 1 (pair request)
 * to 7 (completed). It contains no logic.
 */
package com.cyvolio.fastpass.transit;

import java.io.File;
import java.nio.channels.SocketChannel;
import java.util.List;
import java.util.Map;

public class SessionContext {

	public static final int STATUS_PAIR_REQ = 1;
	public static final int STATUS_PUSH_DEV = 2;
	public static final int STATUS_SELECT_DEV = 3;
	public static final int  STATUS_WAIT_CONFIRM = 4 ;
	public  static final int STATUS_START_TRANSIT = 5 ;
	public static final int STATUS_TRANSITTING = 6;
	public static final int STATUS_COMPLETED = 7;
	
	public String peerid;

	public SocketChannel dataSc;
	public int myDevid;
	public int pairDevId;
	/**
	 * Meant to hold one of the STATUS constants; it stays 0 until a stage is assigned.
	 */
	public int status;
	public SocketChannel pairSc;   //配对socket
	public String uploadUrl;
	public String downloadUrl;
	
	public Map<String, File>  senderFileMap;
	
	public List<File> fileList;
	
	public Map<String,TransitManager.NFile> recverFileMap;
	


}

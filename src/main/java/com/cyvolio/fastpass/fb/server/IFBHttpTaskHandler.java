/*
 * Defines callbacks for HTTP requests served through Apache HttpCore's non-blocking I/O; each
 * receives a request command key, the request and its HttpContext, alongside string identifiers
 * for a task, host IP, temp file and error message.
 */
package com.cyvolio.fastpass.fb.server;

import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.nio.protocol.NHttpResponseTrigger;
import org.apache.http.protocol.HttpContext;

public interface IFBHttpTaskHandler {

	/************************ ID *********************************/
	/** task **/
	public static final String ID_ATASK = "fb_atask";
	/** host ip **/
	public static final String ID_HOST_IP = "fb_host_ip";

	/** temp file name **/
	public static final String ID_TEMP_FILE = "fb_tem_file";

	/** error message **/
	public static final String ID_ERR_MSG = "fb_err_msg";
	/************************ ID *********************************/

	public boolean OnEntityRequest(String requestCmdKey, HttpRequest request,
			HttpContext context);

	/**
	 * The NHttpResponseTrigger lets the response be submitted later, outside this call.
	 */
	public void OnCmdHandle(String requestCmdKey, HttpRequest request, HttpResponse response,
			NHttpResponseTrigger trigger, HttpContext context);

	public boolean OnFileHandle(String requestCmdKey, HttpRequest request, HttpContext context);

}

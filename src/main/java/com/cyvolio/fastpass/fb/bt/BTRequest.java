/*
 * Parses and prints the header of the HTTP-like requests sent over Bluetooth. parserBTRequest
 * fills method and target for GET or POST, and length, type and cookie for POST only. Any other
 * method leaves all fields null except the empty cookie, and BTHandler treats a null method as a
 * bad request. toString writes the same layout back with CRLF line ends.
 */
package com.cyvolio.fastpass.fb.bt;

import java.net.URLDecoder;

public class BTRequest {
	public static final String BT_REQUEST_METHOD_GET = "GET";
	public static final String BT_REQUEST_METHOD_POST = "POST";
	
	public static final String BT_REQUEST_CONTENTTYPE_FILE = "application/octet-stream";
	public static final String BT_REQUEST_CONTENTTYPE_HANDSHAKE = "application/xml";
	
	private String method;
	private String target;
	private String contentType;
	private String contentLength;
	private String cookie = "";

	/**
	 * The target is the text between the space after the method and the next space, URL-decoded;
	 * "GET /a%20b HTTP/1.1" gives "/a b". A header with no space after the target makes substring
	 * throw.
	 */
	public static BTRequest parserBTRequest(String request) {
		BTRequest btRequest = new BTRequest();
		if (request.startsWith(BT_REQUEST_METHOD_GET)) {
			btRequest.setMethod(BT_REQUEST_METHOD_GET);
			btRequest.setTarget(URLDecoder.decode(request.substring(4,
					request.indexOf(" ", 4))));
		} else if (request.startsWith(BT_REQUEST_METHOD_POST)) {
			btRequest.setMethod(BT_REQUEST_METHOD_POST);
			btRequest.setTarget(URLDecoder.decode(request.substring(5,
					request.indexOf(" ", 5))));
			// Each value starts right after the colon and runs to the next CRLF, so
			// "Content-Length: 12" yields " 12" with its leading space. Header names match
			// case-sensitively, and the first occurrence wins.
			if (request.contains("Content-Length:")) {
				int i = request.indexOf("Content-Length:") + "Content-Length:".length();
				btRequest.setContentLength(request.substring(i, request.indexOf("\r\n", i)));
			}
			if (request.contains("Content-Type:")) {
				int j = request.indexOf("Content-Type:") + "Content-Type:".length();
				btRequest.setContentType(request.substring(j, request.indexOf("\r\n", j)));
			}
			
			if (request.contains("Cookie:")) {
				int i = request.indexOf("Cookie:") + "Cookie:".length();
				btRequest.setCookie(request.substring(i, request.indexOf("\r\n", i)));
			}
		}
		return btRequest;
	}

	public String getContentLength() {
		return contentLength;
	}

	public String getContentType() {
		return contentType;
	}

	public String getCookie() {
		return cookie;
	}

	public String getMethod() {
		return method;
	}

	public String getTarget() {
		return target;
	}

	public void setContentLength(String contentLength) {
		this.contentLength = contentLength;
	}

	public void setContentType(String contentType) {
		this.contentType = contentType;
	}

	public void setCookie(String cookie) {
		this.cookie = cookie;
	}

	public void setMethod(String method) {
		this.method = method;
	}

	public void setTarget(String target) {
		this.target = target;
	}
	
	/**
	 * No space is written after each colon, which is the layout that parserBTRequest and
	 * BTHandler's exact string comparisons expect.
	 */
	@Override
	public String toString() {
		StringBuffer buffer = new StringBuffer();
		buffer.append(getMethod() + " " + target + " HTTP/1.1\r\n");
		buffer.append("Content-Type:" + contentType + "\r\n");
		buffer.append("Content-Length:" + contentLength + "\r\n");
		buffer.append("Cookie:" + cookie + "\r\n");
		buffer.append("\r\n");
		return buffer.toString();
	}
}

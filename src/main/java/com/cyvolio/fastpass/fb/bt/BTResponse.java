/*
 * Holds the status line, three headers and body of an HTTP-style response; parser builds one from
 * raw text by fixed-string searches, and toString writes the same layout back, so
 * parser(toString()) recovers code, status, length, type and cookie but not the body.
 */
package com.cyvolio.fastpass.fb.bt;

public class BTResponse {
	private String status = "";
	private String contentType = "";
	private long contentLength = 0;
	private String cookie = "";
	/**
	 * Unlike the other strings this starts as null, and toString leaves the body out while it
	 * stays null.
	 */
	private String contentBody;
	private int statusCode;

	/**
	 * Assumes info opens with the 9-character "HTTP/1.1 " prefix without checking it; for
	 * "HTTP/1.1 200 OK\r\n", endIndex is 12 and the code is 200. A missing space after the code,
	 * or a code that is not a number, throws.
	 */
	public static BTResponse parser(String info) {
		BTResponse response = new BTResponse();
		String head = "HTTP/1.1 ";
		int length = head.length();
		int endIndex = info.indexOf(" ", length);
		response.setStatusCode(Integer
				.parseInt(info.substring(length, endIndex)));
		// Status is everything after the space that follows the code, up to the first "\r\n" or the end of info.
		int status_end = info.indexOf("\r\n", endIndex + 1);
		response.setStatus(status_end < 0 ? info.substring(endIndex + 1) : info.substring(endIndex + 1, status_end));
		String length_string = "Content-Length:";
		// Each header value runs from just after its colon to the next "\r\n" and keeps any
		// leading space; a header with no "\r\n" after it makes substring throw, and parseLong
		// needs bare digits here.
		if (info.contains("Content-Length")) {
			int length_start = info.indexOf(length_string)
					+ length_string.length();
			int length_end = info.indexOf("\r\n", length_start);
			response.setContentLength(Long.parseLong(info.substring(
					length_start, length_end)));
		}

		String type_string = "Content-Type:";
		if (info.contains(type_string)) {
			int type_start = info.indexOf(type_string) + type_string.length();
			int type_end = info.indexOf("\r\n", type_start);
			response.setContentType(info.substring(type_start, type_end));
		}

		// indexOf takes the first match, which can fall inside a longer header name that ends in
		// "Cookie:".
		String cookie_string = "Cookie:";
		if (info.contains(cookie_string)) {
			int cookie_start = info.indexOf(cookie_string)
					+ cookie_string.length();
			int cookie_end = info.indexOf("\r\n", cookie_start);
			response.setCookie(info.substring(cookie_start, cookie_end));
		}

		return response;
	}

	public String getContentBody() {
		return contentBody;
	}

	public long getContentLength() {
		return contentLength;
	}

	public String getContentType() {
		return contentType;
	}

	public String getCookie() {
		return cookie;
	}

	public String getStatus() {
		return status;
	}

	public int getStatusCode() {
		return statusCode;
	}

	public void setContentBody(String contentBody) {
		this.contentBody = contentBody;
	}

	public void setContentLength(long contentLength) {
		this.contentLength = contentLength;
	}

	public void setContentType(String contentType) {
		this.contentType = contentType;
	}

	public void setCookie(String cookie) {
		this.cookie = cookie;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public void setStatusCode(int statusCode) {
		this.statusCode = statusCode;
	}

	@Override
	public String toString() {
		StringBuffer res = new StringBuffer();
		res.append("HTTP/1.1 " + statusCode + " " + status + "\r\n");
		res.append("Content-Length:" + contentLength + "\r\n");
		res.append("Content-Type:" + contentType + "\r\n");
		res.append("Cookie:" + cookie + "\r\n");
		res.append("\r\n");
		if (contentBody != null) {
			res.append(contentBody);
			res.append("\r\n");
		}
		return res.toString();
	}

}

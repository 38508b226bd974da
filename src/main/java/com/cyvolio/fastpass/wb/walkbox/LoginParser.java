/*
 * Collects the outcome of a login reply as SAX elements arrive. A Command element of type
 * login_resp supplies the status code and message, and a Response element supplies the session id.
 * The getters hold meaningful values only after parsing has finished.
 */
package com.cyvolio.fastpass.wb.walkbox;

import com.cyvolio.fastpass.tools.XMLLoaderParser;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * 解析登陆响应: Command 节点给出状态和消息, Response 节点给出 sessionid.
 */
public class LoginParser extends XMLLoaderParser{
	private String mSessionId = null;
	private int mError = 0;
	private String mMessage = null;

	@Override
	public int getError() {
		return mError;
	}

	@Override
	public String getMessage() {
		return mMessage;
	}

	@Override
	public Object getResult() {
		return mSessionId;
	}	

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
		if(localName.equals("Command")){
			String type = attributes.getValue("type");
			if(type != null && type.equals("login_resp")){
				String value = attributes.getValue("status");
				if(value != null){
					// A non-numeric status makes parseInt throw NumberFormatException out of
					// startElement; a missing status leaves mError at 0.
					mError = Integer.parseInt(value);
				}
				mMessage = attributes.getValue("message");
			}
		}else if(localName.equals("Response")){
			mSessionId = attributes.getValue("sessionid");
		}
	}
}

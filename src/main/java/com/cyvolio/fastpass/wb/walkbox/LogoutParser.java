/*
 * Reads only the status and message from a Command element of type logout_resp and ignores every
 * other element and Command type, so a logout yields no result object.
 */
package com.cyvolio.fastpass.wb.walkbox;

import com.cyvolio.fastpass.tools.XMLLoaderParser;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * 解析登出响应: 只取 Command 节点的状态和消息.
 */
public class LogoutParser extends XMLLoaderParser{
	/**
	 * Stays 0 unless a logout_resp Command carries a status attribute.
	 */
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
		return null;
	}
	

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
		if(localName.equals("Command")){
			String type = attributes.getValue("type");
			if(type != null && type.equals("logout_resp")){
				String value = attributes.getValue("status");
				if(value != null){
					mError = Integer.parseInt(value);
				}
				mMessage = attributes.getValue("message");
			}
		}
	}
}

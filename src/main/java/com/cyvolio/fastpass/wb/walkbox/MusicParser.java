/*
 * Builds the reply to a play-music request from SAX elements. A Command element gives the status
 * and message, and a node element fills the MusicInfo that getResult returns. Attributes are read
 * through XMLAttrGetter rather than directly from Attributes.
 */
package com.cyvolio.fastpass.wb.walkbox;

import com.cyvolio.fastpass.tools.XMLAttrGetter;
import com.cyvolio.fastpass.tools.XMLLoaderParser;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * 解析播放音乐响应: Command 节点给出状态和消息, node 节点给出音乐信息.
 */
public class MusicParser extends XMLLoaderParser{
	private MusicInfo mMusicInfo = null;
	private int mError = 0;
	private String mMsg = null;

	@Override
	public int getError() {
		return mError;
	}

	@Override
	public String getMessage() {
		return mMsg;
	}

	@Override
	public Object getResult() {
		return mMusicInfo;
	}	

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
		if(localName.equals("Command")){
			String type = XMLAttrGetter.getString(attributes, "type");
			if(type != null && type.equals("playmusic_resp")){
				mError = XMLAttrGetter.getInt(attributes, "status");
			}
			// Unlike the status, the message is taken from every Command element, whatever its
			// type.
			mMsg = XMLAttrGetter.getString(attributes, "message");
		}else if(localName.equals("node")){
			// A later node replaces an earlier one, so only the last node survives.
			mMusicInfo = new MusicInfo();
			mMusicInfo.mPath = XMLAttrGetter.getString(attributes, "path");
			mMusicInfo.mStatus = XMLAttrGetter.getInt(attributes, "status");
			mMusicInfo.mUrl = XMLAttrGetter.getString(attributes, "url");
		}
	}
}

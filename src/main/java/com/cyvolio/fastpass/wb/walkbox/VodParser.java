/*
 * Turns a play-video reply into a VodInfo. A Command element of type playvod_resp supplies the
 * status code and message. A node element is copied attribute by attribute into a new VodInfo,
 * which getResult returns. Missing numeric attributes fall back to defaults, while present but
 * non-numeric ones make the parse calls throw NumberFormatException out of startElement.
 */
package com.cyvolio.fastpass.wb.walkbox;

import com.cyvolio.fastpass.tools.XMLLoaderParser;
import com.cyvolio.fastpass.utils.UtilAndroid;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * 解析播放视频响应: Command 节点给出状态和消息, node 节点给出视频信息.
 */
public class VodParser extends XMLLoaderParser{
	private static final String TAG = "VodInfoParser";

	private VodInfo mInfo = null;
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
		return mInfo;
	}	

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
		if(localName.equals("Command")){
			String type = attributes.getValue("type");
			if(type != null && type.equals("playvod_resp")){
				String value = attributes.getValue("status");
				if(value != null){
					mError = Integer.parseInt(value);
				}
				mMessage = attributes.getValue("message");
			}
		}else if(localName.equals("node")){
			// Each node element starts a new VodInfo, so when a reply has several nodes only the
			// last one is returned.
			mInfo = new VodInfo();
			mInfo.mPath = attributes.getValue("path");
			// A missing status becomes -1, which differs from STATUS_SUCCEED; a missing size below
			// becomes 0.
			mInfo.mStatus = attributes.getValue("status") == null ? -1 : Integer.parseInt(attributes.getValue("status"));
			mInfo.mGcid = attributes.getValue("gcid");
			mInfo.mCid = attributes.getValue("cid");
			mInfo.mSize = attributes.getValue("size") == null ? 0 : Long.parseLong(attributes.getValue("size"));
			mInfo.mVodUrl = attributes.getValue("vod_url");
			// Turns entity references back into characters, e.g. "a&amp;b" becomes "a&b". A null
			// URL stays null.
			mInfo.mVodUrl = WalkboxProtocol.xml2Normal(mInfo.mVodUrl);
			UtilAndroid.log(TAG, "vod url="+mInfo.mVodUrl);
			mInfo.mVideoTime = attributes.getValue("video_time") == null ? 0 : Long.parseLong(attributes.getValue("video_time"));
			mInfo.mRemainTime = attributes.getValue("remain_time") == null ? 0 : Long.parseLong(attributes.getValue("remain_time"));
			// A missing trans_state becomes -1, and missing bit and frame rates become 0.
			mInfo.mTransState = attributes.getValue("trans_state") == null ? -1 : Integer.parseInt(attributes.getValue("trans_state"));
			mInfo.mBitRate = attributes.getValue("bit_rate") == null ? 0 : Integer.parseInt(attributes.getValue("bit_rate"));
			mInfo.mFramRate = attributes.getValue("fram_rate") == null ? 0 : Integer.parseInt(attributes.getValue("fram_rate"));
		}
	}
}

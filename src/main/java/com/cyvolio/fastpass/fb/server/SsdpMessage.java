/*
 * Builds and parses the text of SSDP-style UDP discovery messages. Static builders fill format
 * templates with a location and server description, or with an MX value and location for searches.
 * A received message is constructed with its sender address, body and timestamp; parseBody must
 * then run to fill mType, mLocation, mFbPort and mDesc, which getNotifyHMBundle reads afterwards.
 */
package com.cyvolio.fastpass.fb.server;

import android.os.Bundle;

import com.cyvolio.fastpass.utils.UtilAndroid;

/**
 * SSDP通信中消息的抽象
 */
public class SsdpMessage {
	
	public static final String M_SEARCH = "M-SEARCH * HTTP/1.1\r\n";
	public static final String NOTIFY = "NOTIFY * HTTP/1.1\r\n";
	public static final String M_RELSULT = "HTTP/1.1 200 OK\r\n";
	
	public static final String KEY_LOCATION = "LOCATION:";
	public static final String KEY_NTS = "NTS:";
	public static final String KEY_DESC = "SERVER-DESC:";

	private static final String NOTIFY_ALIVE = "alive";
	private static final String NOTIFY_BYEBYE = "byebye";
	private static final String NOTIFY_UPDATE = "state_update";
	
	/**
	 * Multicast group and port placed in every search and notify message; replies built from
	 * RESPONSE_TEAMPLE carry no HOST line.
	 */
	private static final String MULTICAST_HOST = "HOST: 239.255.255.250:2012\r\n";

	/**
	 * Format arguments are the MX value (%d) then the location base, to which /xl_server_info?cmd
	 * is appended.
	 */
	private static final String SEARCH_TEAMPLTE = M_SEARCH + MULTICAST_HOST
			+ "NTS: discover\r\nMX: %d\r\nST: xlwx_share:1\r\n"
			+ "LOCATION: %s/xl_server_info?cmd\r\n";

	/**
	 * Notify and response templates take the location base first and the description second,
	 * matching the argument order of buildSsdpMessageData.
	 */
	public static final String NOTIFY_ALIVE_TEMPLATE = NOTIFY + MULTICAST_HOST + "LOCATION: %s/xl_server_info?cmd\r\n"
			+ "NTS: " + NOTIFY_ALIVE + "\r\n" 
			+ "ST: xlwx_share:1\r\n" 
			+ "SERVER-DESC: %s\r\n\r\n";

	public static final String NOTIFY_BYEBYE_TEMPLATE = NOTIFY + MULTICAST_HOST + "LOCATION: %s/xl_server_info?cmd\r\n"
			+ "NTS: " + NOTIFY_BYEBYE + "\r\n" 
			+ "ST: xlwx_share:1\r\n" 
			+ "ST: xlwx_share:1\r\n" 
			+ "SERVER-DESC: %s\r\n\r\n";

	public static final String NOTIFY_STATE_UPDATE = NOTIFY + MULTICAST_HOST + "LOCATION: %s/xl_server_info?cmd\r\n"
			+ "NTS: " + NOTIFY_UPDATE + "\r\n" 
			+ "ST: xlwx_share:1\r\n" 
			+ "SERVER-DESC: %s\r\n\r\n";

	public static final String RESPONSE_TEAMPLE = M_RELSULT 
			+ "LOCATION: %s/xl_server_info?cmd\r\n"
			+ "ST: xlwx_share:1\r\n"
			+ "SERVER-DESC: %s\r\n\r\n";

	private static final String TAG = "SsdpMessage";

	/** message body **/
	private final String mBody;
	/** from ip **/
	public final String mIp;
	/** from port **/
	public final int mPort;
	/** message type **/
	public MsgType mType = null;
	/** location for connect **/
	public String mLocation = null;
	/** server desc **/
	public String mDesc = null;
	/** 消息的时间 **/
	public Long mTimestamp = null;
	/** port from {@link #mLocation} **/
	public int mFbPort;

	public static enum MsgType {
		NOTIFY_ALIVE, NOTIFY_BYEBYE, NOTIFY_UPDATE, SEARCH, RESPONSE, RECEIVER_ALIVE
	};

	/**
	 * @param mIp from ip
	 * @param mPort from port
	 * @param mBody message body
	 */
	public SsdpMessage(String mIp, int mPort, String mBody, Long timestamp) {
		this.mIp = mIp;
		this.mPort = mPort;
		this.mBody = mBody;
		this.mTimestamp = timestamp;
	}

	/**
	 * build message data for udp boardcast send
	 * @see #NOTIFY_ALIVE_TEMPLATE
	 * @see #NOTIFY_BYEBYE_TEMPLATE
	 * @see #NOTIFY_STATE_UPDATE
	 * @see #RESPONSE_TEAMPLE
	 */
	public static String buildSsdpMessageData(String template, String location, String desc) {
		String data = String.format(template, location, desc);
		UtilAndroid.log(TAG, "buildSsdpMessageData ");
		return data;
	}

	/** build SEARCH message data **/
	public static String buildSsdpSearchMessageData(int mx, String location) {
		String data = String.format(SEARCH_TEAMPLTE, mx, location);
		UtilAndroid.log(TAG, "buildSsdpSearchMessageData");
		return data;

	}

	private static int getPortFormLocation(String location) {
		int port = 0;
		if (location != null) {
			int perhaps = location.indexOf(':', 7);
			int slash = location.indexOf('/', 7);
			if (perhaps != -1 && slash != -1) {
				try {
					port = Integer.parseInt(location.substring(perhaps + 1, slash));
				} catch (NumberFormatException e) {
					UtilAndroid.loge(TAG, "getPortFormLocation NumberFormatException:" + e.getMessage());
				}
			}
		}
		return port;
	}

	/**
	 * value根据key从body中获取
	 * @param body
	 * @param key
	 * @return
	 */
	public static String getValueByKey(String body, String key) {
		// Keys shorter than two characters give null. A key counts only at the start of the body
		// or of a line, and the trimmed text up to the next carriage return is returned, so NTS:
		// in "NTS: alive\r\n" gives alive. Matches inside a line are skipped, but a line-start
		// match with no carriage return after it ends the search with null.
		if (body != null && key != null && key.length() > 1) {
			int begin, end;
			for (begin = 0; (begin = body.indexOf(key, begin)) != -1; begin += key.length()) {
				if (begin == 0 || '\n' == body.charAt(begin - 1)) {
					end = body.indexOf('\r', begin);
					if (end != -1) {
						return body.substring(begin + key.length(), end).trim();
					}
					break;
				}

			}

		}
		return null;
	}

	/**
	 * Returns null unless a description was parsed, which only notify and response messages
	 * supply; the port is stored as a string.
	 */
	public Bundle getNotifyHMBundle() {
		Bundle data = null;
		if (mDesc != null) {
			data = new Bundle();
			data.putString("ip", mIp);
			data.putString("port", String.valueOf(mFbPort));
			data.putString("location", mLocation);
			data.putString("description", mDesc);
		}
		UtilAndroid.log(TAG, "getNotifyHMBundle ip:" + mIp + " port:" + mFbPort + " location:"
				+ mLocation + " desc:" + mDesc);
		return data;
	}

	/**
	 * 构造该消息的{@link #mType}及其他字段
	 */
	public boolean parseBody() {
		// Every type needs a location whose port parses to non-zero, so a message failing this
		// returns false with mType unchanged.
		mLocation = getValueByKey(mBody, KEY_LOCATION);
		mFbPort = getPortFormLocation(mLocation);
		if (mLocation == null || mFbPort == 0) {
			return false;
		}
		String nts = getValueByKey(mBody, KEY_NTS);
		// The body's first line decides the type; for notify messages the NTS value must be alive,
		// byebye or state_update, otherwise parsing fails.
		if (mBody.startsWith(NOTIFY)) {
			if (NOTIFY_ALIVE.equals(nts)) {
				mType = MsgType.NOTIFY_ALIVE;
			} else if (NOTIFY_BYEBYE.equals(nts)) {
				mType = MsgType.NOTIFY_BYEBYE;
			} else if (NOTIFY_UPDATE.equals(nts)) {
				mType = MsgType.NOTIFY_UPDATE;
			} else {
				UtilAndroid.log(TAG, "parseBody unknown nts:" + nts);
				return false;
			}
			mDesc = getValueByKey(mBody, KEY_DESC);
		} else if (mBody.startsWith(M_SEARCH)) {
			mType = MsgType.SEARCH;
		} else if (mBody.startsWith(M_RELSULT)) {
			mType = MsgType.RESPONSE;
			mDesc = getValueByKey(mBody, KEY_DESC);
		} else {
			UtilAndroid.log(TAG, "parseBody unknown Request mBody:" + mBody);
			return false;
		}

		UtilAndroid.log(TAG, "parseBody type:" + mType + " location:" + mLocation);
		return true;
	}
}

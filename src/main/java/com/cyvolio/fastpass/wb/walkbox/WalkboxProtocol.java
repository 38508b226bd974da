/*
 * Sends login, logout, play-music and play-video requests as XML through loadURLByPostAES to one
 * fixed endpoint, and reports each reply through a listener interface for that request. Each
 * request method stores its listener in a field and builds the request with generateRequest. It
 * then pairs an XMLLoader with the matching parser. When the load completes, it maps the loader's
 * code for the listener: 200 becomes 0, codes ProtocolInfo recognises pass through, and only
 * play-video offsets the rest by PLAY_VOD_BASE_ERROR.
 */
package com.cyvolio.fastpass.wb.walkbox;

import com.cyvolio.fastpass.tools.DataLoader;
import com.cyvolio.fastpass.tools.XMLLoader;
import com.cyvolio.fastpass.utils.UtilAndroid;
import com.cyvolio.fastpass.wb.Protocol;
import com.cyvolio.fastpass.wb.ProtocolInfo;
import com.cyvolio.fastpass.wb.WalkBox;

public class WalkboxProtocol extends Protocol {
	private static final String TAG = "WalkboxProtocol";
	
	// 用于区分快传和播放协议的错误.
	public static final int PLAY_VOD_BASE_ERROR = 10000;

	private static final String VOD_VERSION = "1";
	private static final String VOD_FORMAT = "mp4";
	private static final String WALKBOX_URL = "http://portal.m.fileshare.example/wireless_interface_walkbox";
 
	// 错误定义
	public static String getErrorMessage(int error){
		return "";
	}

	//	登陆监听
	public interface LoginListener{
		public void onCompleted(int result, String sessionId, WalkboxProtocol protocol);
	}
	
	//	登出监听
	public interface LogoutListener{
		public void onCompleted(int result, WalkboxProtocol protocol);
	}
	
	//	播放音乐监听
	public interface PlayMusicListener{
		public void onCompleted(int result, MusicInfo info, WalkboxProtocol protocol);
	}

	//	播放视频监听
	public interface PlayVodListener{
		public void onCompleted(int result, VodInfo info, WalkboxProtocol protocol);
	}

	/**
	 * Each request overwrites its field, and the completion callback reads the field when the
	 * reply arrives. The callback therefore notifies whichever listener the latest call of that
	 * kind stored. A null listener means the result is dropped.
	 */
	private LoginListener mLoginListener = null;
	private LogoutListener mLogoutListener = null;
	private PlayVodListener mPlayVodListener = null;
	private PlayMusicListener mPlayMusicListener = null;

	/**
	 * Undoes the five escapes that playMusic and playVod apply, e.g. "a&lt;b" becomes "a<b". Null
	 * is returned unchanged.
	 */
	public static String xml2Normal(String value){
		if(value != null){
			value = value.replace("&amp;", "&");
			value = value.replace("&lt;", "<");
			value = value.replace("&gt;", ">");
			value = value.replace("&quot;", "\"");
			value = value.replace("&apos;", "'");
		}
		return value;
	}

	public void login(String userId, String userKey, String peerId, String userName, LoginListener listener){
		mLoginListener = listener;

		userName = Protocol.getValidXmlString(userName);		// 取有效的XML字符.
		// The client version is appended directly to the sanitised computer name inside the same
		// quoted attribute.
		String infoWithoutKey = "userid=\""+userId+"\" peerid=\""+peerId+"\" computer_name=\""+userName+ProtocolInfo.mClientVersion+"\"";
		String info = infoWithoutKey+" login_key=\""+userKey+"\"";
		// 日志中不输出 login_key
		UtilAndroid.log(TAG, "walkbox login request:"+infoWithoutKey);
		// Login passes null where playMusic and playVod pass a node element.
		String xml = generateRequest("login_req", info, null);
		
		XMLLoader loader = new XMLLoader(new LoginParser());
		// The login key is also sent as the sessionid cookie value, appended to the shared
		// ProtocolInfo cookies.
		loader.loadURLByPostAES(WALKBOX_URL, ProtocolInfo.mCookies+"sessionid="+userKey, xml, new DataLoader.DataLoaderListener() {

			@Override
			public void loadCompleted(int error, Object result,	DataLoader dataloader) {
				UtilAndroid.log(TAG, "the error is "+error);
				if(mLoginListener != null){
					// A 200 load becomes 0, and other codes reach the listener unchanged. The
					// result is cast to String, the session id that LoginParser returns.
					error = error == 200 ? 0 : 
							(ProtocolInfo.isErrorInProtocolInfo(error) ? error:error+0);
					mLoginListener.onCompleted(error, (String)result, WalkboxProtocol.this);
				}
			}
		});
	}
	
	public void logout(String userId, String sessionId, LogoutListener listener){
		mLogoutListener = listener;

		String info = "userid=\""+userId+"\" sessionid=\""+sessionId+"\"";
		String xml = generateRequest("logout_req", info, null);
		// cookie 中使用当前用户的 sessionID
		String sessinIDCookies = ProtocolInfo.mCookies+"sessionid="+WalkBox.getUserInfo().mSessionID;
		XMLLoader loader = new XMLLoader(new LogoutParser());
		loader.loadURLByPostAES(WALKBOX_URL, sessinIDCookies, xml, new DataLoader.DataLoaderListener() {

			@Override
			public void loadCompleted(int error, Object result,	DataLoader dataloader) {
				if(mLogoutListener != null){
					error = error == 200 ? 0 :
							(ProtocolInfo.isErrorInProtocolInfo(error) ? error:error+0);
					mLogoutListener.onCompleted(error, WalkboxProtocol.this);
				}
			}
		});
	}
	
	/**
	 * Escapes path into XML entities, replacing the ampersand first so that the & of later
	 * entities is not escaped again. For example, a<b&c becomes a<b&amp;c, then a&lt;b&amp;c. The
	 * path must be non-null, and the request carries no cookies.
	 */
	public void playMusic(String userId, String sessionId, String path, PlayMusicListener listener){
		mPlayMusicListener = listener;

		// convert to entity
		path = path.replace("&", "&amp;");
		path = path.replace("<", "&lt;");
		path = path.replace(">", "&gt;");
		path = path.replace("\"", "&quot;");
		path = path.replace("'", "&apos;");
		
		String cookies = null;
		String info = "userid=\""+userId+"\" sessionid=\""+sessionId+"\"";
		String node = "<node path=\""+path+"\"/>";
		String xml = generateRequest("playmusic_req", info, node);

		XMLLoader loader = new XMLLoader(new MusicParser());
		loader.loadURLByPostAES(WALKBOX_URL, cookies, xml, new DataLoader.DataLoaderListener() {

			@Override
			public void loadCompleted(int error, Object result,	DataLoader dataloader) {
				if(mPlayMusicListener != null){
					// 200 becomes 0 and other codes pass through unchanged. Unlike playVod, a 200
					// with a null result still reports 0.
					error = error == 200 ? 0 :
							(ProtocolInfo.isErrorInProtocolInfo(error) ? error:error+0);
					mPlayMusicListener.onCompleted(error, (MusicInfo)result, WalkboxProtocol.this);
				}
			}
		});
	}
	
	/**
	 * Uses the same escaping as playMusic. isLogged chooses between sending the session id with a
	 * 640x480 device size and sending an empty session id with 320x240. vod_format and vod_version
	 * come from the constants.
	 */
	public void playVod(String userId, String ownId, String sessionId, String path, boolean isLogged, PlayVodListener listener){
		mPlayVodListener = listener;

		// convert to entity
		path = path.replace("&", "&amp;");
		path = path.replace("<", "&lt;");
		path = path.replace(">", "&gt;");
		path = path.replace("\"", "&quot;");
		path = path.replace("'", "&apos;");
		
		String cookies = null;
		String info = isLogged ? "userid=\""+userId+"\" ownid=\""+ownId+"\" sessionid=\""+sessionId+"\" device_width=\"640\" device_height=\"480\"" 
				: "userid=\""+userId+"\" ownid=\""+ownId+"\" sessionid=\"\" device_width=\"320\" device_height=\"240\"";
		String node = "<node path=\""+path+"\" vod_format=\""+VOD_FORMAT+"\" vod_version=\""+VOD_VERSION+"\"/>";
		String xml = generateRequest("playvod_req", info, node);

		XMLLoader loader = new XMLLoader(new VodParser());
		loader.loadURLByPostAES(WALKBOX_URL, cookies, xml, new DataLoader.DataLoaderListener() {

			@Override
			public void loadCompleted(int error, Object result,	DataLoader dataloader) {
				if(mPlayVodListener != null){
					// 请求成功但没有解析出结果时按 500 处理
					error = error == 200 && result == null ? 500 : error;
					// Example: a 200 with a null result has already become 500, and unless
					// ProtocolInfo recognises 500 it reaches the listener as 10500. An
					// unrecognised 404 arrives as 10404.
					error = error == 200 ? 0 :
						 (ProtocolInfo.isErrorInProtocolInfo(error) ? error : error+PLAY_VOD_BASE_ERROR);
					mPlayVodListener.onCompleted(error, (VodInfo)result, WalkboxProtocol.this);
				}
			}
		});
	}
}

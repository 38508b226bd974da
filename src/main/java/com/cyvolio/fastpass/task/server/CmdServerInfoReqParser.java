/*
 * Parses a host's server-info XML into a HostInfo and keeps that host's avatar file in step with
 * it. startElement builds mHostInfo from the hostinfo attributes and starts collecting text when
 * an icon element opens. characters() appends that text, and endElement on icon passes it to
 * parserAvatar, which decodes it and then writes, keeps or deletes the file named by the peer id.
 * The order matters: hostinfo must come before icon, because parserAvatar reads mHostInfo.
 */
package com.cyvolio.fastpass.task.server;

import android.util.Base64;

import com.cyvolio.fastpass.fb.host.HostInfo;
import com.cyvolio.fastpass.fb.host.HostManager;
import com.cyvolio.fastpass.tools.XMLAttrGetter;
import com.cyvolio.fastpass.tools.XMLLoaderParser;
import com.cyvolio.fastpass.utils.Configs;
import com.cyvolio.fastpass.utils.Util;
import com.cyvolio.fastpass.utils.UtilAndroid;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class CmdServerInfoReqParser extends XMLLoaderParser {
	
	private static final String TAG = "CmdServerInfoReqParser";
	
	private static final String NODE_HOSTINFO = "hostinfo";
	
	private static final String ATTR_BT_MAC = "bt_mac";
	private static final String ATTR_PEER_ID = "peer_id";
	private static final String ATTR_PRODUCT_ID = "product_id";
	private static final String ATTR_OS_VERSION = "os_version";
	private static final String ATTR_SW_VERSION = "sw_version";
	private static final String ATTR_SERVER_TYPE = "server_type";
	private static final String ATTR_CONN_TYPE = "conn_type";
	
	private static final String ATTR_IP = "ip";
	private static final String ATTR_PORT = "fb_port";
	private static final String ATTR_AUTH = "fb_auth";
	private static final String ATTR_DEVICE_NAME = "device_name";
	private static final String NODE_ICON = "icon";
	
	private HostInfo mHostInfo;
	
	
	@Override
	public int getError() {
		return 0;
	}

	@Override
	public String getMessage() {
		return null;
	}

	@Override
	public Object getResult() {
		return mHostInfo;
	}

	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes attributes) throws SAXException {
		
		try {
			// Some SAX setups pass no local name, so the qualified name is used for matching
			// instead.
			if (localName == null) {//localName为空时使用qName
				localName = qName;
			}
			if (localName.equals(NODE_HOSTINFO)){
				int productId = XMLAttrGetter.getInt(attributes,ATTR_PRODUCT_ID);
				// A result of -1 from getInt is treated as "attribute missing": product id then
				// becomes 0 and conn_type becomes 1.
				if (productId == -1) { //未提交product_id时，赋值为0
					productId = 0;
				}
				
				int connType = XMLAttrGetter.getInt(attributes,ATTR_CONN_TYPE);
				if (connType == -1) { //未提交conn_type时，赋值为1，兼容未提交conn_type的发现包
					connType = 1;
				}
				// The device name arrives base64-encoded and is decoded before being stored, while
				// the other attributes are passed as strings.
				mHostInfo = new HostInfo(connType, XMLAttrGetter.getString(attributes,ATTR_IP), 
						XMLAttrGetter.getString(attributes,ATTR_PORT), XMLAttrGetter.getString(attributes,ATTR_BT_MAC),
						XMLAttrGetter.getBoolean(attributes,ATTR_AUTH), null,null,null,
						XMLAttrGetter.getString(attributes,ATTR_PEER_ID), Util.base64Decode(XMLAttrGetter.getString(attributes,ATTR_DEVICE_NAME)),
						XMLAttrGetter.getString(attributes,ATTR_OS_VERSION), XMLAttrGetter.getString(attributes,ATTR_SW_VERSION),
						0L, productId);
			}else if("icon".equals(localName)) {
				mBuilder = new StringBuilder();
			}
		} catch (Exception e) {
			UtilAndroid.loge(TAG, e.getMessage());
		}
	}
	
	/**
	 * Non-null only between the start and end of an icon element, so text outside icon is ignored
	 * by characters().
	 */
	private StringBuilder mBuilder;
	@Override
	public void characters(char[] ch, int start, int length)
			throws SAXException {
		if (mBuilder != null ) {
			mBuilder.append(ch,start,length);
		}
	}
	
	@Override
	public void endElement(String uri, String localName, String qName)
			throws SAXException {
		// Unlike startElement, no qName fallback is applied here.
		if (localName.equals("icon")) {
			parserAvatar();
			mBuilder = null;
		}
	}
	private void parserAvatar() {
		try {
			// Empty icon text deletes any avatar already stored for this peer.
			if (mBuilder.length() <= 0) {
				if (mBuilder.length() == 0) {
					String path = Configs.getDir("/FastPass/.Avatar");
					File file = avatarFile(path, mHostInfo.getPeerId());
					if (file != null && file.exists() && file.isFile()) {
						try {
							file.delete();
							UtilAndroid.log(TAG, "delete["+mHostInfo.getPeerId()+"]icon");
						} catch (SecurityException e) {
							e.printStackTrace();
						}
					}
				}
			} else if (mHostInfo.getPeerId() != null) {
				boolean pass = false;
				byte[] result = null;
				try {
					result = Base64.decode(mBuilder.toString(), Base64.NO_WRAP);
				} catch (Exception e) {
					pass = true;
				}
				
				String path = Configs.getDir("/FastPass/.Avatar");
				File file = avatarFile(path, mHostInfo.getPeerId());
				if (file == null) {
					pass = true;
				} else if (file.exists()) {
					if (file.isFile()) {
						// An existing file with the same length as the decoded bytes is kept as
						// is; for example, 2048 bytes on disk and 2048 decoded means no rewrite.
						if (file.length() == result.length) pass = true;
					}else if(file.isDirectory()) {
						Util.deleteFile(file);
						try {
							file.createNewFile();
						} catch (Exception e) {
							pass = true;
						}
					}
				}else {
					File dir = new File(path);
					dir.mkdirs();
					try {
						file.createNewFile();
					} catch (Exception e) {
						pass = true;
					}
				}
				if (!pass) {
					FileOutputStream fos = null;
					boolean failed = false;
					try {
						fos = new FileOutputStream(file);
						fos.write(result);
					} catch (Exception e) {
						failed = true;
						UtilAndroid.loge(TAG, e.getMessage());
					}
					try {
						if (fos != null) 
						{
							fos.flush();
							fos.close();
						}
					} catch (Exception e) {
						failed = true;
						UtilAndroid.loge(TAG, e.getMessage());
					}
					// If the write or the close fails, the partial file is removed.
					if (failed) {
						file.delete();
					}
					
				}
			}
		} catch (Exception e) {
			UtilAndroid.loge(TAG, e.getMessage());
		}
		// Listeners are notified after every icon element, whether the avatar was written, kept,
		// deleted or skipped.
		HostManager.getInstance().notifyHostAvatarChange(mHostInfo.getPeerId());
	}

	/**
	 * Returns null for a null peer id or one that does not resolve to a direct child of the avatar
	 * directory. For example, "abc" resolves to dir/abc and is accepted, while "../x" resolves
	 * outside dir and gets null.
	 */
	private static File avatarFile(String path, String peerId) throws IOException {
		if (peerId == null) {
			return null;
		}
		File dir = new File(path).getCanonicalFile();
		File target = new File(dir, peerId).getCanonicalFile();
		if (!dir.equals(target.getParentFile())) {
			return null;
		}
		return new File(path, peerId);
	}
}

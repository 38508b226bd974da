/*
 * Holds what is known about one remote host and the ways it can be reached, with the usable
 * transports kept as bits in a mask. Instances come from three sources: a semicolon-separated
 * cookie string parsed by getValueByKey, a Bluetooth MAC and name, or a DevInfo record. When the
 * same host is seen again, updateInfo merges the newer record into the existing one, widens the
 * mask and refreshes the discovery time that isOutOfTime measures from. A changed flag is set on
 * creation and on some merges, and each isChanged call clears it, so callers see each change once.
 */
package com.cyvolio.fastpass.fb.host;

import com.cyvolio.fastpass.utils.Configs;
import com.cyvolio.fastpass.utils.Util;
import com.cyvolio.fastpass.utils.UtilAndroid;
import com.cyvolio.fastpass.wb.transit.listdev.DevInfo;

import java.io.File;
import java.io.IOException;

public class HostInfo {
	/**
	 * Transport flags are distinct bits, so one host can carry several at once; a mask value of 3
	 * means Wi-Fi and Bluetooth.
	 */
	static public final int CONN_TYPE_BT = 0x0002;
	static public final int CONN_TYPE_WIFI = 0x0001;
	static public final int CONN_TYPE_WBTRAN = 0x0004;
	static public final int PRODUCT_PC = 24;
	static public final int PRODUCT_IPHONE = 25;
	static public final int PRODUCT_ANDROID = 26;
	/**
	 * 30 * 1000 * 10 is 300,000 ms, which is five minutes since the last discovery or merge.
	 */
	static private final int OUT_OF_TIME = 30 * 1000 * 10;// 5 minute
	
	static public final int HOST_RECEIVE_OPEN = 200;
	static public final int HOST_RECEIVE_CLOSE = 201;
	
	static public final String BTPID_PREFIX = "BT";

	/**
	 * Cookie keys include the trailing '=', so the value starts right after the key; getValueByKey
	 * rejects keys of one character or fewer.
	 */
	static public final String COOKIE_CONN_TYPE = "conn_type=";
	static public final String COOKIE_IP = "ip=";
	static public final String COOKIE_PORT = "fb_port=";
	static public final String COOKIE_BTMACADDR = "bt_mac=";
	static public final String COOKIE_FB_AUTH = "fb_auth=";
	static public final String COOKIE_FB_VERSION = "fb_version=";
	static public final String COOKIE_DEVICE_NAME = "device_name=";
	static public final String COOKIE_OS_VERSION = "os_version=";
	static public final String COOKIE_SW_VERSION = "sw_version=";
	static public final String COOKIE_PEER_ID = "peer_id=";
	static public final String COOKIE_PRODUCT_ID = "product_id=";
	static public final String COOKIE_PASSWORD = "password=";
	static public final String COOKIE_XLUSER_ID = "user_id=";
	static public final String COOKIE_SERVER_TYPE = "server_type=";
	
	

	static public final String FAST_BOAT = "fast_boat";

	private int mconnType; // 连接方式的bit Mask
	protected String mip;
	protected String mfbPort;
	protected String mbtMacAddr;
	protected boolean mfbNeedAuth;
	protected String mfbVersion;
	protected String mpeerId;
	protected String mdeviceName;
	protected String mosVersion;
	protected String mswVersion;

	protected String muserName;
	protected String mpassword;
	/**
	 * isRecvMode compares this with the current time in seconds, so it holds an absolute expiry
	 * rather than a duration; 0 means the host is never in receive mode.
	 */
	protected long mlifetime;
	protected String mauthCode;

	protected String murlPrefix;
	private boolean mchanged;
	/**
	 * Set at construction and reset by updateInfo; isOutOfTime measures elapsed time from here.
	 */
	private long mDiscoveryTime;
	protected int mproductId;
	
	protected String mManufacture;
	protected String mxlUserId;
	
	protected long mWbLoginTime;

	public HostInfo(int conntype, String ip, String port, String macAddr,
			boolean needAuth, String version, String userName,
			String password, String peerId, String deviceName,
			String osVersion, String swVersion, long lifeTime, int productId) {
		mconnType = conntype;
		mip = ip;
		mfbPort = port;
		mbtMacAddr = macAddr;
		mfbNeedAuth = needAuth;
		mfbVersion = version;
		mpeerId = peerId;
		mdeviceName = deviceName;
		mosVersion = osVersion;
		mswVersion = swVersion;
		muserName = userName;
		mpassword = password;
		mlifetime = lifeTime;

		// The auth code and URL prefix are derived only when both of their parts are present;
		// otherwise they stay null, and getAuthCode or getUrlPrefix return null.
		if (muserName != null && mpassword != null) {
			mauthCode = Util.encodeUserPwdByBase64(muserName, mpassword);
		}

		if (mip != null && mfbPort != null) {
			murlPrefix = "http://" + mip + ":" + mfbPort;

		}

		// Starts true so that the first isChanged call on a new host reports a change.
		mchanged = true;
		mDiscoveryTime = System.currentTimeMillis();
		mproductId = productId;
	}
	
	protected HostInfo(String macAddr, String device) {
		mconnType = CONN_TYPE_BT;
		mbtMacAddr = macAddr;
		mdeviceName = device;
		mfbNeedAuth = false;
		mlifetime = 0;
		mchanged = true;
		mDiscoveryTime = System.currentTimeMillis();
		mproductId = 0;
	}
	
	protected HostInfo(DevInfo wbDev) {
		mconnType = CONN_TYPE_WBTRAN;
		mdeviceName = wbDev.device;
		mManufacture = wbDev.computerName;
		mxlUserId = wbDev.userid;
		mpeerId = wbDev.peerid;
		mWbLoginTime = wbDev.loginTime;
		mfbNeedAuth = false;
		mlifetime = 0;
		mchanged = true;
		mDiscoveryTime = System.currentTimeMillis();
		mproductId = 0;
	}

	// 没有把connType拷贝过去,这个是包含关系
	private void copyInfo(HostInfo other) {
		// An existing peer id is kept, and the other id is used only when this host has none. A
		// different device name replaces the old one and marks the host changed. The remaining
		// fields are overwritten even when the other value is null.
		mbtMacAddr = other.mbtMacAddr;
		mip = other.mip;
		mfbPort = other.mfbPort;

		if (mip != null && mfbPort != null) {
			murlPrefix = "http://" + mip + ":" + mfbPort;
		}

		if (mpeerId == null) {
			mpeerId = other.mpeerId;
			mchanged = true;
		}

		if (mdeviceName == null || !mdeviceName.equals(other.mdeviceName)) {
			mdeviceName = other.mdeviceName;
			mchanged = true;
		}

		mxlUserId = other.mxlUserId;
		mosVersion = other.mosVersion;
		mswVersion = other.mswVersion;
		mfbVersion = other.mfbVersion;
		mfbNeedAuth = other.mfbNeedAuth;
		
		mproductId = other.mproductId;

	}

	static public HostInfo createBtHostInfo(String macAddr, String device) {
		return new HostInfo(macAddr, device);
	}
	
	static public HostInfo createHostInfo(DevInfo wbDev) {
		return new HostInfo(wbDev);
	}
	
	static public HostInfo createHostInfo(String cookie) {
		if (null == cookie) {
			return null;
		}

		String ip = getValueByKey(cookie, COOKIE_IP);
		String port = getValueByKey(cookie, COOKIE_PORT);
		String peerId = getValueByKey(cookie, COOKIE_PEER_ID);
		String swVer = getValueByKey(cookie, COOKIE_SW_VERSION);
		int productId = 0;
		
		// A missing or non-numeric conn_type falls back to Wi-Fi only.
		int conntype = CONN_TYPE_WIFI;
		String temp = getValueByKey(cookie, COOKIE_CONN_TYPE);

		if (temp != null) {
			try {
				conntype = Integer.parseInt(temp);
			} catch (NumberFormatException e) {
			}
		}

		String btMacAddr = getValueByKey(cookie, COOKIE_BTMACADDR);
		String aNeedAuth = getValueByKey(cookie, COOKIE_FB_AUTH);
		boolean needAuth = true;

		// Authentication is required for any fb_auth value other than "0", including an empty one.
		if (aNeedAuth == null || "0".equals(aNeedAuth)) {
			needAuth = false;
		}
		
		String sproductId = getValueByKey(cookie, COOKIE_PRODUCT_ID);
		UtilAndroid.log("HostInfo", "productId[" + sproductId + "]");
		
		
		if (sproductId != null && sproductId.length() > 0) {
			try {
				productId = Integer.parseInt(sproductId);
			} catch (NumberFormatException e) {
			}
		}

		String fbVersion = getValueByKey(cookie, COOKIE_FB_VERSION);
		String deviceName = getValueByKey(cookie, COOKIE_DEVICE_NAME);
		// The device name arrives Base64-encoded in the cookie.
		deviceName = Util.base64Decode(deviceName);
		String osVersion = getValueByKey(cookie, COOKIE_OS_VERSION);

		String xlUserId = getValueByKey(cookie, COOKIE_XLUSER_ID);

		// Built with a fixed user name and no password, so no auth code exists until
		// setHostPassword supplies one.
		HostInfo hostInfo = new HostInfo(conntype, ip, port, btMacAddr,
				needAuth, fbVersion, "ipadkankan", null, peerId, deviceName,
				osVersion, swVer, 0, productId);

		hostInfo.setXlUserId(xlUserId);

		return hostInfo;
	}

	static public HostInfo createHostInfo(String ip, String cookie) {

		HostInfo info = null;
		if (cookie != null) {
			info = createHostInfo(cookie);
		}
		// An explicit ip overrides the one in the cookie and rebuilds the URL prefix.
		if (ip != null && info != null) {
			info.setHostIp(ip);
		}
		return info;
	}

	static public String getPeerIdOfBtMac(String macAddr) {
		return macAddr == null ? null : "BT" + macAddr;
	}

	private int getServerType() {
		return mconnType;
	}

	static public String getValueByKey(String cookie, String key) {
		if (cookie == null || key == null|| key.length() <= 1) {
			return null;
		}

		int offs = 0;
		do {
			int startKey = cookie.indexOf(key, offs);
			if (startKey == -1) {
				break;
			}
			if (isKeyPosValid(cookie, startKey)) {

				int startValue = startKey + key.length();
				// The search for ';' starts at the key, so a value runs to the next semicolon or
				// to the end of the cookie.
				int endValue = cookie.indexOf(';', startKey);
				if (endValue == -1) {
					endValue = cookie.length();
				}
				return new String(cookie.toCharArray(), startValue, endValue
						- startValue).trim();
			}
			// Skips past an invalid hit and keeps searching.
			offs = startKey + key.length();
		} while (true);

		return null;
	}

	static public boolean isFackPeerId(String peerId) {
		// Null counts as fake too; ids starting with "BT" are the ones getPeerIdOfBtMac forms from
		// a Bluetooth MAC.
		return peerId == null ? true : peerId.startsWith(BTPID_PREFIX);
	}

	static private boolean isKeyPosValid(String cookie, int pos) {
		if (pos == 0) {
			return true;
		}

		char ch = cookie.charAt(pos - 1);

		return ch == ' ' || ch == '\t' || ch == ';';
	}

	/**
	 * Returns the avatar file named by the peer id only if it exists as a regular file directly
	 * inside the avatar directory.
	 */
	public File avatarFile() {
		if (mpeerId != null && mpeerId.length() > 0) {
			String dir = Configs.getDir("/FastPass/.Avatar");
			File f = new File(dir, mpeerId);
			if (isInsideDir(dir, f) && f.exists() && f.isFile()) {
				return f;
			}
		}
		return null;
	}

	/**
	 * Compares canonical paths, so a name such as "../x" or "a/b" resolves to a different parent
	 * and is refused; any I/O error also yields false.
	 */
	static private boolean isInsideDir(String dir, File f) {
		try {
			String base = new File(dir, ".").getCanonicalPath();
			File parent = f.getCanonicalFile().getParentFile();
			return parent != null && parent.getPath().equals(base);
		} catch (IOException e) {
			return false;
		}
	}

	public boolean canBTLink() {
		return (mconnType & CONN_TYPE_BT) != 0;
	}
	
	public boolean canWBTranLink() {
		return (mconnType & CONN_TYPE_WBTRAN) != 0;
	}

	public boolean canWifiLink() {
		return (mconnType & CONN_TYPE_WIFI) != 0;
	}

	/**
	 * When authentication is off, every header passes, null included; otherwise the header must
	 * equal the stored Base64 auth code exactly.
	 */
	public boolean checkAuth(String authHead) {
		if (mfbNeedAuth) {
			return mauthCode != null && mauthCode.equals(authHead);
		}
		return true;
	}

	public String dump() {

		StringBuilder sb = new StringBuilder(256);
		sb.append("HostInfo dump, peerid:").append(mpeerId)
				.append(" name:").append(mdeviceName).append(" connType")
				.append(mconnType).append(" productId:").append(mproductId)
				.append(" ip:").append(mip).append(" xlUserId:").append(mxlUserId);
		return sb.toString();
	}

	public String getAuthCode() {
		return mauthCode;
	}

	public String getBtAddress() {
		return mbtMacAddr;
	}

	public String getDeviceName() {
		return mdeviceName;
	}

	public String getHostIp() {
		return mip;
	}

	public String getHostPort() {
		return mfbPort;
	}
	public String getManufacture() {
		return mManufacture;
	}

	public boolean getNeedAuth() {
		return mfbNeedAuth;
	}

	public String getPeerId() {
		return mpeerId;
	}

	public String getPeerIdOfBtMac() {
		return mbtMacAddr == null ? null : BTPID_PREFIX + mbtMacAddr;
	}

	public int getProductId() {
		return mproductId;
	}

	public long getReceiveLifttime() {
		return mlifetime;
	}

	public String getSwVersion() {
		return mswVersion;
	}

	public String getUrlPrefix() {
		return murlPrefix;
	}
	
	public long getWbLoginTime() {
		return mWbLoginTime;
	}
	
	public String getXlUserId() {
		return mxlUserId;
	}

	/**
	 * Read-and-clear: a second call returns false until another change sets the flag again.
	 */
	public boolean isChanged() {
        boolean ret = mchanged;
        mchanged = false;
		return ret;

	}

	public boolean isOutOfTime() {

		return (System.currentTimeMillis() - mDiscoveryTime) >= OUT_OF_TIME;
	}

	public boolean isRecvMode() {
		// Milliseconds are converted to seconds to match the unit of mlifetime.
		long lt = System.currentTimeMillis() / 1000;
		return (mlifetime > lt);
	}

	/**
	 * Sets or clears only the Bluetooth bit and leaves the other transport bits intact.
	 */
	public void setCanBTLink(boolean can) {
		if (can)
			mconnType |= CONN_TYPE_BT;
		else
			mconnType &= ~CONN_TYPE_BT;
	}
	
	public void setCanWifiLink(boolean can) {
		if (can)
			mconnType |= CONN_TYPE_WIFI;
		else
			mconnType &= ~CONN_TYPE_WIFI;
	}

	public void setDeviceName(String deviceName) {
		mdeviceName = deviceName;

	}

	public void setHostIp(String ip) {
		mip = ip;
		if (mip != null && mfbPort != null) {
			murlPrefix = "http://" + mip + ":" + mfbPort;
		}
	}

	/**
	 * Returns the resulting auth code, which stays null when no user name was ever set.
	 */
	public String setHostPassword(String password) {
		mpassword = password;

		if (muserName != null && mpassword != null) {
			mauthCode = Util.encodeUserPwdByBase64(muserName, mpassword);
		}
		return mauthCode;

	}

	public void setPeerId(String id) {
		mpeerId = id;

	}

	public void setProductId(int productId) {
		mproductId = productId;

	}
	
	public void setReceiveLifeTime(long lt) {
		mlifetime = lt;
	}
	
	public void setXlUserId(String xlUserId) {
		mxlUserId = xlUserId;
	}

	/**
	 * With equal masks, all details are copied. With different masks, the two are OR-ed; for
	 * example, a Bluetooth host (2) merged with a Wi-Fi record (1) becomes 3. Full details are
	 * then copied only when the other record offers Wi-Fi; otherwise only its Bluetooth MAC is
	 * taken.
	 */
	public void updateInfo(HostInfo other) {
		if (mconnType == other.mconnType) {
			copyInfo(other);
		} else {
			mconnType |= other.mconnType;
			if (other.canWifiLink()) {
				copyInfo(other);
			} else {
				mbtMacAddr = other.mbtMacAddr;
			}
		}

		// Any merge resets the discovery timer, which keeps the host from timing out.
		mDiscoveryTime = System.currentTimeMillis();
	}

}

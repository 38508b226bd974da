/*
 * Represents one Wi-Fi network, built either from a scan result or from a saved configuration. It
 * keeps the SSID, a security class, the network id and the strongest signal seen. Scan-built
 * points have networkId -1 and no config. Config-built points start with an RSSI sentinel, which
 * getLevel reports as -1 until update merges a matching scan. Equality goes by SSID, narrowed by
 * BSSID when both sides carry a config with one.
 */
package com.cyvolio.fastpass.ap;

import android.content.Context;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

/**
 * An access point (AP). 
 */
public class AccessPoint {
	
    /**
     * Security classes returned by both getSecurity overloads; update compares them to match
     * scans.
     */
    static final int SECURITY_NONE = 0;
    static final int SECURITY_WEP = 1;
    static final int SECURITY_PSK = 2;
    static final int SECURITY_EAP = 3;
    
    final String ssid;
    final int security;
    final int networkId;
    
    // 状态
    private NetworkInfo.DetailedState mState;
    // 配置
    private WifiConfiguration mConfig;
    // 信号强度
    private int mRssi;
    private WifiInfo mInfo;
    
    AccessPoint(Context context, ScanResult result) {
        ssid = result.SSID;
        security = getSecurity(result);
        // -1 marks a network with no saved configuration.
        networkId = -1;
        mRssi = result.level;
    }

    AccessPoint(Context context, WifiConfiguration config) {
        // Saved configurations keep the SSID wrapped in quotes, so these are removed to compare
        // equal with scan SSIDs; a null SSID becomes "".
        ssid = (config.SSID == null ? "" : removeDoubleQuotes(config.SSID));
        security = getSecurity(config);
        networkId = config.networkId;
        mConfig = config;
        // Integer.MAX_VALUE is the "no signal yet" sentinel that getLevel turns into -1.
        mRssi = Integer.MAX_VALUE;
    }

    
    private static int getSecurity(ScanResult result) {
        // The order matters: WEP is tested first, then PSK, then EAP; "[WPA2-PSK-CCMP][ESS]" gives
        // SECURITY_PSK, and a string with none of the three gives SECURITY_NONE.
        if (result.capabilities.contains("WEP")) {
            return SECURITY_WEP;
        } else if (result.capabilities.contains("PSK")) {
            return SECURITY_PSK;
        } else if (result.capabilities.contains("EAP")) {
            return SECURITY_EAP;
        }
        return SECURITY_NONE;
    }

    static int getSecurity(WifiConfiguration config) {
        // PSK takes precedence over EAP; with neither, a non-null first WEP key marks WEP.
        if (config.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.WPA_PSK)) {
            return SECURITY_PSK;
        }
        if (config.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.WPA_EAP) ||
                config.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.IEEE8021X)) {
            return SECURITY_EAP;
        }
        return (config.wepKeys[0] != null) ? SECURITY_WEP : SECURITY_NONE;
    }
    
    public String getSSID() {
        return ssid;
    }

    WifiConfiguration getConfig() {
        return mConfig;
    }

    boolean update(ScanResult result) {
        // A scan is accepted only when its SSID and security class both match. It returns true
        // even when the level is not raised, so callers know the scan belongs here.
        if (ssid.equals(result.SSID) && security == getSecurity(result)) {
            if (WifiManager.compareSignalLevel(result.level, mRssi) > 0) {
                mRssi = result.level;
            }
            return true;
        }
        return false;
    }
    
    int getLevel() {
        if (mRssi == Integer.MAX_VALUE) {
            return -1;
        }
        // Buckets the RSSI into 4 levels, 0 to 3.
        return WifiManager.calculateSignalLevel(mRssi, 4);
    }

    NetworkInfo.DetailedState getState() {
        return mState;
    }
    
    public WifiInfo getInfo() {
        return mInfo;
    }

    
    public static String convertToQuotedString(String string) {
        return "\"" + string + "\"";
    }
    
	/**
	 * Requires length above 1, so a lone quote is returned unchanged; "\"Home\"" becomes Home.
	 */
	public static String removeDoubleQuotes(String string) {
        int length = string.length();
        if ((length > 1) && (string.charAt(0) == '"') && (string.charAt(length - 1) == '"')) {
            return string.substring(1, length - 1);
        }
        return string;
    }
    
    @Override
    public boolean equals(Object other) {
        // Identity counts first; otherwise another AccessPoint with the same SSID is equal.
        boolean rtn = super.equals(other);
        if (!rtn && other != null && (other instanceof AccessPoint)) {
            AccessPoint accessPoint = (AccessPoint)other;
            rtn = this.ssid.equals(accessPoint.ssid);
            // access points built from scan results carry no config
            if (rtn && this.mConfig != null && accessPoint.mConfig != null
                    && this.mConfig.BSSID != null && accessPoint.mConfig.BSSID != null) {
            	rtn = this.mConfig.BSSID.equals(accessPoint.mConfig.BSSID);
            }
        }
        
        return rtn;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("ssid=")
        	.append(ssid)
        	.append("security=").append(security)
                .append("networkId=").append(networkId)
                .append("mRssi=").append(mRssi)
                .append("mState=").append(mState)
                .append("mInfo=").append(mInfo);
        return builder.toString();
    }
}

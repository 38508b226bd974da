/*
 * Runs the device's Wi-Fi hotspot through hidden WifiManager members found by reflection, and
 * scans for and joins nearby networks, keeping one list of saved and seen networks and a second
 * list of those whose SSIDs match the app's naming checks. The constructor resolves the reflective
 * handles and fills the lists. startScaner registers a receiver that sends Wi-Fi broadcasts to
 * handleEvent, which rebuilds the lists and starts or pauses the Scanner handler's periodic scans.
 * stopScaner undoes this and must follow a startScaner call. mResetNetworks links a connect to the
 * later re-enabling of saved networks, and mOldWifiEnabled links turning the hotspot on to turning
 * it off.
 */
package com.cyvolio.fastpass.ap;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.cyvolio.fastpass.R;
import com.cyvolio.fastpass.utils.UtilAndroid;
import com.cyvolio.fastpass.utils.UtilUI;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ApManager {
    
    /**
     * Broadcast action for hotspot state changes; it is public for callers and is not in the
     * filter that startScaner registers.
     */
    public static final String WIFI_AP_STATE_CHANGED_ACTION = "android.net.wifi.WIFI_AP_STATE_CHANGED";
    
    private static final String TAG = ApManager.class.getSimpleName();
    
    /**
     * Returned by getState when the reflective state query fails or throws.
     */
    public static int AP_STATE_UNKNOW = -1;
    
    /**
     * Defaults used only if init cannot read the matching WifiManager constants. These fields are
     * static, so init in any instance overwrites them for every instance.
     */
    public static int AP_STATE_DISABLING = 0;
    public static int AP_STATE_DISABLED = 1;
    public static int AP_STATE_ENABLING = 2;
    public static int AP_STATE_ENABLED = 3;
    public static int AP_STATE_FAILED = 4;
    
    /**
     * Extra key in hotspot state broadcasts; init replaces it with WifiManager's value when that
     * field exists.
     */
    public static String EXTRA_WIFI_AP_STATE = "wifi_state";
    
    private IntentFilter mFilter;
    private BroadcastReceiver mReceiver;
    
    /**
     * Created by startScaner and set to null by stopScaner; connection-state handling does nothing
     * while it is null.
     */
    private Scanner mScanner;
    
    private Context mContext;
    
    private WifiManager mWifiManager;
    
    /**
     * Null when init takes the fallback branch; Scanner then calls the public startScan instead.
     */
    private Method mMethod_startScanActive;
    
    private Method mMethod_getWifiApState;
    private Method mMethod_setWifiApEnabled;
    private Method mMethod_getWifiApConfiguration;
    private Method mMethod_startSoftAp;
    private Method mMethod_stopSoftAp;
    
    /**
     * Highest saved-network priority seen by the last updateAccessPoints pass; connectBak reads
     * and raises it.
     */
    private int mLastPriority;
    /**
     * Set by connectBak and cleared by enableNetworks. While true, updateAccessPoints rewrites
     * DISABLED statuses and the next CONNECTED, DISCONNECTED or FAILED state triggers a refresh, a
     * listener call and a re-enable pass.
     */
    private boolean mResetNetworks = false;
    
    /**
     * Records that enableAP(true) turned station Wi-Fi off, so enableAP(false) can turn it back
     * on.
     */
    private boolean mOldWifiEnabled;
    
    /**
     * Rebuilt from scratch by updateAccessPoints: saved networks first, then scan results that
     * matched no saved network.
     */
    private List<AccessPoint> mAccessPoints = new ArrayList<AccessPoint>();
    /**
     * Subset of mAccessPoints whose SSIDs pass isXlfpApSSID, without duplicates; getXlfpApList
     * hands out this same list.
     */
    private List<AccessPoint> mXLFPAccessPoints = new ArrayList<AccessPoint>();
    
    private OnApListener mOnApListener = null;
    
    /**
     * init must run first, because updateAccessPoints needs mWifiManager.
     */
    public ApManager(Context context) {
        mContext = context;
        init();
        updateAccessPoints();
    }
    
    /**
     * Only entries whose level is not -1 and that are not already present are added. This guard
     * matters because updateAccessPoints offers every saved entry again for each scan result.
     */
    private void addInRangeXLFPAP(AccessPoint ap) {
        if (ap.getLevel() != -1 && !mXLFPAccessPoints.contains(ap)) {
            mXLFPAccessPoints.add(ap);
        }
    }
    
    /**
     * Raises the network above all saved ones and then joins it. An id of -1, the value addNetwork
     * returns on failure, is ignored.
     */
    private void connect(int networkId) {
        if (networkId != -1) {
            int lastPriority = getLastPriority();
            WifiConfiguration config = new WifiConfiguration();
            config.networkId = networkId;
            // For saved priorities 3 and 7, getLastPriority returns 7 and this network gets 8.
            config.priority = ++lastPriority;
            mWifiManager.updateNetwork(config);
            // saveNetworks re-enables, saves and rebuilds the lists before enableNetwork with
            // disableOthers true, so this network is the only one enabled when reconnect runs.
            saveNetworks();
            mWifiManager.enableNetwork(networkId, true);
            mWifiManager.reconnect();
        }
    }

    /**
     * Same join as connect, but it uses the cached mLastPriority rather than reading it again, and
     * it marks mResetNetworks so the other networks are re-enabled once the connection settles.
     */
    private void connectBak(int networkId) {
        if (networkId != -1) {
            // Keeps priorities bounded. At 1000001 every known saved network is reset to 0 and
            // this network gets 1.
            if (mLastPriority > 1000000) {
                for (int i = mAccessPoints.size() - 1; i >= 0; i--) {
                    AccessPoint ap = mAccessPoints.get(i);
                    if (ap.networkId != -1) {
                        WifiConfiguration config = new WifiConfiguration();
                        config.networkId = ap.networkId;
                        config.priority = 0;
                        mWifiManager.updateNetwork(config);
                    }
                }
                mLastPriority = 0;
            }
            WifiConfiguration config = new WifiConfiguration();
            config.networkId = networkId;
            config.priority = ++mLastPriority;
            mWifiManager.updateNetwork(config);
            saveNetworks();
            mWifiManager.enableNetwork(networkId, true);
            mWifiManager.reconnect();
            mResetNetworks = true;
        }
    }
    
    /**
     * The security and password arguments are not read; the result is always an open
     * configuration. A passed-in config is changed in place and returned.
     */
    private WifiConfiguration createWifiConfiguration(
            WifiConfiguration config, String ssid, int security, String password) {
        if (config == null) {
            config = new WifiConfiguration();
        }
        config.SSID = ssid;
        WifiInfo info = mWifiManager.getConnectionInfo();
        if (info != null) {
            // BSSID is set to this device's own MAC address from the connection info.
            config.BSSID = info.getMacAddress();
        }
        config.allowedAuthAlgorithms.clear();
        config.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);

        config.allowedProtocols.clear();
        config.allowedProtocols.set(WifiConfiguration.Protocol.WPA);
        config.allowedProtocols.set(WifiConfiguration.Protocol.RSN);

        config.allowedKeyManagement.clear();
        // With key management NONE, clients join without a key even though WPA and RSN protocols
        // and ciphers are allowed.
        config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);

        config.allowedPairwiseCiphers.clear();
        config.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
        config.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);

        config.allowedGroupCiphers.clear();
        config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
        config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);

        config.hiddenSSID = false;

        // Must run after SSID and BSSID are set, because the third block of fillAttrForHtc copies
        // them into the hidden profile.
        fillAttrForHtc(config);
        return config;
    }
    
    /**
     * Walks the list from the end and calls enableNetwork with disableOthers false, so networks
     * that are already enabled stay as they are.
     */
    private void enableNetworks() {
        for (int i = mAccessPoints.size()-1; i >= 0; i--) {
            WifiConfiguration config = mAccessPoints.get(i).getConfig();
            if (config != null && config.status != WifiConfiguration.Status.ENABLED) {
                mWifiManager.enableNetwork(config.networkId, false);
            }
        }
        mResetNetworks = false;
    }
    
    /**
     * Sets platform-specific hidden fields by reflection. Each of the three try blocks fails on
     * its own, so a missing field skips only the rest of its block.
     */
    private static void fillAttrForHtc(WifiConfiguration config) {
        try {
            Field field = config.getClass().getDeclaredField("max_scb");
            field.setAccessible(true);
            field.setInt(config, 8);
            field.setAccessible(false);
        } catch (Exception e) {
            e.printStackTrace();
        }
        
        // If dhcp_start_addr does not exist, the end address and gateway below are skipped as
        // well.
        try {
            Class<?> cls = config.getClass();
            
            String dhcpStartAddr = "192.168.43.2";
            
            Field field = cls.getDeclaredField("dhcp_start_addr");
            field.setAccessible(true);
            field.set(config, dhcpStartAddr);
            field.setAccessible(false);
            
            String dhcpEndAddr = "192.168.43.254";
            
            field = cls.getDeclaredField("dhcp_end_addr");
            field.setAccessible(true);
            field.set(config, dhcpEndAddr);
            field.setAccessible(false);
            
            String wifiApGateway = "192.168.43.1";
            
            field = cls.getDeclaredField("wifi_ap_gateway");
            field.setAccessible(true);
            field.set(config, wifiApGateway);
            field.setAccessible(false);
            
        } catch (Exception e) {
            e.printStackTrace();
        }
        
        // The profile fields are written only when the configuration carries a non-null
        // mWifiApProfile object.
        try {
            Field field = WifiConfiguration.class.getDeclaredField("mWifiApProfile");
            field.setAccessible(true);
            Object profile = field.get(config);
            field.setAccessible(false);
            if (profile != null) {
                Class<?> cls = profile.getClass();
                
                field = cls.getDeclaredField("SSID");
                field.setAccessible(true);
                field.set(profile, config.SSID);
                field.setAccessible(false);
                
                field = cls.getDeclaredField("BSSID");
                field.setAccessible(true);
                field.set(profile, config.BSSID);
                field.setAccessible(false);
                
                String secureType = "open";
                
                field = cls.getDeclaredField("secureType");
                field.setAccessible(true);
                field.set(profile, secureType);
                field.setAccessible(false);
                
                field = cls.getDeclaredField("dhcpEnable");
                field.setAccessible(true);
                field.setInt(profile, 1);
                field.setAccessible(false);
                
                field = cls.getDeclaredField("maxConns");
                field.setAccessible(true);
                field.setInt(profile, 8);
                field.setAccessible(false);
                
                field = cls.getDeclaredField("maxDhcpClients");
                field.setAccessible(true);
                field.setInt(profile, 8);
                field.setAccessible(false);
                
                String ipAddress = "192.168.1.1";
                
                field = cls.getDeclaredField("ipAddress");
                field.setAccessible(true);
                field.set(profile, ipAddress);
                field.setAccessible(false);
                
                String startingIP = "192.168.1.2";
                
                field = cls.getDeclaredField("startingIP");
                field.setAccessible(true);
                field.set(profile, startingIP);
                field.setAccessible(false);
                
                String dhcpSubnetMask = "255.255.255.0";
                
                field = cls.getDeclaredField("dhcpSubnetMask");
                field.setAccessible(true);
                field.set(profile, dhcpSubnetMask);
                field.setAccessible(false);
                
                field = cls.getDeclaredField("hiddenSSID");
                field.setAccessible(true);
                field.setBoolean(profile, false);
                field.setAccessible(false);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Returns the first saved network whose stored SSID matches, or -1 when ssid is null or
     * nothing matches.
     */
    private int getApNetworkId(WifiManager wifiManager, String ssid) {
        if (ssid != null) {
            // Saved SSIDs are stored in quotes, so XLFP_1 is compared as "XLFP_1" with the quotes
            // included.
            ssid = "\"" + ssid + "\"";
            for (WifiConfiguration config : wifiManager.getConfiguredNetworks()) {
                if (ssid.equals(config.SSID)) {
                    return config.networkId;
                }
            }
        }
        return -1;
    }
    
    /**
     * Returns the largest priority among saved networks.
     */
    private int getLastPriority() {
        int lastPriority = 0;
        List<WifiConfiguration> configuredNetworks = mWifiManager.getConfiguredNetworks();
        if (configuredNetworks != null) {
            WifiManager wifiManager = mWifiManager;
            for (WifiConfiguration config : configuredNetworks) {
                // Besides finding the highest priority, this re-enables every saved network that
                // is not ENABLED, without disabling others. Priorities of all saved networks are
                // counted, and the result is 0 when there are none.
                if (config != null && config.status != WifiConfiguration.Status.ENABLED) {
                    wifiManager.enableNetwork(config.networkId, false);
                }
                if (config != null && config.priority > lastPriority) {
                    lastPriority = config.priority;
                }
            }
        }
        return lastPriority;
    }
    
    /**
     * Routes each registered broadcast to one handler. RSSI changes carry no state and are passed
     * on as null.
     */
    private void handleEvent(Intent intent) {
        String action = intent.getAction();
        if (WifiManager.WIFI_STATE_CHANGED_ACTION.equals(action)) {
            updateWifiState(intent.getIntExtra(
                    WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_UNKNOWN));
        } else if (WifiManager.SCAN_RESULTS_AVAILABLE_ACTION.equals(action)) {
            updateAccessPoints();
        } else if ("android.net.wifi.NETWORK_IDS_CHANGED".equals(action)) {
            updateAccessPoints();
        } else if (WifiManager.SUPPLICANT_STATE_CHANGED_ACTION.equals(action)) {
            // Converts the new supplicant state into the same detailed-state form that
            // network-state broadcasts carry.
            updateConnectionState(WifiInfo.getDetailedStateOf((SupplicantState)
                    intent.getParcelableExtra(WifiManager.EXTRA_NEW_STATE)));
        } else if (WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(action)) {
            updateConnectionState(((NetworkInfo) intent.getParcelableExtra(
                    WifiManager.EXTRA_NETWORK_INFO)).getDetailedState());
        } else if (WifiManager.RSSI_CHANGED_ACTION.equals(action)) {
            updateConnectionState(null);
        }
    }
    
    /**
     * Resolves reflective handles and hotspot constants. If any lookup in the outer block throws,
     * the handles after it stay null and the static defaults stay in force.
     */
    private void init() {
        mWifiManager = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
        
        try {
            mMethod_getWifiApState = WifiManager.class.getMethod("getWifiApState");
            mMethod_getWifiApConfiguration = WifiManager.class.getMethod("getWifiApConfiguration");
            
            // Static fields are read through an instance; the reflective read ignores the
            // receiver.
            AP_STATE_DISABLING = WifiManager.class.getField("WIFI_AP_STATE_DISABLING")
                    .getInt(mWifiManager);
            AP_STATE_DISABLED = WifiManager.class.getField("WIFI_AP_STATE_DISABLED")
                    .getInt(mWifiManager);
            AP_STATE_ENABLING = WifiManager.class.getField("WIFI_AP_STATE_ENABLING")
                    .getInt(mWifiManager);
            AP_STATE_ENABLED = WifiManager.class.getField("WIFI_AP_STATE_ENABLED")
                    .getInt(mWifiManager);
            AP_STATE_FAILED = WifiManager.class.getField("WIFI_AP_STATE_FAILED")
                    .getInt(mWifiManager);
            
            EXTRA_WIFI_AP_STATE = (String) WifiManager.class.getField("EXTRA_WIFI_AP_STATE")
                    .get(mWifiManager);
            
            // Android 8 replaced setWifiApEnabled with startSoftAp/stopSoftAp and dropped
            // startScanActive, for which Scanner uses the public startScan.
            try {
                mMethod_setWifiApEnabled = WifiManager.class.getMethod(
                        "setWifiApEnabled", WifiConfiguration.class, boolean.class);
                mMethod_startScanActive = WifiManager.class.getMethod("startScanActive");
            } catch (NoSuchMethodException e) {
                mMethod_startSoftAp = WifiManager.class.getMethod("startSoftAp", WifiConfiguration.class);
                mMethod_stopSoftAp = WifiManager.class.getMethod("stopSoftAp");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Matches SSIDs of hotspots started by enableAP, which always begin with XLFP_. Null gives
     * false.
     */
    public static boolean isXlfpAndroidApSSID(String ssid) {
        return ssid != null && ssid.startsWith("XLFP_");
    }
    
    /**
     * Widens the Android check by also accepting SSIDs that end with the fixed suffix tested
     * below.
     */
    public static boolean isXlfpApSSID(String ssid) {
        boolean xlfpApSSID = isXlfpAndroidApSSID(ssid);
        if (!xlfpApSSID && ssid != null) {
            xlfpApSSID = ssid.endsWith(" iPhone");
        }
        return xlfpApSSID;
    }
    
    /**
     * Order matters: networks are re-enabled before saving, so the saved state keeps them enabled,
     * and the lists are rebuilt from that saved state.
     */
    private void saveNetworks() {
        enableNetworks();
        mWifiManager.saveConfiguration();
        updateAccessPoints();
    }
    
    /**
     * Both lists are cleared first, so callers holding getXlfpApList see an empty list until this
     * pass refills it.
     */
    private void updateAccessPoints() {
        UtilAndroid.log(TAG, "updateAccessPoints ConfiguredNetworks");
        
        mXLFPAccessPoints.clear();
        mAccessPoints.clear();

        List<WifiConfiguration> configs = mWifiManager.getConfiguredNetworks();
        if (configs != null) {
            // Reset only when the saved list is available; otherwise the previous maximum is kept.
            mLastPriority = 0;
            for (WifiConfiguration config : configs) {
                if (config.priority > mLastPriority) {
                    mLastPriority = config.priority;
                }
                // Statuses are rewritten only on the configuration objects passed to AccessPoint,
                // not saved. CURRENT becomes ENABLED, and while mResetNetworks is set, DISABLED
                // becomes CURRENT.
                if (config.status == WifiConfiguration.Status.CURRENT) {
                    config.status = WifiConfiguration.Status.ENABLED;
                } else if (mResetNetworks && config.status == WifiConfiguration.Status.DISABLED) {
                    config.status = WifiConfiguration.Status.CURRENT;
                }
                AccessPoint ap = new AccessPoint(mContext, config);
                mAccessPoints.add(ap);
            }
        }
        
        UtilAndroid.log(TAG, "updateAccessPoints ScanResult");
        
        List<ScanResult> scanResults = mWifiManager.getScanResults();
        if (scanResults != null) {
            for (ScanResult result : scanResults) {
                // Results with no SSID and ad-hoc networks marked [IBSS] are skipped.
                if (result.SSID == null || result.SSID.length() == 0 || result.capabilities.contains("[IBSS]")) {
                    continue;
                }
                
                boolean found = false;
                for (AccessPoint ap : mAccessPoints) {
                    // Every entry gets update(result) and any true counts as a match, so one
                    // result can update more than one saved entry.
                    if (ap.update(result)) {
                        found = true;
                    }
                    // Runs for every entry on every result, so matching saved networks are picked
                    // up once update gives them a level other than -1.
                    if (isXlfpApSSID(ap.getSSID())) {
                        addInRangeXLFPAP(ap);
                    }
                }
                // Unmatched results become new entries. They are added to the XLFP list without
                // the level check used for saved entries.
                if (!found) {
                    AccessPoint ap = new AccessPoint(mContext, result);
                    mAccessPoints.add(ap);
                    if (isXlfpApSSID(ap.getSSID())) {
                        mXLFPAccessPoints.add(ap);
                    }
                }
            }
        }

        UtilAndroid.log(TAG, "updateAccessPoints finish");
    }
    
    /**
     * Acts only between startScaner and stopScaner. Scanning pauses while Wi-Fi is off or the
     * state is OBTAINING_IPADDR, and resumes for any other state, including null.
     */
    private void updateConnectionState(NetworkInfo.DetailedState state) {
        if (mScanner != null) {
            if (!mWifiManager.isWifiEnabled()) {
                mScanner.pause();
            } else {
                if (state == NetworkInfo.DetailedState.OBTAINING_IPADDR) {
                    mScanner.pause();
                } else {
                    mScanner.resume();
                }
                // A settled state after connectBak rebuilds the lists, tells the listener with a
                // null argument, then re-enables all networks, which also clears mResetNetworks.
                if (mResetNetworks && (state == NetworkInfo.DetailedState.CONNECTED ||
                        state == NetworkInfo.DetailedState.DISCONNECTED
                        || state == NetworkInfo.DetailedState.FAILED)) {
                    updateAccessPoints();
                    if (mOnApListener != null) {
                        mOnApListener.onConnectionStateChanged(null);
                    }
                    enableNetworks();
                }
            }
        }
    }
    
    /**
     * Any state other than ENABLED, including ENABLING and UNKNOWN, pauses scanning.
     */
    private void updateWifiState(int state) {
        if (state == WifiManager.WIFI_STATE_ENABLED) {
            if (mScanner != null) {
                mScanner.resume();
            }
            updateAccessPoints();
        } else {
            if (mScanner != null) {
                mScanner.pause();
            }
            // Only mAccessPoints is cleared; mXLFPAccessPoints keeps its entries until the next
            // updateAccessPoints.
            mAccessPoints.clear();
        }
    }
    
    /**
     * Returns true when already connected to this SSID or when the network needs a password and a
     * toast is shown. On the open path success stays false even after connecting.
     */
    public boolean connectAp(AccessPoint ap, String pswd) {
        if (ap == null) {
            UtilAndroid.log(TAG, "connectAp ap=null");
            return false;
        }

        boolean success = false;
        String ssid = ap.ssid;
        
        // The reported SSID is compared with its quotes removed, since the platform returns it
        // quoted.
        if (mWifiManager.getWifiState() == WifiManager.WIFI_STATE_ENABLED && ssid.equals(AccessPoint.removeDoubleQuotes(mWifiManager.getConnectionInfo().getSSID()))) {
            success = true;
        } else {
            WifiConfiguration config;
            int networkId = ap.networkId;
            
            // Only open networks are joined directly; secured ones need a password
            if (ap.security == 0) {
                if (networkId != -1) {
                    // Removes any existing saved entry first, so a new open configuration replaces
                    // it.
                    exitAp(ap);
                }
                config = new WifiConfiguration();
                config.SSID = AccessPoint.convertToQuotedString(ssid);
                config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
                // If addNetwork fails it returns -1, and connect then does nothing.
                networkId = mWifiManager.addNetwork(config);
                mWifiManager.enableNetwork(networkId, false);
                connect(networkId);
            } else {
                success = true;
                UtilUI.showToast(mContext, R.string.device_ap_need_pwd, Toast.LENGTH_LONG);
            }
        }
        
        return success;
    }
    
    /**
     * Always returns false. Station Wi-Fi is turned off before the hotspot starts, because the two
     * are switched separately here.
     */
    public boolean enableAP(boolean enable) {
        int wifiState = mWifiManager.getWifiState();
        if (enable && ((wifiState == WifiManager.WIFI_STATE_ENABLING) ||
                (wifiState == WifiManager.WIFI_STATE_ENABLED))) {
            mWifiManager.setWifiEnabled(false);
            mOldWifiEnabled = true;
        }
        
        int state = getState();
        
        try {
            WifiConfiguration config = null;
            // A configuration is built only when turning on a hotspot that is not already enabled
            // or enabling; otherwise null is passed to the reflective call.
            if (enable && (state != AP_STATE_ENABLED && state != AP_STATE_ENABLING)) {
                config = (WifiConfiguration) mMethod_getWifiApConfiguration.invoke(mWifiManager);
                
                String ssid = null;
                if (config != null) {
                    String[] result = getAPSsidAndKey();
                    if (result != null) {
                        ssid = result[0];
                    }
                }
                // An existing hotspot SSID is kept only if it already starts with XLFP_; a null or
                // other SSID gets a fresh name.
                if (!isXlfpAndroidApSSID(ssid)) {
                    // hh is a 12-hour clock, so 15:07:09 gives XLFP_030709. The same name appears
                    // at 03:07:09.
                    ssid = "XLFP_" + new SimpleDateFormat("hhmmss").format(new Date()); 
                    config = createWifiConfiguration(config, ssid, 0, null);
                }
            }
            // Uses setWifiApEnabled when init found it, and otherwise startSoftAp or stopSoftAp.
            // Any reflective failure is printed and the Wi-Fi restore below still runs.
            if (mMethod_setWifiApEnabled != null) {
                mMethod_setWifiApEnabled.invoke(mWifiManager, config, enable);
            } else if (enable) {
                mMethod_startSoftAp.invoke(mWifiManager, config);
            } else {
                mMethod_stopSoftAp.invoke(mWifiManager);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        
        // Turns station Wi-Fi back on only if enableAP(true) turned it off.
        if (!enable && mOldWifiEnabled) {
            mWifiManager.setWifiEnabled(true);
            mOldWifiEnabled = false;
        }
        
        return false;
    }
    
    /**
     * Removes the saved network, then re-enables the others, saves and rebuilds, in the same order
     * as saveNetworks.
     */
    public void exitAp(int networkId) {
        mWifiManager.removeNetwork(networkId);
        enableNetworks();
        mWifiManager.saveConfiguration();
        updateAccessPoints();
    }
    
    /**
     * Does nothing for entries that were never saved, which have networkId -1.
     */
    public void exitAp(AccessPoint ap) {
        if (ap.networkId != -1) {
            mWifiManager.removeNetwork(ap.networkId);
            enableNetworks();
            mWifiManager.saveConfiguration();
            updateAccessPoints();
        }
    }
    
    /**
     * Returns null when the hotspot configuration cannot be read; otherwise a two-element array of
     * SSID and key, either of which may be null.
     */
    public String[] getAPSsidAndKey() {
        WifiConfiguration config = null;
        try {
            config = (WifiConfiguration) mMethod_getWifiApConfiguration.invoke(mWifiManager);
        } catch (Exception e) {
            e.printStackTrace();
        }
        String[] result = null;
        if (config != null) {
            // The key is null for configurations that AccessPoint.getSecurity reports as 0.
            result = new String[] {null, null};
            String ssid = config.SSID;
            String pswd = AccessPoint.getSecurity(config) == 0 ? null
                    : config.preSharedKey;

            // When SSID is empty in the public field, the name and key are read from the hidden
            // profile; any failure there is ignored and leaves ssid null.
            if (ssid == null) {
                try {
                    Field field = WifiConfiguration.class.getDeclaredField("mWifiApProfile");
                    field.setAccessible(true);
                    Object profile = field.get(config);
                    field.setAccessible(false);
                    if (profile != null) {
                        Class<?> cls = profile.getClass();
                        field = cls.getDeclaredField("SSID");
                        field.setAccessible(true);
                        ssid = (String) field.get(profile);
                        field.setAccessible(false);
                        
                        field = cls.getDeclaredField("secureType");
                        field.setAccessible(true);
                        String secureType = (String) field.get(profile);
                        field.setAccessible(false);
                        
                        if (!"open".endsWith(secureType)) {
                            field = cls.getDeclaredField("key");
                            field.setAccessible(true);
                            pswd = (String) field.get(profile);
                            field.setAccessible(false);
                        }
                    }
                } catch (Exception e1) {
                }
            }
            result[0] = ssid;
            result[1] = pswd;
        }
        return result;
    }
    
    public WifiInfo getConnectionInfo() {
        return mWifiManager.getConnectionInfo();
    }
    
    /**
     * Unboxes the reflective result; any failure, including a null handle, gives AP_STATE_UNKNOW.
     */
    public int getState() {
        int state = AP_STATE_UNKNOW;
        try {
            state = (Integer) mMethod_getWifiApState.invoke(mWifiManager);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return state;
    }
    
    /**
     * Returns the live internal list, which updateAccessPoints clears and refills on each
     * broadcast.
     */
    public List<AccessPoint> getXlfpApList() {
        return mXLFPAccessPoints;
    }
    
    /**
     * Must be called on a thread with a Looper, because Scanner is a Handler created here with the
     * no-argument constructor.
     */
    public void startScaner(OnApListener listener) {        
        // Filter and receiver are built once and reused by later start calls.
        if (mReceiver == null) {
            mFilter = new IntentFilter();
            mFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
            mFilter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
            mFilter.addAction("android.net.wifi.NETWORK_IDS_CHANGED");
            mFilter.addAction(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION);
            mFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
            mFilter.addAction(WifiManager.RSSI_CHANGED_ACTION);
    
            mReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    handleEvent(intent);
                }
            };
        }
        if (mScanner == null) {
            mScanner = new Scanner();
        }
        
        // Registration comes before the listener is set, so broadcasts that arrive at once are
        // handled with the previous listener or none.
        mContext.registerReceiver(mReceiver, mFilter);
        // When Wi-Fi is off, scanning starts later from the WIFI_STATE_CHANGED broadcast.
        if (mWifiManager.isWifiEnabled()) {
            mScanner.resume();
        }
        
        mOnApListener = listener;
    }
    
    /**
     * Needs a registered receiver; Android throws IllegalArgumentException when unregistering one
     * that is not registered.
     */
    public void stopScaner() {
        mContext.unregisterReceiver(mReceiver);
        
        mOnApListener = null;
        
        if (mScanner != null) {
            mScanner.pause();
            mScanner = null;
        }
    }
    
    /**
     * Called from updateConnectionState with a null argument after a connection made by connectBak
     * settles.
     */
    public interface OnApListener {
        void onConnectionStateChanged(Object obj);
    }
    
    /**
     * Scans every six seconds on the Looper it was created on, using message 0 as its only
     * message.
     */
    private class Scanner extends Handler {
        /**
         * Counts consecutive failed scans; after three the loop stops until resume is called.
         */
        private int mRetry = 0;

        @Override
        public void handleMessage(Message message) {
            // startScanActive is preferred when init found it; an exception during the call counts
            // as a failed scan.
            boolean success = false;
            try {
                success = mMethod_startScanActive != null
                        ? (Boolean) mMethod_startScanActive.invoke(mWifiManager)
                        : mWifiManager.startScan();
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (success) {
                mRetry = 0;
            } else if (++mRetry >= 3) {
                mRetry = 0;
                return;
            }
            // Both a success and the first two failures schedule the next scan six seconds later.
            sendEmptyMessageDelayed(0, 6 * 1000);
        }

        /**
         * Drops the pending scan and resets the failure count, so a later resume starts fresh.
         */
        void pause() {
            mRetry = 0;
            removeMessages(0);
        }

        /**
         * Posts only when no scan is pending, so repeated resume calls never start a second loop.
         */
        void resume() {
            if (!hasMessages(0)) {
                sendEmptyMessage(0);
            }
        }
    }
    
}

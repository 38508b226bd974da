/*
 * Process-wide application object that, on creation, sets up preferences, crash reporting and the
 * friend, upload-failure and host managers, builds the local server descriptor, and registers two
 * broadcast receivers. The connectivity receiver records the current link in mNetType and forwards
 * each change to OnNetStateChange, which retries or cancels transfers and starts photo sync on
 * wifi. The battery receiver reads mNetType to decide whether to clear wifi hosts when USB power
 * goes away. Receivers registered by startMonitor are removed by stopMonitor, which onTerminate
 * reaches through uninit.
 */
package com.cyvolio.fastpass;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;

import com.cyvolio.fastpass.fb.friends.FriendManager;
import com.cyvolio.fastpass.fb.host.HostManager;
import com.cyvolio.fastpass.fb.host.ServerInfo;
import com.cyvolio.fastpass.notification.XLNotification;
import com.cyvolio.fastpass.task.client.ClientTaskManager;
import com.cyvolio.fastpass.task.wb.UploadTaskManager;
import com.cyvolio.fastpass.utils.Configs;
import com.cyvolio.fastpass.utils.CrashHandler;
import com.cyvolio.fastpass.utils.GlobalImageLRUCacher;
import com.cyvolio.fastpass.utils.MyAppShare;
import com.cyvolio.fastpass.utils.PreferenceHelper;
import com.cyvolio.fastpass.utils.UtilAndroid;
import com.cyvolio.fastpass.wb.PhotosSyncManager;
import com.cyvolio.fastpass.wb.WalkBox;
import com.cyvolio.fastpass.wb.uploaddb.UploadFailManager;

import java.net.InetAddress;

public class FastBoatApplication extends Application{
	private static final String TAG = "FastBoat";
	/**
	 * Set in onCreate and returned by getContext, so it is null until the application object has
	 * been created.
	 */
	public static FastBoatApplication mApplication;
	
	private HostManager mhostManger;
	private ServerInfo mserverInfo;
	/**
	 * Besides 0 and 1, -1 means neither link is connected; the USB receiver compares it with 1 to
	 * test for wifi.
	 */
	private int mNetType = -1;// 0 is mobile ; 1 is wifi
	private GlobalImageLRUCacher mLruCacher;
	private NetworkMonitorReceiver mNetworkReceiver;
	private UsbMonitorReceiver mUsbReceiver;
	private MyAppShare mAppShare = new MyAppShare();
	
	public class NetworkMonitorReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            
        	UtilAndroid.log(TAG, "Get Network Action:" + intent.getAction());
        	
            if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {

                //获得ConnectivityManager对象
                ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                //获取移动数据连接的信息
                NetworkInfo mobileNetworkInfo = connMgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
                //获取WIFI连接的信息
                NetworkInfo wifiNetworkInfo = connMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                
                // A device without a mobile radio can return null here, which counts as not
                // connected. A missing wifi info is treated the same way.
                boolean mNetworkAvailable = mobileNetworkInfo==null?false:mobileNetworkInfo.isConnected();
                boolean wNetworkAvailabel = wifiNetworkInfo==null?false:wifiNetworkInfo.isConnected();
                
                UtilAndroid.log(TAG,"connected mobile:" + mNetworkAvailable + " wifi:" + wNetworkAvailabel);

            	// Wifi is tested before mobile, so when both are connected the type becomes 1; for
            	// example wifi true and mobile true gives 1, while wifi false and mobile true
            	// gives 0.
            	if (!mNetworkAvailable&& !wNetworkAvailabel){ // none
            		mNetType = -1;
            	}else if ( wNetworkAvailabel){// wifi
            		mNetType = 1;
            	}else if ( mNetworkAvailable ) { //mobile
            		mNetType = 0;
            	}
            	// Called on every connectivity broadcast, not only when mNetType changes; the wifi
            	// flag is passed first, then the mobile flag.
            	OnNetStateChange(wNetworkAvailabel,mNetworkAvailable);
            }
        }
    }
	
	public class UsbMonitorReceiver extends BroadcastReceiver{
		 private boolean mUsbConnected = false;
		 
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals(Intent.ACTION_BATTERY_CHANGED)){
				// Any value other than 0 or 2, including the default 3 used when the extra is
				// absent, leaves the tracked USB state as it was.
				int chargePlug = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, 3);
			
				if (chargePlug==0){ //unplugged
					// Hosts are cleared only when the last recorded state was USB charging and
					// mNetType is not 1.
					if (mUsbConnected == true && mNetType != 1){
						//断开usb连接且当前不存在wifi，清除所有wifi主机
						HostManager.getInstance().clearAllWifiHost();
					}
					mUsbConnected = false;
				}else if (chargePlug == 2){//usb charge
					mUsbConnected = true;
				}				
			}
		}
	}
	
	public MyAppShare getMyAppShare(){
		// Recreates the shared object if setMyAppShare stored null, so this getter does not return
		// null.
		if(mAppShare==null){
			mAppShare = new MyAppShare();
		}
		return mAppShare;
	}
	
	public void setMyAppShare(MyAppShare appShare){
		this.mAppShare = appShare;
	}
	
	private void OnNetStateChange(boolean isWifi, boolean isMb){
		// With wifi, capture uploads are retried; otherwise all client tasks are cancelled, even
		// when mobile data is still connected.
		if (isWifi){
			WalkBox.getInstance().reUploadCaptureFile();
		}
		else{
			ClientTaskManager.getInstance().cancelAll();
		}
		if (mhostManger != null)
			mhostManger.notifyToClearWifiHost(); 
			
		
		// Warns only when uploads are running and wifi is not connected.
		if (isWifi != true && UploadTaskManager.getInstance().isUploading() == true){
			XLNotification.getInstance().notifyNoWifi();
		}
		
		// The flags are stored on WalkBox before the wifi-only photo sync below is started.
		WalkBox.setIsWifi(isWifi);
		WalkBox.setIsMb(isMb);
		
		if (isWifi)
		{
			PhotosSyncManager.getInstance().syncPhotosForExtraClsCall();
		}
	}
	
	public static Context getContext() {  
        return mApplication;  
    }

	private void init(){
		initServerInfo();	
		
		// Needs mserverInfo from initServerInfo above; calling it later would hand null to
		// setServerInfo.
		mhostManger = HostManager.getInstance();
		mhostManger.init(this);
		mhostManger.setServerInfo(mserverInfo);
		
		ClientTaskManager.getInstance();
		// The battery broadcast is sticky, so the USB receiver gets the current plug state as soon
		// as it is registered.
		startMonitor();
		
		XLNotification.init(this);
				
		PhotosSyncManager.getInstance();
		
		UtilAndroid.log(TAG, "FastBoat reportLanuch");
	}

	private void initServerInfo(){
		UtilAndroid.log(TAG, "initServerInfo");
		InetAddress addr = UtilAndroid.getWifiIp(this);
		// Falls back to the loopback address when no wifi address is available; the port is fixed
		// at 2146.
		String ipstr = addr!=null?addr.getHostAddress():"127.0.0.1";
		String wbPort =  String.valueOf(2146);
				
		String fpid = UtilAndroid.getPeerId(this);
		String osver = UtilAndroid.getOsVersion();
		
		String fbverStr = UtilAndroid.getVerName(this);
		
		mserverInfo = ServerInfo.init(this,1,ipstr,wbPort,
				null,false,"1.0",
				null,null,fpid,osver,fbverStr);
		
		mserverInfo.setDirRoot( UtilAndroid.getSdcardDir());
	}

	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	public void onCreate() {
		super.onCreate();
		UtilAndroid.log(TAG, "onCreate");
		// Assigned before any manager is set up, so getContext returns this object from here on.
		mApplication = this;
        PreferenceHelper.init(getApplicationContext());
        
        // 初始化异常捕获模块
        CrashHandler crashHandler = CrashHandler.getInstance();  
        crashHandler.init(getApplicationContext());  
        crashHandler.sendPreviousReportsToServer();  
        
		
		// 初始化联系人管理
		FriendManager.getInstance().initManager(getApplicationContext());
        // 初始化上传失败列表
		UploadFailManager.getInstance().initializeManager(getApplicationContext());
		// 初始化局域网服务器列表
		HostManager.getInstance().init(getApplicationContext());
		// Transport stays enabled unless the fp_enable preference has been stored as false.
		Configs.setTransportFlag(PreferenceHelper.getBoolean(getApplicationContext(), "fp_enable", true));
		
		// Runs after the managers above; it builds the server info and starts both receivers.
		init();
		
		mLruCacher = new GlobalImageLRUCacher(FastBoatApplication.this);
	}

	public void onLowMemory() {
		UtilAndroid.log(TAG,"Applicaton onLowMemory...");
		super.onLowMemory();
	}

	public void onTerminate() {
		UtilAndroid.log(TAG, "onTerminate");
		// Stops photo sync, cancels uploads and unregisters the receivers.
		uninit();
		super.onTerminate();
	}

	public ServerInfo getServerInfo() {
		return mserverInfo;
	}
	
	private void uninit(){
		PhotosSyncManager.getInstance().finalizeSyncManager();
		UploadTaskManager.getInstance().cancelAll();
		stopMonitor();
	}
	public void startMonitor(){	
		mNetworkReceiver = new NetworkMonitorReceiver();
		mUsbReceiver = new UsbMonitorReceiver();
        registerReceiver(mNetworkReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        registerReceiver(mUsbReceiver  , new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
	}
	
	/**
	 * Skips a receiver that startMonitor never created.
	 */
	public void stopMonitor(){
		if (mNetworkReceiver!=null)
			unregisterReceiver(mNetworkReceiver);
		if (mUsbReceiver!=null)
			unregisterReceiver(mUsbReceiver);
	}
	
	public GlobalImageLRUCacher getImageCacher(){
		return mLruCacher;
	}
	
    
}

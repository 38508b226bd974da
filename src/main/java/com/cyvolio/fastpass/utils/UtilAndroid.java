/*
 * Static Android helpers for a file-sharing client, grouped loosely around storage, the media
 * store, device identity and Wi-Fi networking. Directory walking (addWholeDirToList,
 * getWholeDirOfPath, deleteDir, getFileSize) recurses depth-first over java.io.File, while the
 * media helpers query or delete MediaStore rows by their DATA path. Device identity chains from
 * getPeerId to getIMEI and then getMac when no IMEI is available. The network helpers read
 * WifiManager or walk NetworkInterface, and use intToIPString to turn Wi-Fi integer addresses into
 * dotted text. The only shared state is the lazily filled mDeviceInfo string.
 */
package com.cyvolio.fastpass.utils;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.provider.MediaStore;
import android.telephony.TelephonyManager;
import android.util.TypedValue;

import com.cyvolio.fastpass.FastBoatApplication;
import com.cyvolio.fastpass.R;

import java.io.File;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.http.conn.util.InetAddressUtils;

public class UtilAndroid {
	private static final String TAG = "UtilAndroid";
	/**
	 * Cache for getSystemInfo; stays null until that method's first call and is then reused for
	 * the life of the process.
	 */
	private static String mDeviceInfo = null;
	/**
	 * Account type meant to be passed to getAccounts to list the device's Google accounts.
	 */
	public static String ACCOUNT_TYPE_GMAIL = "com.google";

	
	public static void addWholeDirToList(String mPath, List<String> dir){
		// Appends every non-hidden subdirectory under mPath in depth-first preorder. A parent is
		// added before its children, and files are ignored.
		if(dir == null || mPath == null || mPath.length() == 0) return;
		
		File file = new File(mPath);
		if(!file.exists() || !file.isDirectory()) return;
		
		File[] files = file.listFiles();
		if(files == null) return;
		for(int i=0; i<files.length; i++){
			File f = files[i];
			// Directories whose names start with a dot are skipped together with everything below
			// them.
			if(f.exists() && f.isDirectory() && !f.getName().startsWith(".")){
				dir.add(f.getPath());
				addWholeDirToList(f.getPath(), dir);
			}
		}
	}
	
	/**
	 * Formats time as "yyyy-MM-dd HH:mm". If it falls in the three local days ending at tomorrow's
	 * midnight, it becomes a localized today, yesterday or before-yesterday label followed by
	 * "HH:mm".
	 */
	public static String convertTime(long time, Context context){
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		SimpleDateFormat format2 = new SimpleDateFormat("HH:mm");
		
		Date date = new Date(time);
		String timeStr = format.format(date);
		String shortStr = format2.format(date);
		
		Calendar cal = Calendar.getInstance();  //use calendar to get the start of today
		cal.set(Calendar.HOUR_OF_DAY, 0); 
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		
		// begin_sameday is midnight two days ago and end_sameday is midnight tomorrow, so the
		// window covers before-yesterday, yesterday and today.
		long begin_sameday = cal.getTimeInMillis() - (2 * 24 * 3600000);
		long end_sameday = begin_sameday + (3 * 24 * 3600000);
		
		if(time > begin_sameday && time < end_sameday){  // if between before yesterday and tomorrow
			
			// rest_val is the time left until tomorrow's midnight. For example, 10:00 yesterday
			// leaves 38 hours, which is between one and two days, so it gets the yesterday label.
			long rest_val = end_sameday - time;
			if(rest_val < (24 * 3600000))   //today
				timeStr = context.getResources().getString(R.string.today) + shortStr;
			
			else if(rest_val < (2 * 24 * 3600000))  //yesterday
				timeStr = context.getResources().getString(R.string.yesterday) + shortStr;
			
			else  //before yesterday
				timeStr = context.getResources().getString(R.string.before_yesterday) + shortStr;
		}
    	
		return timeStr;
	}
	
	public static boolean deleteDir(String path) {
		File file = new File(path);
		// Returns false only when path is not an existing directory. Otherwise it returns true
		// even if some deletions fail.
		if (!file.exists() || !file.isDirectory())
			return false;

		File[] files = file.listFiles();
		if (files == null)
			files = new File[0];
		// Children are removed first because File.delete cannot remove a directory that still has
		// entries.
		for (File f : files) {
			if (f.isFile()) {
				f.delete();
			} else if (f.isDirectory()) {
				deleteDir(f.getAbsolutePath());
			}
		}
		file.delete();
		return true;
	}
	
	public static void deleteMediaRecord(String filename){
    	// Removes the media store row for filename from the audio, video or image table. Which
    	// table is used depends on the MIME string from UtilWalkBox containing the matching
    	// wildcard form; any other type does nothing.
    	if(filename == null)
    		return;
    	Context context = FastBoatApplication.getContext();
    	String mType = UtilWalkBox.getFileMIMEType(filename);
		try{
			if(mType.contains("audio/*")){
				String where = MediaStore.Audio.Media.DATA+"=?"; 
				context.getContentResolver().delete(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, where, new String[]{filename});
			}
			else if(mType.contains("video/*")){
				String where = MediaStore.Video.Media.DATA+"=?"; 
				context.getContentResolver().delete(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, where, new String[]{filename});
			}
			else if(mType.contains("image/*")){
				String where = MediaStore.Images.Media.DATA+"=?"; 
				context.getContentResolver().delete(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, where, new String[]{filename});
			}
		}catch(Exception e)	{
			// Exceptions from the content resolver are swallowed here, so callers never see a
			// failure.
			log(TAG,e.getStackTrace().toString());
		}
	}
	
	/**
	 * 在最近的几条相册记录中，删除与新拍照片大小相同的另一条记录
	 */
	public static void deleteSameFileOfTakeCamera(Context mContext,String newImg,long newImgSize){
		// Walks image records from the last row backwards and keeps up to three whose path differs
		// from newImg. It then deletes the first kept record whose size equals newImgSize.
		ContentResolver mContent = mContext.getContentResolver();
		Cursor cursor = mContent.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null, null, null, null);
		// Keyed by size, so among the sampled records that share a size, only the path seen last
		// (the earliest row) is kept.
		Map<Long,String> mImgSizeMap = new HashMap<Long,String>();
		if(cursor!=null){
			try{
			if(cursor.moveToLast()){
				int index = 0;
				do{
					long size = cursor.getLong(cursor.getColumnIndex(MediaStore.Images.Media.SIZE));
					String _imgPath = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));
					if(_imgPath != null && !_imgPath.equals(newImg)){
						mImgSizeMap.put(size, _imgPath);
						index++;
					}
				}while(cursor.moveToPrevious()&&(index<3));
			}
			}finally{
			cursor.close();
			}
		}
		if(!mImgSizeMap.isEmpty()){
			Set<Long> keys = mImgSizeMap.keySet();
			Iterator<Long> iter = keys.iterator();
			while(iter.hasNext()){
				Long mSize = iter.next();
				if(mSize.longValue()==newImgSize){
					String imgPath = mImgSizeMap.get(mSize);
					mContent.delete(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, MediaStore.Images.Media.DATA+"=?", new String[]{imgPath});
					break;
				}
			}
			mImgSizeMap.clear();
		}
	}
	
	/**
	 * 根据手机的分辨率从 dp 的单位 转成为 px(像素)
	 */
	public static  int dpToPx(int dp, Context context) {
	    // Uses the display metrics' density without rounding, so the float result is truncated
	    // toward zero.
	    return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
	}
	
	public static String[] getAccounts(Context context, String type){
		AccountManager accountManager = (AccountManager) context
	            .getSystemService(Context.ACCOUNT_SERVICE);
	    Account[] accounts = accountManager.getAccountsByType(type);
	    // Returns null, not an empty array, when no account of the given type exists.
	    String[] emails = null;
	    if (accounts == null || accounts.length <= 0)
	        return emails;

	    emails = new String[accounts.length];
	    for (int i = 0; i < accounts.length; i++)
	        emails[i] = accounts[i].name;
	    
	    return emails;
	}
	
	public static long getAvailableExternalMemorySize() {
        File path = Environment.getExternalStorageDirectory().getAbsoluteFile();
        StatFs stat = new StatFs(path.getPath());
        long blockSize = stat.getBlockSize();
        long availableBlocks = stat.getAvailableBlocks();
        // Both factors are long, so the product of blocks and block size is computed without int
        // overflow.
        return availableBlocks * blockSize;
    }
	
	@Deprecated
	public static int dip2px(Context context, float dpValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 rounds to the nearest pixel. At density 1.5, 3dp gives 4.5 + 0.5 = 5.0, which
        // yields 5.
        return (int) (dpValue * scale + 0.5f);
    }
	
	/**
	 * Returns the byte length of a file, or the recursive sum over a directory's contents. A
	 * missing path or an unlistable directory counts as 0.
	 */
	public static long getFileSize(File f) {
        long size = 0;
        if(!f.exists()) return size;
        
        if (f.isFile()) {
            size = f.length();
        } else {
            File flist[] = f.listFiles();
            if (flist == null) return size;
            for (File file : flist) {
                size = size + getFileSize(file);
            }
        }
        return size;
    }
	
	public static long getFileSize(String filePath) {
		File f = new File(filePath);
		return getFileSize(f);
	}
	
	public static String getIMEI(Context context) {
		TelephonyManager tm = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);
		String deviceID = tm.getDeviceId();
		// Substitutes fifteen zeros when the telephony service reports no device id. getPeerId
		// checks for exactly this value.
		if (deviceID == null || "".equals(deviceID))
			deviceID = "000000000000000";
		return deviceID;
	}
	
	@SuppressLint("NewApi")
	public static InetAddress getBroadcastIp(InetAddress local){
		InetAddress result = null;
		try{
			NetworkInterface intf =	NetworkInterface.getByInetAddress(local);
			
			// netPrefix stays 0 if no interface address matches local and has a broadcast address.
			// In that case all 32 bits are set and the result is 255.255.255.255.
			short netPrefix = 0;
			List<InterfaceAddress> list = intf.getInterfaceAddresses();
			for (int i = 0; i < list.size(); i++) {
            	InterfaceAddress netIntf = list.get(i);
            	if (local.equals(netIntf.getAddress()) && netIntf.getBroadcast() != null) {
                	netPrefix = netIntf.getNetworkPrefixLength();
                    break;
                }
            }
			// Indexing starts at byte 3, so this assumes a four-byte IPv4 address.
			byte addr[] = local.getAddress(); 
			int position = 3;
			// set all host bits to 1, starting from the lowest byte
			for(int i=0; i<32 - netPrefix; i++){
				double bit;
				
				bit = Math.pow(2, i % 8);
				addr[position] = (byte) (addr[position] | (byte)bit);
				
				if((i + 1)%8 == 0){
					position--;
				}
				
			}
			
			result =  InetAddress.getByAddress(addr);
		}catch(Exception e){
			e.printStackTrace();
		}
		return result;
	}
	
	public static String getMac(Context context) {
		WifiManager wifimanager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		WifiInfo wifiinfo = wifimanager.getConnectionInfo();
		String macAddress = wifiinfo.getMacAddress();
		return macAddress;
	}
	
	public static String getOsVersion(){
		// Joins the SDK level string and the release name with an underscore.
		String ver = Build.VERSION.SDK + "_"; 
		ver += Build.VERSION.RELEASE;
		return ver;
	}
	
	public static String getPartnerID(Context context) {
		return context.getString(R.string.partner_id);
	}
	
	public static String getPeerId(Context context) {
		// The peer id is the IMEI plus "V". When the IMEI was the all-zero fallback and a MAC is
		// available, it becomes the colon-free MAC plus a fixed suffix instead.
		String peerid = getIMEI(context) + "V";
		if(("000000000000000V").equals(peerid)){
			String mac = getMac(context);
			if(mac != null){
				mac = mac.replace(":", "");			
				peerid = mac+"003V";
			}
		}
		return peerid;
	}
	
	public static List<String> getPhotosPathFromDir(Context context, List<String> dirBucketId){
		List<String> result = new ArrayList<String>();
		
		if(dirBucketId==null || dirBucketId.size() == 0) return result;
		
		for(int i=0; i<dirBucketId.size(); i++){
			// Each entry is treated as a directory path and turned into a bucket id from the
			// hashCode of its lowercased form. Results are grouped per directory in list order and
			// sorted by display name within each group.
			String bucketid = String.valueOf(dirBucketId.get(i).toLowerCase().hashCode());
			
			 Cursor mCursor = context.getContentResolver().query(
					 MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[] { MediaStore.Images.Media.DATA }, 
					 MediaStore.Images.Media.BUCKET_ID + "=?", new String[] { bucketid },
					 MediaStore.Images.Media.DISPLAY_NAME + " ASC");
			 
			 if(mCursor == null){
				 continue;
			 }
			 
			 if(mCursor.moveToFirst()){
				do {
					String imagePath = mCursor.getString(0);
					result.add(imagePath);
				} while (mCursor.moveToNext());
			}
			mCursor.close();
		}
		return result;
	}
	
	public static String getSdcardDir() {
		return Environment.getExternalStorageDirectory().getPath();
	}
	
	public static String getSystemInfo() {
	    if (mDeviceInfo == null) {
	        // Built once from release, manufacturer, model, product, fingerprint, CPU ABI and
	        // build id, joined by underscores.
	        mDeviceInfo = Build.VERSION.RELEASE;
	        mDeviceInfo += "_" + Build.MANUFACTURER;
	        mDeviceInfo += "_" + Build.MODEL;
	        mDeviceInfo += "_" + Build.PRODUCT;
	        mDeviceInfo += "_" + Build.FINGERPRINT;
	        mDeviceInfo += "_" + Build.CPU_ABI;
	        mDeviceInfo += "_" + Build.ID;
	    }
	    return mDeviceInfo;
	}
	
	public static String getVerName(Context context) {
	    return getVerName(context, context.getPackageName());
	}
	
	public static String getVerName(Context context, String pkgName) {
	    // Returns null when the package is not installed.
	    String verName = null;
	    try {
	        verName = context.getPackageManager().getPackageInfo(pkgName, 0).versionName;
	    } catch (PackageManager.NameNotFoundException e) {
	        log(TAG, e.getMessage());
	    }
	    return verName;
	}
	
	
	/**
	 * 
	 * @param dirPaths
	 * @return 绝对路径列表里面，加上他们下面的所有目录的list
	 */
	public static List<String> getWholeDirOfPath(List<String> dirPaths) {
		List<String> result = new ArrayList<String>();
		
		if(dirPaths == null || dirPaths.isEmpty())return result;
		
		for(int i=0; i<dirPaths.size(); i++){
			String tmp = dirPaths.get(i);
			result.add(tmp);
			addWholeDirToList(tmp, result);
		}
				
		return result;
	}
	
	/**
	 * Scans interfaces for a non-loopback IPv4 address. It returns at once for an interface named
	 * wl0.1 or wlan0, or one whose name contains "ap". Otherwise it keeps a candidate chosen by
	 * selectApIp, or null if none is found.
	 */
	public static String getWifiApModeLocalIp(Context context) {
		String result = null;
		String ip = null;
		try {
			for (Iterator<NetworkInterface> en = Collections
					.list(NetworkInterface.getNetworkInterfaces()).iterator(); en
					.hasNext();) {
				NetworkInterface intf = en.next();
				for (Iterator<InetAddress> enumIpAddr = Collections.list(
						intf.getInetAddresses()).iterator(); enumIpAddr
						.hasNext();) {
					InetAddress inetAddress = enumIpAddr.next();
					if (!inetAddress.isLoopbackAddress()) {
						ip = inetAddress.getHostAddress();
						if (InetAddressUtils.isIPv4Address(ip)){
							String nm = intf.getName();
							if (nm.equals("wl0.1")||nm.equals("wlan0")
								||nm.contains("ap"))//表示wifi热点
								return ip;
							else if(nm.equals("ppp0")||nm.equals("rmnet0"))//移动数据网络，跳过此接口
								break;
							
							if (result == null) {
								result = ip;
							} else {
								result = selectApIp(result, ip);
							}
						}// end isIPv4address		
					}
				}// end for
			}// end for
		} catch (Exception e) {
			// On an exception, the candidate found so far is still returned.
			log(TAG, "Error getWifiApModeLocalIp: " + e.getLocalizedMessage());
		}
		return result;
	}
	
	public static InetAddress getWifiIp(Context context) {
		WifiManager mWM = (WifiManager) context
				.getSystemService(Context.WIFI_SERVICE);
		try{
			if (isWifiEnabled(context)) {
				WifiInfo wifiInfo = mWM.getConnectionInfo();
				int address = wifiInfo.getIpAddress();
				// An address of 0 means Wi-Fi has no IP yet, and the method returns null.
				if (address != 0) {
					return  Util.intToInet(address);
				}
			}
		}catch(Exception e){
		}
		return null;
	}
	
	public static String getWifiServerIp(Context context){
		try{
			if (isWifiEnabled(context)) {
				WifiManager mWM = (WifiManager) context
						.getSystemService(Context.WIFI_SERVICE);
				DhcpInfo wifiInfo = mWM.getDhcpInfo();
				int address = wifiInfo.serverAddress;
				// Returns the DHCP server's address in dotted form, or null when Wi-Fi is off or
				// an exception occurs.
				return  intToIPString(address);
			}
		}catch(Exception e){
		}
		return null;
	}
	
	//制造商_型号
	public static String getdeviceNmae(Context context){		
		// Builds "MANUFACTURER_MODEL" in upper case, using only the first word of the
		// manufacturer. For example, manufacturer "Samsung" and model "Samsung Galaxy" give
		// "SAMSUNG_GALAXY".
		String manufacturer = Build.MANUFACTURER.trim().toUpperCase(); 
		String model = Build.MODEL.trim().toUpperCase(); 
		int firstspaceIndex = manufacturer.indexOf(' ');
		if(firstspaceIndex != -1){
			manufacturer = manufacturer.substring(0, firstspaceIndex);
		}
		if(model.startsWith(manufacturer)){
			// replace removes every occurrence of the manufacturer inside the model, not just the
			// leading one.
			model = model.replace(manufacturer, "").trim();
		}
		model = manufacturer + "_" + model;
		
		return model;
	}
	
	/**
	 * Reads the lowest byte first, matching the byte order of WifiManager's integer addresses. For
	 * example, 0x0501A8C0 gives 192.168.1.5.
	 */
	public static String intToIPString(int i) {
		StringBuilder stringBuilder = new StringBuilder();
		stringBuilder.append(i & 0xFF);
		stringBuilder.append(".");
		stringBuilder.append((i >> 8) & 0xFF);
		stringBuilder.append(".");
		stringBuilder.append((i >> 16) & 0xFF);
		stringBuilder.append(".");
		stringBuilder.append((i >> 24) & 0xFF);
		return stringBuilder.toString();
	}
	
	public static boolean isSDCardExist(){
		return android.os.Environment.MEDIA_MOUNTED.equalsIgnoreCase(android.os.Environment.getExternalStorageState());
	}
	
	public static boolean isServiceRunning(Context context,String serviceName){
		ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            // Matches against the service's fully qualified class name.
            if (serviceName.equals(service.service.getClassName()))
                return true;
        }
        return false;
	}
	
	public static boolean isWifiConnect(Context context){
		ConnectivityManager conn = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		return conn.getNetworkInfo(ConnectivityManager.TYPE_WIFI).isConnected();
	}
	
	public static boolean isWifiEnabled(Context context){
		WifiManager wim=(WifiManager)context.getSystemService(Context.WIFI_SERVICE);
		int wifiState = wim.getWifiState();
	    // An ENABLING state also counts as enabled, so callers may still find no connection info
	    // or address.
	    if(wifiState == WifiManager.WIFI_STATE_ENABLED 
	    		|| wifiState == WifiManager.WIFI_STATE_ENABLING){
	    	return true;
	    }else{
	    	return false;
	    }
	}
	
	public static boolean isWifiNet(Context context) {
		ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (connectivityManager != null) {
			NetworkInfo networkInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
			if (networkInfo != null && networkInfo.isConnected()) {
				return true;
			}
		}
		
		return false;
	}
	
	public static void log(String tag, String log){
	}
	
	public static void loge(String tag, String log){
	}
	
	public static void loge(String tag, String log, Throwable e) {
	}
	
	@Deprecated
	public static int px2dip(Context context, float pxValue) {
		final float scale = context.getResources().getDisplayMetrics().density;
		return (int) (pxValue / scale + 0.5f);
	}
	
	private static String selectApIp(String ip1, String ip2){
		
		// Keeps ip1 if it is in 192.168.x.x; otherwise the newer address replaces it.
		if(ip1.startsWith("192.168."))
			return ip1;
		else 
			return ip2;
			
	}
	
	public static void sendScanFileBroadcast(String filePath){  

        Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,Uri.parse("file://"+ filePath));
        FastBoatApplication.getContext().sendBroadcast(intent);
    } 
	
	/**
	 * 对于删除后媒体，需要扫描手机空间，发广播  ACTION_MEDIA_MOUNTED  使文件重新扫描
	 */
	public static void sendScanSDMedia(){
		Context mContext = FastBoatApplication.getContext();
		try {
			// Broadcasts ACTION_MEDIA_MOUNTED for the external storage root so the media store
			// rescans it.
			Uri uri = Uri.fromFile(new File(getSdcardDir()));
			mContext.sendBroadcast(new Intent(
					Intent.ACTION_MEDIA_MOUNTED, uri));
		} catch (Exception e) {
			log(TAG,e.getStackTrace().toString());
		}
	}
}

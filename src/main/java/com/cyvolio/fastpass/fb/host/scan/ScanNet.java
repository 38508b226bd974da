package com.cyvolio.fastpass.fb.host.scan;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.cyvolio.fastpass.fb.host.HostManager;
import com.cyvolio.fastpass.fb.host.ServerInfo;
import com.cyvolio.fastpass.utils.UtilAndroid;

/**
 * Finds the app's servers on the LAN: probes each address of a /24 on the server ports with
 * HttpLink, reports every server that answers with its cookie as HTTP_FIND_HOST, and
 * HTTP_FINISH_SEARCH once all probes are done.
 */
public class ScanNet implements HttpLink.OnHttpLinkCompletedListener {
	private static final String TAG = "ScanNet";

	/** The /24 of this device's own address. */
	public static final int SCAN_OWN_SUBNET = 102;
	/** The /24 of every address this device has. */
	public static final int SCAN_ALL_SUBNET = 100;

	private static final String[] PORTS = { "2146", "2147" };

	private Context mContext;
	private Handler mManageHandler;
	private ServerInfo mServerInfo;
	private ExecutorService mExecutor;

	public ScanNet(Context context) {
		mContext = context;
	}

	public void setManagehandler(Handler handler) {
		mManageHandler = handler;
	}

	public void setServerInfo(ServerInfo serverInfo) {
		mServerInfo = serverInfo;
	}

	/**
	 * A scan still running is stopped first. Returns at once; the probes run on their own threads.
	 */
	public synchronized void startScanNet(int type) {
		stopScanNet();
		List<String> prefixes = new ArrayList<String>();
		if (type == SCAN_ALL_SUBNET) {
			prefixes.addAll(getAllPrefixes());
		} else if (mServerInfo != null) {
			String prefix = getPrefix(mServerInfo.getHostIp());
			if (prefix != null) {
				prefixes.add(prefix);
			}
		}
		UtilAndroid.log(TAG, "startScanNet " + type + " " + prefixes);
		final ExecutorService executor = Executors.newFixedThreadPool(32,
				new DefaultThreadFactory("scan-"));
		mExecutor = executor;
		for (String prefix : prefixes) {
			for (int i = 1; i < 255; i++) {
				for (String port : PORTS) {
					executor.execute(new HttpLink(prefix + i, port, null, this));
				}
			}
		}
		executor.shutdown();
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					executor.awaitTermination(5, TimeUnit.MINUTES);
				} catch (InterruptedException e) {
				}
				synchronized (ScanNet.this) {
					if (mExecutor != null && mExecutor != executor) {
						return;
					}
				}
				if (mManageHandler != null) {
					mManageHandler.sendEmptyMessage(HostManager.HTTP_FINISH_SEARCH);
				}
			}
		}, "scan-wait").start();
	}

	public synchronized void stopScanNet() {
		if (mExecutor != null) {
			mExecutor.shutdownNow();
			mExecutor = null;
		}
	}

	@Override
	public void onHttpLickCompleted(int code, String ip, String port, String cookie) {
		if (code != HttpLink.PORT_GET_COOKIE || mManageHandler == null) {
			return;
		}
		Message msg = mManageHandler.obtainMessage(HostManager.HTTP_FIND_HOST);
		Bundle data = new Bundle();
		data.putString(HttpLink.HOST_IP, ip);
		data.putString(HttpLink.HOST_PORT, port);
		data.putString(HttpLink.HOST_COOKIE, cookie);
		msg.setData(data);
		msg.sendToTarget();
	}

	/** "192.168.1.7" gives "192.168.1."; null for no IPv4 address. */
	private static String getPrefix(String ip) {
		if (ip == null) {
			return null;
		}
		int pos = ip.lastIndexOf('.');
		return (pos > 0 && ip.indexOf('.') < pos) ? ip.substring(0, pos + 1) : null;
	}

	private static List<String> getAllPrefixes() {
		List<String> prefixes = new ArrayList<String>();
		try {
			for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
				for (InetAddress addr : Collections.list(ni.getInetAddresses())) {
					String prefix = getPrefix(addr.getHostAddress());
					if (addr instanceof Inet4Address && !addr.isLoopbackAddress()
							&& !prefixes.contains(prefix)) {
						prefixes.add(prefix);
					}
				}
			}
		} catch (Exception e) {
			UtilAndroid.log(TAG, "getAllPrefixes Exception: " + e.getMessage());
		}
		return prefixes;
	}
}

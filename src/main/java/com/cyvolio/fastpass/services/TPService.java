/*
 * Hosts the local transfer server. onCreate builds an HTTP server and an SSDP server from the
 * application's ServerInfo, registers a receiver for connectivity and hotspot changes, and starts
 * a server thread that launches both servers. Each network broadcast goes to OnNetStateChange. On
 * wifi or hotspot it takes the wifi and multicast locks and runs GetIpTask, which retries every
 * 100 ms on the main handler until a non-loopback address appears, then passes the addresses to
 * ServerInfo and SSDP. The static flags mrunning and mbusying expose lifecycle state, and
 * onDestroy undoes the setup in reverse.
 */
package com.cyvolio.fastpass.services;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;

import com.cyvolio.fastpass.FastBoatApplication;
import com.cyvolio.fastpass.ap.ApManager;
import com.cyvolio.fastpass.fb.host.HostManager;
import com.cyvolio.fastpass.fb.host.ServerInfo;
import com.cyvolio.fastpass.fb.server.FBNHttpHandler;
import com.cyvolio.fastpass.fb.server.FBNHttpServer;
import com.cyvolio.fastpass.fb.server.SsdpServer;
import com.cyvolio.fastpass.notification.XLNotification;
import com.cyvolio.fastpass.task.FBTaskManager;
import com.cyvolio.fastpass.task.server.SeverTaskManager;
import com.cyvolio.fastpass.utils.Configs;
import com.cyvolio.fastpass.utils.ReportHelper;
import com.cyvolio.fastpass.utils.UtilAndroid;
import com.cyvolio.fastpass.wb.WalkBox;

import java.net.InetAddress;

public class TPService extends Service implements Runnable {
	private static final String TAG = "TPService";

	/**
	 * Lets a client in the same process that binds to the service obtain the service instance
	 * directly.
	 */
	public class MyBinder extends Binder {
		public TPService getService() {
			return TPService.this;
		}
	}

	private IBinder mBinder = new MyBinder();

	/**
	 * These fields are static, so isRunning and isBusying can be read without a service reference;
	 * mbusying is true only while onCreate or onDestroy is working.
	 */
	private static boolean mrunning = false;
	private static boolean mbusying = false;
	private static SsdpServer mssdpServer = null;

	private static Thread mserverThread = null;
	private ServerInfo mserverInfo = null;
	private FBNHttpHandler mfbHttpHandler = null;
	private FBNHttpServer mfbhttpServer = null;

	private HostManager mhostManger = null;
	private NetworkMonitorReceiver mNetworkReceiver = null;

	/**
	 * The handler is created with the service on the main thread, so GetIpTask retries posted
	 * through it run there.
	 */
	private Handler mhandler = new Handler();
	/**
	 * A single instance is reused so that removeCallbacks in onDestroy cancels every pending
	 * retry.
	 */
	private GetIpTask mgetIpTask = new GetIpTask();

	/**
	 * The locks are created lazily by takeWifiLock and set back to null by releaseWifiLock.
	 */
	private static WifiManager.WifiLock mwifiLock;
	private static WifiManager.MulticastLock mmulticastLock = null;

	/**
	 * Caches the last known wifi, mobile and hotspot state across broadcasts, because each action
	 * updates only some flags; a hotspot broadcast keeps mIsWifi from the last connectivity
	 * broadcast.
	 */
	class NetworkMonitorReceiver extends BroadcastReceiver {
		private boolean mIsWifi;
		private boolean mIsMb;
		private boolean mIsWifiAp;

		/**
		 * The initial hotspot state is supplied at registration because no hotspot broadcast may
		 * arrive before the first connectivity one.
		 */
		public NetworkMonitorReceiver(boolean isWifiAp) {
			mIsWifiAp = isWifiAp;
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			UtilAndroid.log(TAG, "Get Network Action:" + action);
			if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
				ConnectivityManager conMan = (ConnectivityManager) context
						.getSystemService(Context.CONNECTIVITY_SERVICE);
				NetworkInfo mobile = conMan.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
				NetworkInfo wifi = conMan.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

				mIsMb = mobile == null ? false : mobile.isConnected();
				mIsWifi = wifi.isConnected();

				UtilAndroid.log(TAG, "connected mobile:" + mIsMb + " wifi:" + mIsWifi);
			} else if (action.equals("android.net.wifi.WIFI_AP_STATE_CHANGED")) {
				// A missing extra defaults to AP_STATE_FAILED, which counts as hotspot off.
				int apState = intent.getIntExtra(ApManager.EXTRA_WIFI_AP_STATE,
						ApManager.AP_STATE_FAILED);

				if (apState == ApManager.AP_STATE_ENABLED) {
					mIsWifiAp = true;
				} else {
					mIsWifiAp = false;
				}
			}
			// This runs for either action, with cached values for the flags the action did not
			// touch.
			OnNetStateChange(mIsWifi, mIsMb, mIsWifiAp);

		}
	}

	/**
	 * On wifi or hotspot, GetIpTask runs synchronously on the caller's thread, and any retries go
	 * through mhandler. Otherwise the locks are released and SSDP is stopped with false, unlike
	 * the stop(true) used on shutdown.
	 */
	private void OnNetStateChange(boolean isWifi, boolean isMb, boolean isWifiAp) {
		if (isWifi || isWifiAp) {
			takeWifiLock();
			mgetIpTask.setIsApMode(isWifiAp);
			mgetIpTask.run();
		} else {
			releaseWifiLock();
			if (mssdpServer != null) {
				mssdpServer.stop(false);
			}
		}
		WalkBox.setIsWifi(isWifi);
		WalkBox.setIsMb(isMb);
	}

	public static boolean isRunning() {
		return mrunning;
	}

	public static boolean isBusying() {
		return mbusying;
	}

	@Override
	public IBinder onBind(Intent intent) {
		UtilAndroid.log(TAG, "onBind<Action: " + intent.getAction() + ">");
		return mBinder;
	}

	@Override
	public void onCreate() {
		UtilAndroid.log(TAG, "onCreate");

		

		// mbusying is set first, so isBusying reports true for the whole of startup.
		mbusying = true;
		// The cast requires the application object to be a FastBoatApplication, or it throws
		// ClassCastException.
		mserverInfo = ((FastBoatApplication) getApplication()).getServerInfo();

		// The servers must exist before the thread starts, because run() dereferences
		// mfbhttpServer and mssdpServer without null checks.
		initHttpSsdpServer();

		startNetworkMonitor();// 取IP

		// Create a thread and seed it with the server object
		mserverThread = new Thread(this, "server_thread");
		mserverThread.start();
		mrunning = true;
		mbusying = false;
		// FastPass counts as started while this service runs: pushed transit files become downloads
		WalkBox.isFastPassStarted = true;

		UtilAndroid.log(TAG, "onCreate finish ");
		ReportHelper.getInstatnce(getApplicationContext()).reportLanuch();
	}

	@Override
	public void onDestroy() {
		mbusying = true;
		UtilAndroid.log(TAG, "onDestroy() Stopping server");
		// The receiver is unregistered first so that no late broadcast retakes the locks after
		// they are released; removeCallbacks then stops any pending GetIpTask retry.
		stopNetworkMonitor();
		releaseWifiLock();
		stopHttpSsdpServers();
		mhandler.removeCallbacks(mgetIpTask);

		// Need to wait for serverThread to finish
		if (mserverThread == null) {
			UtilAndroid.log(TAG, "Stopping with null serverThread");
		} else {
			// The interrupt is followed by a join of at most 2000 ms; if the thread is still
			// alive, mserverThread stays non-null.
			mserverThread.interrupt();
			try {
				mserverThread.join(2000);
			} catch (InterruptedException e) {
				// do nothing
			}
			if (mserverThread.isAlive()) {
				UtilAndroid.log(TAG, "Server thread failed to exit");
			} else {
				UtilAndroid.log(TAG, "serverThread join()ed ok");
				mserverThread = null;
			}
		}

		mrunning = false;
		mbusying = false;
		WalkBox.isFastPassStarted = false;
		UtilAndroid.log(TAG, "onDestroy() finished");
	}

	@Override
	public void onRebind(Intent intent) {
		super.onRebind(intent);
	}

	private void initHttpSsdpServer() {
		UtilAndroid.log(TAG, "initHttpSsdpServer");
		// The SSDP server is handed to the HostManager singleton so that other code can reach it;
		// SeverTaskManager receives this service as its context.
		XLNotification.init(this);
		FBTaskManager.getInstance();
		SeverTaskManager.getInstance().setContext(this);
		mfbHttpHandler = new FBNHttpHandler(mserverInfo, SeverTaskManager.getInstance());
		mfbhttpServer = new FBNHttpServer(mfbHttpHandler, mserverInfo);

		mhostManger = HostManager.getInstance();

		mssdpServer = new SsdpServer(mserverInfo);
		mhostManger.setSsdpServer(mssdpServer);

		UtilAndroid.log(TAG, "initHttpServer finish");
	}

	class GetIpTask implements Runnable {
		private boolean mIsApMode = false;

		@Override
		public void run() {
			// Station mode reads the wifi interface address, and hotspot mode reads the hotspot's
			// local IP. A null or loopback result stops SSDP and reposts this task after 100 ms,
			// repeating until an address appears or onDestroy removes the callback. Otherwise
			// ServerInfo gets the local IP, SSDP gets the server IP from getWifiServerIp, and SSDP
			// starts only when the transport flag is set.
			String ipLocal = null;
			if (!mIsApMode) {
				InetAddress inetAddress = UtilAndroid.getWifiIp(TPService.this);

				if (inetAddress != null) {
					ipLocal = inetAddress.getHostAddress();
				}
			} else {
				ipLocal = UtilAndroid.getWifiApModeLocalIp(TPService.this);
			}
			UtilAndroid.log(TAG, "[GetIpTask] isApMode:" + mIsApMode + " ipLocal:" + ipLocal);
			if (ipLocal == null || ipLocal.contains("127.0.0.1")) {
				if (mssdpServer != null) {
					mssdpServer.stop(false);
				}
				mhandler.postDelayed(mgetIpTask, 100);
				UtilAndroid.log(TAG, "[GetIpTask]do again after 0.1s");
			} else {
				final String ipServer = UtilAndroid.getWifiServerIp(TPService.this);
				if (mserverInfo != null) {
					mserverInfo.setIp(ipLocal);
				}
				if (mssdpServer != null) {
					mssdpServer.setServerIp(ipServer);
				}
				if (Configs.getTransportFlag()) {
					mssdpServer.start();
				}
			}
		}

		/**
		 * OnNetStateChange sets the mode before every direct run, and posted retries reuse the
		 * last mode set.
		 */
		public void setIsApMode(boolean isApMode) {
			mIsApMode = isApMode;
		}
	}

	public void startNetworkMonitor() {
		// Registers at most once, while mNetworkReceiver is null.
		if (mNetworkReceiver == null) {
			IntentFilter filter = new IntentFilter();
			filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
			filter.addAction("android.net.wifi.WIFI_AP_STATE_CHANGED");
			boolean isWifiAp = new ApManager(this).getState() == ApManager.AP_STATE_ENABLED;
			mNetworkReceiver = new NetworkMonitorReceiver(isWifiAp);
			registerReceiver(mNetworkReceiver, filter);
		}
	}

	public void stopNetworkMonitor() {
		if (mNetworkReceiver != null) {
			unregisterReceiver(mNetworkReceiver);
		}
	}

	@SuppressWarnings("deprecation")
	private synchronized void takeWifiLock() {
		UtilAndroid.log(TAG, "Taking wifi lock");

		if (mwifiLock == null) {
			WifiManager manager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
			mwifiLock = manager.createWifiLock(TAG);
			if (mwifiLock != null) {
				mwifiLock.setReferenceCounted(false);
			}

			if (mmulticastLock == null) {
				mmulticastLock = manager.createMulticastLock(TAG);
				if (mmulticastLock != null) {
					mmulticastLock.setReferenceCounted(false);
				}
			}
		}
		if (mwifiLock != null) {
			mwifiLock.acquire();
		}
		if (mmulticastLock != null) {
			mmulticastLock.acquire();
		}
	}

	/**
	 * Both fields are nulled, so the next takeWifiLock creates fresh locks.
	 */
	private synchronized void releaseWifiLock() {
		UtilAndroid.log(TAG, "Releasing wifi lock");

		if (mwifiLock != null) {
			mwifiLock.release();
			mwifiLock = null;

			mmulticastLock.release();
			mmulticastLock = null;
		}
	}

	/**
	 * Stops with true here, whereas network loss uses false, and nulls both fields.
	 */
	private void stopHttpSsdpServers() {
		UtilAndroid.log(TAG, "stopHttpSsdpServers");
		if (mfbhttpServer != null) {
			mfbhttpServer.stopServer();
			mfbhttpServer = null;
		}
		if (mssdpServer != null) {
			mssdpServer.stop(true);
			mssdpServer = null;
		}
	}

	@Override
	public void run() {
		UtilAndroid.log(TAG, "Server_thread running");

		// The lock is held while the servers start and released once startServer returns or the
		// start fails, unless wifi or the hotspot is up and the network receiver still needs it.
		takeWifiLock();

		if (Configs.getTransportFlag()) {
			mssdpServer.start();
		}

		boolean result = mfbhttpServer.initServer();

		if (result) {
			UtilAndroid.log(TAG, "Server_thread fbserver init succ, try start");
			// A false result from either initServer or startServer leads to the failure branch
			// below.
			result = mfbhttpServer.startServer(2146, 2148);
		}

		if (!result) {
			UtilAndroid.log(TAG, "Server_thread start fbserver failed ");
			// This requests a stop, which later runs onDestroy on the main thread; this thread
			// continues to the end of run() meanwhile.
			cleanupAndStopService();
		}

		// Reads the receiver's cached flags from this thread to decide whether the network path
		// still needs the lock.
		if (mNetworkReceiver == null || !(mNetworkReceiver.mIsWifi || mNetworkReceiver.mIsWifiAp)) {
			releaseWifiLock();
		}

		UtilAndroid.log(TAG, "Server_thread Exiting cleanly, returning from run()");
	}

	private void cleanupAndStopService() {
		// The application context and an explicit TPService intent are used so that the stop is
		// not tied to this instance's own context.
		Context ctx = getApplicationContext();
		Intent intent = new Intent(ctx, TPService.class);
		ctx.stopService(intent); // Stop local service
		releaseWifiLock();
	}

}

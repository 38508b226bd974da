/*
 * Runs as an Android background service that builds the local peer identity, configuration,
 * session, host-manager and callback objects in onCreate, then starts a "server_thread" thread
 * that executes run(). run() takes the Wi-Fi and multicast locks, starts the callback bridge,
 * opens the session loop and serves on it, and stops the service if opening or serving returns
 * false. The locks and the bridge are static so NetworkMonitorReceiver can release the locks and
 * stop the bridge when Wi-Fi drops. onDestroy tears down in a fixed order: upload tasks, the
 * receiver, the session loop, the bridge, then it interrupts the thread and waits up to 10 seconds
 * for it.
 */
package com.cyvolio.fastpass.services;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.IBinder;

import com.cyvolio.fastpass.FastBoatApplication;
import com.cyvolio.fastpass.core.host.HostManager;
import com.cyvolio.fastpass.core.host.LocalPeer;
import com.cyvolio.fastpass.core.link.BluetoothManager;
import com.cyvolio.fastpass.core.session.ServerCallback;
import com.cyvolio.fastpass.core.session.SessionHandler;
import com.cyvolio.fastpass.core.session.SessionLoop;
import com.cyvolio.fastpass.state.AppState;
import com.cyvolio.fastpass.transfer.TransferManager;
import com.cyvolio.fastpass.transfer.config.ConfigStore;
import com.cyvolio.fastpass.transfer.upload.TaskManager;
import com.cyvolio.fastpass.util.DebugLog;
import com.cyvolio.fastpass.util.NetworkHelper;

import java.net.InetAddress;

// 后台服务，服务器连接在独立线程 run() 中运行。
public class FBService extends Service implements Runnable
{
	// 传输状态更新的回调
	static ServerCallback bridge = null;
	/**
	 * Static, so one server thread is tracked per process; onDestroy clears it only after the
	 * thread has actually ended.
	 */
	private static Thread serverThread = null;

	// WiFi 锁和组播锁
	private static WifiManager.WifiLock wifiLock = null;
	/**
	 * Both locks are created and nulled together, so a null wifiLock means neither lock exists.
	 * Being static lets NetworkMonitorReceiver release them without a service reference.
	 */
	private static WifiManager.MulticastLock multicastLock = null;

	// 绑定时返回的IBinder
	private IBinder binder = new ServiceBinder(this);

	// 本机端口。
	private int port = 2146;
	// 本机身份标识
	LocalPeer fastPassClient = null;

	// 连接会话管理类
	private SessionHandler sessionManager = null;
	// 会话控制类
	private SessionLoop taskController = null;
	// 传输管理类
	HostManager transferManager = null;
	// 网络和电池状态监测接收器
	private NetworkMonitorReceiver networkMonitor = null;

	// 会话中断重连任务
	Handler handler = new Handler();
	/**
	 * NetworkMonitorReceiver calls run() on this directly when Wi-Fi connects; onDestroy removes
	 * any copy posted on handler.
	 */
	ReconnectTask reconnectTask = new ReconnectTask(this);

	// 获取WiFi锁和组播锁（非引用计数）
	final void acquireWifiLock()
	{
		DebugLog.log();
		// Locks are created only when missing; because releaseWifiLock nulls them, the next
		// acquire builds fresh ones. With reference counting off, a single release undoes any
		// number of acquire calls.
		if (wifiLock == null)
		{
			WifiManager wifimanager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
			wifiLock = wifimanager.createWifiLock("Conn_" + FBService.class.getSimpleName());
			wifiLock.setReferenceCounted(false);

			multicastLock = wifimanager.createMulticastLock("Conn_" + FBService.class.getSimpleName());
			multicastLock.setReferenceCounted(false);
		}
		wifiLock.acquire();
		multicastLock.acquire();

	}

	// 释放WiFi锁
	static void releaseWifiLock()
	{
		DebugLog.log();
		// Only wifiLock is tested because multicastLock is always set and cleared alongside it.
		// The null check makes repeated calls harmless.
		if (wifiLock != null)
		{
			wifiLock.release();
			wifiLock = null;
			multicastLock.release();
			multicastLock = null;
		}
	}

	/*
	 * Service被绑定时执行
	 * @see android.app.Service#onBind(android.content.Intent)
	 */
	@Override
	public IBinder onBind(Intent t)
	{
		String message = "onBind<Action: " + t.getAction() + ">";
		DebugLog.log();
		return binder;
	}

	/*
	 * FBService第一次启动时初始化工作，包括：
	 * 1、当前系统配置，包括网络接口的获取、存储的获取、系统名的获取；
	 * 2、配置类的生成；
	 * 3、SessionLoop和SessionHandler的生成；
	 * 4、HostManager的生成；
	 * 5、检测网络状态的接收（Receiver）生成
	 * 6、服务器连接线程的启动；
	 * 
	 * @see android.app.Service#onCreate()
	 */
	@Override
	public void onCreate()
	{
		DebugLog.log();
		DebugLog.log();
		DebugLog.log();

		// 获取系统配置。
		String deviceIp = null;
		// Falls back to the loopback address when no local address is found, so the peer always
		// gets an address string.
		InetAddress addr = DebugLog.getLocalAddress(this);
		if (addr != null)
		{
			deviceIp = addr.getHostAddress();
		}
		else
		{
			deviceIp = "127.0.0.1";
		}
		String deviceType = DebugLog.getDeviceType(this);
		String protoVersion = DebugLog.getProtocolVersion();

		String deviceHash = DebugLog.getDeviceHash(this);
		// The port field, 2146, is passed as text together with the fixed "1.0" value.
		fastPassClient = LocalPeer.create(this, deviceIp, String.valueOf(port), "1.0", deviceType, protoVersion, deviceHash);
		fastPassClient.setSystemName(DebugLog.getSystemName());

		AppState.init(this);

		// 连接会话管理类的生成
		TransferManager.init();
		// ConfigStore has to be initialized before SessionHandler is built, because the handler
		// receives its instance.
		ConfigStore.getInstance().init(this);
		sessionManager = new SessionHandler(fastPassClient, ConfigStore.getInstance());
		// The session loop wraps the session handler, so the handler must exist first.
		taskController = new SessionLoop(sessionManager, fastPassClient);

		// 传输管理类的生成
		transferManager = HostManager.getInstance();
		transferManager.init();
		transferManager.setService(this);
		transferManager.setLocalPeer(fastPassClient);

		// 传输更新的监听器生成
		bridge = new ServerCallback(fastPassClient);
		transferManager.setCallback(bridge);

		// 网络广播接收器生成
		DebugLog.log();
		// The null check keeps the receiver from being registered twice on the same service
		// instance.
		if(networkMonitor == null)
		{
			networkMonitor = new NetworkMonitorReceiver(this);
			IntentFilter filter = new IntentFilter();
			filter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
			// ACTION_BATTERY_CHANGED is sticky, so the receiver gets the current battery state
			// right after registering.
			filter.addAction(Intent.ACTION_BATTERY_CHANGED);
			registerReceiver(networkMonitor, filter);
		}
		
		AppState.init(this);

		// 启动服务器连接线程
		serverThread = new Thread(this, "server_thread");
		serverThread.start();

		BluetoothManager.getInstance().init(FastBoatApplication.getInstance());
		// Bluetooth is started only when the adapter is already enabled; otherwise it is only
		// initialized.
		if(BluetoothManager.getInstance().isEnabled())
			BluetoothManager.getInstance().start();
		
		NetworkHelper.getInstance(getApplicationContext()).start();
		
		DebugLog.log();
	}

	/*
	 * @see android.app.Service#onDestroy()
	 */
	@Override
	public void onDestroy()
	{
		DebugLog.log();

		TaskManager.getInstance().release();

		// 退出监听网络变化的Intent的Receiver
		if(networkMonitor != null)
		{
			unregisterReceiver(networkMonitor);
		}
		
		// 终止会话控制
		DebugLog.log();
		if (taskController != null)
		{
			// The session loop is closed and dropped before the thread is interrupted and joined.
			taskController.close();
			taskController = null;
		}

		// 删除状态信息更新接口
		if (bridge != null)
		{
			bridge.stop(true);
			bridge = null;
		}

		// 终止服务器连接线程
		if (serverThread == null)
		{
			DebugLog.log();
		}
		else
		{
			serverThread.interrupt();
			try
			{
				// Waits at most 10000 ms; if the thread is still alive afterwards, serverThread
				// keeps pointing at it.
				serverThread.join(10000);
			}
			catch (InterruptedException e)
			{
			}

			if (serverThread.isAlive())
			{
				DebugLog.log();
			}
			else
			{
				DebugLog.log();
				serverThread = null;
			}

			// Pending reconnect attempts are removed only on this branch, where a server thread
			// existed.
			handler.removeCallbacks(reconnectTask);
			DebugLog.log();
		}
	}

	/*
	 * @see android.app.Service#onRebind(android.content.Intent)
	 */
	@Override
	public void onRebind(Intent intent)
	{
		super.onRebind(intent);
	}

	/*
	 * 服务器连接线程
	 * FBService启动时被调用
	 */
	@Override
	public void run()
	{
		DebugLog.log();
		DebugLog.log();

		// Copies the static bridge and the controller into locals so this thread keeps working
		// with the same objects even if onDestroy nulls the fields.
		ServerCallback callback = bridge;
		SessionLoop controller = taskController;
		if (callback == null || controller == null)
		{
			return;
		}

		// 获取Wifi锁
		acquireWifiLock();

		callback.start();

		boolean connectedToServer = controller.open();
		if (connectedToServer)
		{
			DebugLog.log();
			// The serve result replaces the open result, so a false from either step leads to the
			// shutdown branch below.
			connectedToServer = controller.serve();
		}

		if (!connectedToServer)
		{
			// 服务器无法运行时停止本服务
			DebugLog.log();

			Context context = getApplicationContext();
			Intent iii = new Intent(context, FBService.class);
			// Stopping the service leads to onDestroy, which interrupts and joins this thread.
			context.stopService(iii);

			releaseWifiLock();

			DebugLog.log();

		}

		// 释放Wifi锁
		releaseWifiLock();
		DebugLog.log();
		DebugLog.log();
	}   

}

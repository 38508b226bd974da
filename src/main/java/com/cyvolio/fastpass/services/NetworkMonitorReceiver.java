/*
 * Handles connectivity and battery broadcasts for FBService. On a connectivity change it reads the
 * mobile and Wi-Fi states and stores a code in lastNetworkState. If Wi-Fi is up it runs the
 * service's reconnect task and resumes Walkbox tasks; if not, it closes connections, releases the
 * service's static locks and stops the bridge. It then notifies the host manager, reports a lost
 * connection when uploads are pending, and passes both flags to WalkboxManager. Battery broadcasts
 * track USB charging, and an unplug is reported to HostManager only when the last state was not
 * Wi-Fi.
 */
package com.cyvolio.fastpass.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;

import com.cyvolio.fastpass.core.host.HostManager;
import com.cyvolio.fastpass.state.AppState;
import com.cyvolio.fastpass.transfer.connection.ConnectionManager;
import com.cyvolio.fastpass.transfer.upload.TaskManager;
import com.cyvolio.fastpass.util.DebugLog;
import com.cyvolio.fastpass.wb.WalkboxManager;

public class NetworkMonitorReceiver extends BroadcastReceiver {
	final FBService owner;
	
	// -1: none; 0: mobile; 1: wifi;
	private int lastNetworkState = -1;
	/**
	 * Set true only when plugged into USB; other plugged values leave it unchanged until an unplug
	 * resets it.
	 */
	private boolean chargerConnected = false;

	public NetworkMonitorReceiver(FBService owner) {
		this.owner = owner;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String message = "Get Network Action:" + intent.getAction();
		DebugLog.log();
		
		if (intent.getAction().equals(
				"android.net.conn.CONNECTIVITY_CHANGE")) {
			ConnectivityManager connectivityManager = (ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			// There may be no mobile network info, for example on devices without a mobile radio;
			// a null value counts as disconnected.
			NetworkInfo activeNetInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
			NetworkInfo wifiNetInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

			boolean mobileState = false;
			if(activeNetInfo != null)
				mobileState = activeNetInfo.isConnected();

			boolean wifiState = wifiNetInfo.isConnected();
			
			String stateMessage = "connected mobile:" + mobileState + " wifi:" + wifiState;
			DebugLog.log();

			// Wi-Fi takes precedence: with both networks connected the state becomes 1, not 0.
			if(!mobileState && !wifiState)
				lastNetworkState = -1;
			else if(wifiState)
				lastNetworkState = 1;
			else if(mobileState)
				lastNetworkState = 0;
			
			// 恢复
			if (wifiState) {
				// The reconnect task runs synchronously on the receiver's thread rather than being
				// posted to the service handler.
				owner.reconnectTask.run();
				WalkboxManager.getInstance().resumeTasks();
			} else {
				ConnectionManager.getInstance().closeAll();

				// 释放WiFi锁
				FBService.releaseWifiLock();

				if(FBService.bridge != null){
					FBService.bridge.stop(false);
				}
			}

			// transferManager 可能尚未初始化
			if(owner.transferManager != null){
				// The host manager is notified on every connectivity change, whether Wi-Fi came up
				// or went down.
				owner.transferManager.onNetworkChanged();
			}
			
			// WiFi断开且仍有未完成的任务
			if (!wifiState
					&& TaskManager.getInstance()
							.hasPendingTasks()) {
				AppState.getInstance().onConnectionLost();
			}
			
			// 激发Walkbox相关状态的更新
			WalkboxManager.setWifiConnected(wifiState);
			WalkboxManager.setMobileConnected(mobileState);
			
		} else if (intent.getAction().equals(Intent.ACTION_BATTERY_CHANGED)) {
			// Defaults to 3 when the extra is missing, which matches neither 0 nor
			// BATTERY_PLUGGED_USB, so neither branch runs.
			int pluggedType = intent.getIntExtra("plugged", 3);
			if(pluggedType == 0)
			{
				// unplugged
				if(chargerConnected && lastNetworkState != 1)
				{
					HostManager.getInstance().onPowerDisconnected();
				}
				chargerConnected = false;
			}
			else if(pluggedType == BatteryManager.BATTERY_PLUGGED_USB)
			{
				// plugged to USB
				chargerConnected = true;
			}
		}
	}

}

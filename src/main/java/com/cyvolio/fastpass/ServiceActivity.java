/*
 * Base activity that keeps a binding to TPService while it is in the foreground and starts the
 * service when it is not running. onResume binds without auto-create, so the connection completes
 * only once the service exists. If the service is not running, onResume posts an immediate start
 * and a check 3 s later that starts the service again if needed. onStop unbinds, and subclasses
 * receive onServiceBinded and onServiceUnBinded from the connection callbacks.
 */
package com.cyvolio.fastpass;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;

import com.cyvolio.fastpass.services.TPService;
import com.cyvolio.fastpass.utils.UtilAndroid;

public abstract class ServiceActivity extends Activity {
	private final static String TAGS = "ActivityService";

	private boolean misServiceRunning = false;// 服务是否运行
	private boolean mIsServiceBinded = false;// 服务是否绑定

	// 服务相关
	private Handler mHandler = new Handler();
	private boolean misAppExit = false;
	/**
	 * Set in onServiceConnected and cleared in onServiceDisconnected.
	 */
	protected TPService mService = null;

	/**
	 * True after bindService accepted the request or the connection came up; false after onStop
	 * unbinds or the service disconnects.
	 */
	protected boolean isServiceBinded(){
		return mIsServiceBinded;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Without BIND_AUTO_CREATE the binding waits for the service, so one started below
		// connects too.
		mIsServiceBinded = bindService(new Intent(this, TPService.class), mConn, 0);
		// 查询服务是否运行
		if (UtilAndroid.isServiceRunning(this, TPService.class.getName())) {
			UtilAndroid.log(TAGS, "++[serviceactivity]onresume bind service");
		} else {
			mHandler.postDelayed(new StartServiceRunnable(), 0);
			// Fallback check 3000 ms later in case the immediate start did not bring the service
			// up; removePost cancels it.
			mHandler.postDelayed(mStartServicePost, 3000);
			UtilAndroid.log(TAGS, "++[serviceactivity]onResume start services");
		}

	}

	@Override
	protected void onStart() {
		super.onStart();

	}

	private class StartServiceRunnable implements Runnable {

		@Override
		public void run() {
			final Intent service = new Intent(ServiceActivity.this, TPService.class);
			startService(service);
		}
	}

	private class CheckServiceBindedRunnable implements Runnable {

		@Override
		public void run() {
			misServiceRunning = UtilAndroid.isServiceRunning(ServiceActivity.this, TPService.class.getName());
			if (!misServiceRunning) {
				// Starts the service again only when the check finds it stopped.
				final Thread t = new Thread(new StartServiceRunnable());
				t.run();
			}
			UtilAndroid.log(TAGS, "++[]CheckServiceBindedRunnable will call start service");
		}
	}

	CheckServiceBindedRunnable mStartServicePost = new CheckServiceBindedRunnable();

	/**
	 * Cancels the pending 3 s check only; the immediate start posted in onResume is not removed.
	 */
	protected void removePost() {
		misAppExit = true;

		// 移除post
		if (mStartServicePost != null) {
			mHandler.removeCallbacks(mStartServicePost);
			UtilAndroid.log(TAGS, "++[serviceactivity]remove postdelay, this should run at app exit");
		}
	}

	@Override
	protected void onStop() {
		UtilAndroid.log(TAGS, "onStop unbindService " + mIsServiceBinded);
		// Unbinds only when a binding exists, because unbindService on a connection that is not
		// bound throws.
		if (mIsServiceBinded) {
			unbindService(mConn);
			mIsServiceBinded = false;
		}
		super.onStop();

	}

	protected abstract void onServiceBinded();
	protected abstract void onServiceUnBinded();
 
	
	private ServiceConnection mConn = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder binder) {
			// The binder is cast to TPService.MyBinder, so the service's onBind must return that
			// type.
			mService = ((TPService.MyBinder) binder).getService();
			mIsServiceBinded = true;
			UtilAndroid.log(TAGS, "onServiceConnected ");
			onServiceBinded();
		}

		public void onServiceDisconnected(ComponentName className) {
			UtilAndroid.log(TAGS, "onServiceDisconnected ");
			// Subclasses are told before mService is cleared, so they can still read it in their
			// callback.
			onServiceUnBinded();
			mService = null;
			mIsServiceBinded = false;
		}
	};
}

package com.cyvolio.fastpass;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.lang.ref.WeakReference;

/**
 * MainActivity's handler. Message 20124 ends the welcome delay and opens the guide or the main
 * view.
 */
class MainHandler extends Handler {
	private final WeakReference<MainActivity> mActivity;

	MainHandler(MainActivity activity) {
		super(Looper.getMainLooper());
		mActivity = new WeakReference<MainActivity>(activity);
	}

	@Override
	public void handleMessage(Message msg) {
		MainActivity activity = mActivity.get();
		// The welcome screen may have been left before the delay ran out.
		if (activity == null || activity.isFinishing()) {
			return;
		}
		switch (msg.what) {
		case 20124:
			activity.showGuideOrMainView();
			break;
		}
	}
}

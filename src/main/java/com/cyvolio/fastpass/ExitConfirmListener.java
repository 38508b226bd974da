package com.cyvolio.fastpass;

import android.content.DialogInterface;

/**
 * The exit dialog's Yes: stops the services and leaves the app.
 */
class ExitConfirmListener implements DialogInterface.OnClickListener {
	private final MainActivity mActivity;

	ExitConfirmListener(MainActivity activity) {
		mActivity = activity;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
		mActivity.exitApp();
	}
}

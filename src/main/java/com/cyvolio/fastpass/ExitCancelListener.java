package com.cyvolio.fastpass;

import android.content.DialogInterface;

/**
 * The exit dialog's No: closes the dialog and stays.
 */
class ExitCancelListener implements DialogInterface.OnClickListener {
	private final MainActivity mActivity;

	ExitCancelListener(MainActivity activity) {
		mActivity = activity;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
	}
}

package com.cyvolio.fastpass;

import android.view.View;

/**
 * The download dialog's cancel button: stops the download and closes the dialog.
 */
class DownloadCancelListener implements View.OnClickListener {
	private final MainActivity mActivity;

	DownloadCancelListener(MainActivity activity) {
		mActivity = activity;
	}

	@Override
	public void onClick(View v) {
		if (mActivity.updateTask != null) {
			mActivity.updateTask.cancel(true);
			mActivity.updateTask = null;
		}
		if (mActivity.updateDialog != null) {
			mActivity.updateDialog.dismiss();
		}
	}
}

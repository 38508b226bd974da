package com.cyvolio.fastpass;

import android.view.View;

import com.cyvolio.fastpass.update.UpdateInfo;

/**
 * The update dialog's accept button: closes the question and starts the download.
 */
class UpdateAcceptListener implements View.OnClickListener {
	private final MainActivity mActivity;
	private final UpdateInfo mInfo;

	UpdateAcceptListener(MainActivity activity, UpdateInfo info) {
		mActivity = activity;
		mInfo = info;
	}

	@Override
	public void onClick(View v) {
		if (mActivity.updateDialog != null) {
			mActivity.updateDialog.dismiss();
		}
		mActivity.startDownload(mInfo);
	}
}

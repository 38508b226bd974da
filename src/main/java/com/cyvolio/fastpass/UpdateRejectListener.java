package com.cyvolio.fastpass;

import android.view.View;

/**
 * The update dialog's reject button: closes it; rejecting a forced update exits the app.
 */
class UpdateRejectListener implements View.OnClickListener {
	private final MainActivity mActivity;
	private final boolean mForce;

	UpdateRejectListener(MainActivity activity, boolean force) {
		mActivity = activity;
		mForce = force;
	}

	@Override
	public void onClick(View v) {
		if (mActivity.updateDialog != null) {
			mActivity.updateDialog.dismiss();
		}
		if (mForce) {
			mActivity.exitApp();
		}
	}
}

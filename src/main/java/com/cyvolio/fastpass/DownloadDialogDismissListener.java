package com.cyvolio.fastpass;

import android.widget.PopupWindow;

/**
 * The download dialog is gone before the download ended (cancel or Back): the download stops.
 */
class DownloadDialogDismissListener implements PopupWindow.OnDismissListener {
	private final MainActivity mActivity;

	DownloadDialogDismissListener(MainActivity activity) {
		mActivity = activity;
	}

	@Override
	public void onDismiss() {
		// DownloadTask clears updateTask when it ends, so a finished download is left alone
		if (mActivity.updateTask != null) {
			mActivity.updateTask.cancel(true);
			mActivity.updateTask = null;
		}
	}
}

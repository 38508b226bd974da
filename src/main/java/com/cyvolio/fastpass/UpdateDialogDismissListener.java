package com.cyvolio.fastpass;

import android.widget.PopupWindow;

/**
 * The update question is gone (accepted, rejected or Back): the check the user asked for is over.
 */
class UpdateDialogDismissListener implements PopupWindow.OnDismissListener {
	private final MainActivity mActivity;

	UpdateDialogDismissListener(MainActivity activity) {
		mActivity = activity;
	}

	@Override
	public void onDismiss() {
		mActivity.checkingUpdate = false;
	}
}

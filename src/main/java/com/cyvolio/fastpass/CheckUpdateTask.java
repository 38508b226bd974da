package com.cyvolio.fastpass;

import android.os.AsyncTask;
import android.widget.Toast;

import com.cyvolio.fastpass.update.UpdateInfo;
import com.cyvolio.fastpass.update.UpdateProtocol;
import com.cyvolio.fastpass.utils.Configs;
import com.cyvolio.fastpass.utils.UtilUI;

/**
 * Asks the update server for this version's update type. Types 1 to 3 show the update dialog;
 * otherwise the answer is only shown as a toast, and only when the user asked (menu item 1).
 */
class CheckUpdateTask extends AsyncTask<Void, Void, UpdateInfo> {
	private final MainActivity mActivity;

	CheckUpdateTask(MainActivity activity) {
		mActivity = activity;
	}

	@Override
	protected UpdateInfo doInBackground(Void... params) {
		// null when the request or the parse failed
		return new UpdateProtocol().getUpdateInfo(mActivity.getApplicationContext(),
				Configs.PRODUCT_ID);
	}

	@Override
	protected void onPostExecute(UpdateInfo info) {
		mActivity.dismissProgressDialog();
		if (mActivity.isFinishing()) {
			return;
		}
		if (info != null) {
			// onBackPressed reads it to tell a forced update (3)
			mActivity.updateState = info.mtype;
		}
		if (info != null && info.mtype >= UpdateInfo.UPDATE_TYPE_DISPLAY
				&& info.mtype <= UpdateInfo.UPDATE_TYPE_FORCE) {
			// checkingUpdate is cleared when this dialog goes away
			mActivity.showUpdateDialog(info);
			return;
		}
		if (mActivity.checkingUpdate) {
			UtilUI.showToast(mActivity, info == null ? R.string.update_fail
					: R.string.update_notavailable, Toast.LENGTH_SHORT);
		}
		mActivity.checkingUpdate = false;
	}
}

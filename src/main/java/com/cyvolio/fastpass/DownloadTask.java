package com.cyvolio.fastpass;

import android.os.AsyncTask;
import android.text.TextUtils;
import android.widget.Toast;

import com.cyvolio.fastpass.update.UpdateInfo;
import com.cyvolio.fastpass.utils.Configs;
import com.cyvolio.fastpass.utils.UtilAndroid;
import com.cyvolio.fastpass.utils.UtilUI;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads the new version's APK from latest_url into the app's folder, reporting percent
 * progress to the download dialog, then hands it to the installer. Returns the file's path, or
 * null on failure or cancel.
 */
class DownloadTask extends AsyncTask<UpdateInfo, Integer, String> {
	private static final String TAG = "DownloadTask";
	private final MainActivity mActivity;
	private boolean mNoSpace = false;

	DownloadTask(MainActivity activity) {
		mActivity = activity;
	}

	@Override
	protected String doInBackground(UpdateInfo... params) {
		UpdateInfo info = params[0];
		if (info == null || TextUtils.isEmpty(info.mlatestUrl)) {
			return null;
		}
		String name = info.mlatestUrl.substring(info.mlatestUrl.lastIndexOf('/') + 1);
		int q = name.indexOf('?');
		if (q >= 0) {
			name = name.substring(0, q);
		}
		if (TextUtils.isEmpty(name)) {
			name = "FastPass.apk";
		}
		File dir = new File(Configs.getDir(Configs.VDIR_APP_ROOT));
		dir.mkdirs();
		File file = new File(dir, name);
		HttpURLConnection conn = null;
		InputStream in = null;
		FileOutputStream out = null;
		boolean ok = false;
		try {
			conn = (HttpURLConnection) new URL(info.mlatestUrl).openConnection();
			conn.setConnectTimeout(15000);
			conn.setReadTimeout(15000);
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return null;
			}
			long total = conn.getContentLength();
			if (total > 0 && total > UtilAndroid.getAvailableExternalMemorySize()) {
				mNoSpace = true;
				return null;
			}
			in = conn.getInputStream();
			out = new FileOutputStream(file);
			byte[] buf = new byte[8192];
			long done = 0;
			int last = -1;
			int n;
			while (!isCancelled() && (n = in.read(buf)) != -1) {
				out.write(buf, 0, n);
				done += n;
				if (total > 0) {
					int percent = (int) (done * 100 / total);
					if (percent != last) {
						last = percent;
						publishProgress(percent);
					}
				}
			}
			ok = !isCancelled();
		} catch (Exception e) {
			UtilAndroid.loge(TAG, "download failed: " + e.getMessage());
		} finally {
			try {
				if (out != null) {
					out.close();
				}
				if (in != null) {
					in.close();
				}
			} catch (Exception e) {
				// nothing to do
			}
			if (conn != null) {
				conn.disconnect();
			}
			// a cut-off file is not kept
			if (!ok) {
				file.delete();
			}
		}
		return ok ? file.getAbsolutePath() : null;
	}

	@Override
	protected void onProgressUpdate(Integer... values) {
		mActivity.updateDownloadProgress(values[0]);
	}

	@Override
	protected void onPostExecute(String path) {
		// cleared first, so the dialog's dismiss listener does not cancel a finished task
		mActivity.updateTask = null;
		if (mActivity.updateDialog != null && mActivity.updateDialog.isShowing()) {
			mActivity.updateDialog.dismiss();
		}
		if (path != null) {
			mActivity.installApk(path);
		} else {
			UtilUI.showToast(mActivity, mNoSpace ? R.string.update_memory_notenough
					: R.string.update_fail, Toast.LENGTH_SHORT);
		}
	}
}

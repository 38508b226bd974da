/*
 * Shows device storage, local cache size and cloud account state, with login or logout, about and
 * clear-cache actions. onResume recomputes storage figures with StatFs on external storage,
 * reloads the account state and starts a background cache-size task. The static helpers take the
 * activity as an argument, so the listener, handler, task and callback objects built with it can
 * reach its views. Clearing the cache locks the button and shows a progress bar until
 * finishClearCache undoes both.
 */
package com.cyvolio.fastpass;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.StatFs;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cyvolio.fastpass.customview.CommonDialog;
import com.cyvolio.fastpass.util.DataUtils;
import com.cyvolio.fastpass.util.DebugLog;
import com.cyvolio.fastpass.util.EncodingConstants;
import com.cyvolio.fastpass.util.PreferenceUtils;
import com.cyvolio.fastpass.wb.WalkboxManager;
import com.cyvolio.fastpass.wb.ui.WBMainActivity;
import com.cyvolio.fastpass.wb.ui.WalkboxActivity;

import java.io.File;
import java.text.DecimalFormat;

public class SettingActivity extends Activity {
	private TextView folderView = null;
	private TextView titleView;
	private TextView backButton;

	RelativeLayout accountLayout;
	private TextView accountView;
	/**
	 * Raw StatFs figures from the last onResume.
	 */
	private int blockSize;
	private int blockCount;
	private int availableBlocks;
	
	private TextView deviceStorageView;
	private TextView freeSpaceView;

	Button loginButton;
	private TextView aboutView;
	TextView wbStorageView;
	TextView localCacheView;

	DecimalFormat sizeFormat = new DecimalFormat("0.00");
	static String sizeText = null;

	TextView clearCacheButton;
	ProgressBar clearProgress;
	/**
	 * Read from the "start_by_wb" extra in onCreate; it changes what back does.
	 */
	boolean startedByWb = false;

	private View.OnClickListener clickListener = new ButtonClickListener(this);

	Handler uiHandler = new CacheHandler(this);

	static void showCacheSize(SettingActivity activity, long size) {
		activity.localCacheView.setText(formatSize(size));
	}

	// Whole gigabytes; the division is done on longs before widening
	static float toGigabytes(long value) {
		// For example 1,610,612,736 bytes (1.5 GiB) gives 1.0, not 1.5.
		return value / 1024L / 1024L / 1024L;
	}

	/**
	 * The button is disabled and pressed with the progress bar showing until finishClearCache
	 * runs; when storage is unavailable that happens at once, with no task.
	 */
	static void startClearCache(SettingActivity activity) {
		activity.clearCacheButton.setClickable(false);
		activity.clearProgress.setVisibility(View.VISIBLE);
		activity.clearCacheButton.setPressed(true);
		if (DebugLog.isStorageAvailable()) {
			new CacheClearTask(activity).start();
		} else {
			finishClearCache(activity);
		}
	}

	/**
	 * Picks the largest unit that keeps the number under 1024: 1536 bytes gives "1.50KB" and
	 * 3,145,728 bytes gives "3.00MB".
	 */
	static String formatSize(long value) {
		DecimalFormat format = new DecimalFormat("0.00");
		if (value / 1024.0f < 1024) {
			return format.format(value / 1024.0f) + "KB";
		} else if (value / 1024.0f / 1024 < 1024) {
			return format.format(value / 1024.0f / 1024) + "MB";
		} else {
			return format.format(value / 1024.0f / 1024 / 1024) + "GB";
		}
	}

	final void computeCacheSize() {
		DebugLog.trace();

		// When storage is unavailable no task starts and the cache view keeps its earlier text.
		if (DebugLog.isStorageAvailable()) {
			new CacheSizeTask(this).start();
		}
	}

	static void showLogoutDialog(SettingActivity activity) {
		// A message-only dialog; the red positive button runs the logout listener and the negative
		// one its cancel listener.
		CommonDialog dialog = new CommonDialog(activity);
		dialog.setMessage(activity.getString(R.string.setting_logout_query));
		dialog.setTitleText(null);
		dialog.setPositiveButton(activity.getString(R.string.setting_logout_yes),
				R.drawable.btn_common_dialog_red_selector,
				new LogoutConfirmListener(activity));
		dialog.setNegativeButton(activity.getString(R.string.setting_logout_no),
				new LogoutCancelListener(activity));
		dialog.show();
	}

	static void openLogin(SettingActivity activity) {
		activity.startActivity(new Intent(activity, LoginActivity.class));
	}

	static void openAbout(SettingActivity activity) {
		activity.startActivity(new Intent(activity, About.class));
	}

	static void finishClearCache(SettingActivity activity) {
		activity.clearCacheButton.setClickable(true);
		activity.clearProgress.setVisibility(View.GONE);
		activity.clearCacheButton.setPressed(false);
	}

	/**
	 * The saved username and password are overwritten with empty strings and the account UI is
	 * reset at once, before notifyLogout is called with a callback bound to this activity.
	 */
	static void onLogout(SettingActivity activity) {
		WalkboxManager.clearSession();
		WalkboxManager.getInstance().reset();
		PreferenceUtils.save(activity.getApplicationContext(), "username", "");
		PreferenceUtils.save(activity.getApplicationContext(), "password", "");
		activity.accountLayout.setVisibility(View.GONE);
		activity.loginButton.setText(R.string.setting_login);
		activity.wbStorageView.setText(R.string.setting_size_default);
		Toast.makeText(activity, activity.getString(R.string.logout_finish), 0).show();
		WalkboxManager.getInstance();
		WalkboxManager.notifyLogout(new LogoutCallback(activity));
	}

	@Override
	public void onBackPressed() {
		// When started from the cloud screens, back switches WalkboxActivity to its main view and
		// leaves this activity unfinished.
		if (startedByWb) {
			// send to WalkboxActivity
            WalkboxActivity activity = WalkboxActivity.getInstance();
            activity.switchView("wb_main", WBMainActivity.class, null);			
		} else {
			finish();
		}
	}

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.setting);

		Intent intent = getIntent();
		// With no intent or no extras, startedByWb stays false and back simply finishes.
		if (intent != null) {
			Bundle extra = intent.getExtras();
			if (extra != null) {
				boolean rtn = extra.getBoolean("start_by_wb");
				startedByWb = rtn;
			}
		}
		backButton = (TextView) findViewById(R.id.fp_common_header_btn_left);
		backButton.setVisibility(View.VISIBLE);
		backButton.setText(R.string.back);
		backButton.setBackgroundResource(R.drawable.btn_back_selector);
		backButton.setOnClickListener(clickListener);

		titleView = (TextView) findViewById(R.id.fp_common_header_text_show);
		titleView.setText(R.string.setting_title);
		titleView.setVisibility(View.VISIBLE);

		loginButton = (Button) findViewById(R.id.log_in_out);
		loginButton.setOnClickListener(clickListener);

		aboutView = (TextView) findViewById(R.id.about);
		aboutView.setOnClickListener(clickListener);

		wbStorageView = (TextView) findViewById(R.id.wb_storage_num);

		deviceStorageView = (TextView) findViewById(R.id.device_storage_num);
		localCacheView = (TextView) findViewById(R.id.local_cache_num);
		freeSpaceView = (TextView) findViewById(R.id.free_space_num);

		clearCacheButton = (TextView) findViewById(R.id.clear_local_cache);
		clearCacheButton.setOnClickListener(clickListener);
		// Both the label and its background area start cache clearing through the same listener.
		findViewById(R.id.clear_cache_bg).setOnClickListener(clickListener);

		clearProgress = (ProgressBar) findViewById(R.id.clear_progressbar);
		accountLayout = (RelativeLayout) findViewById(R.id.setting_account_ly);
		accountView = (TextView) findViewById(R.id.account_show);
		folderView = (TextView) findViewById(R.id.setting_folder_value);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();

		sizeText = getString(R.string.setting_size_tem);
		File root = Environment.getExternalStorageDirectory();
		StatFs fs = new StatFs(root.getAbsolutePath());
		blockSize = fs.getBlockSize();
		blockCount = fs.getBlockCount();
		availableBlocks = fs.getAvailableBlocks();

		// Every factor is divided as a float first, so the int product of blockSize and blockCount
		// is never formed. For example 4096-byte blocks times 2,097,152 blocks gives 4 × 2048 /
		// 1024 = 8.00GB.
		float size = (blockSize / 1024.0f * (blockCount / 1024.0f) / 1024.0f);
		// Used space is total blocks minus available blocks, scaled the same way.
		float used = (blockSize / 1024.0f * ((blockCount - availableBlocks) / 1024.0f) / 1024.0f);
		float available = (blockSize / 1024.0f * (availableBlocks / 1024.0f) / 1024.0f);
		deviceStorageView.setText(sizeFormat.format(used) + "GB" + "/"
				+ sizeFormat.format(size) + "GB");

		freeSpaceView.setText(sizeFormat.format(available) + "GB");

		// Reset on every resume before the login check, so a logged-out state never shows an old
		// figure.
		wbStorageView.setText(R.string.setting_size_default);
		
		if (WalkboxManager.isLoggedIn()) {
			WalkboxManager.getInstance();
			WalkboxManager.requestUserInfo(new UserInfoCallback(this));	
			Object object = PreferenceUtils.load(
					getApplicationContext(),
					"username");
			String usernamne = "";
			// The username is shown only when stored as bytes, which are decrypted first; any
			// other stored type leaves the label empty.
			if (object instanceof byte[]) {
				usernamne = new String(DataUtils.decrypt((byte[]) object, EncodingConstants.PREFERENCE_KEY));
			}
			accountLayout.setVisibility(View.VISIBLE);
			accountView.setText(usernamne);
		} else {
			accountLayout.setVisibility(View.GONE);
		}

		// Recomputed from the login state on each resume, so it follows logins made on other
		// screens.
		int id = WalkboxManager.isLoggedIn() ? R.string.setting_logout
				: R.string.setting_login;
		loginButton.setText(id);
		folderView.setText("/sdcard/FastPass");
		// Runs on every resume, so the cache figure follows changes made elsewhere.
		computeCacheSize();
	}
}

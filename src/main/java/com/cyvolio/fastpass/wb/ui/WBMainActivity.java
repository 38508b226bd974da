/*
 * Walkbox home screen with a header holding back and login buttons, plus three entries: file
 * explorer, photo backup and capture. Each entry asks WalkboxActivity to switch its hosted view by
 * a string key and a class, but only when WalkboxManager reports a usable network; otherwise a
 * network_bad toast is shown. Login opens LoginActivity as a separate activity, and onResume hides
 * the login button once WalkboxManager reports a logged-in user.
 */
package com.cyvolio.fastpass.wb.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.cyvolio.fastpass.LoginActivity;
import com.cyvolio.fastpass.R;
import com.cyvolio.fastpass.state.AppState;
import com.cyvolio.fastpass.util.ActivityUtils;
import com.cyvolio.fastpass.util.DebugLog;
import com.cyvolio.fastpass.wb.WalkboxManager;

public class WBMainActivity extends Activity implements View.OnClickListener {
	private TextView backButton = null;
	private TextView loginButton = null;
	private TextView titleView = null;
	private View fileExplorerView = null;
	private View photosBackupView = null;
	private View captureView = null;

	@Override
	public void onClick(View v) {
		// Dispatches on view id; the two header ids come from the shared header layout, the other
		// three from wb_main.
		switch (v.getId()) {
		case R.id.fp_common_header_btn_left:
			// Back closes this activity outright instead of switching views inside
			// WalkboxActivity.
			finish();
			break;

		case R.id.fp_common_header_btn_right:
			if (WalkboxManager.isNetworkAvailable()) {
				// Login is started as a separate activity, unlike the three entries below, which
				// swap views inside WalkboxActivity.
				Intent i = new Intent(this, LoginActivity.class);
				startActivity(i);
			} else {
				ActivityUtils.showToast(this, getString(R.string.network_bad), 0);
			}
			break;
		case R.id.wb_file_explorer:
			if (WalkboxManager.isNetworkAvailable()) {
				// The key string ("wb_explorer" here, "wb_backup" and "wb_capture" below) names
				// the view WalkboxActivity switches to, paired with the class to show.
				WalkboxActivity.getInstance().switchView(
						"wb_explorer", WBFileBrowserActivity.class, null);
			} else {
				ActivityUtils.showToast(this, getString(R.string.network_bad), 0);
			}
			break;
		case R.id.wb_photos_backup:
			if (WalkboxManager.isNetworkAvailable()) {
				WalkboxActivity.getInstance().switchView(
						"wb_backup", WBPhotosBackupActivity.class, null);
			} else {
				ActivityUtils.showToast(this, getString(R.string.network_bad), 0);
			}
			break;
		case R.id.wb_capture:
			if (WalkboxManager.isNetworkAvailable()) {
				WalkboxActivity.getInstance().switchView(
						"wb_capture", WBCaptureActivity.class, null);
			} else {
				ActivityUtils.showToast(this, getString(R.string.network_bad), 0);
			}
			break;
		default:
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.wb_main);

		fileExplorerView = findViewById(R.id.wb_file_explorer);
		fileExplorerView.setOnClickListener(this);
		photosBackupView = findViewById(R.id.wb_photos_backup);
		photosBackupView.setOnClickListener(this);
		captureView = findViewById(R.id.wb_capture);
		captureView.setOnClickListener(this);

		titleView = (TextView) findViewById(R.id.fp_common_header_text_show);
		titleView.setText(getString(R.string.walkbox_title));

		loginButton = (TextView) findViewById(R.id.fp_common_header_btn_right);
		// Always shown at creation; onResume then hides it when a user is already logged in.
		loginButton.setVisibility(View.VISIBLE);
		loginButton.setBackgroundResource(R.drawable.btn_common_header_selector);
		loginButton.setText(getString(R.string.login));
		loginButton.setOnClickListener(this);

		backButton = (TextView) findViewById(R.id.fp_common_header_btn_left);
		backButton.setVisibility(View.VISIBLE);
		backButton.setText(R.string.back);
		backButton.setBackgroundResource(R.drawable.btn_back_selector);
		backButton.setOnClickListener(this);
		
		// Initialized with the application context rather than the activity.
		AppState.init(getApplicationContext());
	
		DebugLog.log();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Checked on every resume, so returning from LoginActivity after a successful login hides
		// the button.
		loginButton.setVisibility(WalkboxManager.isLoggedIn() ? View.GONE
				: View.VISIBLE);
	}
}

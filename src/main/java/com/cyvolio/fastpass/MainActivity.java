/*
 * Entry screen of the app: it shows a welcome layout, and a handler message then opens either the
 * one-time guide or the main view, while TPService is started on every creation. The main view
 * sends taps to pages of MainFragmentActivity and runs an update check at most once a day, or on
 * demand from the menu. The update dialog view is inflated once and reused, first to ask accept or
 * reject and then to show download progress before the APK is handed to the installer. The back
 * key and the exit menu item lead to a confirmation dialog; confirming stops the services and
 * releases the host and task managers. The handler, the listener classes and the download and
 * check tasks all receive this activity and act through its package-visible fields and final
 * methods.
 */
package com.cyvolio.fastpass;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cyvolio.fastpass.customview.XLPopupWindow;
import com.cyvolio.fastpass.fb.bt.BTManager;
import com.cyvolio.fastpass.fb.host.HostManager;
import com.cyvolio.fastpass.services.TPService;
import com.cyvolio.fastpass.task.FBTaskManager;
import com.cyvolio.fastpass.update.UpdateInfo;
import com.cyvolio.fastpass.utils.PreferenceHelper;
import com.cyvolio.fastpass.utils.UtilAndroid;

import java.io.File;

public class MainActivity extends Activity implements View.OnClickListener {
	private static final String TAG = "MainActivity";

	private TextView titleText;
	private TextView settingButton;

	private RelativeLayout fbBackground;
	private RelativeLayout wbBackground;

	AlertDialog exitDialog;
	private ProgressDialog progressDialog;

	DownloadTask updateTask;

	XLPopupWindow updateDialog;
	RelativeLayout updateDialogView;
	private TextView updateDialogTitle;
	Button updateDialogLeftButton;
	Button updateDialogRightButton;
	ProgressBar updateProgressBar;
	/**
	 * Starts at -1; onBackPressed treats the value 3 as a forced update.
	 */
	int updateState = -1;
	/**
	 * Set to true when the user starts a check from the menu.
	 */
	boolean checkingUpdate = false;

	/**
	 * Static, so it outlives a single activity instance within the process; onDestroy clears it
	 * again.
	 */
	private static boolean sFirstLaunch = false;
	
	/**
	 * Receives message 20124, which is sent from onCreate after the welcome delay.
	 */
	Handler handler = new MainHandler(this);

	/**
	 * The same dialog view serves both the query phase and the download phase; when showLeft is
	 * false the left button is hidden and leftLabel is ignored, which is why startDownload passes
	 * 0.
	 */
	final void showUpdateButtons(int titleId, boolean showLeft, int leftLabel,
			int rightLabel) {
		updateDialogTitle.setText(titleId);
		if (showLeft) {
			updateDialogLeftButton.setVisibility(View.VISIBLE);
			updateDialogLeftButton.setText(leftLabel);
			updateDialogLeftButton
					.setBackgroundResource(R.drawable.btn_common_dialog_blue_selector);
		} else {
			updateDialogLeftButton.setVisibility(View.GONE);
		}
		updateDialogRightButton.setVisibility(View.VISIBLE);
		updateDialogRightButton.setText(rightLabel);
		updateDialogRightButton
				.setBackgroundResource(R.drawable.btn_common_dialog_white_selector);
	}

	final void showGuideOrMainView() {
		UtilAndroid.log(TAG, "showGuideOrMainView");
		// the guide is shown once, then the main view is opened directly
		if (!PreferenceHelper.getBoolean(getApplicationContext(), "fp_already_show_guide", false)) {
			PreferenceHelper.setBoolean(getApplicationContext(), "fp_already_show_guide", true);
			// Request code 9529 is matched in onActivityResult, which builds the main view once
			// the guide closes.
			startActivityForResult(new Intent(this, GuideActivity.class), 9529);
		} else {
			initMainView();
		}
	}

	final void showUpdateDialog(UpdateInfo info) {
		// Closes the spinner that a menu-triggered check left open before the answer is shown.
		dismissProgressDialog();
		// update type 3 asks for a forced update
		boolean force;
		if (3 == info.mtype) {
			force = true;
		} else {
			force = false;
		}
		// A hidden progress bar marks the query phase, and onBackPressed relies on that.
		updateProgressBar.setVisibility(View.GONE);
		showUpdateButtons(force ? R.string.update_force : R.string.update_query,
				true, R.string.update_accept, R.string.update_reject);
		updateDialogLeftButton.setOnClickListener(new UpdateAcceptListener(this, info));
		updateDialogRightButton.setOnClickListener(new UpdateRejectListener(this, force));
		// A new popup is built around the shared dialog view each time it is shown.
		updateDialog = new XLPopupWindow(this, updateDialogView);
		updateDialog.setFocusable(false);
		updateDialog.setOutsideTouchable(false);
		updateDialog.setOnDismissListener(new UpdateDialogDismissListener(this));
		updateDialog.show();
	}

	final void installApk(String path) {
		// ACTION_VIEW with the package-archive MIME type hands the file to the system installer,
		// and FLAG_ACTIVITY_NEW_TASK runs the installer in its own task.
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(new File(path)),
				"application/vnd.android.package-archive");
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);
	}

	final void initMainView() {
		setContentView(R.layout.main);
		settingButton = (TextView) findViewById(R.id.fp_common_header_btn_right);
		settingButton.setVisibility(View.VISIBLE);
		settingButton.setBackgroundResource(R.drawable.btn_setting_selector);
		settingButton.setOnClickListener(this);
		titleText = (TextView) findViewById(R.id.fp_common_header_text_show);
		fbBackground = (RelativeLayout) findViewById(R.id.main_fb_bg);
		fbBackground.setOnClickListener(this);
		wbBackground = (RelativeLayout) findViewById(R.id.main_wb_bg);
		wbBackground.setOnClickListener(this);

		// Inflated here without a parent and kept, so showUpdateDialog and startDownload can reuse
		// the same title, buttons and progress bar.
		updateDialogView = (RelativeLayout) LayoutInflater.from(this).inflate(
				R.layout.update_common_dialog, null);
		updateDialogTitle = (TextView) updateDialogView
				.findViewById(R.id.update_dlg_title);
		updateDialogLeftButton = (Button) updateDialogView
				.findViewById(R.id.update_dlg_btn_l);
		updateDialogRightButton = (Button) updateDialogView
				.findViewById(R.id.update_dlg_btn_r);
		updateProgressBar = (ProgressBar) updateDialogView
				.findViewById(R.id.update_dlg_progress);

		titleText.setText(R.string.app_name);

		// The default of 0 means an install that has never stored a check time always checks on
		// its first main view.
		long last = PreferenceHelper.getLong(getApplicationContext(), "last_update_check_time", 0);
		long cur = System.currentTimeMillis();
		
		String update = "++[update check]period:"+(cur-last);
		UtilAndroid.log(TAG, update);
		
		// check for updates at most once a day
		if(Math.abs(cur-last)>=86400000L){
			checkUpdate();
			// The time is stored when the check starts, not when it succeeds, so a failed check
			// still waits another day.
			PreferenceHelper.setLong(getApplicationContext(), "last_update_check_time", cur);
			UtilAndroid.log(TAG, "update check started");
		}
	}

	final void updateDownloadProgress(int progress) {
		// Progress can still arrive after the dialog has been dismissed, so updates are applied
		// only while it is showing.
		if (updateDialog != null && updateDialog.isShowing()) {
			updateProgressBar.setProgress(progress);
		}
	}

	final void startDownload(UpdateInfo info) {
		updateProgressBar.setVisibility(View.VISIBLE);
		showUpdateButtons(R.string.update_downing, false, 0, R.string.cancel);
		updateDialogRightButton.setOnClickListener(new DownloadCancelListener(this));
		updateDialog = new XLPopupWindow(this, updateDialogView);
		updateDialog.setFocusable(false);
		updateDialog.setOutsideTouchable(false);
		updateDialog.setOnDismissListener(new DownloadDialogDismissListener(this));
		updateDialog.show();
		// The task keeps a reference so the cancel listener can reach the running download.
		updateTask = new DownloadTask(this);
		updateTask.execute(new UpdateInfo[] { info });
	}
	
	private void checkUpdate() {
		CheckUpdateTask update = new CheckUpdateTask(MainActivity.this);
		update.execute();
	}

	final void dismissProgressDialog() {
		// Clearing the reference makes a second call do nothing.
		if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}
	}

	private void showExitDialog() {
		// Built once and reused; it is not cancelable, so the user has to answer yes or no.
		if (exitDialog == null) {
			exitDialog = new AlertDialog.Builder(this)
					.setIcon(android.R.drawable.ic_dialog_alert)
					.setTitle(null)
					.setMessage(R.string.exit_title)
					.setCancelable(false)
					.setPositiveButton(R.string.yes, new ExitConfirmListener(this))
					.setNegativeButton(R.string.no, new ExitCancelListener(this)).create();
		}
		if (!exitDialog.isShowing()) {
			exitDialog.show();
		}
	}

	/**
	 * Static, so it can be called without an activity instance; it stops the Wi-Fi search and the
	 * SSDP server and cancels every task in FBTaskManager.
	 */
	static void releaseResources() {
		HostManager.getInstance().stopWifiSearch();
		HostManager.getInstance().stopSSDPServer(true);
		FBTaskManager.getInstance().cancelAll();
	}

	final void exitApp() {
		stopServices();
		finish();

		releaseResources();
	}

	final void stopServices() {
		Intent intent = new Intent(this, TPService.class);
		// stopService is called only when the service is found running.
		if (UtilAndroid.isServiceRunning(this,
				com.cyvolio.fastpass.services.TPService.class.getName())) {
			UtilAndroid.log(TAG, "stop TPService");
			stopService(intent);
		}
		BTManager.getInstance().stopBTServer();
		// Uses the application context rather than this activity.
		BTManager.getInstance().unRegisterRecevier(FastBoatApplication.getContext());
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		// Any result code leads to the main view, so leaving the guide early still reaches it.
		case 9529:
			UtilAndroid.log(TAG, "guide closed");
			initMainView();
			break;
		}
	}

	@Override
	public void onBackPressed() {
		boolean showExit = true;

		// Back first closes a showing update dialog; it goes on to exit only for a forced update,
		// state 3, whose progress bar is hidden. For example, with state 3 during a download the
		// dialog closes and nothing else happens.
		if (updateDialog != null && updateDialog.isShowing()) {
			updateDialog.dismiss();
			// only a dismissed forced update, not yet downloading, exits the app
			if (updateState != 3 || updateProgressBar.getVisibility() == View.VISIBLE) {
				return;
			}
			showExit = false;
		}

		// Without an update dialog the user is asked before exiting; after a dismissed forced
		// update the app exits without asking.
		if (showExit) {
			showExitDialog();
		} else {
			exitApp();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.fp_common_header_btn_right:
			Intent intent = new Intent();
			intent.setClass(MainActivity.this, MainFragmentActivity.class);
			// All three targets open MainFragmentActivity and differ only in the EXTRA_PAGE value.
			intent.putExtra(MainFragmentActivity.EXTRA_PAGE, MainFragmentActivity.PAGE_SETTING);
			startActivity(intent);
			break;
		case R.id.main_fb_bg:
			startActivity(new Intent(MainActivity.this, MainFragmentActivity.class).putExtra(
					MainFragmentActivity.EXTRA_PAGE, MainFragmentActivity.PAGE_HOME));
			break;
		case R.id.main_wb_bg:
			Intent intent2 = new Intent();
			intent2.setClass(MainActivity.this, MainFragmentActivity.class);
			intent2.putExtra(MainFragmentActivity.EXTRA_PAGE, MainFragmentActivity.PAGE_WALKBOX);
			startActivity(intent2);
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		UtilAndroid.log(TAG, "onCreate");
		super.onCreate(savedInstanceState);

		boolean saveInstance = false;
		// The flag is written by onSaveInstanceState, so a recreated activity skips the welcome
		// screen and builds the main view at once.
		if(savedInstanceState != null){
			saveInstance = savedInstanceState.getBoolean("saveinstance",false);
			String state = "++[mainactivity]save instance state:"+saveInstance;
			UtilAndroid.log(TAG, state);
		}
		 
		if (!saveInstance) {

			setContentView(R.layout.wellcome);
			// Only the first creation in a process waits 2000 ms on the welcome screen; later
			// creations post the message with no delay.
			if(sFirstLaunch){
				handler.sendEmptyMessageDelayed(20124, 0L);
			}else{
				handler.sendEmptyMessageDelayed(20124, 2000L);
				sFirstLaunch = true;
			}

		} else {

			initMainView();
		}

		Intent intent = new Intent(this, TPService.class);
		// Runs on every creation, whether the welcome screen or the main view is shown.
		startService(intent);
		
		PreferenceHelper.init(getApplicationContext());
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Item ids 1, 2 and 3 are the values matched in onOptionsItemSelected.
		menu.add(Menu.NONE, 1, 1,
				this.getString(R.string.update_check));
		menu.add(Menu.NONE, 2, 2,
				this.getString(R.string.setting));
		menu.add(Menu.NONE, 3, 3,
				this.getString(R.string.exit));
		return super.onCreateOptionsMenu(menu);
	}
	@Override
	protected void onDestroy() {
		// Resets the flag, so the next creation shows the welcome screen for the full delay again.
		sFirstLaunch = false;
		UtilAndroid.log(TAG, "onDestroy");
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case 2:
			startActivity(new Intent(MainActivity.this, MainFragmentActivity.class).putExtra(
					MainFragmentActivity.EXTRA_PAGE, MainFragmentActivity.PAGE_SETTING));
			break;
		case 3:
			showExitDialog();
			break;
		case 1:
			// The check runs behind a cancelable spinner, which showUpdateDialog dismisses when an
			// update is offered.
			checkingUpdate = true;
			UtilAndroid.log(TAG, "update check asked");
			String message = this.getString(R.string.check_update);
			dismissProgressDialog();
			progressDialog = new ProgressDialog(this);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressDialog.setProgress(0);
			progressDialog.setMessage(message);
			progressDialog.setCancelable(true);
			progressDialog.show();
			checkUpdate();
			break;
		}
		// Reports every item as handled, including ids not listed above.
		return true;
	}

	@Override
	protected void onPause() {
		UtilAndroid.log(TAG, "onPause");
		super.onPause();
	}

	@Override
	protected void onResume() {
		UtilAndroid.log(TAG, "onResume");
		super.onResume();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Read back in onCreate to tell a recreation from a fresh launch.
		outState.putBoolean("saveinstance", true);

	}
}

/*
 * Photo-backup screen hosted inside WalkboxActivity. It lists the remote "/手机相册" folder and shows
 * local pictures in FEPictureView. decorateItem puts a status icon on each expanded picture,
 * checking the remote listing first, then active upload tasks, then recorded statuses. The header
 * button queues the selected pictures, or all collected photos when none are selected, and asks
 * for confirmation before WalkboxManager uploads them. onResume either starts LoginActivity for
 * result 1280 or builds the views, registers uiHandler with TaskManager and WalkboxManager, syncs
 * the backing-up flag, starts the listing and reloads pictures; onPause unregisters those handlers
 * and releases the picture view.
 */
package com.cyvolio.fastpass.wb.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.cyvolio.fastpass.LoginActivity;
import com.cyvolio.fastpass.R;
import com.cyvolio.fastpass.customview.ConfirmDialog;
import com.cyvolio.fastpass.customview.OnItemCollapseListener;
import com.cyvolio.fastpass.customview.OnItemExpandListener;
import com.cyvolio.fastpass.fe.FEPictureView;
import com.cyvolio.fastpass.fe.ImageOptions;
import com.cyvolio.fastpass.fe.StatusIcon;
import com.cyvolio.fastpass.gallery.Picture;
import com.cyvolio.fastpass.transfer.upload.TaskManager;
import com.cyvolio.fastpass.transfer.upload.UploadFile;
import com.cyvolio.fastpass.transfer.upload.UploadTask;
import com.cyvolio.fastpass.util.ActivityUtils;
import com.cyvolio.fastpass.util.DebugLog;
import com.cyvolio.fastpass.wb.WalkboxManager;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class WBPhotosBackupActivity extends Activity implements
		View.OnClickListener, OnItemCollapseListener, OnItemExpandListener,
		ImageOptions {
	/**
	 * Filled in initViews and combined with the selection count for the header button label.
	 */
	private static String backupLabel = null;
	/**
	 * Static, so it outlives one instance. It is set true when uploads are submitted and resynced
	 * from WalkboxManager.isUploading on each resume; while true, the backup button is disabled.
	 */
	static boolean backingUp = false;

	FEPictureView pictureView;
	// 应用顶部右边按钮
	TextView backupButton;
	/**
	 * Created lazily as an UploadRunnable and posted on uiHandler; uploadTaskPosted keeps it from
	 * being queued twice.
	 */
	Runnable uploadTask;

	// 上传前询问对话框
	ConfirmDialog confirmDialog;
	/**
	 * Created in onResume and dropped in onPause after its pending message 10 is removed.
	 */
	ListMessageHandler messageHandler;

	// Maps path to upload task.
	Map taskByPath = new HashMap();
	// Maps path to Integer(upload status).
	Map statusByPath = new HashMap();
	// List of RemoteFile
	List remoteFiles = new ArrayList();
	// Maps task to ProgressBar.
	Map progressBars = new HashMap();
	// File list temp buffer for batch upload
	List pendingUploads = new ArrayList();

	// 是否初始化完毕
	private boolean viewsReady = false;

	// 列举远程文件失败时，弹出的提示对话框
	ConfirmDialog listErrorDialog = null;

	/**
	 * Reset to false each time the list-error dialog is actually shown.
	 */
	boolean dialogDismissed = false;
	// 是否在使用移动网络备份时警告过
	private boolean mobileWarned = false;

	static void showMainView() {
		WalkboxActivity.getInstance().switchView("wb_main",
				WBMainActivity.class, null);
	}

	void showListErrorDialog() {
		// The dialog is built once and reused; later calls only show it again.
		if (listErrorDialog == null) {
			listErrorDialog = new ConfirmDialog(this);
			listErrorDialog.setTitleText(getResources().getString(
					R.string.filelist_is_null));
			listErrorDialog.setMessageText(null);
			listErrorDialog.setPositiveButton(
					getResources().getString(R.string.get_file_list_again),
					R.drawable.btn_common_dialog_blue_selector,
					new RetryListListener(this));
			listErrorDialog.setNegativeButton(getString(R.string.exit),
					new ListErrorExitListener(this));
			listErrorDialog.setOnDismissListener(new ListErrorDismissListener(
					this));
		}
		// Showing only when not already visible prevents stacking the same dialog, and
		// dialogDismissed is cleared only on a real show.
		if (!listErrorDialog.isShowing()) {
			listErrorDialog.show();
			dialogDismissed = false;
		}
	}

	private void initViews() {
		// Runs once per instance: both onResume and onActivityResult call it, and viewsReady makes
		// the later calls return at once.
		if (viewsReady)
			return;
		setContentView(R.layout.wb_photos_backup);

		TextView titleView = ((TextView) findViewById(R.id.fp_common_header_text_show));
		titleView.setText(getString(R.string.photos_backup));

		TextView backButton = (TextView) findViewById(R.id.fp_common_header_btn_left);
		backButton.setVisibility(View.VISIBLE);
		backButton.setText(R.string.back);
		backButton.setBackgroundResource(R.drawable.btn_back_selector);
		backButton.setOnClickListener(this);

		backupButton = ((TextView) findViewById(R.id.fp_common_header_btn_right));
		backupButton.setVisibility(View.VISIBLE);
		backupButton.setBackgroundResource(R.drawable.btn_common_header_selector);
		backupButton.setOnClickListener(this);
		backupLabel = getString(R.string.backup);
		backupButton.setText(getString(R.string.backup_all));

		pictureView = ((FEPictureView) findViewById(R.id.picture_view));

		pictureView.setViewListener(new PictureViewListener(this));
		pictureView.setViewCallback(new PictureViewCallback(this));
		pictureView.setOnItemCollapseListener((OnItemCollapseListener) this);
		pictureView.setOnItemExpandListener((OnItemExpandListener) this);
		pictureView.setImageOptions((ImageOptions) this);
		viewsReady = true;
	}

	void dismissListErrorDialog() {
		if (listErrorDialog != null && listErrorDialog.isShowing()) {
			listErrorDialog.dismiss();
		}
	}

	final void updateBackupButton() {
		if (backingUp) {
			backupButton.setText(getString(R.string.backuping));
			backupButton.setEnabled(false);
		} else {
			// Example: with 3 pictures selected the label is backupLabel followed by "(3)"; with
			// none it reads backup_all, meaning everything will be backed up. The button is
			// enabled in both cases.
			int count = pictureView.getSelectedPictures().size();
			if (count == 0) {
				backupButton.setText(getString(R.string.backup_all));
				backupButton.setEnabled(true);
			} else {
				backupButton
						.setText(backupLabel + "(" + count + ")");
				backupButton.setEnabled(true);
			}
		}
	}

	/**
	 * Lists files on netdisk.
	 */
	final void startFileListing() {
		// The picture view and backup button are disabled while the listing is in progress.
		pictureView.setEnabled(false);
		backupButton.setEnabled(false);

		// The counter and the remote list are reset first so results from a previous listing do
		// not mix with the new one.
		fileCount = 0;
		remoteFiles.clear();
		ActivityUtils
				.showWaiting(WBPhotosBackupActivity.this, getString(R.string.getting_wb_photos_info));

		WalkboxManager.getInstance();
		// The listing result arrives through FileListCallback, which holds this activity.
		WalkboxManager.listFiles(
				"/手机相册", 0, -1,
				new FileListCallback(this), "NETDISK");
	}

	/**
	 * Warns the user once when on a mobile network.
	 */
	private void warnMobileNetwork() {
		// 未连接WiFi而使用移动网络时，提示一次。
		if (!WalkboxManager.isWifiConnected() && WalkboxManager.isMobileConnected()) {
			// mobileWarned limits the toast to once; onResume clears it, so the warning can appear
			// once per resume.
			if (!mobileWarned) {
				mobileWarned = true;
				String warning = getString(R.string.toast_wb_mobile_network);
				ActivityUtils.showToast(this, warning, 0);
			}
		}
	}

	final void showBackupConfirm() {
		if (confirmDialog == null) {
			confirmDialog = new ConfirmDialog(this);
			confirmDialog.setTitleText(getString(R.string.tips_title));
			confirmDialog.setPositiveButton(getString(R.string.confirm),
					R.drawable.btn_common_dialog_red_selector,
					new BackupConfirmListener(this));
			confirmDialog.setNegativeButton(getString(R.string.cancel),
					new BackupCancelListener(this));
		}
		// An empty pending list means "back up all". Otherwise the count is formatted in; for
		// example, 4 queued files fills upload_confirm with 4.
		if (pendingUploads.size() == 0) {
			confirmDialog.setMessageText(getString(R.string.dlg_backup_all));
		} else {
			confirmDialog.setMessageText(String.format(
					getString(R.string.upload_confirm),
					pendingUploads.size()));
		}
		confirmDialog.show();
	}

	void postUploadTask() {
		// Example: two calls before the task runs post it only once; removeUploadTask clears the
		// flag so it can be posted again.
		if (!uploadTaskPosted) {
			if (uploadTask == null) {
				uploadTask = new UploadRunnable(this);
			}
			uiHandler.postDelayed(uploadTask, 0L);
			uploadTaskPosted = true;
		}
	}

	void removeUploadTask() {
		if (uploadTask != null) {
			uiHandler.removeCallbacks(uploadTask);
			// The flag is reset only when a task object exists, since no post can have happened
			// without one.
			uploadTaskPosted = false;
		}
	}

	// 提交待上传的文件
	void uploadPending() {
		String message = "upload file number : " + pendingUploads.size();
		DebugLog.log();
		// An empty queue submits nothing and leaves backingUp unchanged; otherwise the flag is set
		// and the queue is cleared after submitting.
		if (pendingUploads.size() > 0) {
			backingUp = true;
			WalkboxManager.getInstance().upload(pendingUploads, "NETDISK");
			pendingUploads.clear();
		}
	}

	void dismissConfirmDialog() {
		if (confirmDialog != null) {
			confirmDialog.dismiss();
		}
	}

	/**
	 * Views collapsed.
	 */
	@Override
	public final void onGroupCollapsed(int groupPos) {
		updateBackupButton();
	}

	/**
	 * Puts status icons on an expanded item.
	 * 
	 * @return true - we put status icons on this view
	 */
	@Override
	public final boolean decorateItem(ViewGroup viewSet, Object objExpanded) {
		// compare the local file with the remote disk listing
		synchronized (remoteFiles) {
			// Lookup order is the remote listing, then live upload tasks, then recorded statuses;
			// the first match decides the icon. Remote matching is by name plus equal local file
			// size. A name match with a different size, or a missing local file, falls through to
			// the later checks.
			for (int index = 0; index < remoteFiles.size(); index++) {
				RemoteFile remoteFile = (RemoteFile) remoteFiles.get(index);
				if (((Picture) objExpanded).getName().equals(remoteFile.name)) {
					// fast check the local file. don't check hashsum here.
					String path = ((Picture) objExpanded).getPath();
					File file = new File(path);
					if (file.exists() && file.length() == remoteFile.size) {
						// The same icon code as recorded status 4 below.
						StatusIcon.show(this, viewSet, 1011);
						((Picture) objExpanded).markStatusShown();
						return true;
					}
				}
			}
		}

		// check local upload task list
		UploadTask task = (UploadTask) taskByPath
				.get(((Picture) objExpanded).getPath());
		boolean processed;
		if (task != null) {
			StatusIcon.show(this, viewSet, 1012);
			// Each task gets its progress bar bound only once; later decorations of the same task
			// keep the first bar.
			if (!progressBars.containsKey(task)) {
				// set up a one-time link between the task and its progress bar
				ProgressBar progressBar = (ProgressBar) viewSet
						.findViewById(R.id.progress);
				progressBars.put(task, progressBar);
			}
			((Picture) objExpanded).markStatusShown();
			processed = true;
		} else {
			// check recorded upload status.
			Integer intobj2 = (Integer) statusByPath
					.get(((Picture) objExpanded).getPath());
			if (intobj2 != null) {
				int statusType = intobj2.intValue();
				// Statuses other than 1, 4 and 5 show no icon but still mark the picture and
				// return true.
				switch (statusType) {
				case 1:
					StatusIcon.show(this, viewSet, 1013);
					break;
				case 4:
					StatusIcon.show(this, viewSet, 1011);
					break;
				case 5:
					StatusIcon.show(this, viewSet, 1014);
					break;
				default:
					break;
				}
				((Picture) objExpanded).markStatusShown();
				processed = true;
			} else {
				processed = false;
			}
		}
		return processed;
	}

	/**
	 * Views expanded.
	 */
	@Override
	public final void onGroupExpanded(int groupPos) {
		updateBackupButton();
	}

	/**
	 * Handed to TaskManager and WalkboxManager in onResume and also used to run the posted upload
	 * task.
	 */
	Handler uiHandler = new UiHandler(this);
	int fileCount = 0;
	boolean uploadTaskPosted = false;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		// 1280 is the request code used when onResume starts LoginActivity. Result 2 returns to
		// the main view and result 3 builds the views; onResume runs after this and checks the
		// login state again.
		case 1280:
			if (2 == resultCode) {
				WalkboxActivity.getInstance().switchView(
						"wb_main",
						WBMainActivity.class, null);
			} else if (3 == resultCode) {
				initViews();
			}
			break;
		default:
			break;
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.fp_common_header_btn_left:
			WalkboxActivity.getInstance().switchView(
					"wb_main", WBMainActivity.class,
					null);
			break;
		case R.id.fp_common_header_btn_right:
			if (WalkboxManager.isNetworkAvailable()) {
				// The queue is cleared first so selections from an earlier attempt do not carry
				// over.
				pendingUploads.clear();
				warnMobileNetwork();

				// With nothing selected, CollectPhotosThread gathers the photos on a separate
				// thread behind a waiting dialog. Otherwise each selected picture becomes an
				// UploadFile into "/手机相册" with its local file length. For example, 2 selections
				// make 2 entries, and the confirmation then shows 2.
				if (pictureView.getSelectedPictures().size() == 0) {
					ActivityUtils.showWaiting(WBPhotosBackupActivity.this,
							getString(R.string.getting_backup_photos));
					(new CollectPhotosThread(this)).start();
				} else {
					for (Picture picture : (List<Picture>) pictureView.getSelectedPictures()) {
						File file = new File(picture.getPath());
						UploadFile task = new UploadFile(
								picture.getPath(),
								"/手机相册", picture.getName(),
								file.length());
						pendingUploads.add(task);
					}
					showBackupConfirm();
				}
			} else {
				ActivityUtils.showToast(this, getString(R.string.network_bad),
						0);
			}
			break;
		default:
			break;
		}

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		DebugLog.log();
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void onDestroy() {
		DebugLog.log();
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			WalkboxActivity.getInstance().switchView(
					"wb_main", WBMainActivity.class,
					null);
			// Consumes Back, so Back never finishes this activity; it switches to the main view
			// instead.
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onPause() {
		DebugLog.log();
		// Only done after initViews, since pictureView exists only then.
		if (viewsReady) {
			TaskManager.getInstance().clearHandler();
			WalkboxManager.getInstance().clearHandler();
			messageHandler.removeMessages(10);
			messageHandler = null;
			pictureView.release();
		}

		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		DebugLog.log();
		// When not logged in, views stay unbuilt, so the viewsReady block below is skipped until
		// login succeeds.
		if (!WalkboxManager.isLoggedIn()) {
			// 未登陆 跳转 登陆界面，回调为onActivityResult
			Intent i = new Intent(this, LoginActivity.class);
			i.putExtra("loginforresult", true);
			startActivityForResult(i, 1280);
		} else {
			initViews();
		}
		if (messageHandler == null) {
			messageHandler = new ListMessageHandler(this);
		}
		if (viewsReady) {
			TaskManager.getInstance().setHandler(uiHandler);
			WalkboxManager.getInstance().setHandler(uiHandler);

			// Resyncs the static flag with the manager in case uploads finished or started while
			// this screen was away.
			if (WalkboxManager.getInstance().isUploading()) {
				backingUp = true;
			} else {
				backingUp = false;
			}

			updateBackupButton();

			startFileListing();

			pictureView.reload();

		}
		// Clearing the flag lets the mobile-network warning show again on each resume.
		mobileWarned = false;
		warnMobileNetwork();
	}
}

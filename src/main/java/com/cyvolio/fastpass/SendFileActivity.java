/*
 * Lets the user pick pictures, videos or music and queue them for sending to a peer host. The
 * "file_type" intent extra chooses which browser onResume builds, and an optional "peerid" extra
 * fixes the target host in advance. Send either opens ScanDeviceActivity (request 10) to pick a
 * host, or builds the file list, adds a transfer task and opens TransportDetailActivity. A
 * broadcast receiver and a content observer, registered in onStart and removed in onStop, feed
 * storage and scanner changes into setMediaState; those flags decide whether the next rebuild
 * shows any files.
 */
package com.cyvolio.fastpass;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cyvolio.fastpass.connection.host.Host;
import com.cyvolio.fastpass.connection.host.HostManager;
import com.cyvolio.fastpass.transfer.TransferManager;
import com.cyvolio.fastpass.fe.FEMusicView;
import com.cyvolio.fastpass.fe.FEPictureView;
import com.cyvolio.fastpass.fe.FEVideoView;
import com.cyvolio.fastpass.fe.FileBrowser;
import com.cyvolio.fastpass.util.ActivityUtils;
import com.cyvolio.fastpass.util.DataUtils;
import com.cyvolio.fastpass.util.DebugLog;

import java.util.List;

public class SendFileActivity extends Activity {
	private TextView sendButton;
	private TextView titleView;
	private String fileType;

	private String mediaType;
	private FileBrowser fileView;
	private FrameLayout bodyContainer;
	/**
	 * Null means the next send must go through the scan screen first; startSend clears it after
	 * queuing, so each later send asks for a host again unless a new intent supplies one.
	 */
	private Host targetHost = null;

	/**
	 * While either flag is true, onResume leaves the body empty instead of building a browser;
	 * onStart resets both.
	 */
	boolean scanning = false;
	boolean unmounted = false;
	Handler uiHandler = new Handler();
	BroadcastReceiver mediaReceiver;
	ContentObserver mediaObserver;

	/**
	 * Keeps onStart and onStop paired, so the receiver and observer are never registered or
	 * unregistered twice.
	 */
	private boolean receiverRegistered = false;
	/**
	 * Set in onCreate and onNewIntent; onResume rebuilds the browser only when it is true, then
	 * clears it.
	 */
	private boolean reloadNeeded = true;

	final void startSend() {
		if (targetHost == null) {
			Intent intent = new Intent(this, ScanDeviceActivity.class);
			startActivityForResult(intent, 10);
		} else {
			List selected = fileView.getSelectedFiles();
			// mediaType was set by onResume when the current browser was built, so it always
			// matches the selected files' kind.
			List sendList = DataUtils.buildFileList(selected, mediaType);
			Intent intent = ActivityUtils.createHostIntent(this, TransportDetailActivity.class,
					targetHost);
			// If TransportDetailActivity is already in the task, the activities above it are
			// cleared and that instance is reused instead of stacking a new one.
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			TransferManager.getInstance().addTask(targetHost, sendList, 0);
			startActivity(intent);
			targetHost = null;
		}
	}

	/**
	 * A missing "peerid" leaves targetHost as it was; fileType is always overwritten, even with
	 * null.
	 */
	private void loadTarget(Intent intent) {
		fileType = intent.getStringExtra("file_type");
		String peer_id = intent.getStringExtra("peerid");
		if (peer_id != null) {
			Host host = HostManager.getInstance().findHost(peer_id);
			targetHost = HostManager.getInstance().resolveHost(host);
		}
	}

	// Called by the media receiver when the storage state changes
	static void handleMediaAction(SendFileActivity activity, Intent intent) {
		String action = intent.getAction();
		// A mounted event changes nothing. Unmounted and eject both mark storage unmounted, and
		// scanner start and finish set or clear scanning with unmounted cleared.
		if (!action.equals(Intent.ACTION_MEDIA_MOUNTED)) {
			if (action.equals(Intent.ACTION_MEDIA_UNMOUNTED)) {
				activity.setMediaState(true, false);
			} else if (action.equals(Intent.ACTION_MEDIA_SCANNER_STARTED)) {
				activity.setMediaState(false, true);
			} else if (action.equals(Intent.ACTION_MEDIA_SCANNER_FINISHED)) {
				activity.setMediaState(false, false);
			} else if (action.equals(Intent.ACTION_MEDIA_EJECT)) {
				activity.setMediaState(true, false);
			}
		}
	}

	static void updateScanning(SendFileActivity activity, boolean newScanning) {
		// Also clears unmounted, because setMediaState writes both flags together.
		activity.setMediaState(false, newScanning);
	}

	/**
	 * Writes only when a value differs. It never sets reloadNeeded, so a change shows up only at a
	 * later rebuild.
	 */
	final void setMediaState(boolean newUnmounted, boolean newScanning) {
		if (newUnmounted != unmounted || newScanning != scanning) {
			unmounted = newUnmounted;
			scanning = newScanning;

			if (unmounted) {
			}
		}
	}

	/**
	 * Enables send only when at least one item is selected; runs on every resume and right after a
	 * send.
	 */
	final void updateSendButton() {
		// No view is built yet when the first resume came while scanning or unmounted.
		if (fileView != null && fileView.getSelectedItems().size() > 0) {
			sendButton.setEnabled(true);
		} else {
			sendButton.setEnabled(false);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Matches the request from startSend; the scan screen reports a chosen host with result
		// code 1 and a "peerid" extra.
		if (requestCode == 10 && resultCode == 1 && data != null) {
			Host host = HostManager.getInstance().findHost(data.getStringExtra("peerid"));
			if (host != null) {
				targetHost = HostManager.getInstance().resolveHost(host);
				// targetHost is now set, so startSend takes the queuing branch and then resets
				// targetHost to null.
				startSend();
				fileView.clearSelection();
				updateSendButton();
			} else {
				// A duration of 0 is Toast.LENGTH_SHORT.
				Toast.makeText(
						this,
						getString(R.string.no_host_to_send), 0).show();
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.fb_choose_file);
		// Both are created once per instance but registered only in onStart.
		mediaReceiver = new MediaReceiver(this);
		mediaObserver = new MediaObserver(this, uiHandler);
		reloadNeeded = true;
		// Must run before the first onResume, which reads fileType to choose the browser.
		loadTarget(getIntent());

		titleView = (TextView) findViewById(R.id.fp_common_header_text_show);
		bodyContainer = (FrameLayout) findViewById(R.id.body_view);

		sendButton = (TextView) findViewById(R.id.fp_common_header_btn_right);
		sendButton.setVisibility(View.VISIBLE);
		sendButton.setGravity(Gravity.CENTER);
		sendButton.setBackgroundResource(R.drawable.btn_common_header_selector);
		sendButton.setText(getString(R.string.send));
		sendButton.setOnClickListener(new SendClickListener(this));

		TextView backButton = (TextView) findViewById(R.id.fp_common_header_btn_left);
		backButton.setVisibility(View.VISIBLE);
		backButton.setText(R.string.back);
		backButton.setBackgroundResource(R.drawable.btn_back_selector);
		backButton.setOnClickListener(new BackClickListener(this));

		DebugLog.trace();
	}

	@Override
	protected void onDestroy() {
		// The browser is stopped and released before the activity goes away.
		if (fileView != null) {
			fileView.stopLoading();
			fileView.release();
		}
		super.onDestroy();
		DebugLog.trace();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		setIntent(intent);
		loadTarget(intent);
		// onResume follows a new intent, so the browser is rebuilt for the new file type.
		reloadNeeded = true;
		DebugLog.trace();
	}

	@Override
	protected void onPause() {
		super.onPause();
		DebugLog.trace();
	}

	@Override
	protected void onResume() {
		super.onResume();

		if (reloadNeeded) {
			if (fileView != null) {
				fileView.stopLoading();
				fileView.release();
			}

			// Drops the previous browser's view so only one browser is ever attached to the body.
			if (bodyContainer.getChildCount() > 0)
				bodyContainer.removeAllViews();
			

			// When storage is busy, the body stays empty and reloadNeeded is still cleared below,
			// so no browser appears until the next new intent.
			if (!scanning && !unmounted) {
				// These strings match the extras TransportActivity sends, for example "video"
				// gives FEVideoView with mediaType "VIDEO".
				if (fileType.equals("picture")) {
					fileView = new FEPictureView(this);
					titleView.setText(getString(R.string.my_photos));
					mediaType = "IMAGE";
				} else if (fileType.equals("video")) {
					fileView = new FEVideoView(this);
					titleView.setText(getString(R.string.my_videos));
					mediaType = "VIDEO";
				} else if (fileType.equals("music")) {
					fileView = new FEMusicView(this);
					titleView.setText(getString(R.string.my_music));
					mediaType = "MUSIC";
				}
				
				fileView.setSelectionListener(new SelectionListener(this));
				fileView.setFileOpenListener(new FileOpenListener(this));
				bodyContainer.addView(fileView.getView());
				// Loading starts only after the listeners and view are attached, so selection
				// events reach this activity.
				fileView.load();
			} 
			reloadNeeded = false;
		}

		updateSendButton();
		DebugLog.trace();
	}

	@Override
	protected void onStart() {
		if (!receiverRegistered) {
			receiverRegistered = true;

			IntentFilter filters = new IntentFilter();
			filters.addAction(Intent.ACTION_MEDIA_MOUNTED);
			filters.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
			filters.addAction(Intent.ACTION_MEDIA_SCANNER_STARTED);
			filters.addAction(Intent.ACTION_MEDIA_SCANNER_FINISHED);
			filters.addAction(Intent.ACTION_MEDIA_EJECT);
			// Media broadcasts carry a file: data URI, and a filter with no data scheme would not
			// match them.
			filters.addDataScheme("file");
			registerReceiver(mediaReceiver, filters);

			// true also reports changes to URIs below the external images URI.
			getContentResolver().registerContentObserver(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, true, mediaObserver);
		}

		unmounted = false;
		scanning = false;

		super.onStart();
		DebugLog.trace();
	}

	@Override
	protected void onStop() {
		if (receiverRegistered) {
			receiverRegistered = false;
			unregisterReceiver(mediaReceiver);
			getContentResolver().unregisterContentObserver(mediaObserver);
		}

		super.onStop();
		DebugLog.trace();
	}
}

/*
 * Hub screen showing the local user's avatar and name, a grid of discovered hosts, a Bluetooth
 * switch and buttons that open SendFileActivity for pictures, video or music. Host discovery runs
 * only while the screen is resumed: onResume reads the host list, attaches hostRefreshHandler to
 * HostManager and starts scanning, plus broadcasting on Wi-Fi; onPause detaches the handler and
 * stops both. The Bluetooth button's label and background follow its current state. Returning from
 * the avatar editor (request 10) refreshes the profile.
 */
package com.cyvolio.fastpass;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.cyvolio.fastpass.connection.bluetooth.BluetoothManager;
import com.cyvolio.fastpass.connection.host.HostManager;
import com.cyvolio.fastpass.connection.host.LocalPeer;
import com.cyvolio.fastpass.util.ActivityUtils;
import com.cyvolio.fastpass.util.DebugLog;

import java.io.File;
import java.util.List;

public class TransportActivity extends ServiceActivity implements View.OnClickListener {
	private TextView nameView;

	private GridView hostGrid;
	TextView hostCountView;
	ScrollView scrollView;
	HostAdapter hostAdapter;
	/**
	 * Host list fetched from HostManager on each resume; its size is shown in hostCountView.
	 */
	List hosts;
	private ImageView avatarView;
	Button bluetoothButton;
	private Handler hostRefreshHandler = new HostRefreshHandler(this);
	int pendingCount = 0;

	/**
	 * Does nothing without a current local peer. The avatar changes only when both the avatar file
	 * and the mask decode, otherwise the old image stays; the name is always refreshed.
	 */
	private void refreshProfile() {
		if (LocalPeer.getCurrent() != null) {
			File image = LocalPeer.getCurrent().getAvatarFile();

			if (image != null) {
				Bitmap head_cover = null;
				Bitmap head_real = null;
				head_real = BitmapFactory.decodeFile(image.getPath());
				head_cover = BitmapFactory.decodeResource(getResources(),
						R.drawable.alive_host_avatar_mask);
				if (head_real != null && head_cover != null) {
					Bitmap bm;
					// The mask is passed first and the decoded avatar second.
					bm = ActivityUtils.maskBitmap(head_cover, head_real);
					avatarView.setImageBitmap(bm);
				}
			}
			nameView.setText(LocalPeer.getCurrent().getName());
		}
	}

	/**
	 * Clears the counter and returns the new value, 0, to the caller.
	 */
	static int resetPendingCount(TransportActivity activity) {
		activity.pendingCount = 0;
		return 0;
	}

	@Override
	protected final void onServiceBound() {
	}

	@Override
	protected final void onServiceUnbound() {
	}

	@Override
	protected void onActivityResult(final int requestCode,
			final int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Request 10 comes from the avatar editor; the profile is reloaded whatever the result,
		// and nothing else is checked.
		if (requestCode == 10) {
			refreshProfile();
			return;
		}
		// Any result except RESULT_CANCELED (0) for request 1 shows the discoverable state.
		if (requestCode == 1 && resultCode != 0) {
			bluetoothButton.setBackgroundResource(R.drawable.bt_discoverable);
			bluetoothButton.setText(R.string.transport_bt_discovery);
		}
	}

	@Override
	public void onClick(final View v) {
		switch (v.getId()) {
		case R.id.fp_common_header_btn_left:
			finish();
			break;
		case R.id.fp_common_header_btn_right:
			startActivity(new Intent(this, HistoryRecordActivity.class));
			break;
		case R.id.user_head:
		// Tapping the avatar and the edit button both open the avatar editor for result.
		case R.id.edit_userinfo:
			Intent intent = new Intent(this, AvatarEditActivity.class);
			startActivityForResult(intent, 10);
			break;
		case R.id.bluetooth_switch:
			// Cycles the switch. When discoverable, it stops the server and turns Bluetooth off.
			// When off, it turns it on through a callback. When on but hidden, it starts the
			// server if needed and asks for discoverability.
			if (BluetoothManager.getInstance().isDiscoverable()) {
				bluetoothButton.setBackgroundResource(R.drawable.bt_close);
				BluetoothManager.getInstance().stopServer();
				BluetoothManager.getInstance().disable();
				bluetoothButton.setText(R.string.transport_bt_close);
			} else if (!BluetoothManager.getInstance()
					.isEnabled()) {
				// The "open" look is shown before enabling finishes; BluetoothSwitchCallback
				// receives the outcome.
				bluetoothButton.setBackgroundResource(R.drawable.bt_open);
				bluetoothButton.setText(R.string.transport_bt_open);
				BluetoothManager.getInstance()
						.enable(new BluetoothSwitchCallback(
								this));
			} else {
				// Guards against starting a second server before the discoverability request.
				if (!BluetoothManager.getInstance().serverStarted) {
					BluetoothManager
							.getInstance().startServer();
				}
				BluetoothManager.getInstance().requestDiscoverable(this);
			}
			break;
		case R.id.local_pictrue:
			Intent picIntent = new Intent(this, SendFileActivity.class);
			// The "file_type" values must match the strings SendFileActivity.onResume compares
			// against, or no browser is built.
			picIntent.putExtra("file_type", "picture");
			startActivity(picIntent);
			break;
		case R.id.local_video:
			Intent videoIntent = new Intent(this, SendFileActivity.class);
			videoIntent.putExtra("file_type", "video");
			startActivity(videoIntent);
			break;
		case R.id.local_music:
			Intent musicIntent = new Intent(this, SendFileActivity.class);
			musicIntent.putExtra("file_type", "music");
			startActivity(musicIntent);
			break;
		}
	}

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.transport_view);

		this.avatarView = (ImageView) findViewById(R.id.user_head);
		this.avatarView.setOnClickListener(this);
		this.nameView = (TextView) findViewById(R.id.user_name);
		this.scrollView = (ScrollView) findViewById(R.id.scrollview);

		Button picButton = (Button) findViewById(R.id.local_pictrue);
		Button videoButton = (Button) findViewById(R.id.local_video);
		Button musicButton = (Button) findViewById(R.id.local_music);
		picButton.setOnClickListener(this);
		videoButton.setOnClickListener(this);
		musicButton.setOnClickListener(this);

		TextView rightButton = (TextView) findViewById(R.id.fp_common_header_btn_right);
		rightButton.setOnClickListener(this);
		rightButton.setVisibility(View.VISIBLE);
		rightButton.setBackgroundResource(R.drawable.btn_history_selector);

		TextView backView = (TextView) findViewById(R.id.fp_common_header_btn_left);
		backView.setOnClickListener(this);
		backView.setText(R.string.back);
		backView.setVisibility(View.VISIBLE);
		backView.setBackgroundResource(R.drawable.btn_back_selector);

		TextView headerText = (TextView) findViewById(R.id.fp_common_header_text_show);
		headerText.setText(R.string.transport_title);

		Button editButton = (Button) findViewById(R.id.edit_userinfo);
		editButton.setOnClickListener(this);

		bluetoothButton = (Button) findViewById(R.id.bluetooth_switch);
		bluetoothButton.setOnClickListener(this);
		// Discoverable is tested before enabled so the more specific state sets the initial look.
		if (BluetoothManager.getInstance().isDiscoverable()) {
			bluetoothButton.setBackgroundResource(R.drawable.bt_discoverable);
			bluetoothButton.setText(R.string.transport_bt_discovery);
		} else if (BluetoothManager.getInstance().isEnabled()) {
			bluetoothButton.setBackgroundResource(R.drawable.bt_open);
			bluetoothButton.setText(R.string.transport_bt_open);
		} else {
			bluetoothButton.setBackgroundResource(R.drawable.bt_close);
			bluetoothButton.setText(R.string.transport_bt_close);
		}

		hostGrid = (GridView) findViewById(R.id.alive_host);
		hostCountView = (TextView) findViewById(R.id.host_num);
		hostAdapter = new HostAdapter(this, this);
		hostGrid.setAdapter(hostAdapter);
		hostGrid.setOnItemClickListener(new HostItemClickListener(this));

		// The profile is drawn before HostManager is initialised with this activity.
		refreshProfile();
		HostManager.getInstance().init(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		super.onPause();

		// The handler is detached first, so no refresh messages reach a paused screen while
		// scanning and broadcasting stop.
		HostManager.getInstance().removeHandler();
		HostManager.getInstance().stopScan();
		HostManager.getInstance().stopBroadcast();
	}

	@Override
	protected void onResume() {
		super.onResume();

		hosts = HostManager.getInstance().getHosts();
		hostCountView.setText("(" + hosts.size() + ")");
		HostManager.getInstance().setHandler(hostRefreshHandler);

		// Broadcasting starts only when Wi-Fi is available, while scanning always starts.
		if (DebugLog.isWifiAvailable(this)) {
			HostManager.getInstance().startBroadcast(10);
		}

		HostManager.getInstance().startScan();
		// Redraws the grid from the freshly fetched host list.
		hostAdapter.notifyDataSetChanged();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}
}

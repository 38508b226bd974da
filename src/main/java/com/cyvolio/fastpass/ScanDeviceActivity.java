/*
 * Lists discovered hosts so the user can pick a target to send to. onResume makes scanHandler the
 * HostManager listener, takes the current host list, and either shows the send wizard or starts a
 * scan; a scan stops the running scan, starts discovery when DebugLog.isBluetoothEnabled reports
 * true, and arms a 30-second timeout. Four flags record what a scan has started, so resumeScan can
 * undo exactly that when the user leaves or picks a host. Taps on the dialog and header buttons
 * are posted to scanHandler as messages instead of being handled here. Picking a row returns the
 * host as result code 1 and closes the screen.
 */
package com.cyvolio.fastpass;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.cyvolio.fastpass.core.bluetooth.BluetoothManager;
import com.cyvolio.fastpass.core.host.Host;
import com.cyvolio.fastpass.core.host.HostManager;
import com.cyvolio.fastpass.util.ActivityUtils;
import com.cyvolio.fastpass.util.DebugLog;
import com.cyvolio.fastpass.util.PreferenceUtils;

import java.util.List;

public class ScanDeviceActivity extends Activity implements
        View.OnClickListener, AdapterView.OnItemClickListener {
    @SuppressWarnings("unused")
	private final String TAG = "ScanDeviceActivity";

    /**
     * startScan clears bluetoothScanning and scanFinished, and clears the two ready flags only
     * when it started discovery; resumeScan sets all four back to true.
     */
    boolean bluetoothScanning = true;
    boolean deviceScanReady = true;
    boolean btDiscoverReady = true;
    boolean scanFinished = true;

    private Handler scanHandler = null;

    // variable used for UI control
    private TextView backButton = null;
    private TextView headerText = null;
    private LinearLayout progressFooter = null;
    private LinearLayout progressBg = null;
    TextView progressTips = null;

    Dialog noDeviceDialog = null;
    TextView noDeviceTips = null;
    ImageView noDevicePic = null;
    Button retryButton = null;
    Button bluetoothButton = null;
    Button cancelButton = null;
    ProgressBar openingBtProgress;

    private ListView deviceListView = null;
    DeviceAdapter deviceAdapter = null;
    /**
     * Taken from HostManager on each onResume and indexed by list position in onItemClick.
     */
    List deviceList = null;
    /**
     * Created on first use and reused by later scans; cancelScanTimeout clears it.
     */
    private Runnable scanTimeoutTask = null;

    View wizardView = null;
    private TextView wizardBackButton = null;
    CheckBox wizardCheckBox = null;
    private Button wizardSendButton = null;
    /**
     * Static, so once the wizard is dismissed later openings in the same process skip it;
     * sWizardLoaded makes the stored preference load only once per process.
     */
    static boolean sWizardDismissed = false;
    private static boolean sWizardLoaded = false;

    private void setFooterVisibility(int visibility) {
        if (progressBg != null) {
            progressBg.setVisibility(visibility);
        }
    }

    static void hideButton(Button button) {
        if (button != null) {
            button.setVisibility(View.GONE);
        }
    }

    final void setProgressTips(String text) {
        if (progressTips != null) {
            progressTips.setText(text);
        }
    }

    private void startScan(boolean force) {
        scanFinished = false;
        if (DebugLog.isBluetoothEnabled(this)) {
            // force selects startDiscovery() with no argument, while restartScan and onResume pass
            // false and use startDiscovery(10).
            if (force) {
                HostManager.getInstance().startDiscovery();
            } else {
                HostManager.getInstance().startDiscovery(10);
            }
            deviceScanReady = false;
            btDiscoverReady = false;
        } else {
            deviceScanReady = true;
            btDiscoverReady = true;
        }

        // Runs in both branches, whether or not discovery was started.
        HostManager.getInstance().stopScan();
        bluetoothScanning = false;

        if (scanTimeoutTask == null) {
        	scanTimeoutTask = new ScanTimeoutTask(this);
        }
        // If nothing cancels the task first, it runs after 30 * 1000 ms, 30 seconds.
        scanHandler.postDelayed(scanTimeoutTask, 30 * 1000);
    }

    final void dismissNoDeviceDialog() {
        if (noDeviceDialog != null && noDeviceDialog.isShowing()) {
            noDeviceDialog.dismiss();
        }
        // The field is cleared even when the dialog was not showing, so the next call builds a new
        // one.
        noDeviceDialog = null;
    }

    final void restartScan() {
        startScan(false);
    }

    final void resumeScan() {
        // resetScan is called only when startScan actually started discovery, which is when one of
        // the ready flags is false.
        if (!deviceScanReady || !btDiscoverReady) {
            deviceScanReady = true;
            btDiscoverReady = true;
            HostManager.getInstance().resetScan();
        }

        if (!bluetoothScanning) {
            bluetoothScanning = true;
            // Discovery is resumed only when BluetoothManager still has a discover pending.
            if (BluetoothManager.getInstance().discoverPending) {
                HostManager.getInstance().resumeDiscovery();
            }
        }

        scanFinished = true;
        DebugLog.trace();
    }

    private void cancelScanTimeout() {
        if (scanTimeoutTask != null) {
            scanHandler.removeCallbacks(scanTimeoutTask);
            // Clearing the field makes the next startScan create a new task.
            scanTimeoutTask = null;
        }
    }

    final void retryScan() {
        dismissNoDeviceDialog();
        setFooterVisibility(View.VISIBLE);
        // A retry forces the argument-free startDiscovery call.
        startScan(true);
    }

    final void showBluetoothOpening() {
        // While bluetooth is turning on, the button stays pressed and stops taking clicks, so it
        // cannot be sent a second time.
        bluetoothButton.setClickable(false);
        openingBtProgress.setVisibility(View.VISIBLE);
        bluetoothButton.setPressed(true);
    }

    final void hideBluetoothOpening() {
        bluetoothButton.setClickable(true);
        openingBtProgress.setVisibility(View.GONE);
        bluetoothButton.setPressed(false);
    }

    final void showNoDeviceDialog() {
        setFooterVisibility(View.GONE);
        // The dialog appears only when no host was found; the progress footer is hidden in either
        // case.
        if (deviceList == null || deviceList.size() <= 0) {
            // offer to turn on bluetooth only while it is off
            boolean showBluetooth = !BluetoothManager.getInstance().isEnabled();
            String noDeviceText = getString(R.string.no_device);
            // Closes any earlier dialog first, so at most one is open and the button fields point
            // at the newest one.
            dismissNoDeviceDialog();
            noDeviceDialog = new Dialog(this, R.style.ComfirmView);
            View view = LayoutInflater.from(this).inflate(
                    R.layout.device_not_found, null);
            noDeviceTips = (TextView) view
                    .findViewById(R.id.tv_no_device_tips_show);
            noDeviceTips.setText(noDeviceText);
            noDevicePic = (ImageView) view
                    .findViewById(R.id.iv_no_device_pic_show);
            noDevicePic.setBackgroundResource(R.drawable.cute_pic);
            retryButton = (Button) view.findViewById(R.id.bt_discover_retray);
            bluetoothButton = (Button) view.findViewById(R.id.bt_use_bluetooth);
            cancelButton = (Button) view.findViewById(R.id.bt_discover_cancel);
            openingBtProgress = (ProgressBar) view
                    .findViewById(R.id.opening_bt_progress);
            openingBtProgress.setVisibility(View.GONE);
            retryButton.setVisibility(View.VISIBLE);
            retryButton.setOnClickListener(this);
            if (showBluetooth) {
                bluetoothButton.setVisibility(View.VISIBLE);
                bluetoothButton.setOnClickListener(this);
            } else {
                bluetoothButton.setVisibility(View.GONE);
            }
            cancelButton.setVisibility(View.VISIBLE);
            cancelButton.setOnClickListener(this);
            WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.WRAP_CONTENT);
            noDeviceDialog.setContentView(view, params);
            noDeviceDialog.setOnDismissListener(
                    new NoDeviceDialogDismissListener(this));
            noDeviceDialog.show();
        }
    }

    @Override
    public void onClick(View view) {
        // Views are compared by identity with the latest dialog's buttons; before any dialog
        // exists those fields are null and equals returns false.
        if (view.equals(retryButton)) {
            scanHandler.obtainMessage(20112)
                    .sendToTarget();
        } else if (view.equals(bluetoothButton)) {
            scanHandler.obtainMessage(
                    20113).sendToTarget();
        } else if (view.equals(cancelButton)) {
            scanHandler.obtainMessage(20114)
                    .sendToTarget();
        } else if (view.equals(backButton)) {
            scanHandler.obtainMessage(20115)
                    .sendToTarget();
        } else if (view.getId() == wizardBackButton.getId()) {
            sWizardDismissed = true;
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.discover_view);

        LayoutInflater layoutInflater = null;
        if (!sWizardLoaded) {
        	// Read only on the first creation in the process; after that the static value,
        	// possibly set by the back key, takes precedence.
        	sWizardDismissed = PreferenceUtils.getBoolean(
        			getApplicationContext(), "key_send_wizard");
            sWizardLoaded = true;
        }

        wizardView = (View) findViewById(R.id.wizard_view);
        wizardBackButton = (TextView) findViewById(R.id.btn_wizard_back);
        wizardCheckBox = (CheckBox) findViewById(R.id.wizard_check);
        wizardSendButton = (Button) findViewById(R.id.wizard_send_btn);

        wizardBackButton.setText(R.string.back);
        wizardBackButton.setBackgroundResource(R.drawable.btn_back_selector);
        wizardBackButton.setOnClickListener(this);
        // The check box starts checked each time the screen is created.
        wizardCheckBox.setChecked(true);
        wizardCheckBox.setOnCheckedChangeListener(new WizardCheckListener(this));
        wizardSendButton.setOnClickListener(new WizardSendListener(this));

        backButton = (TextView) findViewById(R.id.fp_common_header_btn_left);
        headerText = (TextView) findViewById(R.id.fp_common_header_text_show);
        deviceListView = (ListView) findViewById(R.id.lv_device_list);
        layoutInflater = LayoutInflater.from(this);
        progressFooter = (LinearLayout) layoutInflater.inflate(
                R.layout.discover_progress, null);
        progressTips = (TextView) progressFooter
                .findViewById(R.id.discover_pb_tips_show);
        progressBg = (LinearLayout) progressFooter
                .findViewById(R.id.discover_pb_bg);

        backButton.setVisibility(View.VISIBLE);
        backButton.setText(R.string.back);
        backButton.setBackgroundResource(R.drawable.btn_back_selector);
        backButton.setOnClickListener(this);
        headerText.setText(getString(R.string.send_file));

        scanHandler = new ScanHandler(this);

        deviceAdapter = new DeviceAdapter(this, this);
        deviceListView.setFooterDividersEnabled(false);
        // The progress footer is added as a non-selectable row, so tapping it does not reach
        // onItemClick.
        deviceListView.addFooterView(progressFooter, null, false);
        deviceListView.setAdapter(deviceAdapter);
        deviceListView.setOnItemClickListener(this);
        deviceListView.setVisibility(View.VISIBLE);

        String discoveringText = getString(R.string.discovering);
        if (progressTips != null) {
            progressTips.setText(discoveringText);
        }

        if (progressBg != null) {
            progressBg.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onItemClick(AdapterView parent, View view, int position, long id) {
        // Stops the timeout and undoes the scan before leaving, so discovery is not left running.
        if (!scanFinished) {
            cancelScanTimeout();
            resumeScan();
        }

        Host host = (Host) deviceList.get(position);
        Intent intent = ActivityUtils.hostToIntent(host);
        // The chosen host goes back to the caller with result code 1.
        setResult(1, intent);
        finish();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result = true;
        // Back marks the wizard dismissed and closes the screen; the event is consumed, and other
        // keys get the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            sWizardDismissed = true;
            finish();
            DebugLog.trace();
        } else
            result = super.onKeyDown(keyCode, event);
        return result;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Leaving the screen closes the dialog, undoes any unfinished scan, and always pauses
        // discovery.
        dismissNoDeviceDialog();
        if (!scanFinished) {
            cancelScanTimeout();
            resumeScan();
        }
        HostManager.getInstance().pauseDiscovery();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Set again on every resume, so HostManager reports to this activity's handler while it is
        // in front.
        HostManager.getInstance().setListener(scanHandler);
        deviceList = HostManager.getInstance().getHosts();
        // While the wizard is showing, no scan starts; the first scan waits until the wizard has
        // been dismissed.
        if (!sWizardDismissed) {
            wizardView.setVisibility(View.VISIBLE);
        } else {
            wizardView.setVisibility(View.GONE);
            startScan(false);
        }
        // The adapter is refreshed because the host list may have been replaced.
        deviceAdapter.notifyDataSetChanged();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }
}

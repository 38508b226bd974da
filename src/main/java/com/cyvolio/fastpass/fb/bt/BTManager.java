/*
 * Wraps the default Bluetooth adapter in a process-wide singleton. It switches the adapter on and
 * off, starts and stops the listening BTService, and runs device discovery. One broadcast receiver
 * handles found-device and adapter-state events. Bonded and newly found devices are posted to the
 * find handler as message 1007, with device type 24 for computers and 0 otherwise. A state change
 * notifies the enable listener and posts 1013; STATE_ON also starts the server and a host search,
 * and STATE_OFF resets the outgoing connection and stops the server.
 */
package com.cyvolio.fastpass.fb.bt;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;

import com.cyvolio.fastpass.fb.host.HostManager;
import com.cyvolio.fastpass.utils.UtilAndroid;

import java.util.Set;

public class BTManager {
	private static final String TAG = "BTManager";
	private static BTManager instance;
	private BluetoothAdapter mAdapter;
	public static final int DISCOVERY_CODE = 1;
	/**
	 * True while the adapter-state filter is registered through listenBTchanged;
	 * mreceiverRegistered tracks the found-device filter separately.
	 */
	private boolean isRegister = false;
	private Handler mfindHandler = null;
	private boolean mreceiverRegistered = false;
	/**
	 * Guards startBTServer and stopBTServer so BTService is started at most once until stopped;
	 * restarts requested by BTHandler only take effect while this is false.
	 */
	public boolean isStartedService = false;
	private BTEnableListener mBTEnableListener;
	public static interface BTEnableListener {
		public void onChanged(int state);	
	}

	private BTManager() {
		mAdapter = BluetoothAdapter.getDefaultAdapter();
	}

	public static BTManager getInstance() {
		if (instance == null) {
			synchronized (TAG) {
				if (instance == null) {
					instance = new BTManager();
				}
			}
		}
		return instance;
	}

	public boolean isStartBTServer() {
		return isStartedService;
	}
	
	public boolean isEnableBT() {
		if (mAdapter != null) {
			return mAdapter.isEnabled();
		}
		return false;
	}
	
	public boolean disableBT() {
		boolean result = false;
		if (mAdapter != null) {
			try {
				result = mAdapter.disable();
				BTConnection.getInstance().reSet();	
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return result;
	}

	public int getState() {
		if (mAdapter != null) {
			return mAdapter.getState();
		}
		return BluetoothAdapter.STATE_OFF;
	}
	
	/**
	 * The result says only whether enabling began. The listener receives later states through the
	 * receiver, which listenBTchanged must have registered. With no adapter the listener is told
	 * STATE_OFF at once.
	 */
	public boolean enableBT(Context ctx, BTEnableListener mBTEnableListener) {
		boolean result = false;
		if (mAdapter != null) {
			this.mBTEnableListener = mBTEnableListener;
			result = mAdapter.enable();
		} else {
			if (mBTEnableListener != null) {
				mBTEnableListener.onChanged(BluetoothAdapter.STATE_OFF);
			}
		}
		return result;
	}

	public void startBTServer() {
		UtilAndroid.log(TAG, "start BTServer");
		if (!isStartedService) {
			isStartedService = true;
			BTService.getInstance().start();
		}
	}

	public void stopBTServer() {
		UtilAndroid.log(TAG, "stop BTServer");
		if (isStartedService) {
			BTService.getInstance().stop();
			isStartedService = false;
		}
	}

	public void setHandler(Handler handler) {
		mfindHandler = handler;
	}

	public void unRegisterRecevier(Context context) {
		try {
			if (isRegister) {
				context.unregisterReceiver(mReceiver);
				isRegister = false;
				mreceiverRegistered = false;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Does nothing if Bluetooth is off or discovery is already registered. Bonded devices are
	 * reported first, then the scan starts; mfindHandler must be set through setHandler before
	 * this.
	 */
	public void startDiscovery(Context context) {
		if (isEnableBT() && !mreceiverRegistered) {
			// Register the BroadcastReceiver
			IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
			
			context.registerReceiver(mReceiver, filter);
			mreceiverRegistered = true;
			Set<BluetoothDevice> pairedDevices = mAdapter.getBondedDevices();
			if (pairedDevices.size() > 0) {
				for (BluetoothDevice device : pairedDevices) {
					int deviceType = 0;
					BluetoothClass bluetoothClass = device.getBluetoothClass();
					if (bluetoothClass != null) {
						int majorDeviceClass =  bluetoothClass.getMajorDeviceClass();
						// The major class is tested with a bitwise AND; a computer gives type 24,
						// and a phone or anything else gives 0.
						if ((majorDeviceClass & BluetoothClass.Device.Major.COMPUTER) != 0) {
							deviceType = 24;
						} else if ((majorDeviceClass & BluetoothClass.Device.Major.PHONE) != 0) {
							deviceType = 0;
						} else {
							deviceType = 0;
						}
					}
					mfindHandler.obtainMessage(1007, deviceType, 0, device).sendToTarget();
				}
			}
			mAdapter.startDiscovery();
		}
	}

	public void makeDiscovery(Activity activity) {
		if(isEnableBT()) {
			// Only when the device is not already discoverable, the user is asked to make it
			// discoverable for 300 seconds; the answer returns to the activity under
			// DISCOVERY_CODE.
			if (mAdapter.getScanMode() != BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE) {
				Intent mIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE);
				mIntent.putExtra(BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, 300);
				activity.startActivityForResult(mIntent, DISCOVERY_CODE);
			}
		}
	}

	public boolean isDiscoverable() {
		return mAdapter != null && mAdapter.getScanMode() == BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE;
	}
	
	public void stopDiscovery(Context context) {
		if (mAdapter != null) {
			mAdapter.cancelDiscovery();
		}
		if (mreceiverRegistered) {
			mreceiverRegistered = false;
			context.unregisterReceiver(mReceiver);
			// That also dropped the BT state filter of the same receiver: put it back.
			if (isRegister) {
				listenBTchanged(context);
			}
		}
	}

	public BluetoothDevice getBluetoothDeviceByMac(String mac) {
		if(mAdapter != null) {
			return mAdapter.getRemoteDevice(mac);
		}
		return null;
	}
	
	/**
	 * The enable listener, the automatic server start and the stop on STATE_OFF all depend on this
	 * registration.
	 */
	public void listenBTchanged(Context context) {
		isRegister = true;
		IntentFilter intent = new IntentFilter(
				BluetoothAdapter.ACTION_STATE_CHANGED);
		context.registerReceiver(mReceiver, intent);
	}

	private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (BluetoothDevice.ACTION_FOUND.equals(action)) {
				BluetoothDevice device = (BluetoothDevice) intent
						.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				// Bonded devices are skipped here because startDiscovery has already reported
				// them.
				if (device.getBondState() != BluetoothDevice.BOND_BONDED) {
					int deviceType = 0;
					BluetoothClass bluetoothClass = intent
							.getParcelableExtra(BluetoothDevice.EXTRA_CLASS);
					if (bluetoothClass != null) {
						int majorDeviceClass = bluetoothClass
								.getMajorDeviceClass();
						if ((majorDeviceClass & BluetoothClass.Device.Major.COMPUTER) != 0) {
							deviceType = 24;
						} else if ((device.getBluetoothClass().getMajorDeviceClass() & BluetoothClass.Device.Major.PHONE) != 0) {
							deviceType = 0;
						}
					}
					mfindHandler.obtainMessage(1007,
							deviceType, 0, device).sendToTarget();
				}
			} else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {

			} else if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
				int state = BluetoothAdapter.STATE_OFF;
				if (mAdapter != null) {
					state = mAdapter.getState();
				} 
				
				if (mBTEnableListener != null) {
					mBTEnableListener.onChanged(state);
				}
				
				if (mfindHandler != null) {
					mfindHandler.obtainMessage(1013).sendToTarget();
				}
				
				// On STATE_ON, the server starts if it is not running and a host search begins.
				if (state == BluetoothAdapter.STATE_ON) {
					
					if(!isStartedService) {
						startBTServer();
					}
					
					// Search BT Devices
					HostManager.getInstance().startBTSearch();
				}
				
				if (state == BluetoothAdapter.STATE_OFF) {
					BTConnection.getInstance().reSet();
					stopBTServer();
				}
			}
		}
	};
}

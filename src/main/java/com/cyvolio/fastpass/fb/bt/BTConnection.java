/*
 * Holds one process-wide cache of an outgoing RFCOMM socket. connect opens a socket to a device on
 * a fixed service UUID and stores it. Later calls return that same socket, whichever device they
 * name, until reSet clears it. closeAllSocket closes and empties a map of sockets while holding
 * the lock that instance creation also uses.
 */
package com.cyvolio.fastpass.fb.bt;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import com.cyvolio.fastpass.utils.UtilAndroid;

import java.io.IOException;
import java.util.HashMap;
import java.util.UUID;

/**
 * Holds the RFCOMM socket used for outgoing Bluetooth connections.
 */
public class BTConnection {
	private static final String TAG = "BTConnection";
	private static BTConnection instance = null;
	private BluetoothSocket mSocket = null; 
	private BluetoothDevice mDevice = null;
	private HashMap<String, BluetoothSocket> socketMap = new HashMap<String, BluetoothSocket>();
	private static final UUID MY_UUID = UUID.fromString("73fed092-c411-49cf-8f72-d0dfae2a4bf3");

	private BTConnection() {

	}

	public static BTConnection getInstance() {
		if (instance == null) {
			synchronized (TAG) {
				if (instance == null) {
					instance = new BTConnection();
				}
			}
		}
		return instance;
	}

	public void closeAllSocket() {
		synchronized (TAG) {
			for (String forid : socketMap.keySet()) {
				BluetoothSocket socket = socketMap.get(forid);
				if (socket != null) {
					try {
						socket.close();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
			socketMap.clear();
		}
	}

	public BluetoothSocket connect(BluetoothDevice device) {
		UtilAndroid.log(TAG, "connecting");
		// A socket is opened only when none is cached, so a call for a second device still returns
		// the first device's socket until reSet runs.
		if (mSocket == null) {
			try {
				mSocket =  device.createRfcommSocketToServiceRecord(MY_UUID);
				mSocket.connect();
			} catch (IOException e) {
				e.printStackTrace();
				// On failure the half-made socket is closed and the cache cleared, so the caller
				// gets null and the next call tries again.
				if (mSocket != null) {
					try {
						mSocket.close();
					} catch (IOException ce) {
						ce.printStackTrace();
					}
				}
				mSocket = null;
			}
		}
	    return mSocket;
	}

	/**
	 * Drops the cached socket without closing it; BTManager calls this from disableBT and when the
	 * adapter reports STATE_OFF.
	 */
	public void reSet() {
		UtilAndroid.log(TAG, "reset connection");
		mSocket = null;
	}
}

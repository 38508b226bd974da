/*
 * Runs a single-connection RFCOMM Bluetooth server. start() opens a listening socket in an
 * AcceptThread, and the first socket it accepts goes to connected(), which closes the listener and
 * hands the socket to a BTHandler. mState is shared between the caller and the accept thread, and
 * reaching STATE_CONNECTED ends the accept loop.
 */
package com.cyvolio.fastpass.fb.bt;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.os.Handler;

import com.cyvolio.fastpass.task.server.SeverTaskManager;
import com.cyvolio.fastpass.utils.UtilAndroid;

import java.io.IOException;
import java.util.UUID;

public class BTService {
	private static final String TAG = "BTServer";

	private static final String NAME = "FastBoat";

	/**
	 * Clients must connect with this same service UUID; NAME is the name published in the service
	 * record.
	 */
	private static final UUID MY_UUID = UUID
			.fromString("73fed092-c411-49cf-8f72-d0dfae2a4bf3");

	private AcceptThread mAcceptThread = null;
	private final BluetoothAdapter mAdapter;

	private BTHandler mBtHandler;

	private static BTService sInstance;
	private Handler mHandler;

	private int mState;
	public static final int STATE_NONE = 0;

	public static final int STATE_LISTEN = 1;
	public static final int STATE_CONNECTING = 2;
	public static final int STATE_CONNECTED = 3;

	public static BTService getInstance() {
		if (sInstance == null) {
			// Locks on the TAG string constant so that only one instance is built when threads
			// race on first use.
			synchronized (TAG) {
				if (sInstance == null)
					sInstance = new BTService();
			}
		}
		return sInstance;
	}

	private BTService() {
		mAdapter = BluetoothAdapter.getDefaultAdapter();
		mState = STATE_NONE;
	}

	private synchronized void setState(int state) {
		UtilAndroid.log(TAG, "setState() " + mState + " -> " + state);
		mState = state;
	}

	public void cancelBTHandler(){
		if(null!=mBtHandler){
			mBtHandler.cancel();
		}
	}
	
	/**
	 * Runs on the accept thread under the service lock. Closing the listener first lets the accept
	 * loop end once the state becomes CONNECTED, and cancelling any earlier BTHandler means only
	 * one connection is served.
	 */
	public synchronized void connected(BluetoothSocket socket, BluetoothDevice device) {
		UtilAndroid.log(TAG, "connected");
		
		if (mAcceptThread != null) {
			mAcceptThread.cancel();
			mAcceptThread = null;
		}

		if (mBtHandler != null) {
			mBtHandler.cancel();
			mBtHandler = null;
		}

		mBtHandler = new BTHandler(socket,null,SeverTaskManager.getInstance());
		mBtHandler.start();
		setState(STATE_CONNECTED);
	}

	/**
	 * True in every state except NONE, including CONNECTED after the listener has closed.
	 */
	public boolean isStartServer() {
		return mState != STATE_NONE;
	}

	public void start() {
		if (mAcceptThread != null) {
			mAcceptThread.cancel();
			mAcceptThread = null;
		}

		if (mBtHandler != null) {
			mBtHandler.cancel();
			mBtHandler = null;
		}
		// State must be LISTEN before the thread runs, or the first accepted socket would be
		// closed as unwanted.
		setState(STATE_LISTEN);
		mAcceptThread = new AcceptThread();
		mAcceptThread.start();
	}

	/**
	 * Only the listener is closed; an active BTHandler keeps running until cancelBTHandler is
	 * called.
	 */
	public void stop() {

		if (mAcceptThread != null) {
			mAcceptThread.cancel();
			mAcceptThread = null;
		}
		setState(STATE_NONE);
	}

	private class AcceptThread extends Thread {
		private final BluetoothServerSocket mmServerSocket;

		public AcceptThread() {
			BluetoothServerSocket tmp = null;
			try {
				// If listening fails, mmServerSocket stays null and run exits at once, still
				// clearing the started flag.
				tmp = mAdapter.listenUsingRfcommWithServiceRecord(NAME,
						MY_UUID);
			} catch (IOException e) {
				UtilAndroid.log(TAG, "listen() failed");
			}
			mmServerSocket = tmp;
		}

		public void run() {
			UtilAndroid.log(TAG, "BEGIN mAcceptThread" + this);
			setName("AcceptThread");

			BluetoothSocket socket = null;

			while (mState != STATE_CONNECTED) {
				try {
					if (mmServerSocket != null) {
						socket = mmServerSocket.accept();
					} else {
						break;
					}
				} catch (IOException e) {
					UtilAndroid.log(TAG, "accept() failed :" + e);
					break;
				}

				if (socket != null) {
					synchronized (BTService.this) {
						// The state is read under the same lock that setState and connected take,
						// so it cannot change between the check and the hand-off.
						switch (mState) {
						case STATE_LISTEN:
						case STATE_CONNECTING:
							connected(socket, socket.getRemoteDevice());
							break;
						case STATE_NONE:
						case STATE_CONNECTED:
							try {
								socket.close();
							} catch (IOException e) {
								UtilAndroid.log(TAG,
										"Could not close unwanted socket" + e);
							}
							break;
						}
					}
				}
			}

			// Reached after a connection, after a failed or closed accept, or when there is no
			// server socket, so the flag is cleared on every exit.
			BTManager.getInstance().isStartedService = false;
			UtilAndroid.log(TAG, "END mAcceptThread");
		}

		public void cancel() {
			UtilAndroid.log(TAG, "cancel " + this);

			if (mmServerSocket != null) {
				try {
					mmServerSocket.close();
				} catch (IOException e) {
					UtilAndroid.log(TAG, "close() of server failed" + e);
				}
			}
		}
	}
}

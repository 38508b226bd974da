/*
 * Callbacks for Bluetooth traffic: one maps a BTRequest to an ATask, and the other handles a
 * command with its stream, response and device.
 */
package com.cyvolio.fastpass.fb.bt;

import android.bluetooth.BluetoothDevice;

import com.cyvolio.fastpass.task.ATask;

import java.io.InputStream;

public interface IFBBtTaskHandler {
	public ATask OnBtEntityRequest(BTRequest request);
	public void OnBtCmdHandle(String content,InputStream in,
			BTResponse response,BTRequest request,BluetoothDevice device);
}

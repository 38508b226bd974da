/*
 * Uploads a local file over a Bluetooth socket to the host found by its MAC address, using
 * HTTP-like framing. run opens the socket through BTConnection and writes a BTRequest header
 * (POST, target, type, full file length, cookie). uploadFile then streams the file in 1024-byte
 * chunks, and readResponseCode reads the reply header and body back. The socket and its streams
 * are fields that run sets, and the helpers use them, so they work only after run has connected.
 * The task succeeds only on a 200 status; cancel closes the socket to unblock run.
 */
package com.cyvolio.fastpass.task.client;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import com.cyvolio.fastpass.fb.bt.BTConnection;
import com.cyvolio.fastpass.fb.bt.BTManager;
import com.cyvolio.fastpass.fb.bt.BTRequest;
import com.cyvolio.fastpass.fb.bt.BTResponse;
import com.cyvolio.fastpass.fb.host.HostInfo;
import com.cyvolio.fastpass.fb.host.ServerInfo;
import com.cyvolio.fastpass.task.ATask;
import com.cyvolio.fastpass.task.TaskInfo;
import com.cyvolio.fastpass.utils.UtilAndroid;
import com.cyvolio.fastpass.utils.Configs;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FBTaskUplaodBT extends ATask {
	
	private final String TAG = "FBBTUploadTask";
	private final HostInfo mHostInfo;
	
	public static final int DOWNLOAD_COMPLETED = 1;
	public static final int DOWNLOAD_FAIL = 2;
	/**
	 * Volatile so the upload loop sees a cancel made on another thread.
	 */
	private volatile boolean mcanceled = false;
	/**
	 * Opened in run and closed by cancel.
	 */
	private BluetoothSocket mSocket;
	private InputStream mInputStream;
	private OutputStream mOutputStream;
	
	
	public FBTaskUplaodBT(TaskInfo taskInfo, HostInfo hostInfo) {
		super(taskInfo);
		this.mHostInfo = hostInfo;
	}
	
	
	/**
	 * Reads one byte at a time so nothing past the reply is consumed. The header ends at the first
	 * "\r\n\r\n". If the header gives Content-Length 2, exactly two more bytes are read as the
	 * body; a length of 0 reads no body. End of stream stops either loop early. Any IOException
	 * returns null.
	 */
	private BTResponse readResponseCode() {
		BTResponse response = null;
		byte[] b = new byte[1];
		try {
			StringBuffer headerBuffer = new StringBuffer();
			while (mInputStream.read(b) != -1) {
				headerBuffer.append(new String(b));
				String header = headerBuffer.toString();
				if (header.endsWith("\r\n\r\n")) {
			        break;
			    }
			}
			response = BTResponse.parser(headerBuffer.toString());
			long length = response.getContentLength();
			if (length != 0) {
				int totalRead = 0;
				StringBuffer bodyBuffer = new StringBuffer();
				int numRead  = 0;
				while ((numRead = mInputStream.read(b)) != -1) {
					totalRead += numRead;
					bodyBuffer.append(new String(b));
					if (totalRead >= length) {
						break;
					}
				}
				response.setContentBody(bodyBuffer.toString());
			}
			
		} catch (IOException e) {
			e.printStackTrace();
			response = null;
		}
		return response;
	}
	
	/**
	 * Sends the whole file from its start, with no skip. It returns true only if end of file was
	 * reached without a cancel and the flush succeeded. An exception is logged and gives false.
	 */
	private boolean uploadFile(File file) {
		boolean result = false;
		InputStream is = null;
		try {
	         byte[] bytes = new byte[1024];  
	            int len = 0;
	            is = new FileInputStream(file);
	            
	            while (!mcanceled) {
	            	if ((len = is.read(bytes)) == -1) {
	            		break;
	            	}
	            	mOutputStream.write(bytes, 0, len);
	            	mTaskInfo.mtransferredSize += len;
	    			mTaskInfo.calcProgress();
	            }
			mOutputStream.flush();
			result = !mcanceled;
		} catch (Exception e) {
			UtilAndroid.loge(TAG, "uploadFile Exception:" + e.getMessage());
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return result;
	}
	
	/**
	 * An IOException here is only printed, so a failed header write shows up when uploadFile
	 * writes next.
	 */
	private void write(byte[] bytes) {
		try {
			mOutputStream.write(bytes);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public void cancel() {
		// Closing the socket makes a blocking read or write in run throw. That lands in run's
		// catch, which marks the task FAILED.
		mcanceled = true;
		if (mSocket != null) {
			try {
				mSocket.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void run() {
		this.updateStatus(TaskInfo.RUNNING, Configs.ERROR_NONE);
		// A task cancelled before it starts ends as FAILED with ERROR_IOEXCEPTION.
		if (mcanceled) {
			this.updateStatus(TaskInfo.FAILED, Configs.ERROR_IOEXCEPTION);
			return;
		}
		UtilAndroid.log(TAG, "start task id:" + mTaskInfo.mid + " +mfilePath" + mTaskInfo.mfileLocPath);
		// connect target device.
		String mac = mHostInfo.getBtAddress();
		BluetoothDevice device = BTManager.getInstance().getBluetoothDeviceByMac(mac);
		mSocket = BTConnection.getInstance().connect(device);
		// A failed connection fails the task, so the queue moves on.
		if (mSocket == null) {
			this.updateStatus(TaskInfo.FAILED, Configs.ERROR_IOEXCEPTION);
		    return;
		}
		try {
			mInputStream = mSocket.getInputStream();
			mOutputStream = mSocket.getOutputStream();
		
			BTRequest request = new BTRequest();
			request.setMethod("POST");
			File file = new File(mTaskInfo.mfileLocPath);
			String target = mTaskInfo.mfileUrl;
			if (file.exists()) {
				mTaskInfo.mfileSize = file.length();
				request.setTarget(target);
				request.setContentType("application/octet-stream");
				// Always the full file size, since this upload does not resume.
				request.setContentLength(file.length() + "");
				request.setCookie(ServerInfo.getInstance().getCookiesString());
				write(request.toString().getBytes());
				if (!uploadFile(file)) {
					this.updateStatus(TaskInfo.FAILED, Configs.ERROR_IOEXCEPTION);
				} else {		// wait for the response.
					BTResponse response = readResponseCode();
					// If readResponseCode returned null, this call throws, and the catch below
					// marks the task failed.
					if (response.getStatusCode() == 200) {
						this.updateStatus(TaskInfo.SUCCESS, Configs.ERROR_NONE);
					} else {
						this.updateStatus(TaskInfo.FAILED, Configs.ERROR_IOEXCEPTION);
					}
				}
			} else {
				this.updateStatus(TaskInfo.FAILED, Configs.ERROR_NOT_FOUND);
			}
		} catch (Exception e) {
			// Any exception resets the shared BTConnection singleton before the task is failed.
			BTConnection.getInstance().reSet();
			this.updateStatus(TaskInfo.FAILED, Configs.ERROR_IOEXCEPTION);
		}
	}
}

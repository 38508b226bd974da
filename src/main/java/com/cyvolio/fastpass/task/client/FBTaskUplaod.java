/*
 * Uploads a local file to the host over HTTP as a raw octet-stream POST, with resume and cancel.
 * run sends the file at mfileLocPath to the host's URL prefix plus mfileUrl. If setmPassedSize was
 * called beforehand, it first skips that many bytes and declares only the rest as the body length.
 * The file is streamed in 1024-byte chunks, and mTaskInfo's progress is updated after each one.
 * cancel, called from another thread, sets a flag that the copy loop checks. The final status
 * follows the HTTP code: 200 gives SUCCESS, any other code or exception gives FAILED, and a cancel
 * before run gives DELETED.
 */
package com.cyvolio.fastpass.task.client;

import com.cyvolio.fastpass.fb.host.HostInfo;
import com.cyvolio.fastpass.fb.host.ServerInfo;
import com.cyvolio.fastpass.task.ATask;
import com.cyvolio.fastpass.task.TaskInfo;
import com.cyvolio.fastpass.utils.UtilAndroid;
import com.cyvolio.fastpass.utils.Configs;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;

/**
 * Upload local file to target server.
 * 
 */
public class FBTaskUplaod extends ATask {
	private static final String TAG          = "FBTaskUplaod";

	private final HostInfo mHostInfo;
	/**
	 * Volatile so the copy loop in run sees a cancel made on another thread.
	 */
	private volatile boolean mcanceled       = false;
	/**
	 * Set when run starts and cleared only after a 200 reply; cancel changes the status only while
	 * it is true.
	 */
	private boolean        isRunning         = false;
	/**
	 * Resume offset: the number of bytes to skip at the start of the file. Only setmPassedSize
	 * sets it.
	 */
	private long           mPassedSize       = 0;

	public FBTaskUplaod(TaskInfo taskInfo, HostInfo hostInfo) {
		super(taskInfo);
		this.mHostInfo = hostInfo;
	}
	
	@Override
	public void cancel() {
		// The flag is set first so the loop stops before its next read. A task already SUCCESS or
		// FAILED keeps its status.
		mcanceled = true;
		if( isRunning ){
    		if (getTaskInfo().mstatus != TaskInfo.FAILED 
    				&& getTaskInfo().mstatus != TaskInfo.SUCCESS) {
    			UtilAndroid.loge(TAG, "cancel this task !! taskId="+ mTaskInfo.mid);
    			
    			updateStatus(TaskInfo.FAILED, Configs.ERROR_CANCEL);
    		}

    		Thread.interrupted();
    	}
	}

	public long getmPassedSize() {
		return mPassedSize;
	}
	
	@Override
	public void run() {
		InputStream is = null;		// for close file.
		OutputStream ds = null;
		HttpURLConnection conn = null;
		isRunning = true;
		updateStatus(TaskInfo.RUNNING, Configs.ERROR_NONE);
		
		if (!mcanceled) {
			UtilAndroid.log(TAG, "start task id:" + mTaskInfo.mid + " +mfilePath" + mTaskInfo.mfileLocPath);
			try {
				mPassedSize = getmPassedSize();
				File f = new File(mTaskInfo.mfileLocPath);
				
				// create connection.
				StringBuilder buff = new StringBuilder();
				buff.append(mHostInfo.getUrlPrefix());
				buff.append(mTaskInfo.mfileUrl);
				
				URL url = new URL(buff.toString());
				conn = (HttpURLConnection) url.openConnection(); 
				conn.setDoInput(true);  
				conn.setDoOutput(true);
				conn.setUseCaches(false);
				conn.setRequestMethod("POST");
				conn.setConnectTimeout(30000);
				conn.setReadTimeout(30000); 
				// The Authorization header is sent only when the host requires it.
				if (mHostInfo.getNeedAuth()) {
					conn.setRequestProperty("Authorization", mHostInfo.getAuthCode());
				}
				conn.setRequestProperty("User-Agent", "Mozilla/4.0");
				conn.setRequestProperty("Host", url.getPort() == -1 ? url.getHost() : url.getHost() + ":" + url.getPort());
				conn.setRequestProperty("Connection", "Keep-Alive");
				conn.setRequestProperty("Content-Type", "application/octet-stream");
				conn.setRequestProperty("Cookie", ServerInfo.getInstance().getCookiesString());
				
				if (f.exists()) {
					mTaskInfo.mfileSize = f.length();
					// Worked example: a 10,000-byte file with mPassedSize 4,000 declares 6,000
					// bytes, and the first 4,000 are skipped.
					if (mPassedSize > 0) {
						conn.setFixedLengthStreamingMode((int)(f.length() - mPassedSize));
						conn.setRequestProperty("Content-Length", String.valueOf(f.length() - mPassedSize));
					} else {
						conn.setFixedLengthStreamingMode((int)f.length());
						conn.setRequestProperty("Content-Length", String.valueOf(f.length()));
					}
					
					ds = new DataOutputStream(conn.getOutputStream());  
					is = new FileInputStream(f);
					
		            byte[] bytes = new byte[1024];  
		            int len = 0;
		            // Progress starts at the offset, so bytes already uploaded count toward it.
		            mTaskInfo.mtransferredSize = mPassedSize;
		            UtilAndroid.log(TAG, "skipByte=="+ is.skip(mPassedSize));
		            
		            // The cancel flag is checked before each read; a read of -1 (end of file) ends
		            // the loop normally.
		            while (!mcanceled) {
		            	if ((len = is.read(bytes)) == -1) {
		            		break;
		            	}
		            	
		            	ds.write(bytes, 0, len);  
		            	mTaskInfo.mtransferredSize += len;
		    			mTaskInfo.calcProgress();
		            }
		            ds.flush();  
		            ds.close();
		            
		            UtilAndroid.loge(TAG, "file send finish! taskId="+ mTaskInfo.mid);
				} else {
					UtilAndroid.loge(TAG, "file not exist! taskId="+ mTaskInfo.mid);
					updateStatus(TaskInfo.FAILED, Configs.ERROR_NOT_FOUND);
					// The return still passes through finally, which disconnects the connection.
					return;
				}
				
				// Blocks until the server replies to the finished body, for at most the 30 s read
				// timeout.
				int code = conn.getResponseCode();
				UtilAndroid.log(TAG, "responeCode:"+ code);
				
				if (code == 200) {
					UtilAndroid.log(TAG, "successed taskId="+ mTaskInfo.mid);
					updateStatus(TaskInfo.SUCCESS, Configs.ERROR_NONE);
					isRunning = false;
				} else {
					UtilAndroid.log(TAG, "failed taskId="+ mTaskInfo.mid +" responseCode="+ code);
					updateStatus(TaskInfo.FAILED, Configs.ERROR_IOEXCEPTION);
				}
			} catch (SocketTimeoutException e) {
				UtilAndroid.log(TAG, "failed taskId="+ mTaskInfo.mid +" SocketTimeoutException:"+ e.getMessage());
				updateStatus(TaskInfo.FAILED, Configs.ERROR_TIMEOUT);
			} catch (Exception e) {
				UtilAndroid.log(TAG, "failed taskId="+ mTaskInfo.mid + " exception:" + e.getMessage());
				updateStatus(TaskInfo.FAILED, Configs.ERROR_IOEXCEPTION);
			} finally {
				// All closes share one try, so a failing close skips the ones after it.
				try {
					if(is != null) {
						is.close();
					}
					if (conn != null) {
						conn.disconnect();
					}
					if (ds != null) {
						ds.close();
					}
				} catch (IOException e) {
					UtilAndroid.log(TAG, "close steam exception:"+ e.getMessage());
				}
			}
		} else {
			// A task cancelled before it starts ends as DELETED, not FAILED.
			UtilAndroid.loge(TAG, "cancel this task !! taskId="+ mTaskInfo.mid);
			updateStatus(TaskInfo.DELETED, Configs.ERROR_CANCEL);
		}
	}
	
	/**
	 * Must be called before run for the upload to resume from this offset.
	 */
	public void setmPassedSize(long mPassedSize) {
		this.mPassedSize = mPassedSize;
	}

}

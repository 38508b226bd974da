/*
 * Uploads one local file to the task's URL as the raw body of a single HTTP POST and reports
 * progress and outcome through updateStatus, inherited from ATask. run does the whole transfer on
 * the calling thread. It marks the task running and opens the connection. It then sends the file
 * in 1 KB pieces while advancing the task's transferred size, and finally maps the response code
 * to success or failure. cancel may be called from another thread: it sets a volatile flag, which
 * run checks before connecting and between chunks, and it reports the task deleted itself.
 */
package com.cyvolio.fastpass.task.wb;

import com.cyvolio.fastpass.task.ATask;
import com.cyvolio.fastpass.utils.UtilAndroid;
import com.cyvolio.fastpass.wb.WalkBox;
import com.cyvolio.fastpass.wb.user.UserInfo;
import com.cyvolio.fastpass.task.TaskInfo;
import com.cyvolio.fastpass.utils.Configs;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

public class WBUploadTask extends ATask {
	/**
	 * The same object as the base class's mTaskInfo, kept as its subtype so the transaction and
	 * node IDs can be read for the cookie.
	 */
	private WBTaskInfo mWbTaskInfo = null;
	private static final String TAG = "WBUploadTask";
	public WBUploadTask(WBTaskInfo taskInfo) {
		super(taskInfo);
		mWbTaskInfo = taskInfo;
	}

	/**
	 * volatile so that a cancel from another thread is seen by the write loop without locking;
	 * nothing resets it, so a cancelled task stays cancelled.
	 */
	private volatile boolean mcanceled = false;

	@Override
	public void cancel() {
		mcanceled = true;
		UtilAndroid.log(TAG, "failed taskId="+ mTaskInfo.mid +" cancel!");
		updateStatus(TaskInfo.DELETED, Configs.ERROR_CANCEL);
	}

	@Override
	public void run() {
		
		updateStatus(TaskInfo.RUNNING, Configs.ERROR_NONE);
		 DataOutputStream dos = null;
	        FileInputStream fis = null;
	        HttpURLConnection conn = null;
	        // Checked before any network work, so a task cancelled while queued never opens a
	        // connection.
	        if(mcanceled) {
	        	UtilAndroid.loge(TAG,"task is canceled! taskId="+ mTaskInfo.mid);
	        	updateStatus(TaskInfo.DELETED, Configs.ERROR_CANCEL);
	        	return;
	        }
	        try {
	        	File file = new File(mTaskInfo.mfileLocPath);
	        	URL url = new URL(mTaskInfo.mfileUrl);
	        	
	            conn = (HttpURLConnection) url.openConnection();
	            conn.setDoInput(true);
	            conn.setDoOutput(true);
	            conn.setUseCaches(false);
	            conn.setRequestMethod("POST");
	            conn.setConnectTimeout(30000);
	            conn.setReadTimeout(30000);
	            conn.setRequestProperty("User-Agent","Mozilla/4.0");
	            conn.setRequestProperty("Connection", "Keep-Alive");
	            conn.setRequestProperty("Content-Type", "application/octet-stream");
	            // No request has been sent yet, so returning here reports not-found without
	            // network traffic; the finally block still disconnects.
	            if(!file.exists()) {
	            	UtilAndroid.loge(TAG,"file not exist! taskId="+ mTaskInfo.mid);
		        	updateStatus(TaskInfo.FAILED, Configs.ERROR_NOT_FOUND);
		        	return;
	            }
	            // Fixed-length mode streams the body instead of buffering it in memory, and the
	            // bytes written must equal this length; a 5000-byte file goes out as four
	            // 1024-byte writes and one of 904.
	            conn.setFixedLengthStreamingMode((int)file.length());
	            conn.setRequestProperty("Content-Length", file.length()+"");
	            
	           
	            // Session details travel in the Cookie header because the body carries only file
	            // bytes; the file is sent as a single chunk, so filesize and chunksize match and
	            // chunkseq is 0.
	            UserInfo userInfo = WalkBox.getUserInfo();
	            StringBuilder builder = new StringBuilder();
	            builder.append("xdriveid=").append(userInfo.mXDriveID);
	            builder.append("; clientsession=").append(userInfo.mSessionID);
	            builder.append("; jumpkey=").append(userInfo.mJumpKey);
	            builder.append("; sessionid=").append(userInfo.mSessionID);
	            builder.append("; userid=").append(userInfo.mUserID);
	            builder.append("; peerid=");
	            builder.append("; transactionid=").append(mWbTaskInfo.mTransactionID);
	            builder.append("; nodeid=").append(mWbTaskInfo.mNodeid);
	            builder.append("; encrypttype=").append(0);
	            builder.append("; iscompress=").append(0);
	            builder.append("; filesize=").append(file.length());
	            builder.append("; chunksize=").append(file.length());
	            builder.append("; chunkseq=").append(0);
	            conn.setRequestProperty("Cookie", builder.toString());
	          
	            dos = new DataOutputStream(conn.getOutputStream());
	            fis = new FileInputStream(file);
	            byte[] buffer = new byte[1024];
	            int n = 0;
	            // The flag is tested before each read, so a cancel stops the upload after at most
	            // one more 1 KB write.
	            while (!mcanceled && (n = fis.read(buffer)) != -1) {
	                dos.write(buffer, 0, n);
	                mTaskInfo.mtransferredSize += n;
	                mTaskInfo.calcProgress();
	            }
	            // After a cancel the body is left short of its declared length, and returning here
	            // skips reading any response.
	            if(mcanceled) {
	            	UtilAndroid.loge(TAG,"task is canceled! taskId="+ mTaskInfo.mid);
		        	updateStatus(TaskInfo.DELETED, Configs.ERROR_CANCEL);
		        	return;
	            }
	            dos.flush();
	            UtilAndroid.loge(TAG,"upload file finish! taskId="+ mTaskInfo.mid);
	            UtilAndroid.loge(TAG,"file send finish! taskId="+ mTaskInfo.mid);
	            // getResponseCode completes the request and waits for the server; only 200 counts
	            // as success, and any other code gets the same error code as an exception.
	            int res = conn.getResponseCode();
	            if(res == 200) {
	            	UtilAndroid.log(TAG, "successed taskId="+ mTaskInfo.mid);
	            	updateStatus(TaskInfo.SUCCESS, Configs.ERROR_NONE);
	            } else {
	            	UtilAndroid.log(TAG, "failed taskId="+ mTaskInfo.mid +" responseCode="+res);
	            	updateStatus(TaskInfo.FAILED, Configs.ERROR_IOEXCEPTION);
	            }
	        } catch (Exception e) { 
	        	// Any exception, such as a malformed URL or a 30-second connect or read timeout,
	        	// ends as FAILED with the I/O error code.
	        	UtilAndroid.log(TAG, "failed taskId="+ mTaskInfo.mid +" exception:"+e.getMessage());
	        	updateStatus(TaskInfo.FAILED, Configs.ERROR_IOEXCEPTION);
			} 
	        finally {
				try {
					if (fis != null){
						fis.close();
					}
					if (conn != null) {
						conn.disconnect();
					}
					if (dos != null) {
						dos.close();
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
	        }
	}
}

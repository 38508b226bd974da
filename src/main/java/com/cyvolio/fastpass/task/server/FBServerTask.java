/*
 * Downloads one file over HTTP GET to a free local path and records the byte count and progress in
 * mTaskInfo. The task status is set to RUNNING first and then ends as SUCCESS, FAILED or DELETED.
 * cancel() may be called from another thread: it sets a flag that the copy loop checks before each
 * read. run() starts the download only when the file source is not 0.
 */
package com.cyvolio.fastpass.task.server;

import com.cyvolio.fastpass.task.ATask;
import com.cyvolio.fastpass.task.FBTaskInfo;
import com.cyvolio.fastpass.utils.Util;
import com.cyvolio.fastpass.utils.UtilAndroid;
import com.cyvolio.fastpass.wb.WalkBox;
import com.cyvolio.fastpass.task.TaskInfo;
import com.cyvolio.fastpass.utils.Configs;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;

/**
 * 后台处理下载任务
 */
public class FBServerTask extends ATask {

	private static String TAG = "FBServerTask";
	
	private final FBTaskInfo mfbInfo;
	/**
	 * This is volatile so that a cancel() called from another thread is seen by the copy loop in
	 * downloadFile.
	 */
	private volatile boolean mcanceled = false;

	public FBServerTask(FBTaskInfo fbInfo) {
		super(fbInfo);
		mfbInfo = fbInfo;
	}

	@Override
	public void cancel() {
		mcanceled = true;
	}

	/**
	 * 执行下载任务
	 */
	public void downloadFile() {
		UtilAndroid.log(WalkBox.TESTTAG, "downloadFile");
		updateStatus(TaskInfo.RUNNING, Configs.ERROR_NONE);
		HttpURLConnection conn = null;
		InputStream is = null;
		OutputStream os = null;
		String newFileName = null;
		try {
			URL url = new URL(mfbInfo.mfileUrl);
			conn = (HttpURLConnection) url.openConnection();
			conn.setRequestProperty("User-Agent", "Mozilla/4.0");
			conn.setRequestProperty("Connection", "Keep-Alive");
			conn.setRequestProperty("Accept", "");
			conn.setRequestProperty("Host", url.getHost());
			conn.setRequestMethod("GET");
			// Both limits are 30 s. A read that stalls longer ends up in the
			// SocketTimeoutException branch.
			conn.setReadTimeout(30 * 1000);// 设置读取超时
			conn.setConnectTimeout(30 * 1000);// 设置超时
			conn.setUseCaches(false);
			conn.setDoOutput(false);// 设置是否从HttpUrlConnection输出
			is = conn.getInputStream();
			// This is -1 when the server sends no length, and that value is stored as mfileSize.
			int fileLength = conn.getContentLength();
			mTaskInfo.mfileSize = fileLength;
			// Data is written to the name returned here, which can differ from mfileLocPath.
			newFileName = Util.getValidNewFileName(mfbInfo.mfileLocPath);
			// 开始下载
			File f = new File(newFileName);
			File parent = f.getParentFile();
			if (!parent.exists()) {
				parent.mkdirs();
			}
			f.createNewFile();
			os = new FileOutputStream(f);
			byte[] b = new byte[4096];
			int bytes = 0;
			// The cancel flag is checked before each read, so cancelling takes effect at the next
			// chunk of up to 4096 bytes.
			while ((!mcanceled) && ((bytes = is.read(b)) != -1)) {
				// 每次读取前判断是否已取消
					os.write(b, 0, bytes);
					mTaskInfo.mtransferredSize += bytes;
					mTaskInfo.calcProgress();
			}
			os.flush();
			if (mcanceled) {
				// A cancel that arrives after every byte has been received still counts as
				// success. For example, with mfileSize 8192 and 8192 bytes transferred, the status
				// is SUCCESS. With a length of -1 the sizes never match, so a cancel always ends
				// as DELETED.
				if (mTaskInfo.mtransferredSize != mTaskInfo.mfileSize) {
					updateStatus(TaskInfo.DELETED, Configs.ERROR_CANCEL);
					return;
				}
			}
			updateStatus(TaskInfo.SUCCESS, Configs.ERROR_NONE);
			// Sends a media scan broadcast for the finished file.
			UtilAndroid.sendScanFileBroadcast(newFileName);
		} catch (SocketTimeoutException e) {
			UtilAndroid.log(TAG, "SocketTimeoutException: " + e.getMessage());
			e.printStackTrace();
			updateStatus(TaskInfo.FAILED, Configs.ERROR_TIMEOUT);
			// On a timeout, the broadcast names the partly written file, or mfileLocPath if no
			// name had been chosen yet.
			UtilAndroid.sendScanFileBroadcast(newFileName != null ? newFileName : mTaskInfo.mfileLocPath);
		} catch (Exception e) {
			UtilAndroid.log(TAG, "Exception： " + e.getMessage());
			e.printStackTrace();
			// All other errors, including a bad URL or an HTTP error status thrown by
			// getInputStream, are reported as ERROR_IOEXCEPTION.
			updateStatus(TaskInfo.FAILED, Configs.ERROR_IOEXCEPTION);
		} finally {
			try {
				if (is != null) {
					is.close();
				}
				if (conn != null) {
					conn.disconnect();
				}
				if (os != null) {
					os.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	public FBTaskInfo getFBTaskInfo() {
		return mfbInfo;
	}

	@Override
	public void run() {
		// When the file source is 0, the task does nothing and its status is left unchanged.
		if(mfbInfo.mhsInfo.fileSource != 0) {
			downloadFile();
		}	
	}

}

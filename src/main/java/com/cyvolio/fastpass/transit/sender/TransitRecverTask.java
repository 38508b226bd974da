/*
 * Downloads one file over HTTP GET into a local path, reporting through the shared TransitTaskInfo
 * and the Handler registered in the constructor. run first posts status 2, then streams the
 * response body into the file in 4096-byte chunks. After each chunk it adds the byte count to
 * mtransferredSize and recalculates progress. The final status is 4 when the byte count matches
 * the reported length or no length was sent, 6 with ERROR_CANCEL when fewer bytes arrived, and 5
 * with ERROR_IOEXCEPTION on any exception.
 */
package com.cyvolio.fastpass.transit.sender;

import android.os.Handler;

import com.cyvolio.fastpass.task.ATask;
import com.cyvolio.fastpass.transit.TransitTaskInfo;
import com.cyvolio.fastpass.utils.Configs;
import com.cyvolio.fastpass.utils.Util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class TransitRecverTask extends ATask {

	private String mDownloadUrl;
	private TransitTaskInfo mTaskInfo;

	public TransitRecverTask(TransitTaskInfo taskInfo, String url, Handler handler) {
		super(taskInfo);
		mDownloadUrl = url;
		mTaskInfo = taskInfo;
		setStateChangedListener(handler);
	}

	@Override
	public void run() {
		updateStatus(2, Configs.ERROR_NONE);

		/* 定义请求参数 */
		HttpURLConnection conn = null;
		File file = null;
		InputStream is = null;
		FileOutputStream fos = null;
		try {
			URL furl = new URL(mDownloadUrl);
			conn = (HttpURLConnection) furl.openConnection();

			conn.setRequestProperty("User-Agent", "Mozilla/4.0");
			conn.setRequestProperty("Keep-alive", "true");
			conn.setRequestProperty("Accept", "*/*");
			conn.setRequestProperty("Content-Type", "application/octet-stream");
			conn.setDoOutput(false);
			conn.setDoInput(true);
			conn.setUseCaches(false);
			conn.setConnectTimeout(30000);
			conn.setReadTimeout(30000);
			conn.setRequestMethod("GET");
			is = conn.getInputStream();

			/* 以上准备数据 */
			int filesize = conn.getContentLength();
			// getContentLength gives -1 when the server sends no length; that value is stored as
			// is and later accepted as a complete download.
			mTaskInfo.mfileSize = filesize;

			/* 填写FilePath */
			String filepath = Util.getValidNewFileName(mTaskInfo.mfileLocPath);

			file = new File(filepath);

			/* 若目录不存在则创建 */
			File dir = file.getParentFile();
			if (!dir.exists()) {
				dir.mkdirs();
			}
			/* 若文件不存在则创建 */
			file.createNewFile();
			byte[] b = new byte[4096];
			fos = new FileOutputStream(file);
			int byteFinished;
			while ((byteFinished = is.read(b)) != -1) {
				fos.write(b, 0, byteFinished);
				mTaskInfo.mtransferredSize += byteFinished;
				mTaskInfo.calcProgress();
			}
			fos.flush();
			// Example: a reported length of 10000 with 8192 bytes read ends with status 6, while a
			// length of -1 ends with status 4 whatever was read.
			if (filesize < 0 || mTaskInfo.mtransferredSize == mTaskInfo.mfileSize) {
				updateStatus(4, Configs.ERROR_NONE);
				return;
			} else {
				updateStatus(6, Configs.ERROR_CANCEL);
				return;
			}
		} catch (Exception e) {
			e.printStackTrace();
			updateStatus(5, Configs.ERROR_IOEXCEPTION);
		} finally {
			try {
				if (is != null)
					is.close();
				if (conn != null) {
					conn.disconnect();
				}
				if (fos != null)
					fos.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

	}

	@Override
	public void cancel() {

	}
}

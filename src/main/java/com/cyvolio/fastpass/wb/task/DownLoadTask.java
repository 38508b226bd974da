/*
 * Downloads one URL into a file inside a save folder and reports progress and the end result
 * through a WalkBox.DownloadListener, along with the caller's user data. runSync does the work,
 * either when called directly or from doInBackground. It moves mTaskInfo's status through 1
 * waiting, 2 downloading, 4 done and 5 failed. It ends with a code: 1001 when the file already
 * exists, 1002 when downloaded and 1003 when failed. cancel sets a flag that the copy loop checks
 * before each read.
 */
package com.cyvolio.fastpass.wb.task;

import android.os.AsyncTask;

import com.cyvolio.fastpass.task.TaskInfo;
import com.cyvolio.fastpass.wb.WalkBox;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class DownLoadTask extends AsyncTask implements WTask{
	private TaskInfo mTaskInfo;
	private WalkBox.DownloadListener mListener;
	private Object mUserData = null;
	/**
	 * Volatile so that a cancel made from another thread is seen by the copy loop.
	 */
	private volatile boolean mCanceled = false;
	
	
	private String mCookie;
	private String mUrl;
	private String mSavePath;
	private String mFileName;
	
	public DownLoadTask(String cookie,String url,String path,String fileName,
			WalkBox.DownloadListener listener,Object userData){
		mListener = listener;
		mTaskInfo = new TaskInfo();
		// waiting
		updateStatus(1);
		mCookie = cookie;
		mSavePath = path;
		mFileName = fileName;
		mUrl = url;
		
		mTaskInfo.mfileName = mFileName;
		mTaskInfo.mfileLocPath = mSavePath;
		mTaskInfo.mfileUrl = url;
		mUserData = userData;
	}
	
	/**
	 * Compares canonical paths, so a name such as ../x that resolves outside mSavePath is
	 * rejected. The added trailing separator keeps a save path /a/b from matching a file under
	 * /a/bc. A path that cannot be resolved counts as outside.
	 */
	private boolean isInsideSaveFolder(File file) {
		try {
			String basePath = new File(mSavePath + "/").getCanonicalPath();
			if(!basePath.endsWith(File.separator)) {
				basePath += File.separator;
			}
			return file.getCanonicalPath().startsWith(basePath);
		}
		catch(IOException e) {
			return false;
		}
	}
	
	private void updateStatus(int newStatus) {
		if(mTaskInfo != null) {
			mTaskInfo.mstatus = newStatus;
		}
	}

	@Override
	public boolean cancel() {
		mCanceled = true;
		return super.cancel(true);
	}

	@Override
	protected Object doInBackground(Object... params) {
		runSync();
		return null;
	}

	public void runSync(){
		
		// downloading
		updateStatus(2);
		File file = new File(mSavePath + "/" +mFileName);
		// A file name that resolves outside the save folder fails with 1003 before any network
		// access.
		if(!isInsideSaveFolder(file)) {
			updateStatus(5);
			mListener.onCompleted(1003,mTaskInfo,mUserData);
			return;
		}
		// An existing file is never overwritten; it is reported with 1001 as downloaded, at its
		// size.
		if(file.exists()) {
			// file already exists
			mTaskInfo.mfileSize = mTaskInfo.mtransferredSize = file.length();
			updateStatus(4);
			mListener.onCompleted(1001,mTaskInfo,mUserData);
			return;
		}
		
		InputStream inStream = null;
		BufferedOutputStream outStream = null;
		try {
			URL url = new URL(mUrl);
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			conn.setRequestProperty("User-Agent", "Mozilla/4.0");
			conn.setRequestProperty("Connection", "Keep-Alive");
			conn.setRequestProperty("Accept", "");
			conn.setRequestProperty("Host", url.getHost());
			
			if(mCookie != null) {
				conn.setRequestProperty("Cookie", mCookie);
			}
			
			conn.setRequestMethod("GET");
			conn.setReadTimeout(30000);
			conn.setConnectTimeout(30000);
			conn.setUseCaches(false);
			conn.setDoOutput(false);
			
			inStream = new BufferedInputStream(conn.getInputStream());
			// This is -1 when the length is unknown (a chunked answer); then the whole stream is the
			// file.
			int fileLen = conn.getContentLength();
			mTaskInfo.mfileSize = fileLen;
			
			File dir = new File(mSavePath);
			if(!dir.exists()) {
				dir.mkdirs();
			}
			
			outStream = new BufferedOutputStream(new FileOutputStream(file));
			int byteread = 0;
			byte[] arrBuf = new byte[1024];
			
			// After a cancel, fewer bytes arrive than expected, so the size check below deletes
			// the partial file and reports 1003. With an unknown length, mfileSize stays -1 on
			// cancel and also fails that check.
			while(!mCanceled && (byteread = inStream.read(arrBuf)) != -1) {
				outStream.write(arrBuf, 0, byteread);
				mTaskInfo.mtransferredSize += byteread;
				mTaskInfo.calcProgress();
				mListener.sendProgress(mTaskInfo.mprogress,mUserData);
			}
			outStream.flush();
			if(fileLen == -1 && !mCanceled) {
				mTaskInfo.mfileSize = mTaskInfo.mtransferredSize;
			}
			
			if(mTaskInfo.mtransferredSize != mTaskInfo.mfileSize) {
				// incomplete download
				file.delete();
				updateStatus(5);
				mListener.onCompleted(1003,mTaskInfo,mUserData);
			}
			else {
				updateStatus(4);
				mListener.onCompleted(1002,mTaskInfo,mUserData);
			}
		}
		catch(Exception e) {
			e.printStackTrace();
			// The file is deleted only once this task has opened it for writing, so an error
			// before that point leaves any file on disk untouched.
			if(outStream != null) {
				file.delete();
			}
			updateStatus(5);
			mListener.onCompleted(1003,mTaskInfo,mUserData);
		}
		finally {
			if(outStream != null) {
				try {
					outStream.close();
				}
				catch(IOException e) {
					e.printStackTrace();
				}
			}
			
			if(inStream != null) {
				try {
					inStream.close();
				}
				catch(IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
}

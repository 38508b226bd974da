/*
 * Uploads one local file as a transit file for another host. run() first asks WalkBox to commit
 * the file, then the commit callback calls post() once for each returned CommitInfo with its
 * upload URL, transaction id and node id. post() streams the file over an HTTP POST in 1024-byte
 * chunks and updates the shared mTaskInfo byte count and progress as it goes. On HTTP 200 it marks
 * the task SUCCESS and registers the uploaded path with WalkBox for the target host held in
 * mHostInfo. cancel() only sets a flag, and the copy loop checks that flag before each chunk.
 */
package com.cyvolio.fastpass.task.client;

import com.cyvolio.fastpass.fb.host.HostInfo;
import com.cyvolio.fastpass.fb.host.ServerInfo;
import com.cyvolio.fastpass.task.ATask;
import com.cyvolio.fastpass.task.FBTaskInfo;
import com.cyvolio.fastpass.task.wb.UploadFileInfo;
import com.cyvolio.fastpass.utils.UtilAndroid;
import com.cyvolio.fastpass.wb.Protocol;
import com.cyvolio.fastpass.wb.WalkBox;
import com.cyvolio.fastpass.wb.commit.CommitInfo;
import com.cyvolio.fastpass.wb.commit.CommitList;
import com.cyvolio.fastpass.wb.user.UserInfo;
import com.cyvolio.fastpass.task.TaskInfo;
import com.cyvolio.fastpass.utils.Configs;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class FBTaskUploadTransit extends ATask {
	private static final String TAG = "FBTaskUploadTransit";
	private FBTaskInfo mTaskInfo = null;
	/**
	 * Set by cancel() and read in the copy loop of post(); volatile so that a write from another
	 * thread is seen by the loop.
	 */
	private volatile boolean mcanceled = false;
	/**
	 * Target host; its user id, peer id, device name and manufacture are passed to addTransitFile
	 * after a successful upload.
	 */
	private HostInfo mHostInfo = null;
	public FBTaskUploadTransit(FBTaskInfo taskInfo,HostInfo mHostInfo) {
		super(taskInfo);
		mTaskInfo = taskInfo;
		this.mHostInfo = mHostInfo;
	}

	@Override
	public void cancel() {
		mcanceled = true;
	}

	private void post(String actionUrl, String transactionId, String nodeId) {
		HttpURLConnection httpConn = null;
		DataOutputStream dos = null;
		FileInputStream fis = null ;
		try {
			File file = new File(mTaskInfo.mfileLocPath);
			URL url = new URL(actionUrl);
			httpConn = (HttpURLConnection) url.openConnection();
			httpConn.setDoInput(true);
			httpConn.setDoOutput(true);
			// 不使用cache
			httpConn.setUseCaches(false);
			// 请求模式
			httpConn.setRequestMethod("POST");
			httpConn.setConnectTimeout(30000);
			httpConn.setReadTimeout(30000);
			// 设置http头部信息。
			httpConn.setRequestProperty("User-Agent",
					"Mozilla/4.0");
			httpConn.setRequestProperty("Connection", "Keep-Alive");
			httpConn.setRequestProperty("Content-Type",	"application/octet-stream");
			// The connection is configured but not yet opened for writing here, so a missing file
			// fails the task with ERROR_NOT_FOUND before any body is sent.
			if (file.exists() != true) {
				UtilAndroid.loge(TAG, "file not exist! taskId=" + mTaskInfo.mid);
				updateStatus(TaskInfo.FAILED, Configs.ERROR_NOT_FOUND);
				return;
			}
			// Fixed-length streaming makes the body size known up front, so the bytes written
			// below must add up to exactly file.length().
			httpConn.setFixedLengthStreamingMode((int)file.length());
			httpConn.setRequestProperty("Content-Length", file.length()+"");
			UserInfo userInfo = WalkBox.getUserInfo();
			// The whole file goes as a single chunk: chunksize equals filesize and chunkseq is 0,
			// with encryption and compression set to 0. Transaction and node ids come from the
			// CommitInfo passed in.
			String cookie = "xdriveid=" + userInfo.mXDriveID
					+ "; clientsession=" + userInfo.mSessionID
					+ "; jumpkey=" + userInfo.mJumpKey + "; sessionid=" + userInfo.mSessionID
					+ "; userid=" + userInfo.mUserID + "; peerid="
					+ "; transactionid=" + transactionId + "; nodeid="
					+ nodeId + "; encrypttype=" + "0" + "; iscompress="
					+ "0" + "; filesize=" + file.length() + "; chunksize="
					+ file.length() + "; chunkseq=0";
			httpConn.setRequestProperty("Cookie", cookie);
			dos = new DataOutputStream(httpConn.getOutputStream());
			
			fis = new FileInputStream(file);
			byte[] bufferOut = new byte[1024];
			int bytes = 0;
			// 每次读入1024bytes，并写到输出流中
			while (!mcanceled && (bytes = (fis.read(bufferOut))) != -1) {
				dos.write(bufferOut, 0, bytes);
				mTaskInfo.mtransferredSize += bytes;
				mTaskInfo.calcProgress();
			}
			
			// A canceled upload returns without reading a response and marks the task DELETED with
			// ERROR_CANCEL; the finally block still disconnects.
			if (mcanceled) {
				UtilAndroid.loge(TAG, "task is canceled! taskId=" + mTaskInfo.mid);
				updateStatus(TaskInfo.DELETED, Configs.ERROR_CANCEL);
				return;
			}
			else {
				dos.flush();
				UtilAndroid.loge(TAG, "upload file finish! taskId=" + mTaskInfo.mid);
			}
			
			
			// 确认是否发送成功。
			UtilAndroid.loge(TAG, "file send finish! taskId=" + mTaskInfo.mid);
			// Reading the response code completes the request, and only 200 counts as success.
			int responseCode = httpConn.getResponseCode();
			if (responseCode == HttpURLConnection.HTTP_OK) {
				// 操作成功
				UtilAndroid.log(TAG, "successed taskId=" + mTaskInfo.mid);
				// The task is marked SUCCESS before the transit registration, and the registration
				// result is only logged, so a failed registration does not change the task status.
				updateStatus(TaskInfo.SUCCESS, Configs.ERROR_NONE);
				//通知服务器，网页代替发送的文件
				ServerInfo serverInfo = ServerInfo.getInstance();
				String ownPeerId = serverInfo.getPeerId();
				String ownDeviceName = serverInfo.getDeviceName();
				String ownOsVersion = UtilAndroid.getSystemInfo();
				WalkBox wb = WalkBox.getInstance();
				String targetXLUserID = mHostInfo.getXlUserId();
				String targetPeerId = mHostInfo.getPeerId();
				String targetDeviceName = mHostInfo.getDeviceName();
				String targetOsVersion = mHostInfo.getManufacture();
				boolean isDelete = true;
				
				// The remote path is built as mfileUrl + "/" + mfileName.
				wb.addTransitFile(ownPeerId, ownDeviceName, ownOsVersion, 
						mTaskInfo.mfileUrl+"/"+mTaskInfo.mfileName, targetXLUserID, targetPeerId,
						targetDeviceName, targetOsVersion, isDelete, 5*1000L,
						new WalkBox.WalkboxUIListener() {
							
							@Override
							public void onCompleted(int errcode, Object data,
									Object extra) {
								if (errcode == 0) {
									UtilAndroid.log(TAG, "succee to commit transit file ");
								}else {
									UtilAndroid.log(TAG, "fail to commit transit file ");
								}
							}
						});
			} else {
				// 操作失败
				UtilAndroid.log(TAG, "failed taskId=" + mTaskInfo.mid + " responseCode="
						+ responseCode);
				updateStatus(TaskInfo.FAILED, Configs.ERROR_IOEXCEPTION);
			}
		} catch (Exception e) {
			UtilAndroid.log(TAG, "failed taskId=" + mTaskInfo.mid + " exception:"
					+ e.getMessage());
			updateStatus(TaskInfo.FAILED, Configs.ERROR_IOEXCEPTION);
			e.printStackTrace();
		} finally {
			try {
				if(fis !=null) fis.close();
				if(httpConn != null) httpConn.disconnect();
				if(dos != null) dos.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

		
	@Override
	public void run() {
		// The task is RUNNING until one of the callback branches or post() sets a final status.
		updateStatus(TaskInfo.RUNNING, Configs.ERROR_NONE);
		List<UploadFileInfo> uploadFiles=new ArrayList<UploadFileInfo>();
		uploadFiles.add(new UploadFileInfo(mTaskInfo.mfileLocPath, mTaskInfo.mfileUrl, mTaskInfo.mfileName, mTaskInfo.mfileSize,3));
		// If the commit returns several CommitInfo entries, post() sends the same local file once
		// per entry. Each call adds to mtransferredSize, and the status set by the last call
		// remains.
		WalkBox.getInstance().commitTransitFile(uploadFiles, new WalkBox.WalkboxLocalListener() {
			
			@Override
			public void onCompleted(int errcode, Object data, Protocol extra) {
				// 403: sessionid失效
				if (errcode == 403) {
					UtilAndroid.loge(TAG, "can not commit file ,because seesionid is invaild .please relogin. "+mTaskInfo.mid);
					updateStatus(TaskInfo.FAILED, Configs.ERROR_INVALID_AUTH);
				}else if (errcode == 0) {
					CommitList commitList = (CommitList)data;
					if (commitList !=null) {
						for (CommitInfo commitInfo : commitList.mCommitList) {
							post(commitInfo.mUploadUrl, commitInfo.mTransactionId, commitInfo.mNodeId);
						}
					}
				}else {
					UtilAndroid.loge(TAG, "can not commit file . "+mTaskInfo.mid);
					updateStatus(TaskInfo.FAILED, Configs.ERROR_FORBIDDEN);
				}
			}
		});
	}
}

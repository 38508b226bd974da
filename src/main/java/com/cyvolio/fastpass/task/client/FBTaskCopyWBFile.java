/*
 * Copies a file inside WalkBox on behalf of a host and records the outcome as task status. run
 * marks the task RUNNING and builds the source path from mfileLocPath and mfileName and the
 * destination from mfileUrl and mfileName. It then hands both to the WalkBox singleton and
 * returns; the final status is set later in the callback. cancel does nothing, so a started copy
 * cannot be stopped through this task.
 */
package com.cyvolio.fastpass.task.client;

import com.cyvolio.fastpass.fb.host.HostInfo;
import com.cyvolio.fastpass.fb.host.ServerInfo;
import com.cyvolio.fastpass.task.ATask;
import com.cyvolio.fastpass.task.FBTaskInfo;
import com.cyvolio.fastpass.utils.UtilAndroid;
import com.cyvolio.fastpass.wb.WalkBox;
import com.cyvolio.fastpass.wb.commit.CommitList;
import com.cyvolio.fastpass.task.TaskInfo;
import com.cyvolio.fastpass.utils.Configs;

/**
 * Copies a file within WalkBox and, on success, commits it as a transit file.
 * 
 */
public class FBTaskCopyWBFile extends ATask {
	private static final String TAG = "FBTaskCopyWBFile";
	
	/**
	 * The same object passed to super; run reads its path and name fields.
	 */
	private FBTaskInfo mTaskInfo;
	/**
	 * Supplies the user, peer, device and manufacturer recorded with the transit file.
	 */
	private HostInfo mHostInfo;
	
	public	FBTaskCopyWBFile (FBTaskInfo taskInfo, HostInfo hostInfo) {
		super(taskInfo);
		mTaskInfo = taskInfo;
		mHostInfo = hostInfo;
	}
	
	/**
	 * cancel the task, does nothing.
	 */
	@Override
	public void cancel() {
	}
	@Override
	public void run() {
		updateStatus(TaskInfo.RUNNING, Configs.ERROR_NONE);
		
		// With a location of "/docs" and name "a.txt", the source is "/docs/a.txt". With "/", it
		// is "/a.txt". With any other location ending in "/", no extra "/" is added.
		String srcUrl = "";
		if(mTaskInfo.mfileLocPath.equals("/") || mTaskInfo.mfileLocPath.endsWith("/"))
		{
			if(mTaskInfo.mfileLocPath.endsWith("/"))
			{
				srcUrl = mTaskInfo.mfileLocPath + mTaskInfo.mfileName;
			}
		}
		else
		{
			srcUrl = mTaskInfo.mfileLocPath + "/" + mTaskInfo.mfileName;
		}
		
		// No trailing-slash check is done here: mfileUrl "/dest" and name "a.txt" give
		// "/dest/a.txt", while "/dest/" gives "/dest//a.txt".
		String destUrl = mTaskInfo.mfileUrl + "/" + mTaskInfo.mfileName;
		
		WalkBox.getInstance().commitCpFile(srcUrl, destUrl, new WalkBox.WalkboxUIListener() {
			@Override
			public void onCompleted(int cmdId, Object resultObject, Object result) {
				// Any nonzero cmdId fails the task with ERROR_FORBIDDEN.
				if(cmdId == 0)
				{
					CommitList commitList = (CommitList)resultObject;
					// A null or empty commit list counts as a failure, and only the first entry's
					// status is checked.
					if(commitList == null || commitList.mCommitList == null || commitList.mCommitList.size() == 0)
					{
						updateStatus(TaskInfo.FAILED, Configs.ERROR_FORBIDDEN);
					}
					else
					{
						if(commitList.mCommitList.get(0).mStatus == 0)
						{
							// Success is set before the transit commit, so that commit's outcome
							// never changes the task status.
							updateStatus(TaskInfo.SUCCESS, Configs.ERROR_NONE);
							// commit the copied file as a transit file
							ServerInfo serverInfo = ServerInfo.getInstance();
							// The path committed as transit is the same as the copy's destination.
							String fileName = mTaskInfo.mfileUrl + "/" + mTaskInfo.mfileName;
							WalkBox.getInstance().addTransitFile(serverInfo.getPeerId(), serverInfo.getDeviceName(), UtilAndroid.getSystemInfo(), fileName, mHostInfo.getXlUserId(), mHostInfo.getPeerId(), mHostInfo.getDeviceName(), mHostInfo.getManufacture(), true, 5000L,new WalkBox.WalkboxUIListener() {
								@Override
								public void onCompleted(int cmdId, Object resultObject, Object result) {
									// The transit outcome is only logged.
									if(cmdId == 0)
									{
										UtilAndroid.log(TAG, "succee to commit transit file ");
									}
									else
									{
										UtilAndroid.log(TAG, "fail to commit transit file ");
									}
								}
							});
						}
						else
						{
							updateStatus(TaskInfo.FAILED, Configs.ERROR_FORBIDDEN);
						}
					}
				}
				else
				{
					updateStatus(TaskInfo.FAILED, Configs.ERROR_FORBIDDEN);
				}
			}
		});

	}
	
}

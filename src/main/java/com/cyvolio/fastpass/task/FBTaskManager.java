/*
 * Joins the client-side and server-side task managers: both report status changes into
 * mTaskStateChangeHandler, which passes each on to an optional UI handler and drives the
 * running-transfers notification. A self-rescheduling message refreshes that notification every
 * second while any task exists. When a task ends, its handshake batch is checked: if no other task
 * of that batch is listed, a finished notification is shown and Bluetooth state is reset.
 * Cancellation is routed to the matching sub-manager.
 */
package com.cyvolio.fastpass.task;

import android.os.Handler;
import android.os.Message;

import com.cyvolio.fastpass.fb.bt.BTConnection;
import com.cyvolio.fastpass.fb.bt.BTManager;
import com.cyvolio.fastpass.fb.bt.BTService;
import com.cyvolio.fastpass.fb.host.HostInfo;
import com.cyvolio.fastpass.notification.XLNotification;
import com.cyvolio.fastpass.task.client.ClientTaskManager;
import com.cyvolio.fastpass.task.server.FilesReqInfo;
import com.cyvolio.fastpass.task.server.SeverTaskManager;
import com.cyvolio.fastpass.utils.UtilAndroid;

import java.util.ArrayList;
import java.util.List;

public class FBTaskManager {

	private static final String TAG = "FBTaskManager";
	private final static int MSG_PERIOD_UPDATE_NOTIY = 2200;
	private final static int PERIOD_TIME_UPDATE_NOTIY = 1000;

	protected Handler mUITaskChangeHandler;
	private static volatile FBTaskManager sInstance;

	private ClientTaskManager mClientTaskManager = null;
	private SeverTaskManager mSeverTaskManager = null;
	
	public boolean isBTUploading = false;
	/**
	 * 转发任务状态变化，并定时更新通知
	 */
	public Handler mTaskStateChangeHandler = new Handler() {
		// Most recently scheduled refresh. A delayed refresh that is no longer this one and
		// carries no task is ignored, so only one periodic chain stays alive even though every
		// status change schedules a new refresh.
		Message lastPeriodMsg = null;
		private List<FBTaskInfo> getTaskList() {
		    List<FBTaskInfo> TaskList = new ArrayList<FBTaskInfo>();
			TaskList.addAll(mClientTaskManager.getTaskList());
            TaskList.addAll(mSeverTaskManager.getTaskList());
			return TaskList;
		}
	
		private void sendUpdateNotifyMsg(long delay, TaskInfo task){
			Message msg = mTaskStateChangeHandler.obtainMessage(MSG_PERIOD_UPDATE_NOTIY, task);
			mTaskStateChangeHandler.sendMessageDelayed(msg, delay);
			lastPeriodMsg = msg;
		}
		
		// Status messages are forwarded first, then turned into an immediate refresh. That refresh
		// carries the TaskInfo only for FAILED, SUCCESS or DELETED, so the batch check runs just
		// for tasks that have ended.
		@Override
		public void handleMessage(Message msg) {
			if(msg.what != MSG_PERIOD_UPDATE_NOTIY){
	            if(mUITaskChangeHandler != null){
	                Message newMsg = mUITaskChangeHandler.obtainMessage();
	                newMsg.what = msg.what;
	                newMsg.arg1 = msg.arg1;   // 状态
	                newMsg.obj = msg.obj;   // 当前返回的taskInfo
	                newMsg.sendToTarget();
	            }
	            int status = msg.arg1;
	            TaskInfo checkTask = null;
	            if(msg.what == ATask.ACTION_TASK_STATUS_CHANGE){
	                if(status == TaskInfo.FAILED || status == TaskInfo.SUCCESS || status == TaskInfo.DELETED){
	                    checkTask = (TaskInfo)msg.obj;
	                }
	            }
				sendUpdateNotifyMsg(0, checkTask);
				return;
			}
			
			
			if(msg == lastPeriodMsg || msg.obj != null){
				List<FBTaskInfo> taskInfos = getTaskList();
				XLNotification.getInstance().updateFbRunning(taskInfos);
				boolean isFinish = true;
				FBTaskInfo taskInfo = (FBTaskInfo)msg.obj;
				if(taskInfo != null){  
                    UtilAndroid.log(TAG, "taskInfos size : " + taskInfos.size());
                    // 握手时间戳相同的任务视为同一批传输
                    UtilAndroid.log(TAG, "check isFinish " + isFinish);
					// Another listed task with the same handshake timeStamp means the batch isn't
					// done. For example, three files from one handshake show as finished only when
					// the other two are no longer in either list. TaskInfo.equals skips the ended
					// task itself, and every listed task needs mhsInfo with a non-null peerId
					// because the log line reads them.
					for(FBTaskInfo info : taskInfos){
					    UtilAndroid.log(TAG, "!info.equals(taskInfo)" + !info.equals(taskInfo)+ "  "
								+ "||info.mhsInfo.equals(taskInfo.mhsInfo)" + info.mhsInfo.equals(taskInfo.mhsInfo)+ "  "
								+ "||info.mhsInfo.peerId.equals(taskInfo.mhsInfo.peerId)" + info.mhsInfo.peerId.equals(taskInfo.mhsInfo.peerId));
						if(!info.equals(taskInfo) && info.mhsInfo.timeStamp == taskInfo.mhsInfo.timeStamp){
                            UtilAndroid.log(TAG, "have not download complete");
							isFinish = false;
							break;
						}
					}
					if(isFinish){
                        UtilAndroid.log(TAG, "have check isFinish " + isFinish);
						// Key is the destination peer id for pushed messages, otherwise the peer
						// id, followed by the handshake timeStamp; "p1" and 123 give "p1123".
						String nKey = taskInfo.isPushMes ? 
								new StringBuilder().append(taskInfo.dstPeerid).append(taskInfo.mhsInfo.timeStamp).toString() :
									new StringBuilder().append(taskInfo.mpeerId).append(taskInfo.mhsInfo.timeStamp).toString();
						int type = taskInfo.mtaskType;
						int filecount = taskInfo.mhsInfo.count;
						XLNotification.getInstance().updateFbFinished(taskInfo.mpeerId, nKey, type, filecount);
	                    
	                    // For Bluetooth transfers this clears isBTUploading, resets BTConnection
	                    // and cancels the BTService handler, whether or not Bluetooth is enabled;
	                    // the server restart is scheduled only when it is.
	                    if(taskInfo.mconnType == FBTaskInfo.CONN_TYPE_BT){
	                    	if (BTManager.getInstance().isEnableBT()){
		                        UtilAndroid.log(TAG, "Finish!! restart bt accept.");
		                        // The BT server restarts 3 s later, without holding this
		                        // handler's thread.
		                        postDelayed(new Runnable() {
		                            @Override
		                            public void run() {
		                                BTManager.getInstance().startBTServer();
		                            }
		                        }, 3000);
	                    	}
	                        isBTUploading = false;
                            UtilAndroid.log(TAG, "Finish!! restart bt accept 2");
	                        BTConnection.getInstance().reSet();
                            UtilAndroid.log(TAG, "Finish!! restart bt accept 3");
	                        BTService.getInstance().cancelBTHandler();
                            UtilAndroid.log(TAG, "Finish!! restart bt accept 4");
	                    }
					}
				}
	            // Only the current chain reschedules itself, and it stops once both managers list
	            // no tasks; the next status change starts it again.
	            if(msg == lastPeriodMsg && taskInfos.size() > 0){
	            	sendUpdateNotifyMsg(PERIOD_TIME_UPDATE_NOTIY, null);
	            }
				// Each refresh pass also lets the server-side manager handle its timed-out tasks.
				SeverTaskManager.getInstance().handleTimeoutTask();
			}
		}
		
	};
	
    /**
     * Registers the same handler with both sub-managers, so their status changes arrive here.
     */
    private FBTaskManager() {
    	mClientTaskManager = ClientTaskManager.getInstance(); 
 		mSeverTaskManager = SeverTaskManager.getInstance();
 		// 注册状态改变时的handler
 		mClientTaskManager.registerTaskChangeHandler(mTaskStateChangeHandler);
 		mSeverTaskManager.registerTaskChangeHandler(mTaskStateChangeHandler);
    }
	
    /**
     * Double-checked locking on the TAG string; because sInstance is volatile, other threads see a
     * fully built instance.
     */
    public static FBTaskManager getInstance() {
        if (sInstance == null) {
        	synchronized(TAG){
        		if(sInstance == null){
        			sInstance = new FBTaskManager();
        		}
        	}
        }
        return sInstance;
    }
    
    public void createUploadTask(HostInfo hostInfo, List<FilesReqInfo.FileInfo> fileInfos, int connType){
    	UtilAndroid.log(TAG, "create upload tasks");
    	mClientTaskManager.createUploadTask(hostInfo, fileInfos, connType);
    }
    
    public void createWBFileTask(HostInfo hostInfo, List<FilesReqInfo.FileInfo> fileInfos, int connType){
    	mClientTaskManager.createWBFileUploadTask(hostInfo, fileInfos, connType);
    }

    /**
     * Returns null, not an empty list, when peerId is null.
     */
    public List<FBTaskInfo> getTaskList(String peerId) {
        List<FBTaskInfo> TaskList = null;
        if (peerId != null) {
            TaskList = new ArrayList<FBTaskInfo>();
            TaskList.addAll(mClientTaskManager.getTaskList(peerId));
            TaskList.addAll(mSeverTaskManager.getTaskList(peerId));
        }
        return TaskList;
    }
 
    /**
     * Client uploads, and server-side gets whose source isn't a local file, go to the client
     * manager. Server-side gets of local files go to the server manager. Any other type returns
     * false without cancelling anything.
     */
    public boolean cancel(FBTaskInfo taskInfo){
        // 上传
		if(taskInfo.mtaskType == FBTaskInfo.TASK_TYPE_CLIENT_UPLOAD 
				|| (taskInfo.mtaskType == FBTaskInfo.TASK_TYPE_SERVER_GET_UPLOAD && taskInfo.mfileSource != FBTaskInfo.TASK_SOURCE_LOCAL_FILE_UPLOAD)){
			return mClientTaskManager.cancel(taskInfo);
		}else if(taskInfo.mtaskType == FBTaskInfo.TASK_TYPE_SERVER_GET_UPLOAD){
			return mSeverTaskManager.cancel(taskInfo);
		}
		
		return false;
	}
    
    /**
     * Only tasks held by the client manager are cancelled.
     */
    public void cancelAll(){
        mClientTaskManager.cancelAll();
    }
	
    public void registerTaskChangeHandler(Handler handler){
        mUITaskChangeHandler = handler;
    }

    public void unRegisterTaskChangeHandler(){
        mUITaskChangeHandler = null;
    }
}

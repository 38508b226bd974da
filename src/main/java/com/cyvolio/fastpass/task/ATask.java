/*
 * Base for runnable transfer tasks. Each new task takes a negative id from a shared counter.
 * Status changes go through updateStatus, which posts the task's TaskInfo to the Handler given to
 * setStateChangedListener. That listener has to be set before the first status change, or changes
 * are recorded but not announced.
 */
package com.cyvolio.fastpass.task;

import android.os.Handler;
import android.os.Message;

import com.cyvolio.fastpass.utils.UtilAndroid;
import com.cyvolio.fastpass.wb.WalkBox;

public abstract class ATask implements Runnable {

    private static final String ATAG = "ATask";
    
    protected final TaskInfo mTaskInfo; 
    protected Handler mStateChangedListener;
    public static final int ACTION_TASK_STATUS_CHANGE = 200;
    public static final int ACTION_TASKLIST_CHANGE = 201;
    
    /**
     * Next id to hand out; shared by all tasks and only changed inside the synchronized
     * createTaskId.
     */
    private static int mIdCreator = -9999;
    private static final int MIN_TASK_ID = -9999;
    private static final int MAX_TASK_ID = -1; 
    
    public ATask(TaskInfo taskInfo) {
        this.mTaskInfo = taskInfo;
        mTaskInfo.mid = createTaskId();
        UtilAndroid.log(ATAG, "new task:" + mTaskInfo.mid);
    }
    
    /**
     * Hands out ids from -9999 up to -2. Once the counter reaches -1 it wraps, so the call after
     * the one that returned -2 returns -9999 again, and -1 is never returned.
     */
    public static synchronized int createTaskId() {
        if(mIdCreator >= MAX_TASK_ID) {
            mIdCreator = MIN_TASK_ID;
        }
        return mIdCreator++;
    }
    
    @Override
    public abstract void run(); 
    

    public abstract void cancel();

    public TaskInfo getTaskInfo() {
        return mTaskInfo;
    }

    public void setStateChangedListener(Handler stateChangedListener) {
        this.mStateChangedListener = stateChangedListener;
    }
    
    /**
     * Only a real change counts: repeating the current status leaves merrCode as it was and sends
     * nothing. The message carries the new status in arg1 and the TaskInfo, not this task, in obj.
     */
    public void updateStatus(int status, int errCode){  
        UtilAndroid.log(WalkBox.TESTTAG, "updateStatus id=" + mTaskInfo.mid + " " +
                        mTaskInfo.mstatus + "->" + status);
        TaskInfo taskInfo = mTaskInfo;
        if(taskInfo.mstatus != status){
            taskInfo.mstatus = status;
            taskInfo.merrCode = errCode;
  
            if(mStateChangedListener != null){
                Message msg = mStateChangedListener.obtainMessage(ACTION_TASK_STATUS_CHANGE, this);
                msg.arg1 = status;   
                msg.obj = taskInfo;
                msg.sendToTarget();
            }
        }
    }

}

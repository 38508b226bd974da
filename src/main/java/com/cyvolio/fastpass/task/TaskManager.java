/*
 * Runs tasks through a queue with a limit on how many run at once, one by default. start records a
 * task, marks it WAITING and launches the first waiting task if a slot is free. Tasks report back
 * through mHandler: on a terminal status it frees the slot, launches the next waiting task, saves
 * history, and then forwards the change to an optional listener. The queue, the id table and the
 * running count are guarded by this object's lock.
 */
package com.cyvolio.fastpass.task;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;

import com.cyvolio.fastpass.fb.host.scan.DefaultThreadFactory;
import com.cyvolio.fastpass.task.wb.WBTaskInfo;
import com.cyvolio.fastpass.utils.UtilAndroid;
import com.cyvolio.fastpass.wb.WalkBox;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class TaskManager {
    
    private static final String ATAG = "TaskManager";
    
    /**
     * The pool has ten threads, but launches are gated by mMaxRunningCount.
     */
    private static final int DEFAULT_MAX_RUNNING_COUNT = 1;
    private static final int THREAD_NUM = 10;
    
    private ExecutorService executor = null;

    // 外部注册的状态变化回调Handler
    protected Handler mUIStateChangedListener;
    
    // 接收各任务的状态变化，进行管理后转交外部
    protected Handler mHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
        	TaskInfo taskInfo = (TaskInfo)msg.obj;
            switch (msg.what) {
            case ATask.ACTION_TASK_STATUS_CHANGE: {
                int status = msg.arg1;
                UtilAndroid.log(ATAG, "TASK_CHANGE_STATUS taskId=" + taskInfo.mid + " status=" + msg.arg1);
                // 启动下一task
                if(TaskInfo.SUCCESS == status
                        || TaskInfo.FAILED == status
                        || TaskInfo.DELETED == status){
                    removeRunner(taskInfo.mid);
                    startNextRunnerIfNeccessary();
                    taskInfo.saveHistory();
                }
                // 状态处理完，转交外部逻辑
                if(mUIStateChangedListener != null){
                    Message newMsg = mUIStateChangedListener.obtainMessage();
                    newMsg.what = ATask.ACTION_TASK_STATUS_CHANGE;
                    newMsg.arg1 = status;   // 状态
                    newMsg.obj = taskInfo;   // 当前返回的taskInfo
                    newMsg.sendToTarget();
                }
                break;
            }
            default:
                break;
            }
                        
        }
    };
    
    /**
     * Runs the wrapped Runnable on an AsyncTask background thread and returns nothing.
     */
    public class RunnerThead extends AsyncTask<Object,Object,Object>{

    	private Runnable mRunable;
    	
    	public RunnerThead(Runnable runnable){
    		mRunable = runnable;
    	}
		@Override
		protected Object doInBackground(Object... params) {
			mRunable.run();
			return null;
		}
    	
    }
    
    /**
     * Task ids in start order; startNextRunnerIfNeccessary scans them front to back, so tasks
     * launch first come, first served.
     */
    private List<Integer> mRunnerQueue = new ArrayList<Integer>();
    // taskId -> runner
    protected Map<Integer, ATask> mRunnerTable = new Hashtable<Integer, ATask>();
    private int mMaxRunningCount = DEFAULT_MAX_RUNNING_COUNT;  
    /**
     * Tasks launched and not yet removed: raised in startNextRunnerIfNeccessary and lowered in
     * removeRunner.
     */
    private int mCurRunningCount = 0;
    
    protected TaskManager(){
    	executor = Executors.newFixedThreadPool(THREAD_NUM, new DefaultThreadFactory("TM-thread-"));
    }
    
    public void registerTaskChangeHandler(Handler handler){
        mUIStateChangedListener = handler;
    }

    public void unRegisterTaskChangeHandler(){
    	mUIStateChangedListener = null;
    }

    
    /**
     * 启动新的任务
     * 返回任务id
     */
    public int start(ATask runner){    
    	// The listener must be set before the WAITING update so that change reaches mHandler; the
    	// WAITING status is also what lets the task be launched below.
    	runner.setStateChangedListener(mHandler);
        int taskId = runner.getTaskInfo().mid;
        synchronized(this){
            mRunnerQueue.add(taskId);
            mRunnerTable.put(taskId, runner);
        }
        UtilAndroid.log(WalkBox.TESTTAG, "start task:"+taskId);
        runner.updateStatus(TaskInfo.WAITING, 0);
        startNextRunnerIfNeccessary();  
        return taskId;
    }
    
    /**
     * 根据设置，启动任务队列里排队的下个任务
     */
    private void startNextRunnerIfNeccessary(){
        // Launches at most one task per call: the first queued task still WAITING becomes RUNNING
        // and goes to the executor. With the default limit, queue [-9999, -9998] and -9999
        // running, nothing starts until -9999 is removed.
        synchronized(this){
            if(mCurRunningCount < mMaxRunningCount){
                for(Integer taskId : mRunnerQueue){
                    ATask nextRunner = mRunnerTable.get(taskId);
                    if((nextRunner != null) && (TaskInfo.WAITING == nextRunner.getTaskInfo().mstatus)){
                        nextRunner.updateStatus(TaskInfo.RUNNING, 0);
                        UtilAndroid.log(ATAG, "start run taskId" + nextRunner.getTaskInfo().mid);
                        executor.submit(nextRunner);
                        mCurRunningCount++;
                        break;
                    }
                }
            }
        }
    }  
    
    protected void removeRunner(int taskId){
        synchronized(this){
            // The count drops only when the removed task wasn't WAITING, since waiting tasks never
            // took a slot. An id not in the queue changes only the table.
            ATask runner = mRunnerTable.remove(taskId);
            int tableSize = mRunnerQueue.size();
            for(int i=0; i<tableSize; i++){
                if(mRunnerQueue.get(i) == taskId){
                    mRunnerQueue.remove(i);
                    if(runner != null && TaskInfo.WAITING != runner.getTaskInfo().mstatus
                            && mCurRunningCount > 0){
                        mCurRunningCount--;
                    }
                    break;
                }
            }
        }
    }

    public boolean cancel(int id){
    	boolean isSuccess = false;
    	// Returns false for an unknown id. removeRunner still runs, which lowers the running count
    	// if the id was running.
    	synchronized(this){
    		// The lock is reentrant, so the nested removeRunner call takes it again without
    		// blocking.
    		ATask task = mRunnerTable.get(id);
    		removeRunner(id);
        	if(task != null){
        		task.cancel();
        		isSuccess = true;
        	}
        }
        return isSuccess;
    }
    
    public void cancelAll(){
        synchronized(this){
            // Cancels every queued task, last queued first, then empties both collections and sets
            // the count to zero.
            for(int i = mRunnerQueue.size()-1; i >= 0; i--){
                ATask task = mRunnerTable.get(mRunnerQueue.get(i));
                if(task != null){
                    task.cancel();
                }
            }
            mRunnerQueue.clear();
            mRunnerTable.clear();
            mCurRunningCount = 0;
        }
    }
    
    public ATask getRunner(int taskId){
        synchronized(this){
            return mRunnerTable.get(taskId);
        }
    }
    
    /**
     * Every held task must carry an FBTaskInfo or the cast fails; the order follows the table's
     * keys, not the queue.
     */
    protected List<FBTaskInfo> getRunnerFBTaskInfos(){
    	List<FBTaskInfo> result = new ArrayList<FBTaskInfo>();
    	synchronized(this){
	    	for(Integer taskId : mRunnerTable.keySet()){
	    		result.add((FBTaskInfo)mRunnerTable.get(taskId).getTaskInfo());
	    	}
    	}
    	return result;
    }
    
    /**
     * Keeps only FBTaskInfo tasks whose peer id equals peerId, which must not be null.
     */
    protected List<FBTaskInfo> getRunnerFBTaskInfos(String peerId){
    	List<FBTaskInfo> result = new ArrayList<FBTaskInfo>();
    	synchronized(this){
	    	for(Integer taskId : mRunnerTable.keySet()){
	    		TaskInfo taskInfo = mRunnerTable.get(taskId).getTaskInfo();
	    		if(taskInfo instanceof FBTaskInfo){
	    			FBTaskInfo fbTaskInfo = (FBTaskInfo)taskInfo;
	    			if(peerId.equals(fbTaskInfo.mpeerId)){
	    				result.add(fbTaskInfo);
	    			}
	    		}
	    	}
    	}
    	return result;
    }
    
    /**
     * Same as the FB variant, except every held task must carry a WBTaskInfo.
     */
    protected List<WBTaskInfo> getRunnerWBTaskInfos(){
        List<WBTaskInfo> result = new ArrayList<WBTaskInfo>();
        synchronized(this){
            for(Integer taskId : mRunnerTable.keySet()){
                result.add((WBTaskInfo)mRunnerTable.get(taskId).getTaskInfo());
            }
        }
        return result;
    }
}

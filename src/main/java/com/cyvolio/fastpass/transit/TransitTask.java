/*
 * Transfer task that joins the ATask framework, with the given handler as its state-change
 * listener; its cancel and run bodies are empty.
 */
package com.cyvolio.fastpass.transit;

import android.os.Handler;

import com.cyvolio.fastpass.task.ATask;
import com.cyvolio.fastpass.task.TaskInfo;

public class TransitTask extends ATask {
    public TransitTask(TaskInfo tTaskInfo, Handler mHandler) {
		super(tTaskInfo);
		setStateChangedListener(mHandler);
	}
	
	@Override
	public void cancel() {
		//未实现
	}
	
	@Override
	public void run() {
		//未实现
	}
}

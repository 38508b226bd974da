/*
 * Wraps a TaskInfo in the ATask base and, when constructed, registers the given Handler to receive
 * the task's state changes.
 */
package com.cyvolio.fastpass.transit.recver;

import android.os.Handler;

import com.cyvolio.fastpass.task.ATask;
import com.cyvolio.fastpass.task.TaskInfo;

public class TransitSenderTask extends ATask{

    public TransitSenderTask(TaskInfo taskInfo, Handler handler) {
        super(taskInfo);
        setStateChangedListener(handler);
    }

    @Override
    public void run() {

    }

    @Override
    public void cancel() {

    }

   
}

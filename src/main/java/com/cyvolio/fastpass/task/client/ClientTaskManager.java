/*
 * Runs the client side of outgoing file transfers. createUploadTask picks Wi-Fi, Bluetooth or
 * transit transport from the HostInfo and builds one FBTaskInfo and one upload task per file. For
 * Wi-Fi and Bluetooth it parks those tasks in mWaitTaskTable under a handshake that runs first.
 * The handshake posts its result to mHankShakeHandler, which then starts the waiting tasks or
 * marks them failed, saves their history and tells the UI. Transit and copy tasks skip the
 * handshake and start at once, while cancel and both getTaskList methods look at the inherited
 * runner tasks and the waiting lists, locking each list while walking it.
 */
package com.cyvolio.fastpass.task.client;

import android.os.Handler;
import android.os.Message;

import com.cyvolio.fastpass.fb.host.HostInfo;
import com.cyvolio.fastpass.task.ATask;
import com.cyvolio.fastpass.task.FBTaskInfo;
import com.cyvolio.fastpass.task.FBTaskManager;
import com.cyvolio.fastpass.task.TaskInfo;
import com.cyvolio.fastpass.task.TaskManager;
import com.cyvolio.fastpass.task.server.FBServerTask;
import com.cyvolio.fastpass.task.server.FilesReqInfo;
import com.cyvolio.fastpass.utils.Util;
import com.cyvolio.fastpass.utils.UtilAndroid;
import com.cyvolio.fastpass.wb.WalkBox;
import com.cyvolio.fastpass.utils.Configs;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

public class ClientTaskManager extends TaskManager {

    public static final int MSGID_HANDSHAKE_INFO = 1;
    /**
     * Volatile so that the double-checked locking in getInstance never hands another thread a
     * reference to a half-built instance.
     */
    private static volatile ClientTaskManager sInstance;
    /**
     * Maps each pending handshake to the tasks waiting for it. An entry is dropped when its result
     * arrives or when cancel removes the last task of its list, and each list is locked while it
     * is walked.
     */
    private Hashtable<FBHandshake, List<ATask>> mWaitTaskTable = new Hashtable<FBHandshake, List<ATask>>();
    private static final String TAG = "ClientTaskManager";

    private ClientTaskManager() {
    }

    public static ClientTaskManager getInstance() {
        if (sInstance == null) {
            // Locks on the TAG string constant, so only one thread can create the instance the
            // first time.
            synchronized (TAG) {
                if (sInstance == null) {
                    sInstance = new ClientTaskManager();
                }
            }
        }
        return sInstance;
    }

    /**
     * The no-argument Handler binds to the Looper of the thread that builds the manager, which is
     * the first caller of getInstance. That thread must have a Looper, and all handshake results
     * are handled on it.
     */
    private Handler mHankShakeHandler = new Handler() {

        void updateBtPeerId(FBHandshake handshake, List<ATask> tasks) {
            HostInfo hostInfo = handshake.mHostInfo;
            String peerid = hostInfo.getPeerId();
            // 如果hashskake前是peerid，则更新
            if (peerid != null && handshake.mhsInfo.peerId.equals(hostInfo.getPeerIdOfBtMac())) {

                handshake.mhsInfo.peerId = peerid;
                if (tasks != null) {
                    synchronized (tasks) {
                        for (ATask ata : tasks) {
                            FBTaskInfo taskInfo = (FBTaskInfo) ata.getTaskInfo();
                            taskInfo.mpeerId = peerid;
                        }
                    }
                }
            }
        }

        // Writes the status and error code into every task, saves its history and posts a status
        // message to the UI. A null list, meaning cancel already removed the entry, does nothing.
        private void saveAndNotify(List<ATask> tasks, int status, int errCode) {
            if (tasks != null) {
                synchronized (tasks) {
                    for (ATask ata : tasks) {
                        TaskInfo taskInfo = ata.getTaskInfo();
                        taskInfo.mstatus = status;
                        taskInfo.merrCode = errCode;
                        taskInfo.saveHistory();
                        notyfyTaskStatusChanged(taskInfo);
                    }
                }

            }
        }

        @SuppressWarnings("unchecked")
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSGID_HANDSHAKE_INFO:

                    UtilAndroid.log(TAG, "handleMessage got MSGID_HANDSHAKE_INFO");
                    FBHandshake handshake = (FBHandshake) msg.obj;
                    Map<String, Long> taskPassedMap = handshake
                            .getmTaskPassedMap();
                    // Null when cancel has already removed the last waiting task of this
                    // handshake.
                    List<ATask> tasks = mWaitTaskTable.get(handshake);
                    // 如果hashskake前是peerid，则更新
                    if (handshake instanceof FBHandshakeBT) {
                        updateBtPeerId(handshake, tasks);
                    }
                    // arg1 is the result code that FBHandshake.notifyResult put in the message.
                    if (msg.arg1 == FBHandshake.RESULT_ACCEPT) {
                        UtilAndroid.log(TAG, "handshakeTask accept");
                        mWaitTaskTable.remove(handshake);
                        // Only source type 0 starts transfers after acceptance; any other type
                        // just records status 4 with no error on each task.
                        if (handshake.mSourceType == 0) {
                            if (tasks != null) {
                                synchronized (tasks) {
                                    // The handshake's passed map is keyed by each task's mparam
                                    // (the cid set in createUploadTask) and gives the size already
                                    // passed, so the upload resumes there. For example, with the
                                    // map {"c1": 4096}, the task whose mparam is "c1" starts at
                                    // 4096 and the others start at 0.
                                    if (taskPassedMap != null) {
                                        FBTaskUplaod taskUploadThirdData = null;
                                        for (ATask ata : tasks) {
                                            TaskInfo taskInfo = ata
                                                    .getTaskInfo();
                                            String param = taskInfo.mparam;
                                            if (ata instanceof FBTaskUplaod) {
                                                taskUploadThirdData = (FBTaskUplaod) ata;
                                                if (taskPassedMap.get(param) == null) {
                                                    taskUploadThirdData
                                                            .setmPassedSize(0l);
                                                } else {
                                                    taskUploadThirdData
                                                            .setmPassedSize(taskPassedMap
                                                                    .get(param));
                                                }
                                            }
                                            start(taskUploadThirdData);
                                        }
                                    } else {

                                        // Without a passed map, every waiting task is started as
                                        // built.
                                        for (ATask ata : tasks) {
                                            start(ata);
                                        }
                                    }

                                }
                            }
                        } else {
                            saveAndNotify(tasks, 4, 0);
                        }

                    } else {
                        UtilAndroid.log(TAG, "handshakeTask fail:"
                                + msg.arg1);

                        // The result indexes FBHandshake.errCode: 1 gives ERROR_REJECT, 2 gives
                        // ERROR_TIMEOUT and 3 gives ERROR_REJECT.
                        int errCode = FBHandshake.errCode[msg.arg1];
                        // 将任务移除，并更新任务状态
                        mWaitTaskTable.remove(handshake);
                        // Every waiting task gets status 5 with the mapped error.
                        saveAndNotify(tasks, 5, errCode);
                    }
                    break;
                default:
                    break;
            }
        }
    };

    private void startHandshakeTask(FBHandshake handshake) {
        // The outcome does not come back from this call; it arrives later as a
        // MSGID_HANDSHAKE_INFO message on mHankShakeHandler.
        new RunnerThead(handshake).execute((Object[]) null);

    }

    public void addServerTask(List<FBServerTask> taskList) {
        UtilAndroid.log(WalkBox.TESTTAG, "ClientTaskManager" + "taskList size "
                + (taskList == null ? 0 : taskList.size()));
        // A null or empty list, or FastPass not being started, returns without starting anything,
        // so those tasks are dropped.
        if (taskList != null && taskList.size() > 0) {
            if (!WalkBox.isFastPassStarted) {
                return;
            }
        } else {
            return;
        }
        UtilAndroid.log(WalkBox.TESTTAG, "FastPass is Started start task");
        for (ATask at : taskList) {
            start(at);
        }
    }

    public boolean cancel(TaskInfo taskInfo) {
        boolean result = false;
        // A task whose mid is 0 is never cancelled, neither as a runner task nor as a waiting one.
        if (taskInfo.mid != 0) {
            result = cancel(taskInfo.mid);
            if (!result) {
                // Not running: look for the task among those waiting for a handshake
                for (FBHandshake fb : mWaitTaskTable.keySet()) {
                    List<ATask> wTasks = mWaitTaskTable.get(fb);
                    if (wTasks != null) {
                        synchronized (wTasks) {
                            ATask task = null;
                            for (ATask aTask : wTasks) {
                                // Matches by reference, so the caller must pass the same TaskInfo
                                // object the task holds.
                                if (aTask.getTaskInfo() == taskInfo) {
                                    task = aTask;
                                    break;
                                }
                            }
                            if (task != null) {
                                task.updateStatus(TaskInfo.DELETED, Configs.ERROR_CANCEL);
                                wTasks.remove(task);
                                // Dropping an emptied entry makes the later handshake result find
                                // no tasks, so it starts nothing.
                                if (wTasks.size() == 0) {
                                    mWaitTaskTable.remove(fb);
                                }
                                notyfyTaskStatusChanged(task.getTaskInfo());
                                // Returning right after removing from mWaitTaskTable also ends the
                                // walk over its keySet, which the removal would otherwise disturb.
                                return true;
                            }
                        }

                    }
                }

            }
        }
        return result;
    }

    public void createUploadTask(HostInfo hostinfo,
                                 List<FilesReqInfo.FileInfo> fileInfoList, int sType) {
        List<ATask> tasks = new ArrayList<ATask>();
        long mtime = System.currentTimeMillis();
        FBTaskInfo task = null;
        FBHandshake handShakeTask = null;
        int taskType = 0;
        String peerid = "";

        // The checks run in the order Wi-Fi, Bluetooth, transit, and the first match wins.
        if (hostinfo.canWifiLink()) {

            taskType = 1;
            peerid = hostinfo.getPeerId();
            handShakeTask = new FBHandshakeHttp(hostinfo, fileInfoList,
                    sType, mHankShakeHandler,
                    MSGID_HANDSHAKE_INFO);

            // One HandshakeInfo is shared by the handshake and all its tasks. totalSize starts at
            // 0 and the loop adds each file size, so files of 100 and 250 bytes give 350.
            FBTaskInfo.HandshakeInfo handshakeInfo = new FBTaskInfo.HandshakeInfo(
                    peerid, sType, fileInfoList.size(), 0, mtime);
            handShakeTask.setHSInfo(handshakeInfo);

            for (FilesReqInfo.FileInfo f : fileInfoList) {
                handShakeTask.mhsInfo.totalSize += f.mFileSize;
                if (f.mName == null) {
                    // The date name is written back into the FileInfo, and the handshake was given
                    // this same list.
                    f.mName = Util.getNowDateString();
                }
                String t_encode = "";
                try {
                    t_encode = "/" + URLEncoder.encode(f.mName, "utf-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                // URLEncoder writes spaces as "+", which is turned into "%20" for the path. For
                // example, "a b.txt" becomes "/a+b.txt" and then "/a%20b.txt", while a literal "+"
                // was already encoded as "%2B" and is not affected.
                t_encode = t_encode.replace("+", "%20");
                task = new FBTaskInfo(f.mUrl, t_encode, f.mName,
                        f.mFileSize, f.mCatolog, 1,
                        taskType, peerid, sType, mtime, handshakeInfo);
                String mcid = f.mCid;
                task.setmCid(f.mCid);
                // mparam is the key the handshake handler uses for the passed size. An empty cid
                // leaves mparam as it was, while a null cid is copied in.
                if (!"".equals(mcid)){
                    task.mparam = mcid;
                }
                // A dbid of -1 leaves the task's db id unset.
                if (f.mdbid != -1) {
                    task.setDbId(f.mdbid);
                }
                tasks.add(new FBTaskUplaod(task, hostinfo));
            }
        } else if (hostinfo.canBTLink()) {

            // The Bluetooth upload flag is set before the handshake even starts.
            FBTaskManager.getInstance().isBTUploading = true;

            taskType = 2;
            // This MAC-derived id is replaced by updateBtPeerId once the host reports its real
            // peer id.
            peerid = hostinfo.getPeerIdOfBtMac();
            handShakeTask = new FBHandshakeBT(hostinfo, fileInfoList, sType,
                    mHankShakeHandler, MSGID_HANDSHAKE_INFO);

            FBTaskInfo.HandshakeInfo handshakeInfo = new FBTaskInfo.HandshakeInfo(
                    peerid, sType, fileInfoList.size(), 0, mtime);
            handShakeTask.setHSInfo(handshakeInfo);

            for (FilesReqInfo.FileInfo f : fileInfoList) {
                handShakeTask.mhsInfo.totalSize += f.mFileSize;
                if (f.mName == null) {
                    f.mName = Util.getNowDateString();
                }
                String t_encode = "";
                try {
                    t_encode = "/" + URLEncoder.encode(f.mName, "utf-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                t_encode = t_encode.replace("+", "%20");
                task = new FBTaskInfo(f.mUrl, t_encode, f.mName,
                        f.mFileSize, f.mCatolog, 1,
                        taskType, peerid, sType, mtime, handshakeInfo);
                String mcid = f.mCid;
                task.setmCid(f.mCid);
                if (!"".equals(mcid)) {
                    task.mparam = mcid;
                }
                if (f.mdbid != -1) {
                    task.setDbId(f.mdbid);
                }
                tasks.add(new FBTaskUplaodBT(task, hostinfo));
            }
        } else if (hostinfo.canWBTranLink()) {
            // Source type 2 goes to the copy path instead of a transit upload.
            if (sType == 2) {
                createWBFileUploadTask(hostinfo, fileInfoList, sType);
                return;
            }

            // Transit upload: tasks start right away, no handshake
            taskType = 3;
            peerid = hostinfo.getPeerId();
            FBTaskInfo.HandshakeInfo handshakeInfo = new FBTaskInfo.HandshakeInfo(
                    peerid, sType, fileInfoList.size(), 0, mtime);
            for (FilesReqInfo.FileInfo f : fileInfoList) {
                // Transit tasks use the fixed target "/.transport", and the file name is neither
                // defaulted nor encoded here.
                task = new FBTaskInfo(f.mUrl, "/.transport", f.mName,
                        f.mFileSize, f.mCatolog, 1,
                        taskType, peerid, sType, mtime, handshakeInfo);
                if (f.mdbid != -1) {
                    task.setDbId(f.mdbid);
                }
                tasks.add(new FBTaskUploadTransit(task, hostinfo));
            }

            for (ATask at : tasks) {
                start(at);
            }

            notyfyTaskListChanged();
            UtilAndroid.log(TAG, "createTrasitTask finish !");
            return;
        }
        else {
            UtilAndroid.loge(TAG, "createUploadTask fail, Unkonw HOSTINFO!");
            return;
        }
        // The tasks are registered before the handshake starts, so its result message always finds
        // them in the table.
        mWaitTaskTable.put(handShakeTask, tasks);
        startHandshakeTask(handShakeTask);
        notyfyTaskListChanged();

        UtilAndroid.log(TAG, "createUploadTask finish !");
    }

    public void createWBFileUploadTask(HostInfo hostinfo,
                                       List<FilesReqInfo.FileInfo> fileInfoList, int stype) {
        List<ATask> tasks = new ArrayList<ATask>();
        long mtime = System.currentTimeMillis();
        FBTaskInfo task = null;

        int taskType = 0;
        String peerid = "";

        taskType = 3;
        peerid = hostinfo.getPeerId();
        FBTaskInfo.HandshakeInfo handshakeInfo = new FBTaskInfo.HandshakeInfo(
                peerid, stype, fileInfoList.size(), 0, mtime);
        for (FilesReqInfo.FileInfo f : fileInfoList) {
            // The source is the file's mWpath rather than its mUrl.
            task = new FBTaskInfo(f.mWpath, "/.transport", f.mName, f.mFileSize,
                    f.mCatolog, 1, taskType, peerid, stype,
                    mtime, handshakeInfo);
            if (f.mdbid != -1) {
                task.setDbId(f.mdbid);
            }
            tasks.add(new FBTaskCopyWBFile(task, hostinfo));

        }

        for (ATask at : tasks) {
            start(at);
        }

        notyfyTaskListChanged();
        UtilAndroid.log(TAG, "createCpWBFileTask finish !");
    }

    public List<FBTaskInfo> getTaskList() {
        List<FBTaskInfo> taskList = new ArrayList<FBTaskInfo>();
        // Runner tasks come first, followed by the tasks still waiting for a handshake.
        taskList.addAll(getRunnerFBTaskInfos());

        for (FBHandshake fb : mWaitTaskTable.keySet()) {
            List<ATask> wTasks = mWaitTaskTable.get(fb);
            if (wTasks != null) {
                synchronized (wTasks) {
                    for (ATask aTask : wTasks) {
                        FBTaskInfo task = (FBTaskInfo) aTask.getTaskInfo();
                        taskList.add(task);
                    }
                }

            }
        }

        return taskList;
    }

    public List<FBTaskInfo> getTaskList(String peerid) {
        List<FBTaskInfo> taskList = new ArrayList<FBTaskInfo>();

        taskList.addAll(getRunnerFBTaskInfos(peerid));

        for (FBHandshake fb : mWaitTaskTable.keySet()) {
            List<ATask> tasks = mWaitTaskTable.get(fb);
            if (tasks != null) {
                synchronized (tasks) {
                    for (ATask aTask : tasks) {
                        TaskInfo fbt = aTask.getTaskInfo();
                        // Waiting tasks are kept only when eqaulsPeerId matches, so Bluetooth
                        // tasks match by their MAC-derived id until updateBtPeerId switches them.
                        if (fbt.eqaulsPeerId(peerid)) {
                            taskList.add((FBTaskInfo) fbt);
                        }
                    }
                }

            }
        }

        return taskList;
    }

    // 201: task list updated
    protected void notyfyTaskListChanged() {
        if (mUIStateChangedListener != null) {
            mUIStateChangedListener.obtainMessage(201)
                    .sendToTarget();
        }
    }

    // 200: task status changed, arg1为状态
    protected void notyfyTaskStatusChanged(TaskInfo tasks) {
        if (mUIStateChangedListener != null) {
            Message msg = mUIStateChangedListener
                    .obtainMessage(200);
            msg.arg1 = tasks.mstatus;
            msg.obj = tasks;
            msg.sendToTarget();
        }
    }

}

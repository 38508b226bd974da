/*
 * Runs a single polling thread that waits until WalkBox has user info and the network is usable
 * over wifi, then asks WalkBox to schedule its periodic transit-file fetch. onCreate prepares the
 * task manager and notifications once. onStart may run many times, but it creates the thread only
 * when no fetch message is pending and no earlier thread is alive. Binding is not supported.
 */
package com.cyvolio.fastpass.pushmes.services;

import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;

import com.cyvolio.fastpass.notification.XLNotification;
import com.cyvolio.fastpass.task.FBTaskManager;
import com.cyvolio.fastpass.utils.UtilAndroid;
import com.cyvolio.fastpass.wb.WalkBox;
import com.cyvolio.fastpass.wb.user.UserInfo;

public class PushMesService extends Service implements Runnable {
    private static String TAG = "TestService";
    /**
     * Holds the thread from the last onStart, so a live thread is never duplicated.
     */
    Thread mThread;

    private void init() {
        FBTaskManager.getInstance();
        XLNotification.init(this);

    }

    private void startPeroidGetTransitFile() {
        // This must be the same message that onStart checks with hasMessages, or the duplicate-start
        // guard stops working.
        WalkBox.getInstance().peroidGetTransitFile(WalkBox.WALKBOX_TRANSIT_LIST_FILE_SERVICE);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null rejects binding, so the service is driven only by start commands.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        init();
        UtilAndroid.log(WalkBox.TESTTAG, "onCreate");

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);
        // A pending WALKBOX_TRANSIT_LIST_FILE_SERVICE message means the periodic fetch is already
        // scheduled. Without this check, every start command would spawn another polling thread.
        if (!WalkBox.getInstance().getHandler().hasMessages(WalkBox.WALKBOX_TRANSIT_LIST_FILE_SERVICE) && (mThread == null || !mThread.isAlive())) {
            mThread = new Thread(this);
            mThread.start();
            UtilAndroid.log(WalkBox.TESTTAG, "onStart service start to get transitfiles ");
        }
    }

    @Override
    public void run() {

        while (true) {
            UtilAndroid.log(WalkBox.TESTTAG, "[thread name]" + Thread.currentThread().getName());
            UserInfo userInfo = WalkBox.getUserInfo();
            UtilAndroid.log(WalkBox.TESTTAG, "TestService UserInfo" + (userInfo == null ? "null" : userInfo.toString()));
            // Without user info the thread ends without scheduling anything, and a later onStart
            // can start a fresh thread because this one is no longer alive.
            if (userInfo == null)
                return;
            // Both checks must pass; if isNetAvailable holds but isWifiable does not, the loop
            // keeps waiting.
            if (WalkBox.isNetAvailable() && WalkBox.isWifiable())
                break;
            else {
                try {
                    // The conditions are re-checked once a minute, and an interrupt is only logged
                    // before the loop continues.
                    Thread.sleep(60 * 1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
        UtilAndroid.log(WalkBox.TESTTAG, "TestService startPeroidGetTransitFile");
        // This call runs on the polling thread, which ends right after it.
        this.startPeroidGetTransitFile();
    }

    @Override
    public ComponentName startService(Intent service) {

        return super.startService(service);
    }

    @Override
    public boolean stopService(Intent name) {

        return super.stopService(name);
    }

}

/*
 * Reacts to three system broadcasts. Boot completion starts PushMesService. A connectivity change
 * classifies the network, preferring wifi when both are up, and sends PushMesService another start
 * command only on wifi and only while Util reports it already running. A package removal logs the
 * removed package name and makes sure the parent folder of testt/test.txt exists on external
 * storage.
 */
package com.cyvolio.fastpass.pushmes.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

import com.cyvolio.fastpass.utils.Util;
import com.cyvolio.fastpass.utils.UtilAndroid;
import com.cyvolio.fastpass.wb.WalkBox;

import java.io.File;

public class BootReceiver extends BroadcastReceiver {
    private static String TAG = "BootReceiver";
    /**
     * Holds -1 when neither network is connected, else TYPE_WIFI or TYPE_MOBILE; it is rewritten
     * on every connectivity broadcast before it is read.
     */
    private int mNetType = -1;

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.getAction().equals("android.intent.action.BOOT_COMPLETED")) {
            UtilAndroid.log(WalkBox.TESTTAG, "开机启动TestServices");
            Intent serviceIntent = new Intent(context, PushMesService.class);
            context.startService(serviceIntent);
        }

        String action = intent.getAction();
        if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
            boolean isMb;
            boolean isWifi;
            ConnectivityManager conMan = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo mobile = conMan.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
            NetworkInfo wifi = conMan.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

            // getNetworkInfo returns null for an unsupported network type, such as mobile on a
            // device without a mobile radio, so null counts as disconnected.
            isMb = mobile == null ? false : mobile.isConnected();
            isWifi = wifi.isConnected();

            UtilAndroid.log(TAG, "connected mobile:" + isMb + " wifi:" + isWifi);

            // Wifi wins: with isMb=true and isWifi=true, mNetType becomes TYPE_WIFI.
            if (!isMb && !isWifi) {
                mNetType = -1;
            } else if (isWifi) {
                mNetType = ConnectivityManager.TYPE_WIFI;
            } else if (isMb) {
                mNetType = ConnectivityManager.TYPE_MOBILE;
            }


            // The repeat start reaches PushMesService.onStart, which spawns a polling thread only
            // if none is alive and no fetch is already scheduled.
            if (mNetType == ConnectivityManager.TYPE_WIFI
                    && Util.isServiceStarted(context,
                    "com.cyvolio.fastpass.pushmes.services.PushMesService")) {
                UtilAndroid.log(WalkBox.TESTTAG, "net type is ConnectivityManager.TYPE_WIFI");
                Intent serviceIntent = new Intent(context, PushMesService.class);
                context.startService(serviceIntent);
            }
        }
        if (intent.getAction().equals(Intent.ACTION_PACKAGE_REMOVED)) {
            String pkgname = intent.getDataString();
            // The data string has the form package:<name>, so dropping the first 8 characters
            // turns package:com.example.app into com.example.app.
            pkgname = pkgname.substring(8);
            UtilAndroid.log(TAG, "uninstall " + pkgname);
            String sdcardPath = Environment.getExternalStorageDirectory().getPath();
            // The trailing slash keeps the concatenation below a valid path, so
            // /storage/emulated/0 becomes /storage/emulated/0/.
            if (sdcardPath != null && !sdcardPath.endsWith("/"))
                sdcardPath += "/";

            UtilAndroid.log(TAG, "sdcardPath " + sdcardPath);
            File file = new File(sdcardPath + "testt/test.txt");
            if(!file.exists()){
            	file.getParentFile().mkdirs();
            	UtilAndroid.log(TAG, "sdcardPath " + sdcardPath);
            }
        }
    }

}

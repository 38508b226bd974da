/*
 * Collects the installed packages, queried from PackageManager with flags 0, and keeps only those
 * whose application flags lack FLAG_SYSTEM.
 */
package com.cyvolio.fastpass.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.util.ArrayList;
import java.util.List;

public class AppHelper {

    private static final String TAG = "AppHelper";

    public static ArrayList<PackageInfo> getAppListImpl(Context context) {
        UtilAndroid.log(TAG, "getAppListImpl");
        ArrayList<PackageInfo> list = new ArrayList<PackageInfo>();
        PackageManager pm = context.getPackageManager();
        List<PackageInfo> infos = pm.getInstalledPackages(0);
        for (PackageInfo pi : infos) {
            // skip system app
            if ((pi.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) <= 0) {
                list.add(pi);
            }
        }
        return list;
    }

}

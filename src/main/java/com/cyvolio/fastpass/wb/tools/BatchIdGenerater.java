/*
 * Builds a batch id by appending the current time in milliseconds straight after the device's peer
 * id, with no separator between them.
 */
package com.cyvolio.fastpass.wb.tools;

import android.content.Context;

import com.cyvolio.fastpass.utils.UtilAndroid;

public class BatchIdGenerater {
    public static String generateBatchId(Context context) {
        StringBuffer sbBatchId = new StringBuffer();
        sbBatchId.append(UtilAndroid.getPeerId(context));
        sbBatchId.append(System.currentTimeMillis());
        return sbBatchId.toString();

    }
}

/*
 * Lazily opens one process-wide Selector that every caller shares. If Selector.open fails, null is
 * returned and the next call tries again.
 */
package com.cyvolio.fastpass.transit;

import java.io.IOException;
import java.nio.channels.Selector;

public class DataSelector {
    private static final String TAG = "PairSelector";
    private static Selector mDataSelector = null;

    private DataSelector() {

    }

    public static Selector getInstance() {
        if (mDataSelector == null) {
            synchronized (TAG) {
                if (mDataSelector == null) {
                    try {
                        mDataSelector = Selector.open();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        return mDataSelector;
    }
}

package com.cyvolio.fastpass.fb.host.scan;

import java.util.concurrent.ThreadFactory;

public class DefaultThreadFactory  implements ThreadFactory {
    private int mThreadId = 1;
    private String mNamePrefix = "thread-";

    /**
     * Thread names are the prefix plus a counter starting at 1, e.g. "scan-1", "scan-2".
     */
    public DefaultThreadFactory(String namePrefix) {
        mNamePrefix = namePrefix;
    }

    @Override
    public  Thread newThread(Runnable r) {
        String name = mNamePrefix + String.valueOf(mThreadId++);
        Thread t = new Thread(r, name);
        t.setPriority(Thread.NORM_PRIORITY);   // 线程优先级
        // New threads inherit the creator's daemon flag; forcing non-daemon keeps them from ending
        // with the JVM's last user thread.
        if (t.isDaemon()) {
            t.setDaemon(false);
        }

        return t;
    }
}

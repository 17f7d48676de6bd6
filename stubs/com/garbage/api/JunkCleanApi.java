// Replacement for the junk-scan engine library: its core, holding the worker thread that scans and
// deletes, the white list of packages never touched, and the UI-thread handler for callbacks.
package com.garbage.api;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class JunkCleanApi {
    private static JunkCleanApi instance;

    private final Context context;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private ExecutorService worker;
    private volatile Set<String> whiteList = new HashSet<String>();
    /** Raised by every stop, so a running clean sees that it was stopped. */
    private volatile int stopCount;

    private JunkCleanApi(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized JunkCleanApi getInstance(Context context) {
        if (instance == null) {
            instance = new JunkCleanApi(context);
        }
        return instance;
    }

    /** Starts the worker thread; scans and cleans start it themselves after a close. */
    public synchronized void doInitWork() {
        if (worker == null) {
            worker = Executors.newSingleThreadExecutor();
        }
    }

    public void setWhiteList(List<String> packages) {
        whiteList = new HashSet<String>(packages);
    }

    /** Stops the scan without further scan callbacks and ends the worker once its queued work is done. */
    public void close() {
        JunkScanManager.getInstance(context).stop(false);
        synchronized (this) {
            if (worker != null) {
                worker.shutdown();
                worker = null;
            }
        }
    }

    boolean isWhite(String packageName) {
        return packageName != null && whiteList.contains(packageName);
    }

    synchronized void run(Runnable task) {
        doInitWork();
        worker.execute(task);
    }

    void post(Runnable callback) {
        mainHandler.post(callback);
    }

    int getStopCount() {
        return stopCount;
    }

    void markStopped() {
        stopCount++;
    }
}

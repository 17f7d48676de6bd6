// Replacement for the junk-scan engine library: deletes exactly the items it is handed, off the UI
// thread, skipping white-listed packages, and reports back on the UI thread.
package com.garbage.api;

import android.app.ActivityManager;
import android.content.Context;

import com.garbage.pojo.ItemNode;
import com.garbage.pojo.JunkListModel;
import com.garbage.pojo.JunkRunningAppInfo;

import java.io.File;

public class JunkCleanManager {
    private static JunkCleanManager instance;

    private final Context context;
    private final JunkCleanApi api;

    private JunkCleanManager(Context context) {
        this.context = context.getApplicationContext();
        api = JunkCleanApi.getInstance(context);
    }

    public static synchronized JunkCleanManager getInstance(Context context) {
        if (instance == null) {
            instance = new JunkCleanManager(context);
        }
        return instance;
    }

    /**
     * Deletes the item's file or folder, or for the memory item stops the chosen apps' background
     * processes. removeFromCache also takes the item out of the scan manager's sections. The listener
     * gets onJunkCleanItemEnd exactly once, also when a stop cuts the deletion short.
     */
    public void doJunkClean(final ItemNode<JunkListModel> item, final int version, final boolean removeFromCache,
            final JunkCleanListener listener) {
        final int stopCount = api.getStopCount();
        api.run(new Runnable() {
            public void run() {
                JunkListModel model = item.getContent();
                if (model.mJunkType == JunkListModel.TYPE_MEMORY) {
                    ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
                    for (JunkRunningAppInfo app : model.memoryJunkList) {
                        if (app.hasSelect && !api.isWhite(app.packageName)) {
                            am.killBackgroundProcesses(app.packageName);
                        }
                    }
                } else if (!api.isWhite(model.packageName) && delete(new File(model.path), stopCount)) {
                    final String path = model.path;
                    api.post(new Runnable() {
                        public void run() {
                            listener.onJunkDeletePath(version, path);
                        }
                    });
                }
                if (removeFromCache) {
                    JunkScanManager.getInstance(context).removeItem(item);
                }
                api.post(new Runnable() {
                    public void run() {
                        listener.onJunkCleanItemEnd(version);
                    }
                });
            }
        });
    }

    /** Deletes a file or a folder tree; false when a stop came first or something could not be deleted. */
    private boolean delete(File file, int stopCount) {
        File[] files = file.listFiles();
        for (int i = 0; files != null && i < files.length; i++) {
            if (api.getStopCount() != stopCount || !delete(files[i], stopCount)) {
                return false;
            }
        }
        return file.delete();
    }
}

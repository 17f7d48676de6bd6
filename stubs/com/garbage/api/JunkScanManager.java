// Replacement for the junk-scan engine library: scans the phone's storage and running apps into five
// sections (1 app caches, 2 .apk files, 3 folders of removed apps, 4 ad folders, 5 running apps'
// memory), with sizes in bytes, and keeps the result as a cache for the next screen.
package com.garbage.api;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Debug;
import android.os.Environment;

import com.garbage.pojo.ItemNode;
import com.garbage.pojo.JunkListModel;
import com.garbage.pojo.JunkRunningAppInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class JunkScanManager {
    public static final int SECTION_CACHE = 1;
    public static final int SECTION_APK = 2;
    public static final int SECTION_RESIDUAL = 3;
    public static final int SECTION_AD = 4;
    public static final int SECTION_MEMORY = 5;

    /** Scan mask bits. The memory section is scanned every time: callers always read its one item. */
    public static final int MASK_CACHE = 1;
    public static final int MASK_APK = 4;
    public static final int MASK_RESIDUAL = 8;
    public static final int MASK_AD = 16;

    /** Folder names (lower case) that ad SDKs leave on shared storage. */
    public static final List<String> AD_FOLDER_NAMES = Arrays.asList("adcache", ".adcache", "unityadsvideocache",
            ".vungle", ".chartboost", ".inmobi", "applovin", "mopub", "splashad");

    /** A finished scan, or data set by a caller, is offered as a cache for this long. */
    private static final long CACHE_LIFETIME = 30 * 60 * 1000L;

    private static JunkScanManager instance;

    private final Context context;
    private final JunkCleanApi api;
    private final Map<Integer, List<ItemNode<JunkListModel>>> sections = new HashMap<Integer, List<ItemNode<JunkListModel>>>();
    private int scanVersion;
    private long cacheTime;
    private Job job;

    private static class Job {
        final int version;
        final int mask;
        final JunkScanManagerListener listener;
        volatile boolean stopped;

        Job(int version, int mask, JunkScanManagerListener listener) {
            this.version = version;
            this.mask = mask;
            this.listener = listener;
        }
    }

    private JunkScanManager(Context context) {
        this.context = context.getApplicationContext();
        api = JunkCleanApi.getInstance(context);
    }

    public static synchronized JunkScanManager getInstance(Context context) {
        if (instance == null) {
            instance = new JunkScanManager(context);
        }
        return instance;
    }

    /** Starts a scan, taking over from any scan already running (whose listener is told it was interrupted). */
    public synchronized boolean startScan(int mask, JunkScanManagerListener listener) {
        begin(mask, listener);
        return true;
    }

    /** Starts a background scan only when none is running; returns whether it started. */
    public synchronized boolean startPreload(int mask, JunkScanManagerListener listener) {
        if (job != null) {
            return false;
        }
        begin(mask, listener);
        return true;
    }

    private void begin(int mask, final JunkScanManagerListener listener) {
        final Job old = job;
        if (old != null) {
            old.stopped = true;
            api.post(new Runnable() {
                public void run() {
                    old.listener.onScanInterrupted(old.version);
                }
            });
        }
        sections.clear();
        cacheTime = 0;
        final Job j = new Job(++scanVersion, mask, listener);
        job = j;
        api.post(new Runnable() {
            public void run() {
                listener.onScanStart(j.version);
            }
        });
        api.run(new Runnable() {
            public void run() {
                scan(j);
            }
        });
    }

    /** Stops the scan and any clean; the scan's listener gets onScanInterrupted, then onScanEnd. */
    public void stopAllJob() {
        stop(true);
    }

    void stop(boolean notify) {
        final Job j;
        synchronized (this) {
            j = job;
            job = null;
        }
        api.markStopped();
        if (j != null) {
            j.stopped = true;
            if (notify) {
                api.post(new Runnable() {
                    public void run() {
                        j.listener.onScanInterrupted(j.version);
                        j.listener.onScanEnd(j.version);
                    }
                });
            }
        }
    }

    public synchronized int getScanVersion() {
        return scanVersion;
    }

    public synchronized boolean hasValidCache() {
        return job == null && cacheTime != 0 && System.currentTimeMillis() - cacheTime < CACHE_LIFETIME;
    }

    /** A copy of the section's items; the items themselves are shared. The memory section always has its one item. */
    public synchronized List<ItemNode<JunkListModel>> getSectionJunkData(int section) {
        List<ItemNode<JunkListModel>> items = sections.get(section);
        if (section == SECTION_MEMORY && (items == null || items.isEmpty())) {
            // A scan stopped before the memory step, or a cleaned cache, still gives an empty memory item.
            items = new ArrayList<ItemNode<JunkListModel>>();
            items.add(new ItemNode<JunkListModel>(memoryModel(new ArrayList<JunkRunningAppInfo>())));
        }
        return items == null ? new ArrayList<ItemNode<JunkListModel>>() : new ArrayList<ItemNode<JunkListModel>>(items);
    }

    public synchronized long getSectionJunkSize(int section) {
        long size = 0;
        List<ItemNode<JunkListModel>> items = sections.get(section);
        if (items != null) {
            for (ItemNode<JunkListModel> item : items) {
                size += item.getContent().size;
            }
        }
        return size;
    }

    public synchronized long getTotalJunkSize() {
        long size = 0;
        for (Integer section : sections.keySet()) {
            size += getSectionJunkSize(section);
        }
        return size;
    }

    public synchronized void clearJunkCacheInfo() {
        sections.clear();
        cacheTime = 0;
    }

    public synchronized void setSectionData(int section, List<ItemNode<JunkListModel>> items) {
        sections.put(section, new ArrayList<ItemNode<JunkListModel>>(items));
        cacheTime = System.currentTimeMillis();
    }

    synchronized void removeItem(ItemNode<JunkListModel> item) {
        for (List<ItemNode<JunkListModel>> items : sections.values()) {
            items.remove(item);
        }
    }

    private void scan(Job j) {
        File root = Environment.getExternalStorageDirectory();
        PackageManager pm = context.getPackageManager();
        Set<String> installed = new HashSet<String>();
        for (PackageInfo info : pm.getInstalledPackages(0)) {
            installed.add(info.packageName);
        }
        if ((j.mask & MASK_CACHE) != 0) {
            for (String pkg : installed) {
                if (j.stopped) {
                    return;
                }
                if (!api.isWhite(pkg)) {
                    found(j, SECTION_CACHE, JunkListModel.TYPE_CACHE, label(pm, pkg), pkg, new File(root, "Android/data/" + pkg + "/cache"));
                }
            }
            sectionEnd(j, SECTION_CACHE);
        }
        if ((j.mask & MASK_RESIDUAL) != 0) {
            for (String dir : new String[]{"Android/data", "Android/obb"}) {
                File[] folders = new File(root, dir).listFiles();
                for (int i = 0; folders != null && i < folders.length; i++) {
                    if (j.stopped) {
                        return;
                    }
                    String name = folders[i].getName();
                    if (folders[i].isDirectory() && !installed.contains(name) && !api.isWhite(name)) {
                        found(j, SECTION_RESIDUAL, JunkListModel.TYPE_RESIDUAL, name, name, folders[i]);
                    }
                }
            }
            sectionEnd(j, SECTION_RESIDUAL);
        }
        if ((j.mask & (MASK_APK | MASK_AD)) != 0) {
            walk(j, pm, root, new File(root, "Android"));
            if ((j.mask & MASK_APK) != 0) {
                sectionEnd(j, SECTION_APK);
            }
            if ((j.mask & MASK_AD) != 0) {
                sectionEnd(j, SECTION_AD);
            }
        }
        scanMemory(j);
        sectionEnd(j, SECTION_MEMORY);
        synchronized (this) {
            if (job != j) {
                return;
            }
            job = null;
            cacheTime = System.currentTimeMillis();
        }
        api.post(new Runnable() {
            public void run() {
                j.listener.onScanEnd(j.version);
            }
        });
    }

    /** Walks shared storage for .apk files and ad folders, leaving out Android/ (caches and residuals). */
    private void walk(Job j, PackageManager pm, File dir, File skip) {
        File[] files = dir.listFiles();
        for (int i = 0; files != null && i < files.length && !j.stopped; i++) {
            File f = files[i];
            String name = f.getName().toLowerCase();
            if (f.isDirectory()) {
                if ((j.mask & MASK_AD) != 0 && AD_FOLDER_NAMES.contains(name)) {
                    found(j, SECTION_AD, JunkListModel.TYPE_AD, f.getName(), "", f);
                } else if (!f.equals(skip)) {
                    walk(j, pm, f, skip);
                }
            } else if ((j.mask & MASK_APK) != 0 && name.endsWith(".apk")) {
                PackageInfo info = pm.getPackageArchiveInfo(f.getPath(), 0);
                String pkg = info == null ? "" : info.packageName;
                if (!api.isWhite(pkg)) {
                    found(j, SECTION_APK, JunkListModel.TYPE_APK, f.getName(), pkg, f);
                }
            }
        }
    }

    /** Always gives the memory section exactly one item, holding one entry per running app. */
    private void scanMemory(Job j) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        Map<String, JunkRunningAppInfo> apps = new LinkedHashMap<String, JunkRunningAppInfo>();
        List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
        for (int i = 0; processes != null && i < processes.size(); i++) {
            ActivityManager.RunningAppProcessInfo process = processes.get(i);
            String pkg = process.pkgList != null && process.pkgList.length > 0 ? process.pkgList[0] : process.processName;
            if (pkg.equals(context.getPackageName()) || api.isWhite(pkg)) {
                continue;
            }
            Debug.MemoryInfo[] memory = am.getProcessMemoryInfo(new int[]{process.pid});
            JunkRunningAppInfo app = apps.get(pkg);
            if (app == null) {
                app = new JunkRunningAppInfo();
                app.packageName = pkg;
                apps.put(pkg, app);
            }
            // The system may answer with no figures (null); the app is then listed without a size.
            if (memory != null && memory.length > 0 && memory[0] != null) {
                app.memorySize += memory[0].getTotalPss() * 1024L;
            }
        }
        add(j, SECTION_MEMORY, memoryModel(new ArrayList<JunkRunningAppInfo>(apps.values())));
    }

    private JunkListModel memoryModel(List<JunkRunningAppInfo> apps) {
        JunkListModel model = new JunkListModel();
        model.mJunkType = JunkListModel.TYPE_MEMORY;
        model.packageName = context.getPackageName();
        model.appName = model.packageName;
        model.memoryJunkList = apps;
        for (JunkRunningAppInfo app : model.memoryJunkList) {
            model.size += app.memorySize;
        }
        return model;
    }

    private void found(Job j, int section, int type, String appName, String pkg, File file) {
        long size = sizeOf(file);
        if (size <= 0) {
            return;
        }
        JunkListModel model = new JunkListModel();
        model.mJunkType = type;
        model.appName = appName;
        model.packageName = pkg;
        model.path = file.getPath();
        model.size = size;
        add(j, section, model);
    }

    private void add(final Job j, final int section, final JunkListModel model) {
        synchronized (this) {
            if (job != j) {
                return;
            }
            List<ItemNode<JunkListModel>> items = sections.get(section);
            if (items == null) {
                items = new ArrayList<ItemNode<JunkListModel>>();
                sections.put(section, items);
            }
            items.add(new ItemNode<JunkListModel>(model));
        }
        api.post(new Runnable() {
            public void run() {
                if (model.path != null) {
                    j.listener.onSucScanOnePath(j.version, model.path);
                }
                j.listener.onJunkDataUpdate(j.version, section);
            }
        });
    }

    private void sectionEnd(final Job j, final int section) {
        if (j.stopped) {
            return;
        }
        api.post(new Runnable() {
            public void run() {
                j.listener.onScanSectionEnd(j.version, section);
            }
        });
    }

    private static String label(PackageManager pm, String pkg) {
        try {
            return pm.getApplicationLabel(pm.getApplicationInfo(pkg, 0)).toString();
        } catch (PackageManager.NameNotFoundException e) {
            return pkg;
        }
    }

    static long sizeOf(File file) {
        if (!file.isDirectory()) {
            return file.length();
        }
        long size = 0;
        File[] files = file.listFiles();
        for (int i = 0; files != null && i < files.length; i++) {
            size += sizeOf(files[i]);
        }
        return size;
    }
}

// Replacement for the junk-scan engine library: one piece of junk (a file or folder, or the running apps).
package com.garbage.pojo;

import java.util.List;

public class JunkListModel {
    public static final int TYPE_CACHE = 1;
    public static final int TYPE_APK = 2;
    public static final int TYPE_RESIDUAL = 3;
    public static final int TYPE_MEMORY = 5;
    public static final int TYPE_AD = 10;

    public int mJunkType;
    public String appName;
    /** "" when the item belongs to no known package. */
    public String packageName;
    /** The file or folder to delete; null for the memory item. */
    public String path;
    /** Bytes on storage, or for the memory item the running apps' memory. */
    public long size;
    /** Only the memory item has this list. */
    public List<JunkRunningAppInfo> memoryJunkList;
}

// Replacement for the junk-scan engine library: one running app and the memory its processes hold.
package com.garbage.pojo;

public class JunkRunningAppInfo {
    public String packageName;
    /** Bytes (total PSS of the app's processes). */
    public long memorySize;
    public boolean hasSelect = true;
}

// Replacement for the virus scan engine library: one installed app to scan, its package name, APK
// path and the MD5 of the APK's bytes.
package com.c.a.b;

public class PkgInfo {
    private final String packageName;
    private final String apkPath;
    private final String md5;

    public PkgInfo(String packageName, String apkPath, String md5) {
        this.packageName = packageName;
        this.apkPath = apkPath;
        this.md5 = md5;
    }

    public String getPackageName() {
        return packageName;
    }

    public String getApkPath() {
        return apkPath;
    }

    public String getMd5() {
        return md5;
    }
}

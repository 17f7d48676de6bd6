// Replacement for the virus scan engine library: the outcome of a cache check or cloud scan, one
// verdict (com.c.a.b.PkgVerdict) per app asked about, in the order asked.
package com.c.a.a;

import java.util.List;

public class CloudScanResult {
    private final boolean success;
    private final List<com.c.a.b.PkgInfo> list;

    CloudScanResult(boolean success, List<com.c.a.b.PkgInfo> list) {
        this.success = success;
        this.list = list;
    }

    public boolean isSuccess() {
        return success;
    }

    public List<com.c.a.b.PkgInfo> getList() {
        return list;
    }
}

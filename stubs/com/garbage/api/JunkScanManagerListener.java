// Replacement for the junk-scan engine library: scan callbacks, all made on the UI thread.
package com.garbage.api;

public interface JunkScanManagerListener {
    void onScanStart(int version);

    void onSucScanOnePath(int version, String path);

    /** Sent after an item is added to a section. */
    void onJunkDataUpdate(int version, int section);

    void onScanSectionEnd(int version, int section);

    /** Sent once per scan: when it completes, or after stopAllJob. */
    void onScanEnd(int version);

    void onScanInterrupted(int version);
}

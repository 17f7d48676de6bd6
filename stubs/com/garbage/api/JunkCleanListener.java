// Replacement for the junk-scan engine library: clean callbacks, all made on the UI thread.
package com.garbage.api;

public interface JunkCleanListener {
    void onJunkDeletePath(int version, String path);

    /** Sent exactly once per doJunkClean. */
    void onJunkCleanItemEnd(int version);
}

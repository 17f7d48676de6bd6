// Stand-in for the keep-alive daemon library: keeps its configurations and starts no watchdog
// process, so the app's services live and die as the system decides.
package com.third.marsdaemon;

import android.content.Context;

public class DaemonClient {
    private final DaemonConfigurations configurations;

    public DaemonClient(DaemonConfigurations configurations) {
        this.configurations = configurations;
    }

    public void onAttachBaseContext(Context base) {
    }
}

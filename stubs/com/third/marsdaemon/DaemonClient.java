// Stand-in for the keep-alive daemon library: starts no watchdog process, so the app's services
// live and die as the system decides.
package com.third.marsdaemon;

import android.content.Context;

public class DaemonClient {
    public DaemonClient(DaemonConfigurations configurations) {
    }

    public void onAttachBaseContext(Context base) {
    }
}

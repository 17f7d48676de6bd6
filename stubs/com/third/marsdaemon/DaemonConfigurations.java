// Stand-in for the keep-alive daemon library: the two processes to keep alive, each with its service
// and receiver, and an optional listener.
package com.third.marsdaemon;

public class DaemonConfigurations {
    public DaemonConfigurations(DaemonConfiguration persistentConfig, DaemonConfiguration daemonAssistantConfig,
            DaemonListener listener) {
    }

    public static class DaemonConfiguration {
        public DaemonConfiguration(String processName, String serviceName, String receiverName) {
        }
    }

    /** Told when a kept-alive process starts; the stand-in starts none. */
    public interface DaemonListener {
    }
}

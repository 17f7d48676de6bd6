package antivirus2018.booster.cleaner.common;

import java.io.IOException;

import antivirus2018.booster.cleaner.diagnostics.AppLog;

/**
 * Handles the config request's response. Every outcome resets ServerConfigUtil.loading so another
 * request can start.
 */
final class ConfigResponseHandler implements b.f {

    final ServerConfigUtil.ConfigCallback callback;

    ConfigResponseHandler(ServerConfigUtil.ConfigCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onFailure(b.e call, IOException e) {
        ServerConfigUtil.notifySuccess(callback);
        // The callback is notified before loading is cleared.
        ServerConfigUtil.loading.set(false);
        AppLog.debug("ServerConfigUtil", "load server config network fail");
    }

    @Override
    public void onResponse(b.e call, b.ab response) throws IOException {
        if (200 == response.code()) {
            ServerConfigUtil.notifyFailure(callback, response.body().string());
        } else {
            ServerConfigUtil.notifySuccess(callback);
        }
        ServerConfigUtil.loading.set(false);
        AppLog.debug("ServerConfigUtil", "load server config suc-" + response.code() + "\n" + response.body().string());
    }
}

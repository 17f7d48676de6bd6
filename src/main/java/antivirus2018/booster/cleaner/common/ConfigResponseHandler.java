package antivirus2018.booster.cleaner.common;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import antivirus2018.booster.cleaner.diagnostics.AppLog;

/**
 * OkHttp callback for the server config request. It passes the result to the ConfigCallback
 * through ServerConfigUtil and then clears ServerConfigUtil.loading. A network failure or any
 * status other than 200 reports an error, while a 200 passes on the body text.
 */
final class ConfigResponseHandler implements Callback {

    final ServerConfigUtil.ConfigCallback callback;

    ConfigResponseHandler(ServerConfigUtil.ConfigCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onFailure(Call call, IOException e) {
        ServerConfigUtil.notifyError(callback);
        ServerConfigUtil.loading.set(false);
        AppLog.d("ServerConfigUtil", "load server config network fail");
    }

    @Override
    public void onResponse(Call call, Response response) throws IOException {
        // The body is read before the status check so the log line can print it on both paths.
        String body = response.body().string();
        if (200 == response.code()) {
            ServerConfigUtil.notifyData(callback, body);
        } else {
            ServerConfigUtil.notifyError(callback);
        }
        // The flag is cleared only after the callback returns. A callback that calls
        // sendUpdateRequestPost again is therefore ignored.
        ServerConfigUtil.loading.set(false);
        AppLog.d("ServerConfigUtil", "load server config suc-" + response.code() + "\n" + body);
    }
}

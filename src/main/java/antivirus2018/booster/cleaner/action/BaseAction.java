/*
 * Runs subclass work off the caller's thread and gives report actions a shared HTTP POST helper.
 * start() and startDelay() hand the same Runnable to TaskScheduler, which calls execute(). A
 * subclass does its work there and calls notifyFinish() to pass the result to the callback set by
 * setCallback(). postJson() builds the URL through ServerSetting and sends the body with one
 * OkHttpClient that every action shares.
 */
package antivirus2018.booster.cleaner.action;

import antivirus2018.booster.cleaner.app.ApplicationEx;
import antivirus2018.booster.cleaner.diagnostics.AppLog;
import antivirus2018.booster.cleaner.task.TaskScheduler;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

import antivirus2018.booster.cleaner.common.ServerSetting;

/**
 * A piece of background work: start() runs it on the task pool, startDelay() after a delay (a
 * retry backoff). Report actions tell their ReportCallback whether the server took the report.
 */
public abstract class BaseAction {

    public interface ReportCallback {
        void postFinish(boolean success);
    }

    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
    /**
     * A single static client serves all actions; connecting and reading each give up after 15
     * seconds, and postJson then returns false.
     */
    private static final OkHttpClient client = new OkHttpClient.Builder().connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(15, TimeUnit.SECONDS).build();

    protected ReportCallback callback;

    /**
     * One Runnable per action instance; every start() or startDelay() submits this same object.
     */
    private final Runnable task = new Runnable() {
        @Override
        public void run() {
            execute();
        }
    };

    public BaseAction setCallback(ReportCallback callback) {
        this.callback = callback;
        return this;
    }

    public void start() {
        TaskScheduler.run(task);
    }

    public void startDelay(long delayMillis) {
        // A zero or negative delay runs the work at once instead of scheduling it.
        if (delayMillis <= 0) {
            start();
        } else {
            TaskScheduler.schedule(delayMillis, task);
        }
    }

    protected abstract void execute();

    protected void notifyFinish(boolean success) {
        // With no callback set, the result is dropped without notice.
        if (callback != null) {
            callback.postFinish(success);
        }
    }

    /** POSTs the JSON body to the app's server; true when it answers 2xx. */
    protected static boolean postJson(String path, JSONObject body) {
        Request request = new Request.Builder()
                .url(ServerSetting.url(ApplicationEx.getInstance(), path))
                .post(RequestBody.create(JSON, body.toString()))
                .build();
        // try-with-resources closes the response; any IOException or RuntimeException from the
        // call is logged and becomes false, so callers never see an exception from the request.
        try (Response response = client.newCall(request).execute()) {
            return response.isSuccessful();
        } catch (IOException | RuntimeException e) {
            AppLog.e("BaseAction", "post " + path + " failed: " + e);
            return false;
        }
    }
}

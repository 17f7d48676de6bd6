package antivirus2018.booster.cleaner.server;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import antivirus2018.booster.cleaner.app.ApplicationEx;
import antivirus2018.booster.cleaner.common.DateUtil;
import antivirus2018.booster.cleaner.manager.SettingsStore;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import server.ReplacementServer;
import antivirus2018.booster.cleaner.common.ServerSetting;

/**
 * The app (ApplicationEx) with its server setting pointing at the replacement server, started once in this JVM
 * on free loopback ports with a data directory of its own. The server logs each request as "METHOD URI body"
 * on System.out, which requests() reads back. The start is kept quiet (today's reports and config fetch count
 * as done), so each test runs its job itself.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = ServerTestBase.App.class)
public abstract class ServerTestBase {
    private static File dataDir;
    static String url;
    private static final ByteArrayOutputStream log = new ByteArrayOutputStream();
    private static PrintStream out;

    public static class App extends ApplicationEx {
        @Override public void onCreate() {
            try {
                start();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
            // SettingsStore keeps the first test's preferences file, so the keys go in both.
            getGlobalSettingPreference().edit().putString(ServerSetting.KEY, url)
                    .putLong("config_update_last_time", System.currentTimeMillis())
                    .putInt("retention_day", DateUtil.getTodayDayInYear())
                    .putInt("activity_day", DateUtil.getTodayDayInYear()).commit();
            if (getInstance() != null) {
                quiet();
            }
            super.onCreate();
        }
    }

    private static synchronized void start() throws Exception {
        if (dataDir != null) {
            return;
        }
        dataDir = Files.createTempDirectory("h12b-server").toFile();
        url = "http://127.0.0.1:" + startReplacementServer(dataDir);
    }

    /** Starts a replacement server on free loopback ports, serving the given data directory; returns its HTTP port. */
    public static int startReplacementServer(File data) throws Exception {
        final int port = freePort();
        final String[] args = {String.valueOf(port), String.valueOf(freePort()), data.getAbsolutePath()};
        Thread thread = new Thread(new Runnable() {
            @Override public void run() {
                try {
                    ReplacementServer.main(args);
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        }, "replacement-server");
        thread.setDaemon(true);
        thread.start();
        long end = System.currentTimeMillis() + 10000;
        while (!accepts(port)) {
            if (System.currentTimeMillis() > end) throw new IOException("replacement server did not start");
            Thread.sleep(50);
        }
        return port;
    }

    @Before public void freshData() throws IOException {
        for (String name : new String[] {"config.json", "update.json", "verdicts.json"}) {
            Files.copy(new File("stubs/server/data", name).toPath(), new File(dataDir, name).toPath(),
                    StandardCopyOption.REPLACE_EXISTING);
        }
        out = System.out;
        System.setOut(new PrintStream(new OutputStream() {
            @Override public void write(int b) {
                synchronized (log) {
                    log.write(b);
                }
                out.write(b);
            }
        }, true));
        synchronized (log) {
            log.reset();
        }
    }

    @After public void restore() {
        System.setOut(out);
        serveAt(url);
        quiet();
    }

    private static void quiet() {
        SettingsStore.setLong("config_update_last_time", System.currentTimeMillis());
        SettingsStore.setInt("retention_day", DateUtil.getTodayDayInYear());
        SettingsStore.setInt("activity_day", DateUtil.getTodayDayInYear());
    }

    /** The requests the server got in this test whose "METHOD URI" starts with the prefix, with their bodies. */
    static List<String> requests(String prefix) {
        String text;
        synchronized (log) {
            text = new String(log.toByteArray(), StandardCharsets.UTF_8);
        }
        List<String> found = new ArrayList<>();
        for (String line : text.split("\n")) {
            if (line.startsWith(prefix)) found.add(line);
        }
        return found;
    }

    static void writeData(String name, String json) throws IOException {
        Files.write(new File(dataDir, name).toPath(), json.getBytes(StandardCharsets.UTF_8));
    }

    static void deleteData(String name) {
        new File(dataDir, name).delete();
    }

    /** Points the app's server setting at the given base URL. */
    public static void serveAt(String base) {
        ApplicationEx.getInstance().getGlobalSettingPreference().edit()
                .putString(ServerSetting.KEY, base).commit();
    }

    /** A loopback address where nothing listens. */
    public static String nowhere() throws IOException {
        return "http://127.0.0.1:" + freePort();
    }

    /** Runs the main looper forward (and gives the background threads real time) until done. */
    static void runUntil(String what, Callable<Boolean> done) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!done.call()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    private static int freePort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    private static boolean accepts(int port) {
        try (Socket socket = new Socket("127.0.0.1", port)) {
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}

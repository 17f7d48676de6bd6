/*
 * Tests the app's server-config refresh against the replacement server from ServerTestBase. Each
 * test writes the config.json the server will return and backdates the stored last-fetch time so a
 * refresh is due. It then calls tryRefreshServerConfig and polls until the time changes and one
 * config row is stored. Assertions read the applied switches from ServerConfigManager, the request
 * line the server logged and the count of ConfigUpdatedEvent deliveries. Tests share the
 * "config_update_last_time" key, the ServerConfigDao table and the server's data directory, which
 * the base class refills before each test.
 */
package antivirus2018.booster.cleaner.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import antivirus2018.booster.cleaner.manager.ServerConfigManager;
import antivirus2018.booster.cleaner.manager.SettingsStore;
import antivirus2018.booster.cleaner.model.dao.ServerConfigDao;
import antivirus2018.booster.cleaner.model.event.ConfigUpdatedEvent;

import de.greenrobot.event.EventBus;

import java.util.Arrays;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

public class ConfigTest extends ServerTestBase {
    /**
     * An answer with code 0 and update_interval 3: the rate prompt is off with languages de and
     * fr, the splash ad and main boost ad are off, and the main clean ad is on. It has no
     * main_security_ad key, so that switch keeps its default.
     */
    static final String CONFIG = "{\"code\":0,\"data\":{\"update_interval\":3,"
            + "\"google_play_rate\":{\"enable\":0,\"lang\":[\"de\",\"fr\"]},\"splash_page_advertisement\":0,"
            + "\"main_clean_ad\":1,\"main_boost_ad\":0}}";

    /**
     * Counts ConfigUpdatedEvent deliveries; the AtomicInteger makes a count from the thread that
     * posts the event visible to the test thread.
     */
    final AtomicInteger updates = new AtomicInteger();

    /**
     * EventBus finds this handler by its onEvent name and parameter type, and only while the
     * instance is registered, as it is in fetchPostsRequestAppliesStoresAndAnnounces.
     */
    public void onEvent(ConfigUpdatedEvent event) {
        updates.incrementAndGet();
    }

    private static void fetchedAgoHours(double hours) {
        // The hours are multiplied before the cast, so fractions count: 2.5 gives 2.5 × 3,600,000
        // = 9,000,000 ms before now.
        SettingsStore.setLong("config_update_last_time", System.currentTimeMillis() - (long) (hours * 3600000L));
    }

    private static void refreshUntilStored() throws Exception {
        // The backdated time is captured so the poll can tell the refresh's own write from it.
        final long before = SettingsStore.getLong("config_update_last_time", 0);
        ServerConfigManager.getInstance().tryRefreshServerConfig();
        // The poll needs both a changed time and exactly one stored row, so a test that refreshes
        // a second time must first remove the row.
        runUntil("config stored", new Callable<Boolean>() {
            @Override public Boolean call() {
                return SettingsStore.getLong("config_update_last_time", 0) != before
                        && ServerConfigDao.getConfiguration().size() == 1;
            }
        });
    }

    @Test public void fetchPostsRequestAppliesStoresAndAnnounces() throws Exception {
        writeData("config.json", CONFIG);
        // After each test the base class stores the current time here, so without this backdating
        // no fetch would be due.
        fetchedAgoHours(24);
        EventBus.getDefault().register(this);
        try {
            refreshUntilStored();
        } finally {
            EventBus.getDefault().unregister(this);
        }

        // The server logs each request as one line "METHOD URI body", so this string holds the
        // posted JSON; passing it as the message shows the body on failure.
        String request = requests("POST /config").get(0);
        assertTrue(request, request.contains("\"type\":\"update_controller\"") && request.contains("\"timezone\""));
        ServerConfigManager config = ServerConfigManager.getInstance();
        assertFalse(config.isGoogleRateEnable());
        assertEquals(Arrays.asList("de", "fr"), config.getGoogleRateLanguageList());
        assertFalse(config.isSplashAdEnable());
        assertTrue(config.isMainCleanAdEnable());
        assertFalse(config.isMainBoostAdEnable());
        assertTrue("absent switches take their default", config.isMainSecurityAdEnable());
        // The stored row holds the whole answer text, including the code wrapper, not just its
        // data object.
        assertEquals(CONFIG, ServerConfigDao.getConfiguration().get(0).dataJson);
        assertEquals(1, updates.get());
    }

    @Test public void refreshWaitsForTheIntervalTheServerSet() throws Exception {
        writeData("config.json", CONFIG);
        fetchedAgoHours(24);
        refreshUntilStored();

        // The fetch above stored a 3 h interval, and 2.5 h is inside it, so this call sends no
        // request.
        fetchedAgoHours(2.5);
        ServerConfigManager.getInstance().tryRefreshServerConfig();
        // At 3.5 h the interval has passed, so the next refresh posts again.
        fetchedAgoHours(3.5);
        ServerConfigDao.removeConfigurationInfo();
        refreshUntilStored();
        // The two requests are the first fetch and the 3.5 h one.
        assertEquals("the refresh 2.5 h after a fetch with a 3 h interval sends nothing", 2,
                requests("POST /config").size());
    }

    @Test public void errorAnswerChangesNothingAndNextRefreshAsksAgain() throws Exception {
        writeData("config.json", CONFIG);
        fetchedAgoHours(24);
        refreshUntilStored();
        ServerConfigDao.removeConfigurationInfo();
        fetchedAgoHours(24);
        // This backdated time must survive the failed refresh for the next refresh to go through
        // at once.
        final long failedAt = SettingsStore.getLong("config_update_last_time", 0);

        // Without config.json the server has nothing to return, which this test uses as its error
        // answer.
        deleteData("config.json");
        ServerConfigManager.getInstance().tryRefreshServerConfig();
        // A failed refresh writes nothing to poll for, so the wait counts requests, and the sleep
        // gives the answer's handling time to finish.
        runUntil("the failed request", new Callable<Boolean>() {
            @Override public Boolean call() {
                return requests("POST /config").size() == 2;
            }
        });
        Thread.sleep(300);
        assertEquals(failedAt, SettingsStore.getLong("config_update_last_time", 0));
        assertTrue(ServerConfigDao.getConfiguration().isEmpty());
        // Still false from the first CONFIG, since the failed answer applied nothing.
        assertFalse(ServerConfigManager.getInstance().isGoogleRateEnable());

        // The same config with the prompt enabled; the time is still backdated, so this refresh is
        // due at once.
        writeData("config.json", CONFIG.replace("\"enable\":0", "\"enable\":1"));
        refreshUntilStored();
        assertTrue(ServerConfigManager.getInstance().isGoogleRateEnable());
    }

    @Test public void rateWithoutLanguagesIsAppliedWithNone() throws Exception {
        writeData("config.json", CONFIG.replace(",\"lang\":[\"de\",\"fr\"]", ""));
        fetchedAgoHours(24);
        refreshUntilStored();
        assertFalse(ServerConfigManager.getInstance().isGoogleRateEnable());
        // With no lang array the list comes back empty rather than null, since isEmpty() is called
        // on it.
        assertTrue(ServerConfigManager.getInstance().getGoogleRateLanguageList().isEmpty());
    }
}

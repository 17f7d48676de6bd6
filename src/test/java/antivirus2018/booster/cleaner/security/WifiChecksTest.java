package antivirus2018.booster.cleaner.security;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import antivirus2018.booster.cleaner.action.SafetyCheckAction;
import antivirus2018.booster.cleaner.action.ScanAction;
import antivirus2018.booster.cleaner.action.ScanAction.ActionType;
import antivirus2018.booster.cleaner.model.pojo.ScanItem;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

import org.junit.After;
import org.junit.Test;

/** Each Wi-Fi check's safe and unsafe outcome, as the ScanItem it reports. */
public class WifiChecksTest extends SecurityTestSupport {

    @After public void noProxy() {
        // System properties outlive the test, so without this the proxy would carry into the next
        // test's SSL check.
        System.clearProperty("https.proxyHost");
    }

    /** Runs the checks side by side; returns each one's reported safe flag. */
    private static Map<ActionType, Boolean> check(ActionType... types) throws Exception {
        // Concurrent because the finish callbacks may come from several threads; a check that
        // never finishes leaves its type out, and the map comparison fails.
        final Map<ActionType, Boolean> safe = new ConcurrentHashMap<>();
        List<Thread> threads = new ArrayList<>();
        for (ActionType type : types) {
            Thread thread = new Thread(new SafetyCheckAction(type, new ScanAction.ScanListener() {
                @Override public void onScanActionStart(ScanItem item) {
                }

                @Override public void onScanActionUpdated(ScanItem item) {
                }

                @Override public void onScanActionFinish(ScanItem item) {
                    safe.put(item.type, item.safe);
                }

                @Override public void onError(ScanItem item) {
                }
            }));
            thread.start();
            threads.add(thread);
        }
        for (Thread thread : threads) {
            // Each join waits at most ten seconds, so a stuck check shows up as a missing entry
            // instead of a hung test. The looper is then idled so callbacks posted to the UI
            // thread run before the map is read.
            thread.join(10000);
        }
        // The listener hears on the UI thread.
        shadowOf(Looper.getMainLooper()).idle();
        // Copied into a TreeMap so a failing assertion prints both maps in enum order.
        return new TreeMap<>(safe);
    }

    @Test public void openNetworkWithRouterDnsAndNoInterception() throws Exception {
        WifiStates.connectOpen("CafeFree", "02:00:00:00:01:01");

        Map<ActionType, Boolean> expected = new TreeMap<>();
        expected.put(ActionType.ACTION_WIFI_ENCRYPT, false);
        expected.put(ActionType.ACTION_DNS_SAFE, true);
        expected.put(ActionType.ACTION_SSL_SAFE, true);
        // The ARP table is the host's /proc/net/arp, where no host claims the test gateway's address.
        expected.put(ActionType.ACTION_ARP_SAFE, true);
        // The four checks run together; a check left out of the call would leave its type absent,
        // not false.
        assertEquals(expected, check(ActionType.ACTION_WIFI_ENCRYPT, ActionType.ACTION_DNS_SAFE,
                ActionType.ACTION_SSL_SAFE, ActionType.ACTION_ARP_SAFE));
    }

    @Test public void encryptedNetworkWithRogueDnsAndAProxy() throws Exception {
        WifiStates.connectWpa2("Home", "02:00:00:00:02:02", WifiStates.ip(192, 168, 1, 53));
        // Cleared again by noProxy after the test.
        System.setProperty("https.proxyHost", "192.168.1.66");

        Map<ActionType, Boolean> expected = new TreeMap<>();
        expected.put(ActionType.ACTION_WIFI_ENCRYPT, true);
        expected.put(ActionType.ACTION_DNS_SAFE, false);
        expected.put(ActionType.ACTION_SSL_SAFE, false);
        assertEquals(expected, check(ActionType.ACTION_WIFI_ENCRYPT, ActionType.ACTION_DNS_SAFE,
                ActionType.ACTION_SSL_SAFE));
    }
}

/*
 * Runs SecurityScanActivity end to end for each scan type the tests use. The apps are APKs
 * installed by the test, and their verdicts come from the replacement server. Each test checks the
 * intent the scan starts when done: its target page, the problems in its scan_result extra, and
 * the last-scan times in SettingsStore. Several tests then build the page that intent names from
 * the same intent, and check what it shows and where back leads. problemsOf gathers the problem
 * lists of one action type across all result items.
 */
package antivirus2018.booster.cleaner.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import antivirus2018.booster.cleaner.activity.MainActivity;
import antivirus2018.booster.cleaner.activity.SecurityResultAdActivity;
import antivirus2018.booster.cleaner.activity.SecurityScanActivity;
import antivirus2018.booster.cleaner.activity.SecurityScanResultActivity;
import antivirus2018.booster.cleaner.manager.SettingsStore;
import antivirus2018.booster.cleaner.model.dao.SecurityProblemDao;
import antivirus2018.booster.cleaner.model.dao.WifiDao;
import antivirus2018.booster.cleaner.model.pojo.ScanItem;
import antivirus2018.booster.cleaner.model.pojo.SecurityProblemInfo;
import antivirus2018.booster.cleaner.model.pojo.WifiInfo;
import antivirus2018.booster.cleaner.action.ScanAction.ActionType;

import com.avasto.antivirus.R;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** SecurityScanActivity as the security tab starts it, through ScanSequence, the engine and the server. */
public class SecurityScanTest extends SecurityTestSupport {

    /**
     * Builds the scan page with scan_type and back_to_main; the new-app test builds its own intent
     * with a package_name instead.
     */
    private SecurityScanActivity scan(int scanType) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SecurityScanActivity.class);
        intent.putExtra("scan_type", scanType);
        intent.putExtra("back_to_main", true);
        return Robolectric.buildActivity(SecurityScanActivity.class, intent).setup().get();
    }

    @SuppressWarnings("unchecked")
    private static List<SecurityProblemInfo> problemsOf(Intent result, ActionType type) {
        List<SecurityProblemInfo> problems = new ArrayList<>();
        // Items of other types and items with a null extra add nothing, so a clean result gives an
        // empty list, not an exception.
        for (ScanItem item : (ArrayList<ScanItem>) result.getSerializableExtra("scan_result")) {
            if (item.type == type && item.extra != null) {
                problems.addAll((List<SecurityProblemInfo>) item.extra);
            }
        }
        return problems;
    }

    @Test public void virusScanReportsOnlyTheKnownBadApp() throws Exception {
        installFlaggedApp("com.bad.trojan", 9, "Android.Trojan.Test");
        installApp("com.good.notes", "a clean notes app");
        startServer();
        // The clock before the scan is the lower bound for the timestamps the scan writes.
        long before = System.currentTimeMillis();
        // Captured so the test can show that a virus scan leaves the Wi-Fi timestamp unchanged.
        long wifiScanBefore = SettingsStore.getLong("last_wifi_scan", 0);

        // nextStarted turns the main looper for up to a minute until the scan page starts its
        // result page.
        Intent result = nextStarted(scan(4), 60000);

        assertEquals(SecurityScanResultActivity.class.getName(), result.getComponent().getClassName());
        List<SecurityProblemInfo> problems = problemsOf(result, ActionType.ACTION_VIRUS);
        assertEquals(1, problems.size());
        assertEquals("com.bad.trojan", problems.get(0).packageName);
        assertEquals("Android.Trojan.Test", problems.get(0).virusName);
        // Score 9 comes back as subType 0, the virus kind.
        assertEquals(0, problems.get(0).subType);
        assertTrue(SettingsStore.getLong("last_security_scan", 0) >= before);
        assertTrue(SettingsStore.getLong("last_virus_scan", 0) >= before);
        assertEquals(wifiScanBefore, SettingsStore.getLong("last_wifi_scan", 0));

        // The result page lists it in the virus section with its virus name; leaving stores it.
        SecurityScanResultActivity page = Robolectric.buildActivity(SecurityScanResultActivity.class, result).setup().get();
        ListView virusList = (ListView) page.findViewById(R.id.lv_virus);
        assertEquals(1, virusList.getAdapter().getCount());
        assertEquals("Android.Trojan.Test", ((TextView) virusList.getAdapter().getView(0, null, virusList)
                .findViewById(R.id.tv_virus_name)).getText().toString());
        // Leaving with back stores the listed problem, which getUnHandleProblem then returns as
        // the only entry.
        page.onBackPressed();
        assertEquals(1, SecurityProblemDao.getUnHandleProblem().size());
        assertEquals("com.bad.trojan", SecurityProblemDao.getUnHandleProblem().get(0).packageName);
    }

    @Test public void malwareScanReportsMalwareButNotViruses() throws Exception {
        installFlaggedApp("com.bad.trojan", 8, "Android.Trojan.Test");
        installFlaggedApp("com.bad.adware", 7, "Android.Adware.Test");
        installApp("com.good.notes", "a clean notes app");
        startServer();

        // The malware scan (32) reports the score-7 app with subType 5, while the score-8 app and
        // the clean app stay out.
        Intent result = nextStarted(scan(32), 60000);

        List<SecurityProblemInfo> problems = problemsOf(result, ActionType.ACTION_VIRUS);
        assertEquals(1, problems.size());
        assertEquals("com.bad.adware", problems.get(0).packageName);
        assertEquals(5, problems.get(0).subType);
    }

    /** The new-app notification's scan (type 16) scans the app it names and no other. */
    @Test public void newAppScanScansOnlyTheNamedApp() throws Exception {
        installFlaggedApp("com.bad.trojan", 9, "Android.Trojan.Test");
        installFlaggedApp("com.bad.fresh", 9, "Android.Trojan.Fresh");
        startServer();
        // com.bad.trojan is flagged too, so a scan of every app would report two problems, not the
        // one asserted.
        SecurityScanActivity activity = Robolectric.buildActivity(SecurityScanActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), SecurityScanActivity.class)
                        .putExtra("scan_type", 16).putExtra("package_name", "com.bad.fresh")).setup().get();

        List<SecurityProblemInfo> problems = problemsOf(nextStarted(activity, 60000), ActionType.ACTION_VIRUS);
        assertEquals(1, problems.size());
        assertEquals("com.bad.fresh", problems.get(0).packageName);
    }

    @Test public void cleanPhoneOpensTheSafePage() throws Exception {
        installApp("com.good.notes", "a clean notes app");
        installApp("com.good.clock", "a clean clock app");
        startServer();

        // No app has a verdict, so the scan finds nothing and starts SecurityResultAdActivity, not
        // the problem list.
        Intent result = nextStarted(scan(4), 60000);

        assertEquals(SecurityResultAdActivity.class.getName(), result.getComponent().getClassName());
        // The safe page's intent still carries scan_result, with no virus problem in it.
        assertTrue(problemsOf(result, ActionType.ACTION_VIRUS).isEmpty());

        // The safe page shows the result and its feature cards; back goes to the main screen.
        SecurityResultAdActivity safe = Robolectric.buildActivity(SecurityResultAdActivity.class, result).setup().get();
        assertEquals(safe.getString(R.string.security_result_safe),
                ((TextView) safe.findViewById(R.id.tv_result_title)).getText().toString());
        assertEquals(android.view.View.VISIBLE, safe.findViewById(R.id.view_feature_fill_view).getVisibility());
        safe.onBackPressed();
        // The MainActivity start is read from the safe page's own started activities, not from the
        // scan page's.
        assertEquals(MainActivity.class.getName(), shadowOf(safe).getNextStartedActivity().getComponent().getClassName());
    }

    @Test public void wifiScanOnOpenNetworkWarnsOnEncryption() throws Exception {
        // A fixed BSSID, which the last check looks for among the stored networks.
        WifiStates.connectOpen("CafeFree", "02:00:00:00:01:01");
        startServer();
        long before = System.currentTimeMillis();
        // Captured so the test can show that a Wi-Fi scan leaves the virus timestamp alone.
        long virusScanBefore = SettingsStore.getLong("last_virus_scan", 0);
        final SecurityScanActivity activity = scan(1);

        Intent result = nextStarted(activity, 30000);

        // Network checks count as safe when the result page is picked.
        assertEquals(SecurityResultAdActivity.class.getName(), result.getComponent().getClassName());
        // The scan page's process list still holds its rows after the result page starts, so each
        // row's status icon can be read back.
        ListView rows = (ListView) activity.findViewById(R.id.lv_scan_process);
        boolean encryptionWarned = false;
        for (int i = 0; i < rows.getAdapter().getCount(); i++) {
            ScanItem item = (ScanItem) rows.getAdapter().getItem(i);
            // getCreatedFromResId gives the drawable resource the background was made from, so the
            // icon is compared by resource id.
            int icon = shadowOf(((ImageView) rows.getAdapter().getView(i, null, rows).findViewById(R.id.iv_status))
                    .getBackground()).getCreatedFromResId();
            if (item.type == ActionType.ACTION_WIFI_ENCRYPT) {
                // Only the encryption row is judged; if several rows had that type, the last one
                // would decide.
                encryptionWarned = icon == R.drawable.ic_result_warn;
            }
        }
        assertTrue(encryptionWarned);
        assertTrue(SettingsStore.getLong("last_wifi_scan", 0) >= before);
        assertEquals(virusScanBefore, SettingsStore.getLong("last_virus_scan", 0));
        // The checked network is polled for up to five seconds instead of being read once, so a
        // late write doesn't fail the test.
        runUntil("checked network recorded", 5000, new Callable<Boolean>() {
            @Override public Boolean call() {
                for (WifiInfo info : WifiDao.getCheckedWifiList()) {
                    if ("02:00:00:00:01:01".equals(info.bssid)) return true;
                }
                return false;
            }
        });
    }
}

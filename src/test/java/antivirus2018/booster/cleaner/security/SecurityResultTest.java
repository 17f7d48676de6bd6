/*
 * Drives SecurityScanResultActivity from a hand-built result instead of a real scan. open installs
 * two apps and passes one virus item holding a subType 0 problem and a subType 5 problem as the
 * scan_result extra. The trailing count on the one-tap fix label shows how many problems are
 * ticked, and the tests read the header and row boxes through it. The fix test then follows the
 * uninstall chain. Each removal deletes the package and sends the removal broadcast. The page then
 * asks to delete the next ticked app, and once none remain it opens the safe page and finishes.
 */
package antivirus2018.booster.cleaner.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import antivirus2018.booster.cleaner.activity.SecurityResultAdActivity;
import antivirus2018.booster.cleaner.activity.SecurityScanResultActivity;
import antivirus2018.booster.cleaner.model.pojo.ScanItem;
import antivirus2018.booster.cleaner.model.pojo.SecurityProblemInfo;
import antivirus2018.booster.cleaner.action.ScanAction.ActionType;
import antivirus2018.booster.cleaner.view.TriCheckBox;

import com.avasto.antivirus.R;

import java.util.ArrayList;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The result page: sections, ticks, one-tap fix by uninstall, and removal clearing the problems. */
public class SecurityResultTest extends SecurityTestSupport {

    private static SecurityProblemInfo problem(String pkg, String virus, int subType) {
        SecurityProblemInfo info = new SecurityProblemInfo();
        info.packageName = pkg;
        info.virusName = virus;
        info.subType = subType;
        // type follows subType alone: 0 gives 100 and any other value gives 200.
        info.type = subType == 0 ? 100 : 200;
        return info;
    }

    private ActivityController<SecurityScanResultActivity> open() throws Exception {
        // Both packages are installed so that removeApp has a real package to delete later.
        installApp("com.bad.trojan", "trojan");
        installApp("com.bad.adware", "adware");
        ScanItem virus = new ScanItem();
        virus.type = ActionType.ACTION_VIRUS;
        virus.level = 4;
        virus.safe = false;
        ArrayList<SecurityProblemInfo> problems = new ArrayList<>();
        problems.add(problem("com.bad.trojan", "Android.Trojan.Test", 0));
        problems.add(problem("com.bad.adware", "Android.Adware.Test", 5));
        virus.extra = problems;
        ArrayList<ScanItem> results = new ArrayList<>();
        results.add(virus);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SecurityScanResultActivity.class);
        // Passed as a Serializable ArrayList under scan_result, the same key SecurityScanTest
        // reads from a real scan's result intent.
        intent.putExtra("scan_result", results);
        // setup runs the activity through create, start, resume and visible, so the lists are
        // filled before any test queries them.
        return Robolectric.buildActivity(SecurityScanResultActivity.class, intent).setup();
    }

    private static String fixLabel(SecurityScanResultActivity page) {
        // The label ends with the ticked count in parentheses, e.g. " (2)", which the tests match
        // with endsWith.
        return ((TextView) page.findViewById(R.id.tv_one_tap_fix)).getText().toString();
    }

    @Test public void headersSelectAllOrNoneAndRowsTick() throws Exception {
        SecurityScanResultActivity page = open().get();
        ListView malware = (ListView) page.findViewById(R.id.lv_malware);
        assertEquals(1, ((ListView) page.findViewById(R.id.lv_virus)).getAdapter().getCount());
        assertEquals(1, malware.getAdapter().getCount());
        // Viruses start ticked, malware not while a virus is listed.
        assertTrue(fixLabel(page).endsWith(" (1)"));

        TriCheckBox malwareHeader = (TriCheckBox) page.findViewById(R.id.layout_malware_header).findViewById(R.id.cb_selector);
        // One click on the malware header ticks its row and raises the count from 1 to 2; the next
        // click clears it, back to 1.
        malwareHeader.performClick();
        assertTrue(fixLabel(page).endsWith(" (2)"));
        malwareHeader.performClick();
        assertTrue(fixLabel(page).endsWith(" (1)"));

        // A malware row's box toggles that problem.
        View row = malware.getAdapter().getView(0, null, malware);
        // The row view comes from the adapter outside the list, yet clicking its box still changes
        // the page's count from 1 to 2.
        row.findViewById(R.id.cb_selector).performClick();
        assertTrue(fixLabel(page).endsWith(" (2)"));
    }

    @Test public void oneTapFixUninstallsEachTickedAppAndRemovalClearsTheProblem() throws Exception {
        ActivityController<SecurityScanResultActivity> controller = open();
        SecurityScanResultActivity page = controller.get();
        TriCheckBox malwareHeader = (TriCheckBox) page.findViewById(R.id.layout_malware_header).findViewById(R.id.cb_selector);
        // Ticks the adware problem as well, so both apps are queued for removal.
        malwareHeader.performClick();

        page.findViewById(R.id.tv_one_tap_fix).performClick();
        Intent first = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_DELETE, first.getAction());
        assertEquals("package:com.bad.trojan", first.getDataString());
        // The fix button is disabled while the first uninstall request is open, so a second tap
        // can't start another.
        assertFalse(page.findViewById(R.id.tv_one_tap_fix).isEnabled());

        // The user confirms: the app goes, the phone broadcasts its removal.
        removeApp("com.bad.trojan");
        // The pause and resume stand in for returning from the uninstall screen. After it the page
        // requests the adware removal, and the virus section, now empty, is gone.
        controller.pause().resume();
        Intent second = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_DELETE, second.getAction());
        assertEquals("package:com.bad.adware", second.getDataString());
        assertEquals(View.GONE, page.findViewById(R.id.lv_virus).getVisibility());

        // Removing the last ticked app is enough, without a pause and resume, for the page to open
        // the safe page and finish.
        removeApp("com.bad.adware");
        Intent safe = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(SecurityResultAdActivity.class.getName(), safe.getComponent().getClassName());
        assertTrue(page.isFinishing());
    }

    private static void removeApp(String pkg) {
        // Deletes the package, sends the removal broadcast, then idles the main looper so the
        // receivers run before the caller checks the page.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).deletePackage(pkg);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:" + pkg)));
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }
}

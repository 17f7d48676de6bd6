/*
 * Opens ShortcutSecurityActivity with no extras and waits in two stages. First it waits for the
 * scanned apps' icons to fill gv_scan_apps, then for the expected result panel to become visible,
 * by which time the scan layout must be gone. With a flagged app installed, it must be the only
 * entry in the danger grid, and tapping the view button must open SecurityScanResultActivity. On a
 * clean phone the safe panel shows and the danger grid stays empty and hidden.
 */
package antivirus2018.booster.cleaner.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.GridView;

import antivirus2018.booster.cleaner.activity.SecurityScanResultActivity;
import antivirus2018.booster.cleaner.activity.ShortcutSecurityActivity;

import com.avasto.antivirus.R;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.Robolectric;

/** The one-tap security shortcut: a virus scan with the apps' icons, then the danger grid or the safe panel. */
public class ShortcutSecurityTest extends SecurityTestSupport {

    /**
     * panel is the layout expected to turn visible; naming the wrong one fails only by timeout,
     * after a minute.
     */
    private ShortcutSecurityActivity scanUntil(final int panel) throws Exception {
        final ShortcutSecurityActivity activity = Robolectric.buildActivity(ShortcutSecurityActivity.class).setup().get();
        // The icons must appear within ten seconds, a separate and shorter limit than the wait for
        // the result.
        runUntil("icons of the scanned apps", 10000, new Callable<Boolean>() {
            @Override public Boolean call() {
                return ((GridView) activity.findViewById(R.id.gv_scan_apps)).getAdapter().getCount() > 0;
            }
        });
        runUntil("result panel", 60000, new Callable<Boolean>() {
            @Override public Boolean call() {
                return activity.findViewById(panel).getVisibility() == View.VISIBLE;
            }
        });
        // Checked after the panel appears, so the scan layout and a result panel are never both
        // left showing.
        assertEquals(View.GONE, activity.findViewById(R.id.layout_scan).getVisibility());
        return activity;
    }

    @Test public void badAppShowsInTheDangerGridAndOpensTheResult() throws Exception {
        installFlaggedApp("com.bad.trojan", 10, "Android.Trojan.Test");
        installApp("com.good.notes", "a clean notes app");
        startServer();

        ShortcutSecurityActivity activity = scanUntil(R.id.layout_result_danger);

        GridView danger = (GridView) activity.findViewById(R.id.grid_danger_apps);
        assertEquals(1, danger.getAdapter().getCount());
        // The danger grid's items are package names; here only the score-10 app.
        assertEquals("com.bad.trojan", danger.getAdapter().getItem(0));
        activity.findViewById(R.id.tv_danger_view).performClick();
        assertEquals(SecurityScanResultActivity.class.getName(),
                nextStarted(activity, 5000).getComponent().getClassName());
    }

    @Test public void cleanPhoneShowsTheSafePanel() throws Exception {
        installApp("com.good.notes", "a clean notes app");
        startServer();

        ShortcutSecurityActivity activity = scanUntil(R.id.layout_result_safe);

        assertEquals(View.GONE, activity.findViewById(R.id.layout_result_danger).getVisibility());
        assertTrue(((GridView) activity.findViewById(R.id.grid_danger_apps)).getAdapter().isEmpty());
    }
}

/*
 * Checks the rules under the scan pages in two ways. One is a table of ScanTypeUtil.typeMatch
 * answers for each scan type against three item types. The other runs a scan type's ScanSequence
 * directly and reads the reported problems. runSequence moves the sequence on by one action per
 * finish, on the UI thread, until the last action reports. problems flattens the virus items into
 * a package-to-subType map. The score tests compare that map with an expected one.
 */
package antivirus2018.booster.cleaner.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import antivirus2018.booster.cleaner.action.ScanAction;
import antivirus2018.booster.cleaner.action.ScanSequence;
import antivirus2018.booster.cleaner.common.ScanTypeUtil;
import antivirus2018.booster.cleaner.model.pojo.ScanItem;
import antivirus2018.booster.cleaner.model.pojo.SecurityProblemInfo;
import antivirus2018.booster.cleaner.task.TaskScheduler;
import antivirus2018.booster.cleaner.action.ScanAction.ActionType;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.Callable;

import org.junit.Test;

/** The rules the scans rest on: which scan types match, and where each score lands. */
public class ScanRulesTest extends SecurityTestSupport {

    @Test public void typeMatchForEachScanType() {
        // The item types probed, one per column of expected; each row of expected follows
        // scanTypes at the same index, so a new scan type needs both a row and an entry there.
        int[] types = {1, 4, 32};
        // full (0), Wi-Fi (1), virus (4), one new app (16), malware (32)
        boolean[][] expected = {
                {true, true, true},
                {true, false, false},
                {false, true, false},
                {false, true, false},
                {false, false, true}};
        int[] scanTypes = {0, 1, 4, 16, 32};
        for (int s = 0; s < scanTypes.length; s++) {
            for (int t = 0; t < types.length; t++) {
                // The message names both arguments, so a failing cell such as typeMatch(16, 4)
                // points at its row and column directly.
                assertEquals("typeMatch(" + scanTypes[s] + ", " + types[t] + ")", expected[s][t],
                        ScanTypeUtil.typeMatch(scanTypes[s], types[t]));
            }
        }
    }

    /** Runs the scan sequence of a scan type as the scan page does; returns the finished items. */
    static List<ScanItem> runSequence(int scanType) throws Exception {
        // Only the posted Runnable adds to this list, in the order the actions finish.
        final List<ScanItem> finished = new ArrayList<>();
        final boolean[] done = new boolean[1];
        // A one-slot array because the listener needs the sequence it is passed to; it reads the
        // slot when called, after the constructor has returned.
        final ScanSequence[] sequence = new ScanSequence[1];
        sequence[0] = new ScanSequence(new ScanAction.ScanListener() {
            @Override public void onScanActionStart(ScanItem item) {
            }

            @Override public void onScanActionUpdated(ScanItem item) {
            }

            @Override public void onScanActionFinish(final ScanItem item) {
                TaskScheduler.runOnUiThread(new Runnable() {
                    @Override public void run() {
                        finished.add(item);
                        // done takes isLastAction() before runNextAction is called, so it turns
                        // true once the action just finished is the last; runUntil then stops
                        // polling.
                        done[0] = sequence[0].isLastAction();
                        sequence[0].runNextAction();
                    }
                });
            }

            @Override public void onError(final ScanItem item) {
                // An erroring action counts as finished, so one failing action still moves the
                // sequence on instead of leaving runUntil to time out.
                onScanActionFinish(item);
            }
        }, scanType);
        sequence[0].init();
        sequence[0].start();
        // runUntil idles the main looper between polls, so the Runnables posted by
        // onScanActionFinish run; without it done would never change.
        runUntil("scan sequence " + scanType, 60000, new Callable<Boolean>() {
            @Override public Boolean call() {
                return done[0];
            }
        });
        return finished;
    }

    /** package -> subType of each reported problem. */
    @SuppressWarnings("unchecked")
    static Map<String, Integer> problems(List<ScanItem> items) {
        // Sorted by package, so a failing assertEquals prints both maps in the same order; a
        // package reported twice keeps its last subType.
        Map<String, Integer> found = new TreeMap<>();
        for (ScanItem item : items) {
            if (item.type == ActionType.ACTION_VIRUS) {
                // A virus item's extra is read as its list of problems; items of every other type
                // are skipped.
                for (SecurityProblemInfo info : (List<SecurityProblemInfo>) item.extra) {
                    found.put(info.packageName, info.subType);
                }
            }
        }
        return found;
    }

    @Test public void scoreEightAndAboveIsAVirusSevenIsMalwareBelowIsClean() throws Exception {
        installFlaggedApp("com.s10", 10, "V10");
        installFlaggedApp("com.s8", 8, "V8");
        installFlaggedApp("com.s7", 7, "M7");
        installFlaggedApp("com.s6", 6, "R6");
        installApp("com.clean", "clean");
        startServer();

        // Through a virus scan (type 4), scores 10 and 8 come back as subType 0 and 7 as subType
        // 5. Score 6 and the clean app appear in neither.
        Map<String, Integer> found = problems(runSequence(4));

        Map<String, Integer> expected = new TreeMap<>();
        expected.put("com.s10", 0);
        expected.put("com.s8", 0);
        expected.put("com.s7", 5);
        assertEquals(expected, found);
    }

    @Test public void knownVerdictsComeFromTheCacheWithoutTheServer() throws Exception {
        installFlaggedApp("com.s9", 9, "V9");
        startServer();
        // This first run fetches com.s9's verdict from the server.
        assertEquals(1, problems(runSequence(4)).size());

        // With the server unreachable, the second run must still report com.s9, so the answer
        // comes from what the first run kept.
        serverDown();
        Map<String, Integer> again = problems(runSequence(4));
        assertEquals(1, again.size());
        assertTrue(again.containsKey("com.s9"));
    }
}

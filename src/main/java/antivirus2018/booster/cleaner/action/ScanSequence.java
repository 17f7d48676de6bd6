package antivirus2018.booster.cleaner.action;

import antivirus2018.booster.cleaner.common.ScanTypeUtil;
import antivirus2018.booster.cleaner.task.TaskScheduler;

import java.util.ArrayList;
import java.util.List;

/**
 * The actions of one scan type, run one at a time off the UI thread: start() runs the first, and
 * the listener calls runNextAction() when it has handled an action's finish or error.
 */
public class ScanSequence {
    private final ScanAction.ScanListener listener;
    private final int scanType;
    private final List<ScanAction> actions = new ArrayList<>();
    private volatile int current = -1;
    private volatile boolean cancelled = false;
    private String singleAppPackage;

    public ScanSequence(ScanAction.ScanListener listener, int scanType) {
        this.listener = listener;
        this.scanType = scanType;
    }

    public void setSingleAppInfo(String packageName) {
        this.singleAppPackage = packageName;
    }

    /** Wi-Fi checks for type 1, then the virus / malware scan for types 4, 16 and 32 (0: all). */
    public void init() {
        actions.clear();
        current = -1;
        if (ScanTypeUtil.typeMatch(scanType, 1)) {
            actions.add(new SafetyCheckAction(ScanAction.ActionType.ACTION_WIFI_ENCRYPT, listener));
            actions.add(new SafetyCheckAction(ScanAction.ActionType.ACTION_SSL_SAFE, listener));
            actions.add(new SafetyCheckAction(ScanAction.ActionType.ACTION_ARP_SAFE, listener));
            actions.add(new SafetyCheckAction(ScanAction.ActionType.ACTION_DNS_SAFE, listener));
        }
        if (ScanTypeUtil.typeMatch(scanType, 4) || ScanTypeUtil.typeMatch(scanType, 32)) {
            actions.add(new VirusSecurityScanAction(listener, scanType, singleAppPackage));
        }
    }

    public void start() {
        current = -1;
        runNextAction();
    }

    public synchronized void runNextAction() {
        if (cancelled || current + 1 >= actions.size()) {
            return;
        }
        current++;
        TaskScheduler.run(actions.get(current));
    }

    public boolean isLastAction() {
        return current == actions.size() - 1;
    }

    /** The percentage reached when the current action ends. */
    public int getPercentage() {
        if (actions.isEmpty()) {
            return 100;
        }
        return (Math.max(current, 0) + 1) * 100 / actions.size();
    }

    public void cancel() {
        cancelled = true;
        for (ScanAction action : actions) {
            action.cancel();
        }
    }
}

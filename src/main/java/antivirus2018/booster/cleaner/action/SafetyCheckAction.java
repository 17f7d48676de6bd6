/*
 * Runs one of four network safety checks, chosen by the ActionType given at construction, and
 * reports progress and a safe or unsafe verdict through the ScanAction callbacks. run() signals
 * start and update, calls the matching WifiSecurityChecker test, stores the verdict in safe, and
 * then signals finish. getResponseResult() turns the current state and safe into a ScanItem that
 * carries a start or finish label. For the Wi-Fi encryption check, it also records the current
 * network as checked, on a background task after finishing.
 */
package antivirus2018.booster.cleaner.action;

import android.content.Context;

import antivirus2018.booster.cleaner.app.ApplicationEx;
import antivirus2018.booster.cleaner.common.WifiSecurityChecker;
import antivirus2018.booster.cleaner.common.ResourceUtil;
import antivirus2018.booster.cleaner.model.dao.WifiDao;
import antivirus2018.booster.cleaner.model.pojo.ScanItem;
import antivirus2018.booster.cleaner.task.TaskScheduler;

import com.avasto.antivirus.R;

public class SafetyCheckAction extends ScanAction {
    private Context appContext = ApplicationEx.getInstance().getApplicationContext();
    private WifiSecurityChecker checker;
    /**
     * Starts true and only run() overwrites it, so a ScanItem built before the check completes
     * reports safe.
     */
    private boolean safe = true;

    public SafetyCheckAction(ActionType actionType, ScanListener listener) {
        super(listener);
        this.actionType = actionType;
        this.checker = new WifiSecurityChecker(appContext);
        // The cast truncates Math.random() * 2 + 1, a value in [1, 3), to 1 or 2 before the
        // multiply, so minDuration is either 1000 or 2000.
        minDuration = (long) (Math.random() * 2 + 1) * 1000;
    }

    @Override
    protected ScanItem getResponseResult() {
        ScanItem scanItem = new ScanItem();
        // state is ScanAction's field: states 1 and 2 both give the start label, and 3 and 4 give
        // the finish label. Any other value leaves name unset, while safe is still copied below.
        switch (actionType) {
            case ACTION_WIFI_ENCRYPT:
                if (1 == state) {
                    scanItem.name = ResourceUtil.getString(R.string.wifi_encrypt_scan_start);
                } else if (2 == state) {
                    scanItem.name = ResourceUtil.getString(R.string.wifi_encrypt_scan_start);
                } else if (3 == state || 4 == state) {
                    scanItem.name = ResourceUtil.getString(R.string.wifi_encrypt_scan_finish);
                }
                break;
            case ACTION_DNS_SAFE:
                if (1 == state) {
                    scanItem.name = ResourceUtil.getString(R.string.dns_safe_scan_start);
                } else if (2 == state) {
                    scanItem.name = ResourceUtil.getString(R.string.dns_safe_scan_start);
                } else if (3 == state || 4 == state) {
                    scanItem.name = ResourceUtil.getString(R.string.dns_safe_scan_finish);
                }
                break;
            case ACTION_ARP_SAFE:
                if (1 == state) {
                    scanItem.name = ResourceUtil.getString(R.string.arp_attack_scan_start);
                } else if (2 == state) {
                    scanItem.name = ResourceUtil.getString(R.string.arp_attack_scan_start);
                } else if (3 == state || 4 == state) {
                    scanItem.name = ResourceUtil.getString(R.string.arp_attack_scan_finish);
                }
                break;
            case ACTION_SSL_SAFE:
                if (1 == state) {
                    scanItem.name = ResourceUtil.getString(R.string.ssl_safe_scan_start);
                } else if (2 == state) {
                    scanItem.name = ResourceUtil.getString(R.string.ssl_safe_scan_start);
                } else if (3 == state || 4 == state) {
                    scanItem.name = ResourceUtil.getString(R.string.ssl_safe_scan_finish);
                }
                break;
        }
        scanItem.safe = safe;

        return scanItem;
    }

    @Override
    public void run() {
        responseStart();
        responseUpdated();

        // Each checker result is mapped so that true in safe means no problem. The DNS result
        // passes through unchanged, while the ARP and HTTPS-hook results are inverted.
        switch (actionType) {
            case ACTION_WIFI_ENCRYPT:
                int encryptionType = checker.getEncryptionType();
                // Encryption types 0 and -1 count as unsafe, and any other value counts as safe.
                safe = encryptionType != 0 && encryptionType != -1;
                break;
            case ACTION_DNS_SAFE:
                safe = checker.checkDns();
                break;
            case ACTION_ARP_SAFE:
                safe = !checker.checkArp();
                break;
            case ACTION_SSL_SAFE:
                safe = !checker.checkHttpsHook();
                break;
        }
        responseFinish();

        // Only after the Wi-Fi encryption check are the current BSSID and SSID stored through
        // WifiDao, on a TaskScheduler task queued after responseFinish(). Each of the two values
        // comes from its own new WifiSecurityChecker.
        if (ActionType.ACTION_WIFI_ENCRYPT == actionType) {
            TaskScheduler.run(new Runnable() {
                @Override
                public void run() {
                    WifiDao.addCheckedWifiInfo(new WifiSecurityChecker(ApplicationEx.getInstance()).getBSSID(),
                            new WifiSecurityChecker(ApplicationEx.getInstance()).getSSID());
                }
            });
        }
    }
}

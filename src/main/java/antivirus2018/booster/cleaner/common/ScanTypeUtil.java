package antivirus2018.booster.cleaner.common;

/**
 * Security scan types are bit flags: 1 Wi-Fi, 4 virus, 16 one new app, 32 malware. A scan type of
 * 0 is the full scan and matches every type; the one-new-app scan is a virus scan of that app.
 */
public class ScanTypeUtil {
    public static boolean typeMatch(int scanType, int type) {
        if (scanType == 0) {
            return true;
        }
        return (scanType & type) != 0 || (type == 4 && (scanType & 16) != 0);
    }
}

package antivirus2018.booster.cleaner.security;
import static org.robolectric.Shadows.shadowOf;
import org.junit.Test;
import android.content.Intent;
import android.os.Looper;
import antivirus2018.booster.cleaner.activity.SecurityScanActivity;
import antivirus2018.booster.cleaner.model.pojo.ScanItem;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
public class DbgTest extends SecurityTestSupport {
    void one(String pkg) throws Exception {
        org.robolectric.shadows.ShadowLog.stream = System.out;
        installApp(pkg, "x" + pkg);
        startServer();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SecurityScanActivity.class);
        intent.putExtra("scan_type", 4);
        SecurityScanActivity a = Robolectric.buildActivity(SecurityScanActivity.class, intent).setup().get();
        try { nextStarted(a, 30000); System.out.println("STARTED OK"); }
        catch (Throwable t) {
            System.out.println("TIMEOUT " + t);
            java.lang.reflect.Field fl = SecurityScanActivity.class.getDeclaredField("scanResults"); fl.setAccessible(true);
            android.util.SparseArray<ScanItem> r = (android.util.SparseArray<ScanItem>) fl.get(a);
            for (int i = 0; i < r.size(); i++) System.out.println("ITEM " + r.valueAt(i).type + " level=" + r.valueAt(i).level);
            System.out.println("next task " + shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime() + " now " + android.os.SystemClock.uptimeMillis() + " idle=" + shadowOf(Looper.getMainLooper()).isIdle());
        }
    }
    @Test public void a() throws Exception { one("com.good.a"); }
    @Test public void b() throws Exception { one("com.good.b"); }
}

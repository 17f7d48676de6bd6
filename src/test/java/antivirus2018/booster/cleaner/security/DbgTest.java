package antivirus2018.booster.cleaner.security;
import org.junit.Test;
import android.content.Intent;
import antivirus2018.booster.cleaner.activity.SecurityScanActivity;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
public class DbgTest extends SecurityTestSupport {
    void one(String pkg) throws Exception {
        installApp(pkg, "x" + pkg);
        startServer();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SecurityScanActivity.class);
        intent.putExtra("scan_type", 4);
        SecurityScanActivity a = Robolectric.buildActivity(SecurityScanActivity.class, intent).setup().get();
        try { nextStarted(a, 30000); System.out.println("STARTED OK"); }
        catch (Throwable t) {
            System.out.println("TIMEOUT " + t);
            for (java.util.Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet()) {
                if (!e.getKey().getName().contains("pool")) continue;
                System.out.println("THREAD " + e.getKey().getName() + " " + e.getKey().getState());
                StackTraceElement[] st = e.getValue();
                for (int i = 0; i < Math.min(st.length, 14); i++) System.out.println("    " + st[i]);
            }
        }
    }
    @Test public void a() throws Exception { one("com.good.a"); }
    @Test public void b() throws Exception { one("com.good.b"); }
    @Test public void c() throws Exception { one("com.good.c"); }
}

package antivirus2018.booster.cleaner.boost;

import static org.robolectric.Shadows.shadowOf;
import android.os.Looper;
import android.os.SystemClock;
import android.content.Intent;
import antivirus2018.booster.cleaner.activity.BoostResultActivity;
import antivirus2018.booster.cleaner.manager.SettingsStore;
import com.avasto.antivirus.R;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class DbgH6cTest extends PhoneStateTestBase {
	@Test
	public void dbg() throws Exception {
		long t0 = SystemClock.uptimeMillis();
		System.out.println("DBG start " + t0);
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), BoostResultActivity.class);
		BoostResultActivity a = Robolectric.buildActivity(BoostResultActivity.class, intent).setup().get();
		System.out.println("DBG after setup " + (SystemClock.uptimeMillis() - t0) + " " + shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
		for (int i = 0; i < 100; i++) {
			long before = SystemClock.uptimeMillis();
			shadowOf(Looper.getMainLooper()).idle();
			System.out.println("DBG " + (before - t0) + " -> " + (SystemClock.uptimeMillis() - t0) + " count=" + text(a, R.id.tv_boost_count) + " name=" + text(a, R.id.tv_boost_app_name) + " next=" + shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
			Thread.sleep(30);
		}
	}
}

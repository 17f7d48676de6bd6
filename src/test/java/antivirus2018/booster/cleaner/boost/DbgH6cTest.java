package antivirus2018.booster.cleaner.boost;

import static org.robolectric.Shadows.shadowOf;
import android.os.Looper;
import android.os.SystemClock;
import android.content.Intent;
import antivirus2018.booster.cleaner.activity.BoostResultActivity;
import com.avasto.antivirus.R;
import java.util.Map;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;

public class DbgH6cTest extends PhoneStateTestBase {
	@Test
	public void dbg() throws Exception {
		ShadowChoreographer.setPaused(true);
		long t0 = SystemClock.uptimeMillis();
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), BoostResultActivity.class);
		BoostResultActivity a = Robolectric.buildActivity(BoostResultActivity.class, intent).setup().get();
		System.out.println("DBG after setup " + (SystemClock.uptimeMillis() - t0));
		for (int i = 0; i < 100; i++) {
			long before = SystemClock.uptimeMillis();
			shadowOf(Looper.getMainLooper()).idle();
			System.out.println("DBG " + (before - t0) + " -> " + (SystemClock.uptimeMillis() - t0) + " count=" + text(a, R.id.tv_boost_count) + " name=" + text(a, R.id.tv_boost_app_name) + " next=" + shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
			Thread.sleep(30);
		}
		System.out.println("DBGX bg=" + shadowOf((android.app.ActivityManager) RuntimeEnvironment.getApplication().getSystemService(android.content.Context.ACTIVITY_SERVICE)).getBackgroundPackage() + " q=" + shadowOf(Looper.getMainLooper()).isIdle());
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(10));
		System.out.println("DBGX count=" + text(a, R.id.tv_boost_count) + " name=" + text(a, R.id.tv_boost_app_name));
		java.lang.reflect.Field f = BoostResultActivity.class.getDeclaredField("cleanedCount"); f.setAccessible(true);
		java.lang.reflect.Field f2 = BoostResultActivity.class.getDeclaredField("apps"); f2.setAccessible(true);
		System.out.println("DBGX fin=" + a.isFinishing() + " cleaned=" + f.get(a) + " apps=" + f2.get(a) + " des=" + a.findViewById(R.id.layout_des).getVisibility() + " title=" + text(a, R.id.tv_result_title));
		antivirus2018.booster.cleaner.task.TaskScheduler.run(() -> {
			System.out.println("DBGX bg runs at " + SystemClock.uptimeMillis());
			antivirus2018.booster.cleaner.task.TaskScheduler.runOnUiThread(() -> System.out.println("DBGX post ran"));
			antivirus2018.booster.cleaner.task.TaskScheduler.scheduleTaskOnUiThread(0, () -> System.out.println("DBGX delayed0 ran"));
			antivirus2018.booster.cleaner.task.TaskScheduler.scheduleTaskOnUiThread(5, () -> System.out.println("DBGX delayed5 ran"));
			System.out.println("DBGX bg posted");
		});
		Thread.sleep(500);
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(10));
		System.out.println("DBGX after idle " + SystemClock.uptimeMillis());
		java.util.ArrayList<antivirus2018.booster.cleaner.model.pojo.ConfigItem> l = new java.util.ArrayList<>();
		antivirus2018.booster.cleaner.model.pojo.ConfigItem ci = new antivirus2018.booster.cleaner.model.pojo.ConfigItem(); ci.name = "com.example.game"; l.add(ci);
		antivirus2018.booster.cleaner.manager.MemoryCleaner.getInstance().doMemoryClean(new antivirus2018.booster.cleaner.manager.MemoryCleaner.CleanCallback() {
			public void onCleanStart() { System.out.println("DBGX start"); }
			public void onClean(String p, long t) { System.out.println("DBGX clean " + p); }
			public void onCleanFinish() { System.out.println("DBGX finish"); }
		}, l, 200);
		Thread.sleep(500);
		System.out.println("DBGX bg=" + shadowOf((android.app.ActivityManager) RuntimeEnvironment.getApplication().getSystemService(android.content.Context.ACTIVITY_SERVICE)).getBackgroundPackage());
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(1000));
		System.out.println("DBGX after idle2 " + SystemClock.uptimeMillis());
		for (Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet()) {
			System.out.println("DBGT " + e.getKey().getName());
			for (StackTraceElement s : e.getValue()) System.out.println("DBGT    " + s);
		}
	}
}

package antivirus2018.booster.cleaner.junk;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;

import antivirus2018.booster.cleaner.TestApps;
import antivirus2018.booster.cleaner.activity.JunkCleanActivity;
import antivirus2018.booster.cleaner.manager.JunkPreScanManager;
import antivirus2018.booster.cleaner.manager.SettingsStore;
import antivirus2018.booster.cleaner.task.TaskScheduler;
import antivirus2018.booster.cleaner.view.TriCheckBox;

import com.avasto.antivirus.R;
import com.garbage.api.JunkScanManager;
import com.garbage.pojo.ItemNode;
import com.garbage.pojo.JunkListModel;
import com.garbage.pojo.JunkRunningAppInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.concurrent.Callable;
import java.util.concurrent.CyclicBarrier;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

/**
 * The real app (ApplicationEx) on a phone whose shared storage holds the files a test writes; the junk engine
 * in stubs/ scans them on its own thread and calls back on the main looper, which the tests idle.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class JunkTestBase {
	static final String GAME = "com.example.game";
	static final String NEWS = "com.example.news";

	Application app;
	File root;

	@Before public void settle() throws Exception {
		app = RuntimeEnvironment.getApplication();
		root = Environment.getExternalStorageDirectory();
		// ApplicationEx's start task may ask for a pre-scan: let that task end, then stop the scan and forget it.
		final CyclicBarrier barrier = new CyclicBarrier(3);
		for (int i = 0; i < 2; i++) {
			TaskScheduler.schedule(0, new Runnable() {
				@Override public void run() {
					try {
						barrier.await(10, TimeUnit.SECONDS);
					} catch (Exception e) {
						throw new RuntimeException(e);
					}
				}
			});
		}
		barrier.await(10, TimeUnit.SECONDS);
		ShadowLooper.idleMainLooper();
		scanner().stopAllJob();
		ShadowLooper.idleMainLooper();
		scanner().clearJunkCacheInfo();
		JunkPreScanManager.getInstance().setPreScanDataSize(0);
		// Robolectric keeps the app's statics, SettingsStore's preferences among them, from test to test.
		SettingsStore.setLong(SettingsStore.LAST_JUNK_CLEAN, 0L);
		SettingsStore.setLong(SettingsStore.LAST_HALF_JUNK_CLEAN, 0L);
	}

	@After public void leave() {
		// A page a test leaves open would keep this set for the next test.
		JunkCleanActivity.isRunning = false;
	}

	JunkScanManager scanner() {
		return JunkScanManager.getInstance(app);
	}

	File file(String path, int bytes) throws IOException {
		File f = new File(root, path);
		f.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(f);
		out.write(new byte[bytes]);
		out.close();
		return f;
	}

	/** An installed user app, labelled with its package name. */
	static void install(String pkg) {
		TestApps.install(pkg, pkg, 0);
	}

	/** Idles the main looper until done holds, while the engine works on its own thread. */
	static void await(Callable<Boolean> done) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			ShadowLooper.idleMainLooper();
			if (done.call()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				fail("timed out");
			}
			Thread.sleep(10);
		}
	}

	static void idleFor(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/** Opens the junk clean page as the clean tab does, with the extras given. */
	ActivityController<JunkCleanActivity> open(Intent extras) {
		Intent intent = new Intent(app, JunkCleanActivity.class).putExtra("parent_type", "test");
		if (extras != null) {
			intent.putExtras(extras);
		}
		return Robolectric.buildActivity(JunkCleanActivity.class, intent).setup();
	}

	/** Opens the page and lets its scan run to the end. */
	JunkCleanActivity scanned(Intent extras) throws Exception {
		JunkCleanActivity page = open(extras).get();
		await(new Callable<Boolean>() {
			@Override public Boolean call() {
				return scanner().hasValidCache();
			}
		});
		ShadowLooper.idleMainLooper();
		return page;
	}

	static ListView section(JunkCleanActivity page, int listId) {
		return (ListView) page.findViewById(listId);
	}

	static TriCheckBox sectionBox(JunkCleanActivity page, int listId) {
		return (TriCheckBox) section(page, listId).findViewById(R.id.layout_list_view_header).findViewById(R.id.check_junk_section);
	}

	/** The checkbox of the shown row whose item belongs to pkg, bound as the list binds it. */
	static TriCheckBox rowBox(JunkCleanActivity page, int listId, String pkg) {
		ListView list = section(page, listId);
		ListAdapter rows = ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
		for (int i = 0; i < rows.getCount(); i++) {
			Object item = rows.getItem(i);
			String name = item instanceof JunkRunningAppInfo ? ((JunkRunningAppInfo) item).packageName
					: ((ItemNode<JunkListModel>) item).getContent().packageName;
			if (pkg.equals(name)) {
				return (TriCheckBox) rows.getView(i, null, list).findViewById(R.id.cb_junk_item_selector);
			}
		}
		throw new AssertionError("no row shown for " + pkg);
	}
}

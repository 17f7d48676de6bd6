/*
 * Exercises the junk clean page against files laid out for each test: per-section scan sizes, the
 * total and button text, how row and section tick boxes combine, and which files a clean deletes
 * or keeps. Several tests hold the scan engine's monitor while the page opens, so the scan cannot
 * record anything yet. They then queue a no-op clean job to learn when the engine's earlier work
 * has finished. A clean ends with the page finishing and starting the result page with the cleaned
 * byte count. The full and partial clean stamps in SettingsStore decide whether a later visit
 * skips the scan.
 */
package antivirus2018.booster.cleaner.junk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import antivirus2018.booster.cleaner.activity.JunkCleanActivity;
import antivirus2018.booster.cleaner.activity.JunkCleanResultActivity;
import antivirus2018.booster.cleaner.common.NumberFormatUtil;
import antivirus2018.booster.cleaner.manager.JunkPreScanManager;
import antivirus2018.booster.cleaner.manager.SettingsStore;
import antivirus2018.booster.cleaner.model.event.FlagCount;
import antivirus2018.booster.cleaner.view.FeatureFillView;
import antivirus2018.booster.cleaner.view.TriCheckBox;

import com.avasto.antivirus.R;
import com.garbage.api.JunkCleanListener;
import com.garbage.api.JunkCleanManager;
import com.garbage.pojo.ItemNode;
import com.garbage.pojo.JunkListModel;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

public class JunkCleanTest extends JunkTestBase {
	/**
	 * One hour in milliseconds, used to move the clean stamps back by one or three hours.
	 */
	private static final long HOUR = 3600000L;

	/** Records the FlagCount a page posts for the result page that opened it. */
	public static class FlagRecorder {
		final List<FlagCount> got = new ArrayList<FlagCount>();

		/**
		 * greenrobot's EventBus of this generation finds public methods named onEvent by their
		 * parameter type, so this name and visibility are what make registration deliver FlagCount
		 * here; events are appended in posting order.
		 */
		public void onEvent(FlagCount flag) {
			got.add(flag);
		}
	}

	@Test public void scanShowsSizesAndCleanDeletesExactlyTheTickedItems() throws Exception {
		install(GAME);
		install(NEWS);
		// gameCache is the cache directory itself, the parent of img.tmp, so the later assertFalse
		// shows the whole directory, nested sub/more.tmp included, was removed. residual is two
		// levels up: the directory of a package that is never installed.
		File gameCache = file("Android/data/" + GAME + "/cache/img.tmp", 3000).getParentFile();
		file("Android/data/" + GAME + "/cache/sub/more.tmp", 1000);
		File newsCache = file("Android/data/" + NEWS + "/cache/feed.tmp", 2500);
		File apk = file("Download/old.apk", 5000);
		File residual = file("Android/data/com.removed.app/files/a.dat", 7000).getParentFile().getParentFile();
		File ad = file("splashad/ad1.jpg", 1200);
		ActivityManager am = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
		// GAME is reported as running, so the clean also stops it, which getBackgroundPackage
		// confirms after the clean.
		shadowOf(am).setProcesses(Arrays.asList(new ActivityManager.RunningAppProcessInfo(GAME, 4321, new String[]{GAME})));
		FlagRecorder flags = new FlagRecorder();
		EventBus.getDefault().register(flags);

		// Opened from a result page's junk card, which hands over its feature id.
		JunkCleanActivity page = scanned(new Intent().putExtra(FeatureFillView.EXTRA_FEATURE_ID, FeatureFillView.FEATURE_JUNK));
		// Sections 1 to 4 are cache, apk, residual and ad. Cache is 3000 + 1000 for GAME plus 2500
		// for NEWS = 6500, and all four make 19700.
		assertEquals(6500, scanner().getSectionJunkSize(1));
		assertEquals(5000, scanner().getSectionJunkSize(2));
		assertEquals(7000, scanner().getSectionJunkSize(3));
		assertEquals(1200, scanner().getSectionJunkSize(4));
		assertEquals(size(6500), sectionSize(page, R.id.lv_cache_junk));
		assertEquals(size(5000), sectionSize(page, R.id.lv_apk_junk));
		assertEquals(size(7000), sectionSize(page, R.id.lv_residual_junk));
		assertEquals(size(1200), sectionSize(page, R.id.lv_ad_junk));
		// The total is split into number and unit, each checked against its own text view.
		String[] total = NumberFormatUtil.formatSizeByteToArray(app, 19700, true);
		assertEquals(total[0], ((TextView) page.findViewById(R.id.tv_junk_total_size)).getText().toString());
		assertEquals(total[1], ((TextView) page.findViewById(R.id.tv_junk_total_size_unit)).getText().toString());
		assertButton(page, 19700);

		// The cache section is open after the scan: untick one app's cache, then the whole ad section.
		rowBox(page, R.id.lv_cache_junk, NEWS).performClick();
		sectionBox(page, R.id.lv_ad_junk).performClick();
		// 19700 − 2500 (NEWS cache) − 1200 (ad) = 16000.
		assertButton(page, 16000);
		page.findViewById(R.id.btn_action).performClick();
		final JunkCleanActivity cleaning = page;
		await(() -> cleaning.isFinishing());

		Intent result = shadowOf(page).getNextStartedActivity();
		assertEquals(JunkCleanResultActivity.class.getName(), result.getComponent().getClassName());
		assertEquals(16000, result.getLongExtra("intent_data", 0));
		// Ticked items are gone. The unticked NEWS cache and ad file remain.
		assertFalse(gameCache.exists());
		assertFalse(apk.exists());
		assertFalse(residual.exists());
		assertTrue(newsCache.exists());
		assertTrue(ad.exists());
		assertEquals(GAME, shadowOf(am).getBackgroundPackage());
		// A partial clean: stamped as such, and what was left unticked is kept for the clean tab.
		assertTrue(SettingsStore.getLong(SettingsStore.LAST_HALF_JUNK_CLEAN, 0) > 0);
		assertEquals(0, SettingsStore.getLong(SettingsStore.LAST_JUNK_CLEAN, 0));
		// The 3700 left behind is 2500 + 1200, the two unticked items.
		assertEquals(3700, JunkPreScanManager.getInstance().getLastPreScanJunkSize());
		EventBus.getDefault().unregister(flags);
		// Exactly one FlagCount is posted, disabled, carrying the junk feature id that the opening
		// intent handed over.
		assertEquals(1, flags.got.size());
		assertFalse(flags.got.get(0).enabled);
		assertEquals(FeatureFillView.FEATURE_JUNK, flags.got.get(0).featureId);
	}

	@Test public void stopButtonStopsARunningScan() throws Exception {
		install(GAME);
		File cache = file("Android/data/" + GAME + "/cache/img.tmp", 3000);
		file("Download/old.apk", 5000);
		JunkCleanActivity page;
		// While the test holds the engine's lock, its scan thread can record nothing: the tap lands mid-scan.
		synchronized (scanner()) {
			page = open(null).get();
			page.findViewById(R.id.btn_action).performClick();
		}
		// Runs after the lock is released, so any scan steps still queued have finished before the
		// totals are read.
		awaitEngineIdle();
		// A stopped scan reports 0 bytes, the button shows 0 and is disabled, no result page
		// starts, and the cache file is untouched.
		assertEquals(0, scanner().getTotalJunkSize());
		assertButton(page, 0);
		assertFalse(page.findViewById(R.id.btn_action).isEnabled());
		assertFalse(page.isFinishing());
		assertNull(shadowOf(page).getNextStartedActivity());
		assertTrue(cache.exists());

		// Leaving keeps the stopped scan as the cache, which the next visit replays (memory section included).
		page.onBackPressed();
		assertTrue(page.isFinishing());
		JunkCleanActivity again = open(null).get();
		// The 1500 ms of idling gives the replayed scan time to finish and start the result page.
		idleFor(1500);
		assertEquals(JunkCleanResultActivity.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
	}

	@Test public void aRecentCleanOpensTheResultWithoutScanning() throws Exception {
		install(GAME);
		File cache = file("Android/data/" + GAME + "/cache/img.tmp", 3000);
		// Everything ticked: a full clean, stamped as such.
		final JunkCleanActivity page = scanned(null);
		page.findViewById(R.id.btn_action).performClick();
		await(() -> page.isFinishing());
		assertEquals(3000, shadowOf(page).getNextStartedActivity().getLongExtra("intent_data", 0));
		assertFalse(cache.exists());
		long cleaned = SettingsStore.getLong(SettingsStore.LAST_JUNK_CLEAN, 0);
		assertTrue(cleaned > 0);
		assertEquals(0, SettingsStore.getLong(SettingsStore.LAST_HALF_JUNK_CLEAN, 0));

		// For two hours the page goes straight to the result, even with new junk on the phone.
		file("Android/data/" + GAME + "/cache/img.tmp", 3000);
		assertOpensResultDirectly();
		// Three hours back puts the stamp outside the two-hour window, so the page stays and
		// scans.
		SettingsStore.setLong(SettingsStore.LAST_JUNK_CLEAN, cleaned - 3 * HOUR);
		assertStays();

		// A partial clean skips the scan only while the pre-scan has found nothing since.
		SettingsStore.setLong(SettingsStore.LAST_JUNK_CLEAN, 0L);
		SettingsStore.setLong(SettingsStore.LAST_HALF_JUNK_CLEAN, cleaned - HOUR);
		assertOpensResultDirectly();
		// A pre-scan size above zero after a partial clean is enough to make the page scan again.
		JunkPreScanManager.getInstance().setPreScanDataSize(3000);
		assertStays();
	}

	@Test public void sectionTickStatesFollowTheirItems() throws Exception {
		install(GAME);
		install(NEWS);
		file("Android/data/" + GAME + "/cache/img.tmp", 3000);
		file("Android/data/" + NEWS + "/cache/feed.tmp", 2500);
		file("Download/old.apk", 5000);
		// Cache holds GAME 3000 and NEWS 2500, apk holds 5000, so everything ticked is 10500.
		JunkCleanActivity page = scanned(null);
		TriCheckBox cache = sectionBox(page, R.id.lv_cache_junk);
		assertEquals(TriCheckBox.STATUS_CHECKED, cache.getCheckStatus());

		rowBox(page, R.id.lv_cache_junk, NEWS).performClick();
		// One row unticked out of two gives half-checked, and 10500 − 2500 = 8000.
		assertEquals(TriCheckBox.STATUS_HALF_CHECKED, cache.getCheckStatus());
		assertButton(page, 8000);
		rowBox(page, R.id.lv_cache_junk, GAME).performClick();
		assertEquals(TriCheckBox.STATUS_UNCHECKED, cache.getCheckStatus());
		assertButton(page, 5000);

		// A section tap sets all its rows; rows bound afterwards show that without tapping anything back.
		cache.performClick();
		assertEquals(TriCheckBox.STATUS_CHECKED, cache.getCheckStatus());
		assertEquals(TriCheckBox.STATUS_CHECKED, rowBox(page, R.id.lv_cache_junk, GAME).getCheckStatus());
		assertEquals(TriCheckBox.STATUS_CHECKED, rowBox(page, R.id.lv_cache_junk, NEWS).getCheckStatus());
		assertButton(page, 10500);
		cache.performClick();
		assertEquals(TriCheckBox.STATUS_UNCHECKED, rowBox(page, R.id.lv_cache_junk, NEWS).getCheckStatus());
		assertButton(page, 5000);
		sectionBox(page, R.id.lv_apk_junk).performClick();
		// With every section unticked the button shows 0 and is disabled.
		assertButton(page, 0);
		assertFalse(page.findViewById(R.id.btn_action).isEnabled());
	}

	/** A finished section unticked while the scan goes on stays unticked: the clean leaves its items. */
	@Test public void sectionUntickedDuringTheScanIsLeftOut() throws Exception {
		install(GAME);
		File cache = file("Android/data/" + GAME + "/cache/img.tmp", 3000);
		File apk = file("Download/old.apk", 5000);
		JunkCleanActivity page;
		synchronized (scanner()) {
			page = open(null).get();
		}
		// The engine's steps reach the page one by one: stop as soon as the cache section has ended.
		long end = System.currentTimeMillis() + 10000;
		while (sectionBox(page, R.id.lv_cache_junk).getVisibility() != View.VISIBLE) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			if (shadowOf(Looper.getMainLooper()).isIdle()) {
				Thread.sleep(10);
			} else {
				shadowOf(Looper.getMainLooper()).runOneTask();
			}
		}
		// The cache section is unticked while the scan is still going on. The engine is then
		// drained and the looper idled, so every later step has reached the page before the
		// asserts.
		sectionBox(page, R.id.lv_cache_junk).performClick();
		awaitEngineIdle();
		ShadowLooper.idleMainLooper();
		assertEquals(TriCheckBox.STATUS_UNCHECKED, sectionBox(page, R.id.lv_cache_junk).getCheckStatus());
		// Only the 5000-byte apk remains ticked.
		assertButton(page, 5000);

		page.findViewById(R.id.btn_action).performClick();
		final JunkCleanActivity cleaning = page;
		await(() -> cleaning.isFinishing());
		// The clean honours the untick made mid-scan: the cache file stays and the apk is deleted.
		assertTrue(cache.exists());
		assertFalse(apk.exists());
	}

	/** The memory section's box, tapped before the scan has reached the running apps, leaves the page working. */
	@Test public void memoryBoxTappedBeforeTheScanReachesIt() throws Exception {
		install(GAME);
		file("Android/data/" + GAME + "/cache/img.tmp", 3000);
		JunkCleanActivity page;
		synchronized (scanner()) {
			page = open(null).get();
			sectionBox(page, R.id.lv_memory_junk).performClick();
		}
		awaitEngineIdle();
		ShadowLooper.idleMainLooper();
		// The button still counts the 3000-byte cache file once the scan completes.
		assertButton(page, 3000);
	}

	private void assertOpensResultDirectly() {
		JunkCleanActivity page = open(null).get();
		// The page finishes during setup and passes -1, the value the result page shows as the
		// best status.
		assertTrue(page.isFinishing());
		Intent result = shadowOf(page).getNextStartedActivity();
		assertEquals(JunkCleanResultActivity.class.getName(), result.getComponent().getClassName());
		assertEquals(-1, result.getLongExtra("intent_data", 0));
	}

	private void assertStays() {
		ActivityController<JunkCleanActivity> page = open(null);
		assertFalse(page.get().isFinishing());
		assertNull(shadowOf(page.get()).getNextStartedActivity());
		// The page is taken through its lifecycle to destroy, so it does not linger into the next
		// check.
		page.pause().stop().destroy();
	}

	/** Queues one more job on the engine's single thread; its end means the work queued before it is done. */
	private void awaitEngineIdle() throws Exception {
		final AtomicBoolean ended = new AtomicBoolean();
		JunkListModel nothing = new JunkListModel();
		// The node points at a path under root that the test never creates, so the job has nothing
		// to delete. Only its end callback is used.
		nothing.path = new File(root, "nothing-here").getPath();
		JunkCleanManager.getInstance(app).doJunkClean(new ItemNode<JunkListModel>(nothing), 0, false, new JunkCleanListener() {
			@Override public void onJunkDeletePath(int version, String path) {
			}

			@Override public void onJunkCleanItemEnd(int version) {
				ended.set(true);
			}
		});
		await(() -> ended.get());
	}

	private String size(long bytes) {
		// Gives the size strings expected in section headers and on the button.
		return NumberFormatUtil.formatFileSize(app, bytes, true, "0B");
	}

	private static String sectionSize(JunkCleanActivity page, int listId) {
		return ((TextView) section(page, listId).findViewById(R.id.tv_junk_size)).getText().toString();
	}

	private void assertButton(JunkCleanActivity page, long bytes) {
		// The button text is the junk_to_clean format filled with the formatted size.
		assertEquals(String.format(app.getString(R.string.junk_to_clean), size(bytes)),
				((Button) page.findViewById(R.id.btn_action)).getText().toString());
	}
}

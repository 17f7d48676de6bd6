package antivirus2018.booster.cleaner.junk;

import static org.junit.Assert.assertEquals;

import antivirus2018.booster.cleaner.manager.JunkPreScanManager;
import antivirus2018.booster.cleaner.manager.SettingsStore;
import antivirus2018.booster.cleaner.model.event.TimeHolder;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;

public class JunkPreScanManagerTest extends JunkTestBase {
	/** Records the size the pre-scan posts for the clean tab and the daily notification. */
	public static class SizeRecorder {
		final List<Long> got = new ArrayList<Long>();

		public void onEvent(TimeHolder size) {
			got.add(size.time);
		}
	}

	@Test public void preScanRunsOnlyWithoutARecentCleanAndKeepsWhatItFound() throws Exception {
		install(GAME);
		file("Android/data/" + GAME + "/cache/img.tmp", 3000);
		file("Download/old.apk", 5000);
		long now = System.currentTimeMillis();
		SettingsStore.setLong(SettingsStore.LAST_HALF_JUNK_CLEAN, now);
		assertNoPreScan();
		// Three hours after a full clean: today, or failing that within the five-hour pause.
		SettingsStore.setLong(SettingsStore.LAST_HALF_JUNK_CLEAN, 0L);
		SettingsStore.setLong(SettingsStore.LAST_JUNK_CLEAN, now - 3 * 3600000L);
		assertNoPreScan();

		SettingsStore.setLong(SettingsStore.LAST_JUNK_CLEAN, now - 48 * 3600000L);
		SizeRecorder sizes = new SizeRecorder();
		EventBus.getDefault().register(sizes);
		JunkPreScanManager.getInstance().tryPreScanJunk();
		// The engine posts its end to the UI thread after its cache is valid: wait for the size itself.
		await(() -> !sizes.got.isEmpty());
		EventBus.getDefault().unregister(sizes);
		assertEquals(8000, JunkPreScanManager.getInstance().getLastPreScanJunkSize());
		assertEquals(1, sizes.got.size());
		assertEquals(8000L, (long) sizes.got.get(0));
		// What it found stands until a clean: no second pre-scan meanwhile.
		assertNoPreScan();
	}

	private void assertNoPreScan() {
		int version = scanner().getScanVersion();
		JunkPreScanManager.getInstance().tryPreScanJunk();
		ShadowLooper.idleMainLooper();
		assertEquals(version, scanner().getScanVersion());
	}
}

/*
 * Checks the daily ranking page. The page is built from seeded foreground time and ordered by
 * share. Each row's rank number, name, percent and rank colour are checked, and so is the update
 * time.
 */
package antivirus2018.booster.cleaner.battery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import antivirus2018.booster.cleaner.activity.BatteryRankActivity;
import antivirus2018.booster.cleaner.common.BatteryFormatter;

import com.avasto.antivirus.R;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.Test;
import org.robolectric.Robolectric;

public class BatteryRankTest extends BatteryTestBase {

	/** The day's apps ranked by share, with percent; the top two in their own colours; the update time. */
	@Test public void rankListsAppsByShareWithTheTopTwoMarked() {
		// The apps get 10, 60 and 30 minutes of foreground time, 100 in all. That gives Game 0.6,
		// Music 0.3 and Notes 0.1, which is the expected order.
		usage(NOTES, 600, 590);
		usage(GAME, 300, 240);
		usage(MUSIC, 30, 0);
		Intent fromBoostTab = new Intent(app, BatteryRankActivity.class).putExtra("parent_type", "耗电排行-主页");
		BatteryRankActivity page = Robolectric.buildActivity(BatteryRankActivity.class, fromBoostTab).setup().get();
		ListView list = page.findViewById(R.id.lv_battery_rank);
		assertEquals(3, list.getCount());
		String[] names = {"Game", "Music", "Notes"};
		double[] shares = {0.6, 0.3, 0.1};
		// Ranks 1 and 2 each have their own colour. Rank 3 uses a third colour, which applies to
		// the rows below the top two.
		int[] rankColours = {R.color.color_FFE54646, R.color.color_worst, R.color.color_3D4E586A};
		for (int i = 0; i < 3; i++) {
			View row = row(list, i);
			assertEquals(String.valueOf(i + 1), text(row, R.id.tv_rank_num));
			assertEquals(names[i], text(row, R.id.tv_app_name));
			assertEquals(BatteryFormatter.percentFormatPrecise(shares[i], 0), text(row, R.id.tv_battery_percent));
			assertEquals(app.getColor(rankColours[i]), ((TextView) row.findViewById(R.id.tv_rank_num)).getCurrentTextColor());
		}
		// The update time must contain today's date in month/day/year form.
		String today = new SimpleDateFormat("MM/dd/yyyy").format(new Date());
		assertTrue(text(page.getWindow().getDecorView(), R.id.tv_update_time).contains(today));
	}
}

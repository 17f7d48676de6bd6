/*
 * Drives the junk clean result page with two cleaned values passed as intent_data. A positive byte
 * count is shown after the "cleaned" label, and -1 shows the best status. After the main looper
 * has idled 3 s, the feature cards appear, and tapping the boost card starts the boost page and
 * finishes the result page. Back from the -1 page starts the main screen and finishes the page.
 */
package antivirus2018.booster.cleaner.junk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import antivirus2018.booster.cleaner.activity.BoostResultActivity;
import antivirus2018.booster.cleaner.activity.JunkCleanResultActivity;
import antivirus2018.booster.cleaner.activity.MainActivity;
import antivirus2018.booster.cleaner.common.NumberFormatUtil;
import antivirus2018.booster.cleaner.view.FeatureFillView;

import com.avasto.antivirus.R;

import org.junit.Test;
import org.robolectric.Robolectric;

public class JunkCleanResultTest extends JunkTestBase {
	@Test public void resultShowsTheCleanedSizeAndItsCardsOpenTheirFeatures() throws Exception {
		JunkCleanResultActivity page = result(16000);
		// The expected status is built with the same formatter call and arguments, so the check
		// follows the formatter's units instead of fixing a literal string for 16000 bytes.
		assertEquals(app.getString(R.string.cleaned) + ": " + NumberFormatUtil.formatFileSize(app, 16000, true, "0B"), status(page));
		// The feature fill view is only asserted visible after 3000 ms of the looper's clock have
		// passed.
		idleFor(3000);
		assertEquals(View.VISIBLE, page.findViewById(R.id.view_feature_fill_view).getVisibility());
		// Boost has not run lately, so its card is there; it opens boost with its feature id under the one key.
		card(page, R.string.result_page_boost).performClick();
		Intent next = shadowOf(page).getNextStartedActivity();
		assertEquals(BoostResultActivity.class.getName(), next.getComponent().getClassName());
		// The 0 default makes a missing extra fail the comparison.
		assertEquals(FeatureFillView.FEATURE_BOOST, next.getIntExtra(FeatureFillView.EXTRA_FEATURE_ID, 0));
		assertTrue(next.getBooleanExtra("back_to_main", false));
		assertTrue(page.isFinishing());

		// A recent clean hands over -1: the page shows the best status, and back leads to the main screen.
		page = result(-1);
		assertEquals(app.getString(R.string.junk_clean_result_status_best), status(page));
		page.onBackPressed();
		assertEquals(MainActivity.class.getName(), shadowOf(page).getNextStartedActivity().getComponent().getClassName());
		assertTrue(page.isFinishing());
	}

	private JunkCleanResultActivity result(long cleaned) {
		// Both pages get back_to_main, so the test varies only the cleaned value.
		Intent intent = new Intent(app, JunkCleanResultActivity.class).putExtra("intent_data", cleaned).putExtra("back_to_main", true);
		return Robolectric.buildActivity(JunkCleanResultActivity.class, intent).setup().get();
	}

	private static String status(JunkCleanResultActivity page) {
		return ((TextView) page.findViewById(R.id.tv_clean_result_status)).getText().toString();
	}

	/**
	 * Cards are matched by their title text, not by position, so the check survives a change in
	 * card order. An AssertionError naming the title is thrown when no child matches.
	 */
	private View card(JunkCleanResultActivity page, int title) {
		ViewGroup cards = (ViewGroup) page.findViewById(R.id.layout_feature_cards);
		for (int i = 0; i < cards.getChildCount(); i++) {
			View card = cards.getChildAt(i);
			if (app.getString(title).equals(((TextView) card.findViewById(R.id.tv_feature_title)).getText().toString())) {
				return card;
			}
		}
		throw new AssertionError("no card " + app.getString(title));
	}
}

/*
 * Shows the result page of a security scan. It reads the scanned items from the intent, shows the
 * safe title and a checked count, then fills the feature cards and shows the ad slot only when no
 * card was filled. Choosing a card starts that card's screen and closes this page. A later
 * FlagCount for the same feature that reports it not enabled also closes the page, so the event
 * bus registration made in onCreate must be matched by the unregister in onDestroy. Back returns
 * to the back destination only when the main screen is not already active, and it ends the timed
 * stay event that logActivity starts.
 */
package antivirus2018.booster.cleaner.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import antivirus2018.booster.cleaner.ads.AdController;
import antivirus2018.booster.cleaner.ads.NativeAdConfig;
import antivirus2018.booster.cleaner.common.Analytics;
import antivirus2018.booster.cleaner.common.NumberFormatUtil;
import antivirus2018.booster.cleaner.common.ResourceUtil;
import antivirus2018.booster.cleaner.manager.HotDotManager;
import antivirus2018.booster.cleaner.model.event.FlagCount;
import antivirus2018.booster.cleaner.model.pojo.ScanItem;
import antivirus2018.booster.cleaner.view.FeatureFillView;

import com.avasto.antivirus.R;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;

/**
 * Safe page after a security scan with no open problems (or after every problem was fixed):
 * how many items were checked, an ad and the feature cards.
 */
public class SecurityResultAdActivity extends BaseActivity {
    private AdController adController;
    private int featureId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_security_result_ad);
        setPageTitle(R.string.result_page_security);
        @SuppressWarnings("unchecked")
        ArrayList<ScanItem> results = (ArrayList<ScanItem>) getIntent().getSerializableExtra("scan_result");
        findViewById(TextView.class, R.id.tv_result_title).setText(R.string.security_result_safe);
        TextView des = findViewById(TextView.class, R.id.tv_result_des);
        if (results != null && results.size() > 0) {
            // The count is formatted in the phone's locale before it goes into the string, so 1234
            // items show as "1,234" under a US locale.
            des.setText(String.format(ResourceUtil.getString(R.string.security_result_checked), NumberFormatUtil.formatLocaleInteger(results.size())));
        } else {
            des.setVisibility(View.GONE);
        }
        FeatureFillView featureView = findViewById(FeatureFillView.class, R.id.view_feature_fill_view);
        // prepareContent returns how many cards it filled; when the intent names no feature, the
        // security feature is used.
        int count = featureView.prepareContent(this, getIntent().getIntExtra(FeatureFillView.EXTRA_FEATURE_ID, FeatureFillView.FEATURE_SECURITY),
                shouldBackToMain(), new FeatureFillView.FeatureSelectListener() {
                    @Override
                    public void onFeatureSelected(int feature, Intent intent) {
                        // Kept so onEventMainThread can match a later FlagCount to the card that
                        // was just opened.
                        featureId = feature;
                        startActivity(intent);
                        finish();
                    }
                });
        // The cards and the ad exclude each other: with at least one card the ad slot is hidden,
        // and with none it is shown.
        featureView.setVisibility(count > 0 ? View.VISIBLE : View.GONE);
        findViewById(R.id.view_ad).setVisibility(count > 0 ? View.GONE : View.VISIBLE);
        adController = new AdController(new NativeAdConfig(getWindow().getDecorView(), "", "ca-app-pub-0000000000000000/0000000000", 2, "", false));
        adController.setRefreshWhenClicked(false);
        adController.refreshAD();
        // Registered only after the page is set up; onDestroy unregisters it.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void logActivity() {
        Analytics.logEvent("\u7ed3\u679c\u9875\u505c\u7559\u65f6\u95f4", true);
    }

    @Override
    public void onBackPressed() {
        // The back destination opens only when both conditions hold; the page finishes in every
        // case.
        if (!MainActivity.isActive && shouldBackToMain()) {
            startActivity(HotDotManager.getBackDestIntent(this));
        }
        finish();
        Analytics.endTimedEvent("\u7ed3\u679c\u9875\u505c\u7559\u65f6\u95f4");
    }

    /** Closes this page when the feature opened from its card reports itself not enabled. */
    public void onEventMainThread(FlagCount msg) {
        // featureId stays 0 until a card is chosen, so a message with id 0 never closes the page,
        // and isFinishing prevents a second finish.
        if (msg.featureId != 0 && msg.featureId == featureId && !msg.enabled && !isFinishing()) {
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
        adController = null;
    }
}

/*
 * Builds a vertical list of cards, then an optional card for turning quick charging on, and
 * returns how many cards were added. A feature card does not start anything itself: on click it
 * builds the intent and passes it to the caller's listener. The quick-charging card changes the
 * setting directly and removes itself. prepareAdView creates one ad controller the first time and
 * refreshes it on every call.
 */
package antivirus2018.booster.cleaner.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.Html;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import antivirus2018.booster.cleaner.activity.BatterySaveActivity;
import antivirus2018.booster.cleaner.activity.BoostResultActivity;
import antivirus2018.booster.cleaner.activity.CoolerActivity;
import antivirus2018.booster.cleaner.activity.JunkCleanActivity;
import antivirus2018.booster.cleaner.activity.SecurityScanActivity;
import antivirus2018.booster.cleaner.ads.AdController;
import antivirus2018.booster.cleaner.ads.NativeAdConfig;
import antivirus2018.booster.cleaner.common.Analytics;
import antivirus2018.booster.cleaner.common.DateUtil;
import antivirus2018.booster.cleaner.common.IntentFactory;
import antivirus2018.booster.cleaner.common.ResourceUtil;
import antivirus2018.booster.cleaner.home.boost.BoostMainPage;
import antivirus2018.booster.cleaner.home.boost.CleanMainPage;
import antivirus2018.booster.cleaner.manager.SettingsStore;

import com.avasto.antivirus.R;

import java.util.Random;

/**
 * Result-page cards that point to the features not used lately, plus a card that turns on
 * quick charging (SmartLock). The feature ids: 1 junk clean, 2 boost, 8 battery save, 16 cooler,
 * 32 Wi-Fi scan, 64 security scan. A card hands its feature id and the intent that opens the
 * feature, with the id under EXTRA_FEATURE_ID, to the page's listener.
 */
public class FeatureFillView extends LinearLayout {
    /** The one intent key for the feature id that opened a page. */
    public static final String EXTRA_FEATURE_ID = "extra_feature_id";

    /**
     * The switches below send any id they do not match, FEATURE_SECURITY included, to their
     * default branch, which is the security scan one.
     */
    public static final int FEATURE_JUNK = 1;
    public static final int FEATURE_BOOST = 2;
    public static final int FEATURE_BATTERY = 8;
    public static final int FEATURE_COOLER = 16;
    public static final int FEATURE_SECURITY = 64;

    /**
     * 30 minutes in milliseconds: 30 * 60 * 1000.
     */
    private static final long HALF_HOUR = 1800000L;

    /**
     * Receives the chosen feature and a ready intent; starting the activity is up to the
     * implementer.
     */
    public interface FeatureSelectListener {
        void onFeatureSelected(int feature, Intent intent);
    }

    private LinearLayout cardContainer;
    /**
     * Reset by each prepareContent and set only when the quick-charging card was added. Removing
     * that card on click does not clear it.
     */
    private boolean smartLockShown;
    private AdController adController;

    public FeatureFillView(Context context) {
        super(context);
        init();
    }

    public FeatureFillView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        setOrientation(VERTICAL);
        // Inflated with attachToRoot true, so the layout's views become children of this
        // LinearLayout and the card container can be found among them.
        LayoutInflater.from(getContext()).inflate(R.layout.layout_feature_fill_view, this, true);
        cardContainer = (LinearLayout) findViewById(R.id.layout_feature_cards);
    }

    /**
     * Fills the cards for every feature other than currentFeature that is due, and returns how
     * many there are.
     */
    public int prepareContent(final Activity activity, int currentFeature, final boolean backToMain, final FeatureSelectListener listener) {
        // Clearing first keeps repeated calls from stacking duplicate cards.
        cardContainer.removeAllViews();
        smartLockShown = false;
        int count = 0;
        // This array fixes the order of the cards: junk, boost, cooler, battery, security.
        int[] features = {FEATURE_JUNK, FEATURE_BOOST, FEATURE_COOLER, FEATURE_BATTERY, FEATURE_SECURITY};
        for (final int feature : features) {
            // An id that is not in the array, such as 0, skips no feature.
            if (feature == currentFeature || !isDue(feature)) {
                continue;
            }
            View card = addCard(featureIcon(feature), featureTitle(feature), featureDescription(feature), R.string.feature_card_action_go);
            card.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The intent is built at click time, so it uses the activity passed to the
                    // most recent prepareContent that made this card.
                    Intent intent = IntentFactory.createActivityStartIntentWithFrom(activity, featureActivity(feature), "\u5bfc\u91cf-\u7ed3\u679c\u9875\u5361\u7247");
                    intent.putExtra("back_to_main", backToMain);
                    intent.putExtra(EXTRA_FEATURE_ID, feature);
                    // The listener is called without a null check, so it must not be null if a
                    // feature card can be clicked.
                    listener.onFeatureSelected(feature, intent);
                }
            });
            count++;
        }
        // The card appears only while the setting is off; it counts as off when the setting has
        // never been stored.
        if (!SettingsStore.getBoolean("quick_charging_enable", false)) {
            final View card = addCard(R.drawable.ico_toolbar_battery_normal, R.string.feature_card_smart_lock_title,
                    ResourceUtil.getString(R.string.feature_card_smart_lock_des), R.string.feature_card_action_enable);
            card.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    SettingsStore.setBoolean("quick_charging_enable", true);
                    Analytics.logEvent("SmartLock\u5f00\u542f-\u7ed3\u679c\u9875\u5361\u7247");
                    // Removes only this card. The count already returned and smartLockShown stay
                    // as they were.
                    cardContainer.removeView(card);
                }
            });
            smartLockShown = true;
            count++;
        }
        return count;
    }

    public boolean hasShowSmartLock() {
        return smartLockShown;
    }

    /** Loads an ad into the slot above the cards; the slot stays empty until an ad shows. */
    public void prepareAdView() {
        if (adController == null) {
            // Created only once, so later calls reuse the same controller and its containers.
            adController = new AdController(new NativeAdConfig(this, "", "ca-app-pub-0000000000000000/0000000000", 2, "", false) {
                @Override
                public FrameLayout getAdmobContainerView() {
                    return (FrameLayout) findViewById(R.id.layout_feature_admob);
                }

                @Override
                public LinearLayout getFbContainerView() {
                    return (LinearLayout) findViewById(R.id.layout_feature_native_ad);
                }
            });
            adController.setRefreshWhenClicked(true);
        }
        // Runs on every call, the first one included.
        adController.refreshAD();
    }

    /**
     * Decides whether a feature's card is worth showing. Junk, battery and cooler ask their main
     * pages whether they are already optimal. Boost is due when more than half an hour has passed
     * since the last boost, and security when the last scan was not today.
     */
    private boolean isDue(int feature) {
        long now = System.currentTimeMillis();
        switch (feature) {
            case FEATURE_JUNK:
                return !CleanMainPage.isOptimal();
            case FEATURE_BOOST:
                // The test is strict, so exactly 30 minutes is not yet due. With no stored time,
                // the default 0 makes the gap far larger than half an hour.
                return now - SettingsStore.getLong("last_boost_time", 0L) > HALF_HOUR;
            case FEATURE_BATTERY:
                return !BoostMainPage.isOptimalForBatterySave();
            case FEATURE_COOLER:
                return !BoostMainPage.isOptimalForCpuCooler();
            default:
                return !DateUtil.isToday(SettingsStore.getLong("last_security_scan", 0L));
        }
    }

    /**
     * The boost card opens BoostResultActivity, not a separate boost screen.
     */
    private static Class<? extends Activity> featureActivity(int feature) {
        switch (feature) {
            case FEATURE_JUNK:
                return JunkCleanActivity.class;
            case FEATURE_BOOST:
                return BoostResultActivity.class;
            case FEATURE_BATTERY:
                return BatterySaveActivity.class;
            case FEATURE_COOLER:
                return CoolerActivity.class;
            default:
                return SecurityScanActivity.class;
        }
    }

    private static int featureIcon(int feature) {
        switch (feature) {
            case FEATURE_JUNK:
                return R.drawable.ico_notify_cleaner;
            case FEATURE_BOOST:
                return R.drawable.ico_notify_boost;
            case FEATURE_BATTERY:
                return R.drawable.ico_notify_battery;
            case FEATURE_COOLER:
                return R.drawable.ico_notify_temperature;
            default:
                return R.drawable.ico_notify_security;
        }
    }

    private static int featureTitle(int feature) {
        switch (feature) {
            case FEATURE_JUNK:
                return R.string.page_junk_clean;
            case FEATURE_BOOST:
                return R.string.result_page_boost;
            case FEATURE_BATTERY:
                return R.string.page_battery_save;
            case FEATURE_COOLER:
                return R.string.result_page_cooler;
            default:
                return R.string.page_security_scan;
        }
    }

    /**
     * Returns a CharSequence so the cooler text can carry the styling that Html.fromHtml gives it.
     */
    private static CharSequence featureDescription(int feature) {
        switch (feature) {
            case FEATURE_JUNK:
                return ResourceUtil.getString(R.string.feature_card_junk_des);
            case FEATURE_BOOST:
                return ResourceUtil.getString(R.string.feature_card_boost_des);
            case FEATURE_BATTERY:
                return ResourceUtil.getString(R.string.feature_card_battery_des);
            case FEATURE_COOLER:
                // Same 5..14 degree figure as the cooler card on the security page.
                return Html.fromHtml(String.format(ResourceUtil.getString(R.string.feature_fill_cooler_des), "" + (new Random().nextInt(10) + 5)));
            default:
                return ResourceUtil.getString(R.string.feature_card_security_des);
        }
    }

    private View addCard(int icon, int title, CharSequence description, int action) {
        // The container is passed so the card gets the right layout params, but it is not attached
        // here; addView below adds it after its texts are set.
        View card = LayoutInflater.from(getContext()).inflate(R.layout.layout_feature_fill_card, cardContainer, false);
        ((ImageView) card.findViewById(R.id.iv_feature_icon)).setImageResource(icon);
        ((TextView) card.findViewById(R.id.tv_feature_title)).setText(title);
        ((TextView) card.findViewById(R.id.tv_feature_des)).setText(description);
        ((TextView) card.findViewById(R.id.tv_feature_action)).setText(action);
        cardContainer.addView(card);
        // The card is returned so the caller can attach its own click action.
        return card;
    }
}

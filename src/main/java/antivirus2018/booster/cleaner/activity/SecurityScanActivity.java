/*
 * Runs a staged security scan screen, with optional looping audio and an interstitial ad set up in
 * onCreate. A ScanSequence reports each item's start, update, finish or error through a listener,
 * and every report is stored in a SparseArray keyed by item type that backs the list adapter. A
 * repeating ticker advances the on-screen percentage; each action start recalculates its rate, and
 * on the last action the ticker halts at a random cap of 90 to 98. When the last action finishes
 * or errors, showResult records scan timestamps and either animates into the ad result screen or
 * opens the unsafe result screen directly. onFinish shows the ad if loaded, stops audio and,
 * unless blocked during the result animation, cancels the scan and finishes.
 */
package antivirus2018.booster.cleaner.activity;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import antivirus2018.booster.cleaner.action.ScanAction;
import antivirus2018.booster.cleaner.action.ScanSequence;
import antivirus2018.booster.cleaner.common.IntentFactory;
import antivirus2018.booster.cleaner.common.LanguageManager;
import antivirus2018.booster.cleaner.common.NumberFormatUtil;
import antivirus2018.booster.cleaner.common.ResourceUtil;
import antivirus2018.booster.cleaner.diagnostics.AppLog;
import antivirus2018.booster.cleaner.manager.FontManager;
import antivirus2018.booster.cleaner.manager.HotDotManager;
import antivirus2018.booster.cleaner.manager.SettingsStore;
import antivirus2018.booster.cleaner.model.event.FlagCount;
import antivirus2018.booster.cleaner.model.pojo.ScanItem;
import antivirus2018.booster.cleaner.model.pojo.SecurityProblemInfo;
import antivirus2018.booster.cleaner.task.TaskScheduler;
import antivirus2018.booster.cleaner.view.FeatureFillView;
import antivirus2018.booster.cleaner.view.ViewFinder;

import com.avasto.antivirus.R;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

public class SecurityScanActivity extends BaseActivity {
    private TextView percentView;
    private TextView percentSymbolView;
    private ListView scanList;
    private ScanItemAdapter adapter;
    /**
     * Keyed by the item's type, so a later report for the same type replaces its row in place; the
     * adapter reads rows by index, which SparseArray orders by ascending key, not by arrival.
     */
    private SparseArray<ScanItem> scanResults = new SparseArray<ScanItem>();
    /**
     * Percentage currently on screen, raised by one on each progressTicker tick and reset to zero
     * in startScan; the callbacks subtract it from a target to size the next run of ticks.
     */
    private int scannedCount = 0;
    private ScanSequence scanSequence;
    private int stepsLeft;
    private Animation spinAnimation;
    /**
     * Set in startScan as (int)(Math.random() * 9 + 90), so it lies between 90 and 98 inclusive.
     */
    private int targetPercent = 0;
    private int colorBlue = ResourceUtil.getColor(R.color.color_4A90E2);
    private int colorOrange = ResourceUtil.getColor(R.color.color_F5A623);
    /**
     * Cleared by animateAndFinish while the result animation plays, so a back press then leaves
     * the scan running and does not finish; set again when the animation set ends.
     */
    private boolean canFinish = true;

    /**
     * Read from the "scan_type" extra, default 0: 1 picks the wifi title and wifi timestamp, 4 and
     * 16 the virus title, 32 the malware title, anything else the security title; 16 also scans a
     * single package.
     */
    private int scanType;
    /**
     * Latched: once an item fails isSafeResult it stays true, and the checks skip re-testing later
     * items.
     */
    private boolean unsafeFound;
    /**
     * Set once a result screen is started, so onFinish no longer sends the user to the back
     * destination.
     */
    private boolean resultShown;
    public InterstitialAd mInterstitialAd;

    public ImageView mMuteAudio;
    public MediaPlayer mpintro;

    /**
     * Loading starts here; showInterstitialAd shows the ad only once isLoaded reports true,
     * otherwise nothing happens.
     */
    public void initInterstitialAd() {

        mInterstitialAd = new InterstitialAd(SecurityScanActivity.this);

        mInterstitialAd.setAdUnitId("ca-app-pub-0000000000000000/0000000000");

        mInterstitialAd.loadAd(new AdRequest.Builder().build());
    }

    /**
     * Toggles the "audio_virus" preference (default true) and pauses or resumes the looping player
     * to match; off_speaker is the icon while sound plays, on_speaker while muted.
     */
    public void onClickAudio(View view) {
        if (SettingsStore.getBoolean("audio_virus", true)) {
            mpintro.pause();
            SettingsStore.setBoolean("audio_virus", false);
            mMuteAudio.setImageResource(R.drawable.on_speaker);
        } else {
            mpintro.start();
            SettingsStore.setBoolean("audio_virus", true);
            mMuteAudio.setImageResource(R.drawable.off_speaker);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Turkish selects a separate layout, so both layouts must hold every view id looked up in
        // loadAudio and initViews.
        setContentView(LanguageManager.get().getLanguage().equals("tr") ? R.layout.activity_security_scan_tr : R.layout.activity_security_scan);
        // Layout must be set before loadAudio and initViews, which find views in it.
        initInterstitialAd();
        loadAudio();
        initViews();

        // The scan begins after a 500 ms delay and is skipped if the activity is already finishing
        // by then.
        TaskScheduler.scheduleTaskOnUiThread(500, new Runnable() {
            @Override
            public void run() {
                if (!isFinishing()) {
                    startScan();
                }
            }
        });

    }

    /**
     * Stop then release; any exception is caught and printed, so a call on a player that was
     * already released does not crash the screen.
     */
    public void stopAudio() {
        try {
            mpintro.stop();
            mpintro.release();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The ad and audio stop run on every call, but cancelling the scan and finishing only happen
     * while canFinish is true.
     */
    public void onFinish() {

        showInterstitialAd();
        stopAudio();
        if (canFinish) {
            if (scanSequence != null) {
                scanSequence.cancel();
            }

            // Back destination is opened only when no result screen was started, MainActivity is
            // not active and shouldBackToMain agrees.
            if (!resultShown && !MainActivity.isActive) {
                if (shouldBackToMain()) {
                    startActivity(HotDotManager.getBackDestIntent(SecurityScanActivity.this));
                }
            }

            finish();
        }
    }

    public void showInterstitialAd() {
        if (mInterstitialAd != null && mInterstitialAd.isLoaded()) {
            mInterstitialAd.show();
        }

    }

    /**
     * The player is always created and set looping; it only starts playing when the preference is
     * true (default true).
     */
    public void loadAudio() {

        findViewById(R.id.layout_audio).setVisibility(View.VISIBLE);
        mMuteAudio = findViewById(R.id.audio_icon);
        mpintro = MediaPlayer.create(this, R.raw.virusscan);
        mpintro.setLooping(true);
        if (SettingsStore.getBoolean("audio_virus", true)) {
            mMuteAudio.setImageResource(R.drawable.off_speaker);
            mpintro.start();
        }
    }

    @Override
    public void onBackPressed() {

        // Back press posts FlagCount with true and the feature id extra (default 0); showResult
        // posts the same event with false.
        EventBus.getDefault().post(new FlagCount(true, getIntent().getIntExtra(
                FeatureFillView.EXTRA_FEATURE_ID, 0)));
        onFinish();
    }

    private void initViews() {
        scanType = getIntent().getIntExtra("scan_type", 0);
        percentView = findViewById(R.id.tvPercent);
        percentSymbolView = findViewById(R.id.tvPercent2);
        percentView.setText(NumberFormatUtil.formatLocaleInteger(0));
        percentSymbolView.setText("%");

        scanList = findViewById(R.id.lv_scan_process);
        adapter = new ScanItemAdapter(this);
        scanList.setAdapter(adapter);
        scanList.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Cover is hidden while the list sits at its very top, meaning no children or the
                // first child's top at 0, and shown once scrolled.
                if (view.getChildCount() == 0 || view.getChildAt(0).getTop() == 0) {
                    findViewById(R.id.iv_scan_item_cover).setVisibility(View.INVISIBLE);
                } else {
                    findViewById(R.id.iv_scan_item_cover).setVisibility(View.VISIBLE);
                }
            }
        });
        spinAnimation = AnimationUtils.loadAnimation(this, R.anim.infinity_rotate_animation);

        findViewById(R.id.iv_security_scanning).startAnimation(spinAnimation);

        // Maps scanType to the page title; 4 and 16 share the virus scan title.
        setPageTitle(1 == scanType ? R.string.page_wifi_scan :
                (4 == scanType ? R.string.page_virus_scan : (32 == scanType ? R.string.page_malware_scan :
                        ( 16 == scanType? R.string.page_virus_scan : R.string.page_security_scan)
                )));
        FontManager.setFontTypeTransation(getWindow().getDecorView(), new int[]{R.id.tvPercent,
                R.id.tvPercent2, R.id.tv_secure});
    }

    public void startScan() {
        // Percentage at which the counter stops on the last action
        targetPercent = (int) (Math.random() * 9 + 90);
        // Cancelling any earlier sequence and clearing results and count lets startScan be run
        // again for a fresh pass.
        if (scanSequence != null) {
            scanSequence.cancel();
        }
        scannedCount = 0;
        scanResults.clear();
        adapter.notifyDataSetChanged();
        scanSequence = new ScanSequence(new ScanAction.ScanListener() {
            @Override
            public void onScanActionStart(final ScanItem item) {
                scanResults.put(item.type.getType(), item);
                adapter.notifyDataSetChanged();
                scanList.smoothScrollToPosition(scanResults.size() - 1);
                // Ticks for this action are the sequence's current percentage minus what is shown,
                // and the tick period is item.timestamp divided by that; e.g. percentage 40, shown
                // 25 and timestamp 3000 give 15 ticks at 200 ms. Zero steps skips rescheduling to
                // avoid dividing by zero.
                stepsLeft = scanSequence.getPercentage() - scannedCount;
                if (stepsLeft != 0)
                    updatePercentage(item.timestamp / stepsLeft);
            }

            @Override
            public void onScanActionUpdated(ScanItem item) {
                scanResults.put(item.type.getType(), item);
                // With more than three rows the cover is shown even before the user scrolls.
                if (scanResults.size() > 3) {
                    findViewById(R.id.iv_scan_item_cover).setVisibility(View.VISIBLE);
                }
                adapter.notifyDataSetChanged();
            }

            @Override
            public void onScanActionFinish(final ScanItem item) {
                scanResults.put(item.type.getType(), item);
                adapter.notifyDataSetChanged();
                // Bookkeeping goes through runOnUiThread, where the ticker also reads and writes
                // stepsLeft and scannedCount.
                TaskScheduler.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (!unsafeFound){
                            unsafeFound = !isSafeResult(item);
                        }
                        // On the last action the remaining distance to 100 is spread over about
                        // one second: shown 60 gives 40 steps at 1000 / 40 = 25 ms; the floor of 1
                        // avoids dividing by zero. The ticker still halts at targetPercent, and
                        // showResult runs after 1200 ms.
                        if (scanSequence.isLastAction()) {
                            stepsLeft = 100 - scannedCount;
                            if (stepsLeft == 0) {
                                stepsLeft = 1;
                            }
                            updatePercentage(1000 / stepsLeft);
                            TaskScheduler.scheduleTaskOnUiThread(1200, new Runnable() {
                                @Override
                                public void run() {
                                    showResult();
                                }
                            });
                        }
                        // Called after the last-action check, also on the last action itself.
                        scanSequence.runNextAction();
                    }
                });
            }

            @Override
            public void onError(final ScanItem item) {
                scanResults.put(item.type.getType(), item);
                adapter.notifyDataSetChanged();
                // Same bookkeeping as onScanActionFinish, except that on the last action
                // showResult runs at once instead of after 1200 ms.
                TaskScheduler.scheduleTaskOnUiThread(0, new Runnable() {
                    @Override
                    public void run() {
                        if(!unsafeFound){
                            unsafeFound = !isSafeResult(item);
                        }
                        if (scanSequence.isLastAction()) {
                            stepsLeft = 100 - scannedCount;
                            if (stepsLeft == 0) {
                                stepsLeft = 1;
                            }
                            updatePercentage(1000 / stepsLeft);
                            showResult();
                        }
                        scanSequence.runNextAction();
                    }
                });
            }
        }, scanType);

        // The single package must be set before init so the sequence can use it.
        if (16 == scanType) {
            scanSequence.setSingleAppInfo(getIntent().getStringExtra("package_name"));
        }

        // init must precede start; listener callbacks begin once start runs.
        scanSequence.init();
        scanSequence.start();
    }

    /**
     * Replaces any running ticker with one firing at once and then every duration ms; scheduling
     * exceptions are printed and ignored.
     */
    public void updatePercentage(long duration) {
        try {
            TaskScheduler.removeScheduledTask(progressTicker);
            TaskScheduler.scheduleTaskAtFixedRateIgnoringTaskRunningTime(0, duration, progressTicker);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    // Advances the displayed percentage by one on each tick
    Runnable progressTicker = new Runnable() {
        @Override
        public void run() {
            // stepsLeft is the budget of increments for the current action. When it goes below
            // zero, the ticker stops until the next action reschedules it. It is counted down on
            // the UI thread, where the scan callbacks set it.
            TaskScheduler.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    stepsLeft--;
                    if (stepsLeft < 0) {
                        TaskScheduler.removeScheduledTask(progressTicker);
                    } else {
                        scannedCount++;
                        boolean lastAction = scanSequence.isLastAction();
                        // On the last action the count freezes at targetPercent even with steps
                        // left, so it never reaches 100; on earlier actions the ticker stops only
                        // when stepsLeft runs out.
                        if (scannedCount == targetPercent & lastAction) {
                            scannedCount = targetPercent;
                            TaskScheduler.removeScheduledTask(progressTicker);
                        }
                        percentView.setText("" + NumberFormatUtil.formatLocaleInteger(scannedCount));
                        percentSymbolView.setText("%");
                    }
                }
            });
        }
    };

    /**
     * Reads scanResults directly from the activity, so notifyDataSetChanged must follow each put;
     * the context argument is not kept.
     */
    class ScanItemAdapter extends BaseAdapter {
        public ScanItemAdapter(Context context) {

        }

        @Override
        public int getCount() {
            return scanResults != null ? scanResults.size() : 0;
        }

        @Override
        public Object getItem(int position) {
            return scanResults.valueAt(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                // Inflated without a parent; fonts are applied only when a fresh row is inflated,
                // and recycled rows keep them.
                convertView = LayoutInflater.from(SecurityScanActivity.this).inflate(R.layout.layout_security_scan_item, null);
                FontManager.setFontType(convertView.findViewById(R.id.tvDesc));
            }
            ScanItem scanItem = (ScanItem) getItem(position);
            ((TextView) ViewFinder.get(convertView, R.id.tvDesc)).setText(scanItem.name);
            // Levels 1 and 2 show the spinner; levels 3 and 4 replace it with a warning or safe
            // icon chosen by hasProblem.
            if (scanItem.level == 1 || scanItem.level == 2) {
                ViewFinder.get(convertView, R.id.pb_scanning).setVisibility(View.VISIBLE);
                ViewFinder.get(convertView, R.id.iv_status).setVisibility(View.GONE);
            } else if (scanItem.level == 3 || scanItem.level == 4) {
                ViewFinder.get(convertView, R.id.pb_scanning).setVisibility(View.GONE);
                ViewFinder.get(convertView, R.id.iv_status).setBackgroundResource(scanItem.hasProblem() ? R.drawable.ic_result_warn : R.drawable.ic_result_safe);
                ViewFinder.get(convertView, R.id.iv_status).setVisibility(View.VISIBLE);
            }
            return convertView;
        }
    }

    /**
     * Stops the spinning icon, fades it out over 100 ms and then starts animateResult.
     */
    private void animateScanIconOut(final ArrayList<ScanItem> results) {
        ImageView iv_security_scanning = findViewById(ImageView.class, R.id.iv_security_scanning);
        spinAnimation.cancel();
        ObjectAnimator alpha = ObjectAnimator.ofFloat(iv_security_scanning, "alpha", new float[]{1.0f, 0.0f});
        alpha.setDuration(100);
        alpha.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                animateResult(results);
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        alpha.start();
    }

    /**
     * Fades out the scan area and list while the accept icon fades in and grows from 0.1 to full
     * scale, all together over 1500 ms; on end it opens the ad result screen and allows finishing
     * again.
     */
    private void animateResult(final ArrayList<ScanItem> results) {
        RelativeLayout layout_scan_action = findViewById(RelativeLayout.class, R.id.layout_scan_action);
        ImageView iv_result_accept = findViewById(ImageView.class, R.id.iv_result_accept);
        RelativeLayout layout_list_container = findViewById(RelativeLayout.class, R.id.layout_list_container);
        LinearLayout layout_result_accept = findViewById(LinearLayout.class, R.id.layout_result_accept);
        ObjectAnimator alpha = ObjectAnimator.ofFloat(layout_scan_action, "alpha", new float[]{1.0f, 0.0f});
        ObjectAnimator alphaList = ObjectAnimator.ofFloat(layout_list_container, "alpha", new float[]{1.0f, 0.0f});
        ObjectAnimator alphaRType = ObjectAnimator.ofFloat(iv_result_accept, "alpha", new float[]{0.0f, 1.0f});
        ObjectAnimator scaleXRType = ObjectAnimator.ofFloat(iv_result_accept, "scaleX", new float[]{0.1f, 1.0f});
        ObjectAnimator scaleYRType = ObjectAnimator.ofFloat(iv_result_accept, "scaleY", new float[]{0.1f, 1.0f});
        ObjectAnimator alphaRTypeText = ObjectAnimator.ofFloat(layout_result_accept, "alpha", new float[]{0.0f, 1.0f});

        AnimatorSet set = new AnimatorSet();
        set.setDuration(1500);
        set.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                startResultScreen(false, results);
                canFinish = true;
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        set.play(alpha).with(alphaList).with(alphaRType).with(scaleXRType).with(scaleYRType).with(alphaRTypeText);
        set.start();
    }

    /**
     * Blocks onFinish before the animation chain starts so a back press cannot close the screen
     * mid-animation.
     */
    private void animateAndFinish(final ArrayList<ScanItem> results) {
        canFinish = false;
        animateScanIconOut(results);
    }

    /**
     * isUnsafe picks SecurityScanResultActivity, otherwise SecurityResultAdActivity; the wifi scan
     * (type 1) passes feature id 32, others FEATURE_SECURITY. Results, parent_type and
     * back_to_main are forwarded.
     */
    private void startResultScreen(boolean isUnsafe, final ArrayList<ScanItem> results) {
        final Intent intent = IntentFactory.createActivityStartIntent(this, isUnsafe ? SecurityScanResultActivity.class : SecurityResultAdActivity.class);
        String source = getIntent().getStringExtra("parent_type");
        intent.putExtra("scan_result", results);
        intent.putExtra("parent_type", source);
        intent.putExtra(FeatureFillView.EXTRA_FEATURE_ID, 1 == scanType ? 32 : FeatureFillView.FEATURE_SECURITY);
        intent.putExtra("back_to_main", shouldBackToMain());
        resultShown = true;
        // After 500 ms the next screen opens and onFinish closes this one; because resultShown is
        // already true, the back destination is not opened.
        TaskScheduler.scheduleTaskOnUiThread(500, new Runnable() {
            @Override
            public void run() {
                if (!isFinishing()) {
                    startActivity(intent);
                    onFinish();
                }
            }
        });
    }

    public void showResult() {
        if (!isFinishing()) {
            // The same timestamp goes to the general key and to either the wifi or the virus key
            // depending on scanType.
            long currentTime = System.currentTimeMillis();
            SettingsStore.setLong("last_security_scan", currentTime);
            if (1 == scanType) {
                SettingsStore.setLong("last_wifi_scan", currentTime);
            } else {
                SettingsStore.setLong("last_virus_scan", currentTime);
            }

            boolean isUnsafe = false;
            final ArrayList<ScanItem> results = new ArrayList<ScanItem>();
            for (int i = 0; i < scanResults.size(); i++) {
                ScanItem scanItem = scanResults.valueAt(i);
                results.add(scanItem);
                // Here "unsafe" means some item carries a non-empty list in extra (the root check
                // carries a single problem instead). It is computed separately from unsafeFound.
                if (scanItem.extra instanceof List && ((List) scanItem.extra).size() > 0) {
                    isUnsafe = true;
                }
            }
            // Without a flagged list the result animates into the ad screen; otherwise the unsafe
            // screen opens at once with no animation.
            if (!isUnsafe) {
                animateAndFinish(results);
            } else {
                startResultScreen(true, results);
            }
            EventBus.getDefault().post(new FlagCount(false, getIntent().getIntExtra(
                    FeatureFillView.EXTRA_FEATURE_ID, 0)));
            // Set here too, so a back press while the safe animation is pending does not open the
            // back destination.
            resultShown = true;
        }
    }

    private boolean isSafeResult(final ScanItem item) {

        // The four network checks return true whatever their result. Root returns false when extra
        // is present and its flagged field is false; virus and spite-app checks return false on a
        // non-empty list. Unlisted types are logged and count as safe.
        switch (item.type) {
            case ACTION_WIFI_ENCRYPT:
                return true;
            case ACTION_SSL_SAFE:
                return true;
            case ACTION_ARP_SAFE:
                return true;
            case ACTION_DNS_SAFE:
                return true;
            case ACTION_ROOT_SAFE:
                if (item.extra != null) {
                    SecurityProblemInfo problemInfo = (SecurityProblemInfo) item.extra;
                    if (!problemInfo.flagged) return false;
                }
                break;
            case ACTION_VIRUS:
                if (item.extra != null && ((List) item.extra).size() > 0) {
                    return false;
                }
                break;
            case ACTION_SPITE_APP:
                if (item.extra != null && ((List) item.extra).size() > 0) {
                    return false;
                }
                break;
            default:
                AppLog.error(new Exception("unhandled Action Result" + item.type));
                break;
        }
        return true;

    }

}

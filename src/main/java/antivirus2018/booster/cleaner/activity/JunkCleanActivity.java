/*
 * Scans storage for junk in five sections (cache, APK, residual, ad and memory), shows each
 * section in its own list with tri-state checkboxes, then deletes the selected items one at a time
 * and opens a result screen. onCreate either forwards straight to the result screen after a recent
 * clean, or builds the views and calls loadJunkData, which replays cached scan data or starts a
 * new scan. Scan callbacks fill the shared sections array, and onScanFinished enables the action
 * button. The button then stops the scan or starts the clean loop of cleanNextItem and
 * onJunkCleanItemEnd. refreshTotalSize derives the selected size, and finishIfIdle is the common
 * exit path.
 */
package antivirus2018.booster.cleaner.activity;

import android.content.Intent;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import antivirus2018.booster.cleaner.manager.FontManager;
import antivirus2018.booster.cleaner.manager.HotDotManager;
import antivirus2018.booster.cleaner.manager.JunkPreScanManager;
import antivirus2018.booster.cleaner.manager.SettingsStore;
import antivirus2018.booster.cleaner.common.Analytics;
import antivirus2018.booster.cleaner.common.IntentFactory;
import antivirus2018.booster.cleaner.common.NumberFormatUtil;
import antivirus2018.booster.cleaner.common.PackageUtils;
import antivirus2018.booster.cleaner.diagnostics.AppLog;
import antivirus2018.booster.cleaner.model.event.FlagCount;
import antivirus2018.booster.cleaner.task.TaskScheduler;
import antivirus2018.booster.cleaner.view.FeatureFillView;
import antivirus2018.booster.cleaner.view.TriCheckBox;
import antivirus2018.booster.cleaner.view.ViewFinder;
import de.greenrobot.event.EventBus;

import com.avasto.antivirus.R;
import com.garbage.api.JunkCleanApi;
import com.garbage.api.JunkCleanListener;
import com.garbage.api.JunkCleanManager;
import com.garbage.api.JunkScanManager;
import com.garbage.api.JunkScanManagerListener;
import com.garbage.pojo.ItemNode;
import com.garbage.pojo.JunkListModel;
import com.garbage.pojo.JunkRunningAppInfo;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

/**
 * The scan and clean callbacks below act only when their version argument equals the scan
 * manager's current scan version, so events from an older scan are dropped.
 */
public class JunkCleanActivity extends BaseActivity implements View.OnClickListener, JunkCleanListener, JunkScanManagerListener{
    private long cleanTimeStart;
    private boolean cleanStarted;
    private ListView junkListView;
    private List<ItemNode<JunkListModel>> itemsToClean = new ArrayList<>();
    /**
     * Set true in onCreate and false in onDestroy, so it is true while an instance is between
     * those calls.
     */
    public static boolean isRunning = false;
    private AtomicBoolean isScanning = new AtomicBoolean(false);
    /**
     * Stays -1 until refreshTotalSize runs. That is why the early forward in onCreate passes -1 to
     * the result screen.
     */
    private long junkSizeResult = -1;
    /**
     * Set only by stopScanning when a scan was actually running. It blocks recording a full clean,
     * blocks the automatic no-junk result, and makes finishIfIdle save the remaining selections.
     */
    private AtomicBoolean scanStopped = new AtomicBoolean(false);
    private SparseArray<ListView> sectionListViews = new SparseArray<>();
    private AtomicLong totalJunkSize = new AtomicLong(0);
    /**
     * While true, clicks on the action button are ignored. onScanFinished clears it. startScanning
     * also checks it so that a stop requested earlier also halts the new scan.
     */
    private boolean stopRequested;
    /**
     * Once the result screen has been started, finishIfIdle will not also start the back
     * destination.
     */
    private boolean resultLaunched;
    private long scanTimeStart;
    /**
     * Filled from hasPartialSelection just before openResult runs. It chooses the half-clean
     * timestamp.
     */
    private boolean hasPartialJunk;
    /**
     * SparseArray iterates in ascending key order. sectionListViews holds the same five keys, so
     * index i names the same section in both arrays, and onScanFinished relies on this.
     */
    private SparseArray<SectionState> sections = new SparseArray<SectionState>() {
        {
            put(JunkScanManager.SECTION_CACHE, new SectionState());
            put(JunkScanManager.SECTION_APK, new SectionState());
            put(JunkScanManager.SECTION_RESIDUAL,new SectionState());
            put(JunkScanManager.SECTION_AD, new SectionState());
            put(JunkScanManager.SECTION_MEMORY, new SectionState());
        }
    };

    private SparseArray<Integer> sectionTitles = new SparseArray<Integer>() {
        {
            put(JunkScanManager.SECTION_CACHE, R.string.section_cache);
            put(JunkScanManager.SECTION_APK, R.string.section_apk);
            put(JunkScanManager.SECTION_RESIDUAL, R.string.section_residual);
            put(JunkScanManager.SECTION_AD, R.string.section_ad);
            put(JunkScanManager.SECTION_MEMORY, R.string.section_memory);
        }
    };

    /**
     * Starts at 50 and is raised by onSucScanOnePath at most once per 111 ms, never past 95, so
     * 100 minus it stays between 5 and 50.
     */
    private AtomicInteger scanProgress = new AtomicInteger(50);
    private AtomicLong lastProgressTime = new AtomicLong(0);
    /**
     * Number of items queued when the clean started.
     */
    private int itemCountAtClean = 0;
    /**
     * Selected size set by refreshTotalSize. During cleaning it is lowered by each item's size and
     * floored at 0.
     */
    private long remainingSize = 0;
    /**
     * Copy of remainingSize taken in startClean. finishIfIdle subtracts it from the total to store
     * what is left for the pre-scan.
     */
    private long sizeAtCleanStart;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        isRunning = true;

        // The window is 2 hours, that is 1000 * 60 * 60 * 2 = 7,200,000 ms since the last full
        // clean.
        boolean junkCleanDone = System.currentTimeMillis() - SettingsStore.getLong("last_junk_clean", 0) < 1000 * 60 * 60 * 2;
        // A partial clean counts only within the same 2 hours, and only when the last pre-scan
        // found 0 bytes.
        boolean junkCleanDoneFaster = (System.currentTimeMillis() - SettingsStore.getLong("last_half_junk_clean",
                0) < 1000 * 60 * 60 * 2) && (JunkPreScanManager.getInstance().getLastPreScanJunkSize() == 0);
        // This returns before setContentView, so no view lookups may run on this path.
        // resultLaunched is set first so that finishIfIdle finishes without also starting the
        // back destination.
        if (junkCleanDone || junkCleanDoneFaster) {
            Intent resultIntent = IntentFactory.createActivityStartIntent(this, JunkCleanResultActivity.class);
            // junkSizeResult has not been computed on this path, so -1 is sent.
            resultIntent.putExtra("intent_data", this.junkSizeResult);
            resultIntent.putExtra("back_to_main", shouldBackToMain());
            startActivity(resultIntent);
            resultLaunched = true;
            finishIfIdle();
            return;
        }

        // Views must exist before loadJunkData, because the cached path and the scan callbacks
        // look up sectionListViews and header widgets.
        setContentView(R.layout.activity_junk_clean);
        iniAdsBanner();
        initViews();
        loadJunkData();
    }

    public void iniAdsBanner(){
        // Loads a banner ad into the layout's banner view with a default request.
        AdView adView = findViewById(R.id.bannerAdView);
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);
    }

    /**
     * super is not called, so leaving the screen always goes through finishIfIdle. That method
     * does nothing while items are queued for cleaning.
     */
    public void onBackPressed() {
        // The analytics event is logged only when back is pressed during a scan.
        if (isScanning.get()) {
            Analytics.logEvent("垃圾清理点击back键次数");
        }
        // Posts FlagCount with true and the feature id from the launch intent, defaulting to 0.
        // openResult posts the same event with false.
        EventBus.getDefault().post(new FlagCount(true, this.getIntent().getIntExtra(FeatureFillView.EXTRA_FEATURE_ID, 0)));
        finishIfIdle();
    }

    @Override
    protected void onDestroy() {

        // A timed event is ended here only if it is still open. onScanFinished zeroes
        // scanTimeStart when it ends the scan timer itself.
        if (scanTimeStart != 0) {
            Analytics.endTimedEvent("垃圾清理扫描时间");
            scanTimeStart = 0;
        }
        if (cleanTimeStart != 0) {
            Analytics.endTimedEvent("垃圾清理清理时间");
            cleanTimeStart = 0;
        }
        // Stops the scan-path ticker so it cannot run after the activity is gone.
        TaskScheduler.removeScheduledTask(scanPathUpdater);
        JunkCleanApi.getInstance(this).close();
        isRunning = false;
        super.onDestroy();
    }

    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_action:
                // After a stop request, clicks do nothing until onScanFinished. During a scan the
                // button stops it, and otherwise it starts cleaning.
                if (!this.stopRequested) {
                    if (isScanning.get()) {
                        Analytics.logEvent("垃圾清理点击stop键次数");
                        stopScanning();
                        return;
                    }
                    startClean();
                    return;
                }
                return;
            case R.id.layout_list_view_header:
                // The header's tag is the section key set in initViews.
                toggleSectionExpanded(((Integer) view.getTag()).intValue());
                return;
            default:
                return;
        }
    }

    /**
     * Does nothing while items remain queued for cleaning. Example: back is pressed during a scan
     * that has already found junk. isMandatoryFinish is false, so the scan is stopped and the
     * screen stays open with the results so far.
     */
    private void finishIfIdle() {
        if (itemsToClean.size() <= 0) {
            // While a scan with junk found is running, only stop the scan instead of leaving
            boolean isMandatoryFinish = !(isScanning.get() && JunkScanManager.getInstance(this).getTotalJunkSize() > 0);
            stopScanning();
            if (isMandatoryFinish) {
                // The back destination starts only when no result screen was launched,
                // MainActivity is not active and shouldBackToMain is true.
                if (!(this.resultLaunched || MainActivity.isActive || !shouldBackToMain())) {
                    startActivity(HotDotManager.getBackDestIntent(this));
                }
                // Unselected items are written back to the scan cache only after a stopped scan or
                // a started clean.
                if (scanStopped.get() || cleanStarted) {
                    saveSectionSelections();
                }
                finish();
                // Example: a total of 500 MB with 300 MB selected at clean start leaves 200 MB.
                // Without a clean, sizeAtCleanStart is 0 and the full total is stored. A negative
                // result becomes 0.
                JunkPreScanManager.getInstance().setPreScanDataSize(Math.max(0, totalJunkSize.get() - sizeAtCleanStart));
            }
        }
    }

    private void loadJunkData() {
        JunkScanManager scanManager = JunkScanManager.getInstance(this);
        scanTimeStart = System.currentTimeMillis();
        Analytics.logEvent("垃圾清理扫描时间", true);
        // With a valid cache, each section copies its items and size from the manager, and the
        // scan is replayed without running.
        if (scanManager.hasValidCache()) {
            int i;
            for (i = 0; i < this.sections.size(); i++) {
                sections.valueAt(i).items = scanManager.getSectionJunkData(sections.keyAt(i));
                sections.valueAt(i).junkSize = scanManager.getSectionJunkSize(sections.keyAt(i));
            }
            loadScannedSections();
            return;
        }
        startScanning();
    }

    private void applyFonts() {
        // Applies the custom font to the total-size unit and the action button.
        FontManager.setFontTypeTransation(getWindow().getDecorView(), new int[]{R.id.tv_junk_total_size_unit, R.id.btn_action});
    }

    private void initViews() {
        setPageTitle(R.string.page_junk_clean);
        // Keys match those of sections, so both arrays line up by index.
        this.sectionListViews.append(JunkScanManager.SECTION_CACHE, this.findViewById(ListView.class, R.id.lv_cache_junk));
        this.sectionListViews.append(JunkScanManager.SECTION_APK, this.findViewById(ListView.class, R.id.lv_apk_junk));
        this.sectionListViews.append(JunkScanManager.SECTION_RESIDUAL, this.findViewById(ListView.class, R.id.lv_residual_junk));
        this.sectionListViews.append(JunkScanManager.SECTION_AD, this.findViewById(ListView.class, R.id.lv_ad_junk));
        this.sectionListViews.append(JunkScanManager.SECTION_MEMORY, this.findViewById(ListView.class, R.id.lv_memory_junk));
        this.junkListView = findViewById(ListView.class, R.id.lv_junk_to_clean);
        this.junkListView.setAdapter(new JunkListAdapter());
        LayoutInflater inflater = LayoutInflater.from(this);
        for (int i = 0; i < this.sectionListViews.size(); i++) {
            // One header per section list. Its tag and its checkbox's tag are the section key,
            // which onClick and the checkbox listener read back.
            View header = inflater.inflate(R.layout.layout_section_header_view, this.sectionListViews.valueAt(i), false);
            header.setTag(Integer.valueOf(this.sectionListViews.keyAt(i)));
            header.setOnClickListener(this);
            // The expand arrow stays hidden until refreshSection finds junk in the section.
            header.findViewById(R.id.iv_expand_status).setVisibility(View.INVISIBLE);
            header.findViewById(R.id.check_junk_section).setTag(Integer.valueOf(this.sectionListViews.keyAt(i)));
            TriCheckBox checkBox = header.findViewById(R.id.check_junk_section);
            checkBox.setTag(Integer.valueOf(this.sectionListViews.keyAt(i)));
            checkBox.setListener(new TriCheckBox.StatusListener() {
                public void onStatusChanged(TriCheckBox triCheckBox, int oldStatus, int newStatus) {
                    // Checking or unchecking a whole section sets every item in it, then sets the
                    // section status.
                    setSectionChecked(((Integer) triCheckBox.getTag()).intValue(), newStatus == SectionState.CHECK_STATUS_CHECKED);
                }
            });
            // Headers stay unclickable until refreshSection enables sections with junk.
            header.setClickable(false);
            ((TextView) header.findViewById(R.id.tv_title)).setText(this.sectionTitles.get(this.sectionListViews.keyAt(i)).intValue());
            ((TextView) header.findViewById(R.id.tv_title)).setGravity(Gravity.LEFT);
            this.sectionListViews.valueAt(i).addHeaderView(header);
            // Because a header was added, ListView wraps this adapter in a HeaderViewListAdapter,
            // and getSectionAdapter unwraps it.
            this.sectionListViews.valueAt(i).setAdapter(new SectionAdapter(this.sectionListViews.keyAt(i)));
            FontManager.setFontTypeTransation(header, new int[]{R.id.tv_title, R.id.tv_junk_size});
        }
        findViewById(R.id.btn_action).setOnClickListener(this);
        applyFonts();
    }

    private void loadScannedSections() {
        // Replays a cached scan. It sums the section sizes into totalJunkSize and posts
        // onJunkDataUpdate with the current version so the version check passes. It also fills
        // scanPathItems for the path ticker and calls onScanFinished after 1000 ms.
        scanPathItems.clear();
        for (int i = 0; i < sections.size(); i++) {
            totalJunkSize.set(totalJunkSize.get() + sections.valueAt(i).junkSize);
            // Copied into a final local so the posted Runnable reads this section's index.
            final int index = i;
            TaskScheduler.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    onJunkDataUpdate(JunkScanManager.getInstance(JunkCleanActivity.this).getScanVersion(), sections.keyAt(index));
                }
            });
            scanPathItems.addAll(JunkScanManager.getInstance(this).getSectionJunkData(sections.keyAt(i)));
            // Cached items keep their own check flags, so the section status is derived from them,
            // not left at its CHECKED default.
            updateSectionCheckStatus(sections.keyAt(i));
            refreshTotalSize();
        }
        showScanPath(true);
        TaskScheduler.scheduleTaskOnUiThread(1000, new Runnable() {
            public void run() {
                onScanFinished();
            }
        });
    }

    private void startScanning() {
        isScanning.set(true);
        // The memory section is not in the scan mask. Its data comes only from what the manager
        // returns for it.
        JunkScanManager.getInstance(this).startScan(JunkScanManager.MASK_CACHE | JunkScanManager.MASK_APK | JunkScanManager.MASK_RESIDUAL | JunkScanManager.MASK_AD, this);
        // Covers a stop that was requested before the scan began. The stop is posted to the UI
        // thread after startScan returns.
        if (stopRequested) {
            TaskScheduler.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    JunkScanManager.getInstance(JunkCleanActivity.this).stopAllJob();
                    AppLog.d("JunkCleanActivity", "stop allJob");
                }
            });
        }
    }

    /**
     * stopRequested is always set, but scanStopped is set only when a scan was really running.
     */
    private void stopScanning() {
        stopRequested = true;
        if (isScanning.get()) {
            JunkScanManager.getInstance(this).stopAllJob();
            scanStopped.set(true);
        }
        isScanning.set(false);
    }

    /**
     * Switches from the section lists to the clean list and queues the selected items. It then
     * starts the first deletion, and each completion callback starts the next.
     */
    private void startClean() {
        cleanStarted = true;
        // remainingSize holds the selected total computed by refreshTotalSize.
        sizeAtCleanStart = remainingSize;
        findViewById(R.id.btn_action).setEnabled(false);
        findViewById(R.id.layout_section_container).setVisibility(View.GONE);
        findViewById(R.id.lv_junk_to_clean).setVisibility(View.VISIBLE);
        collectItemsToClean();
        ((JunkListAdapter) junkListView.getAdapter()).notifyDataSetChanged();
        itemCountAtClean = itemsToClean.size();
        cleanTimeStart = System.currentTimeMillis();
        Analytics.logEvent("垃圾清理清理时间", true);
        cleanNextItem();
    }

    /**
     * The memory section is queued whole whatever its status. Checked sections add all items,
     * half-checked sections add only checked items, and unchecked sections add none.
     */
    private void collectItemsToClean() {
        itemsToClean.clear();
        for (int i = 0; i < this.sections.size(); i++) {
            if (sections.keyAt(i) == JunkScanManager.SECTION_MEMORY ||
                    sections.valueAt(i).status == SectionState.CHECK_STATUS_CHECKED) {
                itemsToClean.addAll(sections.valueAt(i).items);
            } else if (sections.valueAt(i).status == SectionState.CHECK_STATUS_HALF_CHECKED) {
                for (ItemNode<JunkListModel> itemNode : sections.valueAt(i).items) {
                    if (itemNode.checkStatus) {
                        itemsToClean.add(itemNode);
                    }
                }
            }
        }
    }

    /**
     * Stores the opposite of collectItemsToClean: the items left behind. Example: a checked
     * section stores an empty list and an unchecked one keeps everything. The manager cache is
     * cleared first, so every section is rewritten.
     */
    private void saveSectionSelections() {
        JunkScanManager.getInstance(this).clearJunkCacheInfo();
        for (int i = 0; i < this.sections.size(); i++) {
            List<ItemNode<JunkListModel>> keptItems = new ArrayList();
            int sectionId = this.sections.keyAt(i);
            if (sectionId == JunkScanManager.SECTION_MEMORY || this.sections.valueAt(i).status == SectionState.CHECK_STATUS_UNCHECKED) {
                keptItems.addAll(this.sections.valueAt(i).items);
            } else if (this.sections.valueAt(i).status == SectionState.CHECK_STATUS_HALF_CHECKED) {
                for (ItemNode itemNode : this.sections.valueAt(i).items) {
                    if (!itemNode.checkStatus) {
                        keptItems.add(itemNode);
                    }
                }
            }
            JunkScanManager.getInstance(this).setSectionData(sectionId, keptItems);
        }
    }

    /**
     * The head of itemsToClean is the item being cleaned. onJunkCleanItemEnd removes it and calls
     * back here, so items go one at a time until the list is empty.
     */
    private void cleanNextItem() {
        if (itemsToClean.size() == 0) {
            TaskScheduler.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    hasPartialJunk = hasPartialSelection();
                    // The clean counts as full only if the scan was not stopped and every section
                    // was fully checked.
                    openResult(!scanStopped.get() && !hasPartialJunk);
                }
            });
        } else {
            ItemNode<JunkListModel> itemToClean = itemsToClean.get(0);
            JunkCleanManager.getInstance(this).doJunkClean(itemToClean, JunkScanManager.getInstance(this).getScanVersion(), true, this);
            // The displayed size drops right after the clean call. Example: 10 MB remaining and a
            // 12 MB item gives -2 MB, which is floored to 0.
            remainingSize -= itemToClean.getContent().size;
            if (remainingSize < 0) {
                remainingSize = 0;
            }
            String[] sizeParts = NumberFormatUtil.formatSizeByteToArray(this, remainingSize, true);
            findViewById(TextView.class, R.id.tv_junk_total_size).setText(sizeParts[0]);
            findViewById(TextView.class, R.id.tv_junk_total_size_unit).setText(sizeParts[1]);
        }
        ((JunkListAdapter) this.junkListView.getAdapter()).notifyDataSetChanged();
    }

    /**
     * True if any section is half-checked or unchecked. An empty section counts, because
     * updateSectionCheckStatus marks it unchecked.
     */
    private boolean hasPartialSelection() {
        boolean partial = false;
        for (int i = 0; i < this.sections.size(); i++) {
            if (this.sections.valueAt(i).status != SectionState.CHECK_STATUS_CHECKED) {
                partial = true;
            }
        }
        return partial;
    }

    /**
     * The last_junk_clean and last_half_junk_clean timestamps feed the two-hour check in onCreate.
     * From onScanFinished with no junk, cleaned is false and hasPartialJunk is still false, so no
     * timestamp is written.
     */
    private void openResult(boolean cleaned) {
        if (cleaned) {
            SettingsStore.setLong("last_junk_clean", System.currentTimeMillis());
        } else if (this.hasPartialJunk) {
            SettingsStore.setLong("last_half_junk_clean", System.currentTimeMillis());
        }
        Intent intent = IntentFactory.createActivityStartIntent(this, JunkCleanResultActivity.class);
        intent.putExtra("intent_data", junkSizeResult);
        intent.putExtra("back_to_main", shouldBackToMain());
        startActivity(intent);
        resultLaunched = true;
        EventBus.getDefault().post(new FlagCount(false, this.getIntent().getIntExtra(FeatureFillView.EXTRA_FEATURE_ID, 0)));
        // Both callers reach here with itemsToClean empty, so finishIfIdle finishes the activity.
        finishIfIdle();
    }

    /**
     * Runs after a real scan ends and after a cached replay. It refreshes every section, expands
     * the first one with items and restores the totals.
     */
    private void onScanFinished() {
        if (this.scanTimeStart != 0) {
            Analytics.endTimedEvent("垃圾清理扫描时间");
            scanTimeStart = 0;
        }
        isScanning.set(false);
        stopRequested = false;
        long cleanDelayResult = 2000 / (100 - scanProgress.get());
        // Stays -1 when every section is empty, and then nothing is expanded.
        int firstNonEmptySectionKey = -1;
        for (int i = 0; i < sectionListViews.size(); i++) {
            if (firstNonEmptySectionKey == -1 && sections.valueAt(i).items.size() > 0) {
                firstNonEmptySectionKey = sections.keyAt(i);
            }
            refreshSection(sectionListViews.keyAt(i));
        }
        findViewById(R.id.btn_action).setEnabled(true);
        if (firstNonEmptySectionKey != -1) {
            toggleSectionExpanded(firstNonEmptySectionKey);
        }
        // When nothing was found and the scan was not stopped, the result screen opens at once.
        if (totalJunkSize.get() == 0 && !scanStopped.get()) {
            openResult(false);
        }
        showScanPath(false);
        refreshTotalSize();
    }

    /**
     * Reloads one section from the manager. A section with zero or negative size gets an
     * unclickable header and a hidden checkbox. Otherwise the header, checkbox and expand arrow
     * show, and the arrow is reset to 0 degrees.
     */
    private void refreshSection(int sectionId) {
        sectionListViews.get(sectionId).findViewById(R.id.pb_scanning).setVisibility(View.INVISIBLE);
        sections.get(sectionId).items = JunkScanManager.getInstance(this).getSectionJunkData(sectionId);
        sections.get(sectionId).junkSize = JunkScanManager.getInstance(this).getSectionJunkSize(sectionId);
        if (sections.get(sectionId).junkSize <= 0) {
            sectionListViews.get(sectionId).findViewById(R.id.layout_list_view_header).setClickable(false);
            sectionListViews.get(sectionId).findViewById(R.id.check_junk_section).setVisibility(View.INVISIBLE);
        } else {
            sectionListViews.get(sectionId).findViewById(R.id.layout_list_view_header).setClickable(true);
            sectionListViews.get(sectionId).findViewById(R.id.check_junk_section).setVisibility(View.VISIBLE);
            sectionListViews.get(sectionId).findViewById(R.id.iv_expand_status).setVisibility(View.VISIBLE);
            sectionListViews.get(sectionId).findViewById(R.id.iv_expand_status).setRotation(0);
        }
    }

    private SectionAdapter getSectionAdapter(int sectionId) {
        return (SectionAdapter)((HeaderViewListAdapter) sectionListViews.get(sectionId).getAdapter()).getWrappedAdapter();
    }

    /**
     * collapsed starts true, so the first toggle expands the list. The arrow is at 180 degrees
     * when expanded.
     */
    private void toggleSectionExpanded(int id) {
        SectionAdapter adapter = getSectionAdapter(id);
        adapter.collapsed=!adapter.collapsed;
        adapter.notifyDataSetChanged();
        // Rotation is 0 while collapsed is true. In that state getCount returns 0 and the rows are
        // hidden.
        sectionListViews.get(id).findViewById(R.id.iv_expand_status).setRotation(adapter.collapsed ? 0 : 180);
    }

    /**
     * Only the section status changes here. The items are set by setSectionItemsChecked.
     */
    private void setSectionStatus(int id, boolean selected) {
        sections.get(id).status = selected ? SectionState.CHECK_STATUS_CHECKED : SectionState.CHECK_STATUS_UNCHECKED;
        // During a scan the action button stays the stop button; onScanFinished refreshes the
        // total.
        if (!isScanning.get()) {
            refreshTotalSize();
        }
    }

    /**
     * Items are updated before the status, so the refreshed total sees the new selection.
     */
    private void setSectionChecked(int id, boolean selected) {
        setSectionItemsChecked(id, selected);
        setSectionStatus(id, selected);
    }

    /**
     * Called when a single row checkbox changes. It re-derives the section status from the items,
     * then the total.
     */
    private void updateSectionStatus(int id) {
        updateSectionCheckStatus(id);
        refreshTotalSize();
    }
    /**
     * 计算选中项的总数据
     */
    private long computeSelectedSize(int id) {
        long totalSize=0;
        if (id == JunkScanManager.SECTION_MEMORY) {
            for (JunkRunningAppInfo info : sections.get(id).items.get(0).getContent().memoryJunkList){
                totalSize=info.hasSelect ? info.memorySize + totalSize : totalSize;
            }
        } else {
            for (ItemNode<JunkListModel> item : sections.get(id).items) {
                if (item.checkStatus) {
                    totalSize += item.getContent().size;
                }
            }
        }
        return totalSize;
    }

    /**
     * Checked sections add their full junkSize, half-checked sections add only the selected size,
     * and unchecked sections add nothing. The result becomes junkSizeResult and remainingSize, and
     * the button is enabled only when it is above 0.
     */
    private void refreshTotalSize() {
        long size = 0;
        for (int i = 0; i < sections.size(); i++) {
            SectionState state = sections.valueAt(i);
            int id = sections.keyAt(i);
            if (state.status == SectionState.CHECK_STATUS_CHECKED) {
                size += sections.valueAt(i).junkSize;
            } else if (state.status == SectionState.CHECK_STATUS_HALF_CHECKED) {
                size += computeSelectedSize(id);
            }
        }
        String junkSize=NumberFormatUtil.formatFileSize(this, size, true, "0B");
        String buttonText = String.format(getString(R.string.junk_to_clean), junkSize);
        findViewById(Button.class, R.id.btn_action).setText(buttonText);
        junkSizeResult = size;

        remainingSize = size;
        findViewById(Button.class, R.id.btn_action).setEnabled(remainingSize > 0 ? true : false);
    }

    /**
     * Memory selection lives in the apps of the first item's memoryJunkList rather than in item
     * flags. A null list leaves everything unchanged.
     */
    private void setSectionItemsChecked(int sectionId, boolean isChecked) {
        List<ItemNode<JunkListModel>> items = sections.get(sectionId).items;
        //如果id是内存
        if (sectionId == JunkScanManager.SECTION_MEMORY && items.size() > 0) {
            List<JunkRunningAppInfo> memoryInfos = items.get(0).getContent().memoryJunkList;
            if (memoryInfos == null){
                return;
            }

            for (JunkRunningAppInfo info : memoryInfos) {
                info.hasSelect = isChecked;
            }

        } else {
            for (ItemNode<JunkListModel> item : items) {
                item.setCheckStatus(isChecked);
            }
        }
        getSectionAdapter(sectionId).notifyDataSetChanged();
    }

    /**
     * The status follows the counts: none checked means unchecked, some means half-checked, all
     * means checked. An empty section is unchecked. A null memory list returns early, leaving the
     * previous status and checkbox.
     */
    private void updateSectionCheckStatus(int id) {
        int status = SectionState.CHECK_STATUS_UNCHECKED;
        int checkedCount = 0;
        List<ItemNode<JunkListModel>> items = sections.get(id).items;
        // For memory, the checked and total counts come from the apps in the first item's list,
        // not from the items.
        if (id == JunkScanManager.SECTION_MEMORY && items.size() > 0) {
            List<JunkRunningAppInfo> runningAppInfoList = items.get(0).getContent().memoryJunkList;
            if (runningAppInfoList == null){
                return;
            }
            for (JunkRunningAppInfo info : runningAppInfoList){
                checkedCount=info.hasSelect?checkedCount+1:checkedCount;
            }
            if (checkedCount <= 0) {
                status = SectionState.CHECK_STATUS_UNCHECKED;
            } else if (checkedCount < runningAppInfoList.size()) {
                status = SectionState.CHECK_STATUS_HALF_CHECKED;
            } else {
                status = SectionState.CHECK_STATUS_CHECKED;
            }
        } else {
            for (ItemNode<JunkListModel> item : items) {
                if (item.checkStatus) {
                    checkedCount++;
                }
            }
            if (checkedCount > 0) {
                if (checkedCount < items.size()) {
                    status = SectionState.CHECK_STATUS_HALF_CHECKED;
                } else {
                    status = SectionState.CHECK_STATUS_CHECKED;
                }
            }
        }
        // Also mirrors the status onto the header checkbox, so the header matches the rows.
        sections.get(id).status = status;
        ((TriCheckBox) sectionListViews.get(id).findViewById(R.id.layout_list_view_header).findViewById(R.id.check_junk_section)).setCheckStatus(status);
    }

    public void onJunkDeletePath(int version, String path) {
        if (JunkScanManager.getInstance(this).getScanVersion() != version) {
        }
    }

    /**
     * Removes the finished head item, then starts the next one or the final result step.
     */
    public void onJunkCleanItemEnd(int version) {
        if (JunkScanManager.getInstance(this).getScanVersion() == version) {
            if (itemsToClean.size() > 0) {
                itemsToClean.remove(0);
            }
            AppLog.d("JunkCleanActivity", "clean item finish");
            cleanNextItem();
        }
    }

    public void onScanStart(int version) {
    }

    /**
     * Example: with paths 200 ms apart, progress rises by 1 each time until it reaches 95. The
     * first call only records the time.
     */
    public void onSucScanOnePath(int version, String path) {
        if (JunkScanManager.getInstance(this).getScanVersion() == version) {
            long currentTimeMillis = System.currentTimeMillis();
            if (this.lastProgressTime.get() == 0) {
                this.lastProgressTime.set(currentTimeMillis);
            } else if (currentTimeMillis - this.lastProgressTime.get() > 111 && this.scanProgress.get() < 95) {
                this.scanProgress.getAndIncrement();
                this.lastProgressTime.set(currentTimeMillis);
            }
            AppLog.d("JunkCleanActivity", "scan path finish");
        }
    }

    /**
     * Replaces the section's items and size with the manager's current data. The big total is
     * taken from the manager's overall total rather than summed here.
     */
    public void onJunkDataUpdate(final int version, final int sectionId) {
        if (JunkScanManager.getInstance(this).getScanVersion() == version) {
            ((TextView) sectionListViews.get(sectionId).findViewById(R.id.tv_junk_size)).setText(NumberFormatUtil.formatFileSize(this, JunkScanManager.getInstance(this).getSectionJunkSize(sectionId), true, "0B"));
            sections.get(sectionId).items = JunkScanManager.getInstance(this).getSectionJunkData(sectionId);
            sections.get(sectionId).junkSize = JunkScanManager.getInstance(this).getSectionJunkSize(sectionId);
            getSectionAdapter(sectionId).notifyDataSetChanged();
            totalJunkSize.set(JunkScanManager.getInstance(this).getTotalJunkSize());
            String size[]=NumberFormatUtil.formatSizeByteToArray(this, totalJunkSize.get(), true);
            findViewById(TextView.class, R.id.tv_junk_total_size).setText(size[0]);
            findViewById(TextView.class, R.id.tv_junk_total_size_unit).setText(size[1]);
            AppLog.d("JunkCleanActivity", "section data change");
        }
    }

    /**
     * A finished section hides its progress bar and becomes expandable if it has junk.
     */
    public void onScanSectionEnd(int version, int sectionId) {
        if (JunkScanManager.getInstance(this).getScanVersion() == version) {
            refreshSection(sectionId);
            AppLog.d("JunkCleanActivity", "scan section finish");
        }
    }

    public void onScanEnd(int version) {
        if (JunkScanManager.getInstance(this).getScanVersion() == version) {
            AppLog.d("JunkCleanActivity", "scan end");
            onScanFinished();
        }
    }

    public void onScanInterrupted(int version) {
    }

    /**
     * Filled by loadScannedSections. scanPathUpdater removes one entry per tick.
     */
    public List<ItemNode<JunkListModel>> scanPathItems = new ArrayList();

    /**
     * Runs every 100 ms and hops to the UI thread to drop one entry. When the list is empty it
     * unschedules itself. Example: 30 entries last about 3 seconds.
     */
    Runnable scanPathUpdater = new Runnable() {
        public void run() {
            TaskScheduler.runOnUiThread(new Runnable() {
                public void run() {
                    if (scanPathItems.size() == 0) {
                        TaskScheduler.removeScheduledTask(JunkCleanActivity.this.scanPathUpdater);
                    } else {
                        scanPathItems.remove(0);
                    }
                }
            });
        }
    };

    /**
     * true starts the ticker at once. false stops it and discards the entries left.
     */
    public void showScanPath(boolean begin) {
        try {
            if (begin) {
                TaskScheduler.scheduleTaskAtFixedRateIgnoringTaskRunningTime(0, 100, this.scanPathUpdater);
            } else {
                TaskScheduler.removeScheduledTask(this.scanPathUpdater);
                this.scanPathItems.clear();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 清理界面的adapter
     */
    private class JunkListAdapter extends BaseAdapter{

        /**
         * Lists the cleaning queue. The first row is the item being deleted, and rows disappear as
         * onJunkCleanItemEnd removes them.
         */
        public int getCount(){
            return itemsToClean.size();
        }
        public Object getItem(int i){
            return itemsToClean.get(i);
        }
        public long getItemId(int i){
            return i;
        }
        public View getView(int i, View view, ViewGroup viewGroup) {
            if (view == null) {
                view = LayoutInflater.from(JunkCleanActivity.this).inflate(R.layout.layout_junk_section_item, null);
                FontManager.setFontTypeTransation(view, new int[]{R.id.tv_title});
            }
            JunkListModel content = ((ItemNode<JunkListModel>) getItem(i)).getContent();
            // Ad items show a fixed icon and their appName. Other items show the package icon and
            // the app name looked up from packageName.
            if (content.mJunkType == JunkListModel.TYPE_AD) {
                ImageView icon = ViewFinder.get(view, R.id.iv_icon);
                icon.setImageResource(R.drawable.ico_junk_ad);
                TextView title = ViewFinder.get(view, R.id.tv_title);
                title.setText(content.appName);
            } else {
                ImageView image = ViewFinder.get(view, R.id.iv_icon);
                image.setImageDrawable(PackageUtils.getPackageIcon(content.packageName));
                TextView title = ViewFinder.get(view, R.id.tv_title);
                title.setText(PackageUtils.getNameByPackage(content.packageName));
            }
            ((TextView)ViewFinder.get(view, R.id.tv_junk_size)).setText(NumberFormatUtil.formatFileSize(JunkCleanActivity.this, content.size, true, "0B"));
            return view;
        }
    }

    /**
     * 扫描分组类
     */
    private class SectionAdapter extends BaseAdapter {
        /**
         * true hides all rows by making getCount return 0.
         */
        protected boolean collapsed = true;
        protected int sectionId;

        public SectionAdapter(int id) {
            this.sectionId = id;
        }

        public int getCount() {
            if (sectionId == JunkScanManager.SECTION_MEMORY) {
                List<ItemNode<JunkListModel>> memoryInfos = sections.get(sectionId).items;
                // The memory section shows one row per app in the first item's memoryJunkList, not
                // one row per item.
                return this.collapsed ? 0 : memoryInfos.size() == 0 ? 0 : memoryInfos.get(0).getContent().memoryJunkList.size();
            } else {
                return this.collapsed ? 0 : sections.get(sectionId).items.size();
            }
        }

        public Object getItem(int i) {
            if (this.sectionId == JunkScanManager.SECTION_MEMORY) {
                // For memory this returns a JunkRunningAppInfo, and otherwise an ItemNode. Callers
                // cast by sectionId.
                return sections.get(sectionId).items.get(0).getContent().memoryJunkList.get(i);
            }
            return sections.get(sectionId).items.get(i);
        }

        public long getItemId(int i) {
            return i;
        }

        public View getView(int i, View view, ViewGroup viewGroup) {
            if (view == null) {
                view = LayoutInflater.from(JunkCleanActivity.this).inflate(R.layout.layout_junk_section_item, null);
                FontManager.setFontTypeTransation(view, new int[]{R.id.tv_title});
                // The listener is attached once per inflated row. It reads the position from the
                // tag set on every bind, so a recycled row acts on its current position.
                TriCheckBox checkBox = ViewFinder.get(view, R.id.cb_junk_item_selector);
                checkBox.setListener(new TriCheckBox.StatusListener() {
                    public void onStatusChanged(TriCheckBox triCheckBox, int oldStatus, int status) {
                        int position = (int) triCheckBox.getTag();
                        if (SectionAdapter.this.sectionId == JunkScanManager.SECTION_MEMORY) {
                            JunkRunningAppInfo runningAppInfo = (JunkRunningAppInfo) SectionAdapter.this.getItem(position);
                            runningAppInfo.hasSelect = (status == SectionState.CHECK_STATUS_CHECKED);
                        } else {
                            ItemNode<JunkListModel> itemNode = (ItemNode) SectionAdapter.this.getItem(position);
                            itemNode.setCheckStatus(status == SectionState.CHECK_STATUS_CHECKED);
                        }
                        updateSectionStatus(SectionAdapter.this.sectionId);
                    }
                });
            }
            if (this.sectionId == JunkScanManager.SECTION_MEMORY) {
                JunkRunningAppInfo info = (JunkRunningAppInfo) getItem(i);
                TextView title = ViewFinder.get(view, R.id.tv_title);
                title.setText(PackageUtils.getNameByPackage(info.packageName, true));
                ImageView icon = ViewFinder.get(view, R.id.iv_icon);
                icon.setImageDrawable(PackageUtils.getPackageIcon(info.packageName, true));
                TextView size = ViewFinder.get(view, R.id.tv_junk_size);
                size.setText(NumberFormatUtil.formatFileSize(JunkCleanActivity.this, info.memorySize, true, "0B"));
                TriCheckBox checkBox = ViewFinder.get(view, R.id.cb_junk_item_selector);
                checkBox.setCheckStatus(info.hasSelect ? SectionState.CHECK_STATUS_CHECKED : SectionState.CHECK_STATUS_UNCHECKED);
            } else {
                ItemNode<JunkListModel> itemNode = (ItemNode) getItem(i);
                JunkListModel listModel = itemNode.getContent();
                TextView title = ViewFinder.get(view, R.id.tv_title);
                title.setText(listModel.appName);
                TextView size = ViewFinder.get(view, R.id.tv_junk_size);
                size.setText(NumberFormatUtil.formatFileSize(JunkCleanActivity.this, listModel.size, true, "0B"));
                if (this.sectionId == JunkScanManager.SECTION_AD) {
                    ImageView image = ViewFinder.get(view, R.id.iv_icon);
                    image.setImageResource(R.drawable.ico_junk_ad);
                } else if (this.sectionId == JunkScanManager.SECTION_RESIDUAL) {
                    ImageView image = ViewFinder.get(view, R.id.iv_icon);
                    image.setImageResource(R.drawable.ico_junk_record);
                } else {
                    ImageView icon = ViewFinder.get(view, R.id.iv_icon);
                    icon.setImageDrawable(PackageUtils.getPackageIcon(listModel.packageName, true));
                }
                TriCheckBox checkBox = ViewFinder.get(view, R.id.cb_junk_item_selector);
                checkBox.setCheckStatus(itemNode.checkStatus ? SectionState.CHECK_STATUS_CHECKED : SectionState.CHECK_STATUS_UNCHECKED);
            }
            // Refreshed on every bind so the shared listener finds the right item.
            ViewFinder.get(view, R.id.cb_junk_item_selector).setTag(Integer.valueOf(i));
            return view;
        }
    }

    /**
     * 扫描组类
     */
    private class SectionState {
        /**
         * These values are passed straight to and from TriCheckBox as check statuses.
         */
        public static final int CHECK_STATUS_CHECKED = 1;
        public static final int CHECK_STATUS_HALF_CHECKED = 2;
        public static final int CHECK_STATUS_UNCHECKED = 3;
        public long junkSize;
        /**
         * A new section starts fully selected.
         */
        public int status = CHECK_STATUS_CHECKED;
        public List<ItemNode<JunkListModel>> items = new ArrayList();
    }

}

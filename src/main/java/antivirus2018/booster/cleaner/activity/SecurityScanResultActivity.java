/*
 * Shows the results of a security scan as two collapsible, checkable groups: virus-type problems
 * and malware-type problems. It then sends the selected apps to an uninstall screen one at a time.
 * onCreate merges the problems from the launching intent's "scan_result" and "unHandle_problem"
 * extras into two lists and counts them. The adapters render those same lists, so any list change
 * followed by refreshViews updates the screen. Each problem's ignored flag is its selection mark:
 * row checkboxes, header tri-state boxes and the one-tap button all read or write it. A fix pass
 * walks a snapshot of selected problems and advances in onResume, while removal events from the
 * event bus shrink the lists and the count until the screen exits.
 */
package antivirus2018.booster.cleaner.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import antivirus2018.booster.cleaner.diagnostics.AppLog;
import antivirus2018.booster.cleaner.manager.FontManager;
import antivirus2018.booster.cleaner.manager.HotDotManager;
import antivirus2018.booster.cleaner.common.ResourceUtil;
import antivirus2018.booster.cleaner.common.IntentFactory;
import antivirus2018.booster.cleaner.common.PackageUtils;
import antivirus2018.booster.cleaner.model.dao.SecurityProblemDao;
import antivirus2018.booster.cleaner.model.event.TextHolder;
import antivirus2018.booster.cleaner.model.pojo.SecurityProblemInfo;
import antivirus2018.booster.cleaner.model.pojo.ScanItem;
import antivirus2018.booster.cleaner.view.TriCheckBox;
import antivirus2018.booster.cleaner.view.ViewFinder;

import com.avasto.antivirus.R;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Serves as the click listener for both headers and the one-tap button, and as the status listener
 * for both header tri-state boxes, so each callback dispatches on which view fired it.
 */
public class SecurityScanResultActivity extends BaseActivity implements View.OnClickListener, TriCheckBox.StatusListener {

    private TextView oneTapFixView;
    private ListView virusList;
    private ListView malwareList;

    private SecurityProblemAdapter virusAdapter;
    private SecurityProblemAdapter malwareAdapter;


    /**
     * Outstanding problems: the total from both intent sources, lowered by one for each matching
     * removal event. The description text shows it, and a value of zero or less leads to the
     * result ad screen.
     */
    private int problemCount;


    private LinearLayout virusHeader;


    private LinearLayout malwareHeader;

    /**
     * These lists are passed to the adapters by reference, so adding or removing here is exactly
     * what the rows show after notifyDataSetChanged.
     */
    private List<SecurityProblemInfo> virusProblems = new ArrayList<>();
    private List<SecurityProblemInfo> malwareProblems = new ArrayList<>();

    /**
     * Tapping a header toggles its flag; when a flag is false, refreshViews hides that list and
     * turns its arrow.
     */
    private boolean virusExpanded = true;
    private boolean malwareExpanded = true;
    /**
     * Snapshot of the selected problems taken when a fix pass starts, so checkbox changes made
     * during the pass do not alter which problems it walks.
     */
    private List<SecurityProblemInfo> selectedProblems = new ArrayList<>();
    /**
     * Position in selectedProblems of the problem being fixed; -1 means no fix pass is running,
     * which onResume checks.
     */
    private int currentIndex = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_security_scan_result);
        // The data must load before initViews, which wraps these lists in adapters and reads
        // their sizes for the header status.
        loadScanData();
        initViews();
        setListeners();
        refreshViews();
        // Registering lets onEventMainThread receive removal events until onDestroy unregisters.
        EventBus.getDefault().register(this);
        HotDotManager.resetHotDotInfo(16);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Coming back from an uninstall screen resumes this activity, so a running pass moves to
        // its next problem here whether or not the app was removed. The removal itself is reported
        // separately through onEventMainThread.
        if (currentIndex != -1) {
            processNextProblem();
        }
    }

    @Override
    protected void logActivity() {

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onBackPressed() {
        // Back leaves without the ad screen, but exitScreen still saves every remaining problem
        // first.
        exitScreen(false);
    }

    private void initViews() {
        virusHeader = findViewById(LinearLayout.class, R.id.layout_virus_header);
        malwareHeader = findViewById(LinearLayout.class, R.id.layout_malware_header);
        virusList = findViewById(ListView.class, R.id.lv_virus);
        malwareList = findViewById(ListView.class, R.id.lv_malware);
        oneTapFixView = findViewById(TextView.class, R.id.tv_one_tap_fix);


        ((TextView) malwareHeader.findViewById(R.id.tv_title)).setText(R.string.malware);


        ((TriCheckBox) malwareHeader.findViewById(R.id.cb_selector)).setCheckStatus(virusProblems.size() > 0 ? TriCheckBox.STATUS_UNCHECKED : TriCheckBox.STATUS_CHECKED);
        virusAdapter = new SecurityProblemAdapter(virusProblems);
        malwareAdapter = new SecurityProblemAdapter(malwareProblems);
        virusList.setAdapter(virusAdapter);
        malwareList.setAdapter(malwareAdapter);


        findViewById(R.id.layout_back_root).setBackgroundColor(ResourceUtil.getColor(R.color.color_FFE54646));

        setPageTitle(R.string.result_page_security);
        FontManager.setFontType((TextView) virusHeader.findViewById(R.id.tv_title));
        FontManager.setFontType((TextView) malwareHeader.findViewById(R.id.tv_title));
    }

    private void setListeners() {
        virusHeader.setOnClickListener(this);
        malwareHeader.setOnClickListener(this);
        oneTapFixView.setOnClickListener(this);
        ((TriCheckBox) virusHeader.findViewById(R.id.cb_selector)).setListener(this);
        ((TriCheckBox) malwareHeader.findViewById(R.id.cb_selector)).setListener(this);
    }

    /**
     * Both readers append to the same lists, and checkAllIfNoVirus must run after them because it
     * looks at the final virus list.
     */
    private void loadScanData() {
        readScanResult();

        readUnhandledProblems();

        checkAllIfNoVirus();
    }

    private void readScanResult() {
        ArrayList<ScanItem> scanTypes = (ArrayList<ScanItem>) getIntent().getSerializableExtra("scan_result");

        // A missing extra adds no problems and leaves problemCount at zero from this source.
        if (null != scanTypes) {
            for (ScanItem item : scanTypes) {
                switch (item.type) {

                    case ACTION_SSL_SAFE:
                    case ACTION_ROOT_SAFE:
                    case ACTION_ARP_SAFE:
                    case ACTION_DNS_SAFE:
                    case ACTION_WIFI_ENCRYPT:
                        break;

                    // These items are split by subType, not by action. subType 5 goes to the
                    // malware list unselected; every other subType goes to the virus list
                    // preselected. Each problem adds one to problemCount.
                    case ACTION_VIRUS:
                    case ACTION_SPITE_APP:
                        if (null != item.extra) {

                            List<SecurityProblemInfo> resultInfos = (List<SecurityProblemInfo>) item.extra;

                            for (SecurityProblemInfo resultInfo : resultInfos) {
                                if (5 == resultInfo.subType) {
                                    malwareProblems.add(resultInfo);
                                    resultInfo.ignored = false;
                                } else {
                                    virusProblems.add(resultInfo);
                                    resultInfo.ignored = true;
                                }
                                ++problemCount;
                            }
                        }
                        break;
                    default:
                        // Unknown item types are logged and skipped, and the rest of the results
                        // still load.
                        AppLog.error(new Exception("unhandled Action Result" + item.type));
                        break;
                }
            }
        }
    }

    private void readUnhandledProblems() {
        // Problems carried over in the intent: subType 0 joins the virus list preselected, while
        // any other subType joins the malware list with its stored flag kept. problemCount grows
        // by the whole list size.
        List<SecurityProblemInfo> unHandleList = (List<SecurityProblemInfo>) getIntent().getSerializableExtra("unHandle_problem");
        if (null != unHandleList) {
            for (SecurityProblemInfo problem : unHandleList) {
                if (problem.subType == 0) {
                    problem.ignored = true;
                    virusProblems.add(problem);
                } else {
                    malwareProblems.add(problem);
                }
            }
            problemCount = problemCount + unHandleList.size();
        }
    }

    private void checkAllIfNoVirus() {
        // With no virus problems, every malware problem becomes selected. For example, zero
        // viruses and two malware items open with the button reading " (2)".
        if (virusProblems.size() == 0) { // 如果病毒都完成了就把恶意软件全部选中
            for (SecurityProblemInfo problem : malwareProblems) {
                problem.ignored = true;
            }
        }
    }

    /**
     * Collects problems whose ignored flag is true, virus list first, then malware. Each call
     * returns a new list, so the caller may keep or clear it without affecting the groups.
     */
    private List<SecurityProblemInfo> getSelectedProblems() {

        List<SecurityProblemInfo> selected = new ArrayList<SecurityProblemInfo>();

        List<SecurityProblemInfo> problems = new ArrayList<>();

        problems.addAll(virusProblems);
        problems.addAll(malwareProblems);

        for (SecurityProblemInfo problem : problems) {
            if (problem.ignored) {
                selected.add(problem);
            }
        }

        return selected;
    }

    /**
     * 这里先取出所有选中的项，然后再一个一个拿出来处理
     */
    private void startFix() {
        selectedProblems = getSelectedProblems();
        // Disabling the button stops a second pass from starting over this one; processNextProblem
        // re-enables it when the pass ends with selections left.
        oneTapFixView.setEnabled(false);
        processNextProblem();
    }

    private void processNextProblem() {
        // Example with three selected problems: successive calls move the index to 0, 1 and 2,
        // each opening an uninstall screen. The fourth call reaches 3, which is past the last
        // index 2, so the pass ends. An empty snapshot ends on the first call, since 0 exceeds -1.
        ++currentIndex;
        if (currentIndex > selectedProblems.size() - 1) {
            currentIndex = -1;
            selectedProblems.clear();
            //清理完成
            if (problemCount == 0) {
                showResultAd();
            } else if (getSelectedProblems().size() > 0) {
                oneTapFixView.setEnabled(true);
            }
        } else {
            final SecurityProblemInfo problem = selectedProblems.get(currentIndex);
            // Both known subtypes open the uninstall screen for the problem's package; other
            // subtypes open nothing here.
            switch (problem.subType) {
                case 0:
                    PackageUtils.showUninstallActivity(problem.packageName);
                    break;
                case 5:
                    PackageUtils.showUninstallActivity(problem.packageName);
                    break;
                default:
                    break;
            }
        }
    }

    private void refreshViews() {
        // The description is formatted from problemCount, so this must run after every count
        // change.
        findViewById(TextView.class, R.id.tv_problem_desc).setText(String.format(ResourceUtil.getString(R.string.scan_result_danger_desc_content), problemCount));
        // A group with no problems hides both its header and its list.
        malwareList.setVisibility(malwareProblems.size() > 0 ? View.VISIBLE : View.GONE);
        virusList.setVisibility(virusProblems.size() > 0 ? View.VISIBLE : View.GONE);
        malwareHeader.setVisibility(malwareProblems.size() > 0 ? View.VISIBLE : View.GONE);
        virusHeader.setVisibility(virusProblems.size() > 0 ? View.VISIBLE : View.GONE);

        // Expanded groups redraw their rows and set the arrow to -180 degrees; collapsed groups
        // hide the list even when it has items and reset the arrow to 0.
        if (virusExpanded) {
            virusAdapter.notifyDataSetChanged();
            virusHeader.findViewById(R.id.iv_expand_status).setRotation(-180);
        } else {
            virusList.setVisibility(View.GONE);
            virusHeader.findViewById(R.id.iv_expand_status).setRotation(0);
        }
        if (malwareExpanded) {
            malwareAdapter.notifyDataSetChanged();
            malwareHeader.findViewById(R.id.iv_expand_status).setRotation(-180);
        } else {
            malwareList.setVisibility(View.GONE);
            malwareHeader.findViewById(R.id.iv_expand_status).setRotation(0);
        }

        // Label example: three selected problems give the one-tap text followed by " (3)" and an
        // enabled button; zero gives the bare text and a disabled button.
        int count = getSelectedProblems().size();
        oneTapFixView.setEnabled(count > 0);
        oneTapFixView.setText(ResourceUtil.getString(R.string.one_tap_solve) + (count > 0 ? " (" + count + ")" : ""));
    }

    /**
     * Adapter over one of the two problem lists, held by reference, with the row layout chosen by
     * each problem's subType.
     */
    private class SecurityProblemAdapter extends BaseAdapter {

        private List<SecurityProblemInfo> problems;

        public SecurityProblemAdapter(List<SecurityProblemInfo> problems) {
            this.problems = problems;
        }

        @Override
        public int getCount() {
            return problems.size();
        }

        @Override
        public Object getItem(int position) {
            return problems.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // A recycled view is reused as is, so its layout and click listener come from the row
            // that first created it; bindItemView then fills it for the current position.
            if (null == convertView) {
                convertView = createItemView(position);
            }

            bindItemView(convertView, position);

            return convertView;
        }

        private View createItemView(final int position) {
            View convertView = null;

            // Only subTypes 0 and 5 get a layout; any other subType leaves convertView null.
            switch (((SecurityProblemInfo) getItem(position)).subType) {
                case 0:
                    convertView = LayoutInflater.from(SecurityScanResultActivity.this).inflate(R.layout.layout_security_virus_item, null);
                    // The listener is attached once per created view, so it finds its problem
                    // through the position tag set in bindItemView, not the position at creation.
                    convertView.findViewById(R.id.cb_selector).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            SecurityProblemInfo problem = (SecurityProblemInfo) getItem((Integer) v.getTag());
                            // Virus rows copy the checkbox's new state into the flag.
                            problem.ignored = ((CheckBox) v).isChecked();
                            onProblemChecked(problem);
                        }
                    });

                    FontManager.setFontType(convertView.findViewById(R.id.tv_app_name));
                    break;
                case 5:
                    convertView = LayoutInflater.from(SecurityScanResultActivity.this).inflate(R.layout.layout_security_malware_item, null);
                    convertView.findViewById(R.id.cb_selector).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            SecurityProblemInfo problem = (SecurityProblemInfo) getItem((Integer) v.getTag());
                            // Malware rows flip the stored flag instead of reading the checkbox.
                            problem.ignored = !problem.ignored;
                            onProblemChecked(problem);
                        }
                    });
                    FontManager.setFontType(convertView.findViewById(R.id.tv_app_name));
                    break;
            }
            return convertView;
        }

        private void bindItemView(View convertView, int position) {
            SecurityProblemInfo resultInfo = (SecurityProblemInfo) getItem(position);

            switch (resultInfo.subType) {

                case 0:
                    ((ImageView) ViewFinder.get(convertView, R.id.iv_app_icon)).setImageDrawable(PackageUtils.getPackageIcon(resultInfo.packageName));
                    ((TextView) ViewFinder.get(convertView, R.id.tv_app_name)).setText(PackageUtils.getNameByPackage(resultInfo.packageName));
                    ((TextView) ViewFinder.get(convertView, R.id.tv_virus_name)).setText(resultInfo.virusName);
                    ((CheckBox) ViewFinder.get(convertView, R.id.cb_selector)).setChecked(resultInfo.ignored);
                    break;

                case 5:
                    ((ImageView) ViewFinder.get(convertView, R.id.iv_app_icon)).setImageDrawable(PackageUtils.getPackageIcon(resultInfo.packageName));
                    ((TextView) ViewFinder.get(convertView, R.id.tv_app_name)).setText(PackageUtils.getNameByPackage(resultInfo.packageName));
                    ((CheckBox) ViewFinder.get(convertView, R.id.cb_selector)).setChecked(resultInfo.ignored);
                    break;
                default:
                    AppLog.error(new Exception("UnHandle Security Problem type when updateView"));
                    break;
            }
            // The tag is reset on every bind because a recycled row may now show a different
            // position.
            ViewFinder.get(convertView, R.id.cb_selector).setTag(position);
        }
    }

    private void showResultAd() {
        // The ad screen is told whether to return to the main screen, and this screen then exits
        // with the flag that skips its own back navigation.
        Intent intent = IntentFactory.createActivityStartIntent(SecurityScanResultActivity.this, SecurityResultAdActivity.class);
        intent.putExtra("back_to_main", shouldBackToMain());
        startActivity(intent);
        exitScreen(true);
    }

    private void onProblemChecked(SecurityProblemInfo problem) {
        // Only subType 0 counts as virus here. The matching header's tri-state box is recomputed
        // from its group before the whole screen refreshes.
        boolean isVirusProblem = problem.subType == 0;
        TriCheckBox selectorView = (isVirusProblem ? virusHeader : malwareHeader).findViewById(R.id.cb_selector);
        selectorView.setCheckStatus(getCheckStatus(isVirusProblem));

        refreshViews();
    }


    /**
     * Derives the tri-state from how many items in the group are selected. None gives unchecked
     * and all gives checked; for example, 2 of 3 gives half checked. An empty list counts 0 and
     * gives unchecked.
     */
    private int getCheckStatus(boolean isVirusProblem) {
        List<SecurityProblemInfo> list = isVirusProblem ? virusProblems : malwareProblems;

        int checkedCount = 0;

        for (SecurityProblemInfo problem : list) {
            if (problem.ignored) {
                ++checkedCount;
            }
        }

        return checkedCount == 0 ? TriCheckBox.STATUS_UNCHECKED : (checkedCount == list.size() ? TriCheckBox.STATUS_CHECKED : TriCheckBox.STATUS_HALF_CHECKED);
    }

    private void exitScreen(boolean needShowAfterResultAd) {

        // Every problem still listed, selected or not, is saved through SecurityProblemDao before
        // the screen finishes.
        for (SecurityProblemInfo virusProblem : virusProblems) {
            SecurityProblemDao.addProblemInfo(virusProblem, true);
        }
        for (SecurityProblemInfo malwareProblem : malwareProblems) {
            SecurityProblemDao.addProblemInfo(malwareProblem, true);
        }

        // Back navigation is started only when no ad screen follows, MainActivity is not active
        // and shouldBackToMain agrees; the activity finishes in every case.
        if (!needShowAfterResultAd && !MainActivity.isActive) {
            if (shouldBackToMain()) {
                startActivity(HotDotManager.getBackDestIntent(this));
            }

        }
        finish();
    }

    // The event carries the package name of an app that was removed; both lists are searched.
    public void onEventMainThread(TextHolder textHolder) {
        // Each list loses at most its first problem with that package name, and the loop breaks
        // right after the removal.
        boolean found = false;
        SecurityProblemInfo foundInfo = null;
        Iterator<SecurityProblemInfo> iter = virusProblems.iterator();
        while (iter.hasNext()) {
            SecurityProblemInfo item = iter.next();
            if (textHolder.text.equals(item.packageName)) {
                virusProblems.remove(item);
                found = true;
                foundInfo = item;
                break;
            }
        }

        iter = malwareProblems.iterator();
        while (iter.hasNext()) {
            SecurityProblemInfo item = iter.next();
            if (textHolder.text.equals(item.packageName)) {
                found = true;
                foundInfo = item;
                malwareProblems.remove(item);
                break;
            }
        }

        // A match in either list lowers problemCount by one, refreshes the screen and drops the
        // stored record, then opens the ad screen once nothing is left. A name found in neither
        // list changes nothing.
        if (found) {
            --problemCount;
            refreshViews();

            SecurityProblemDao.removeProblemInfo(foundInfo, false);

            if (problemCount <= 0) {
                showResultAd();
            }
        }
    }

    @Override
    public void onClick(View v) {
        // Header taps toggle their group's expansion; the one-tap button starts a fix pass.
        switch (v.getId()) {
            case R.id.layout_virus_header:
                virusExpanded = !virusExpanded;
                refreshViews();
                break;
            case R.id.layout_malware_header:
                malwareExpanded = !malwareExpanded;
                refreshViews();
                break;
            case R.id.tv_one_tap_fix:
                startFix();
                break;
        }

    }

    @Override
    public void onStatusChanged(TriCheckBox checkBox, int oldStatus, int newStatus) {
        // A new status of checked or half checked selects every problem in the group; only
        // unchecked clears it. The virus header is matched by reference, and any other box is
        // treated as the malware header.
        boolean check = newStatus != TriCheckBox.STATUS_UNCHECKED;
        if (virusHeader.findViewById(R.id.cb_selector) == checkBox) {
            for (SecurityProblemInfo problem : virusProblems) {
                problem.ignored = check;
            }
        } else {
            for (SecurityProblemInfo problem : malwareProblems) {
                problem.ignored = check;
            }
            malwareAdapter.notifyDataSetChanged();
        }
        refreshViews();
    }

}

/*
 * Shows the settings screen, where the user picks the app language and the page shown at start,
 * and toggles a quick charging flag. onCreate fills the views from LanguageManager and
 * SettingsStore, then routes four clicks through onClick. The language and tab choices open
 * dialogs backed by the two inner adapters, which read the same lists (languageItems, tabItems)
 * that the click handlers index by row position. Choosing a new language saves it, finishes this
 * screen and starts a fresh one with the "langchanged" extra. Leaving that fresh screen through
 * closeSettings then restarts MainActivity in a cleared task.
 */
package antivirus2018.booster.cleaner.activity;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import antivirus2018.booster.cleaner.app.ApplicationEx;
import antivirus2018.booster.cleaner.common.Analytics;
import antivirus2018.booster.cleaner.common.IntentFactory;
import antivirus2018.booster.cleaner.common.LanguageManager;
import antivirus2018.booster.cleaner.common.ResourceUtil;
import antivirus2018.booster.cleaner.manager.SettingsStore;
import antivirus2018.booster.cleaner.model.event.StartTime;
import antivirus2018.booster.cleaner.model.pojo.LanguageItem;

import com.avasto.antivirus.R;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SettingActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Filled by applyLanguage during onCreate, then read by LanguageAdapter and by the language
     * click handler.
     */
    private List<LanguageItem> languageItems = new ArrayList<>();
    private ListView tabListView;
    /**
     * Created in the constructor and reused by every tab dialog, so its rows always read the
     * current tabItems.
     */
    private TabAdapter tabAdapter;
    /**
     * Each index equals its item's pageId (0, 1, 2), which lets setupViews index this list with
     * the stored page id directly.
     */
    private List<TabItem> tabItems = new ArrayList<>();
    private LanguageManager languageManager;
    /**
     * True when this instance was started by a language change; closeSettings uses it to rebuild
     * MainActivity before finishing.
     */
    private boolean languageChanged = false;

    public SettingActivity() {
        this.tabAdapter = new TabAdapter();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);
        // setupViews must follow setContentView because it looks up views in that layout. It also
        // assigns languageManager before applyLanguage reads it.
        setupViews();
        bindClickListeners();
    }

    @Override
    public void onBackPressed() {
        // Goes through closeSettings, so the system back key and the on-screen back view both
        // rebuild MainActivity after a language change.
        closeSettings();
    }

    /**
     * Builds the 16 language choices and shows the current language's display name in
     * tv_current_language. languageManager must already be set. A code not among the 16 leaves the
     * label as the layout set it.
     */
    private void applyLanguage() {
        LanguageItem en = new LanguageItem("English", "en");
        LanguageItem zh = new LanguageItem("中文", "zh");
        LanguageItem ar = new LanguageItem("العربية", "ar");
        LanguageItem de = new LanguageItem("Deutsch", "de");
        LanguageItem es = new LanguageItem("Español", "es");
        LanguageItem fr = new LanguageItem("Français", "fr");
        LanguageItem hi = new LanguageItem("हिन्दी", "hi");
        LanguageItem in = new LanguageItem("Indonesia", "in");
        LanguageItem it = new LanguageItem("Italiano", "it");
        LanguageItem ja = new LanguageItem("日本語", "ja");
        LanguageItem ko = new LanguageItem("한국어", "ko");
        LanguageItem pt = new LanguageItem("Português", "pt");
        LanguageItem ru = new LanguageItem("Русский", "ru");
        LanguageItem th = new LanguageItem("ไทย", "th");
        LanguageItem tr = new LanguageItem("Türkçe", "tr");
        LanguageItem vi = new LanguageItem("Tiếng Việt", "vi");
        // The order of these adds sets the row order in the language dialog. The dialog's click
        // handler maps the row position straight back into this list. Each call appends another 16
        // entries, so this runs once per instance.
        this.languageItems.add(en);
        this.languageItems.add(zh);
        this.languageItems.add(ar);
        this.languageItems.add(de);
        this.languageItems.add(es);
        this.languageItems.add(fr);
        this.languageItems.add(hi);
        this.languageItems.add(in);
        this.languageItems.add(it);
        this.languageItems.add(ja);
        this.languageItems.add(ko);
        this.languageItems.add(pt);
        this.languageItems.add(ru);
        this.languageItems.add(th);
        this.languageItems.add(tr);
        this.languageItems.add(vi);
        // Uses the same codes and names as the items above; e.g. a stored "ja" sets the label to
        // the Japanese name.
        if (this.languageManager.getLanguage().equals("en")) {
            findViewById(TextView.class, R.id.tv_current_language).setText("English");
        } else if (this.languageManager.getLanguage().equals("zh")) {
            findViewById(TextView.class, R.id.tv_current_language).setText("中文");
        } else if (this.languageManager.getLanguage().equals("ar")) {
            findViewById(TextView.class, R.id.tv_current_language).setText("العربية");
        } else if (this.languageManager.getLanguage().equals("de")) {
            findViewById(TextView.class, R.id.tv_current_language).setText("Deutsch");
        } else if (this.languageManager.getLanguage().equals("es")) {
            findViewById(TextView.class, R.id.tv_current_language).setText("Español");
        } else if (this.languageManager.getLanguage().equals("fr")) {
            findViewById(TextView.class, R.id.tv_current_language).setText("Français");
        } else if (this.languageManager.getLanguage().equals("hi")) {
            findViewById(TextView.class, R.id.tv_current_language).setText("हिन्दी");
        } else if (this.languageManager.getLanguage().equals("in")) {
            findViewById(TextView.class, R.id.tv_current_language).setText("Indonesia");
        } else if (this.languageManager.getLanguage().equals("it")) {
            findViewById(TextView.class, R.id.tv_current_language).setText("Italiano");
        } else if (this.languageManager.getLanguage().equals("ja")) {
            findViewById(TextView.class, R.id.tv_current_language).setText("日本語");
        } else if (this.languageManager.getLanguage().equals("ko")) {
            findViewById(TextView.class, R.id.tv_current_language).setText("한국어");
        } else if (this.languageManager.getLanguage().equals("pt")) {
            findViewById(TextView.class, R.id.tv_current_language).setText("Português");
        } else if (this.languageManager.getLanguage().equals("ru")) {
            findViewById(TextView.class, R.id.tv_current_language).setText("Русский");
        } else if (this.languageManager.getLanguage().equals("th")) {
            findViewById(TextView.class, R.id.tv_current_language).setText("ไทย");
        } else if (this.languageManager.getLanguage().equals("tr")) {
            findViewById(TextView.class, R.id.tv_current_language).setText("Türkçe");
        } else if (this.languageManager.getLanguage().equals("vi")) {
            findViewById(TextView.class, R.id.tv_current_language).setText("Tiếng Việt");
        }
    }

    private void setupViews() {
        this.languageManager = LanguageManager.get();
        applyLanguage();
        // A missing extra means false, so a normal launch never rebuilds MainActivity on exit.
        this.languageChanged = getIntent().getBooleanExtra("langchanged", false);
        findViewById(TextView.class, R.id.tv_title).setText(R.string.settings);
        // Defaults to 1 when nothing is stored. It is used as a list index below, so it must lie
        // in 0..2 or get() throws.
        int defaultPage = SettingsStore.getInt("default_show_page", 1);
        this.tabItems.add(new TabItem(0, ResourceUtil.getString(R.string.clean_page)));
        this.tabItems.add(new TabItem(1, ResourceUtil.getString(R.string.boost_page)));
        this.tabItems.add(new TabItem(2, ResourceUtil.getString(R.string.security_page)));
        // E.g. nothing stored gives 1 and shows the boost page label; a stored 2 shows the
        // security label.
        findViewById(TextView.class, R.id.tv_current_tab).setText(this.tabItems.get(defaultPage).label);
        // The icon mirrors the stored flag, which is off when nothing is stored.
        findViewById(ImageView.class, R.id.iv_charging_switch).setImageResource(SettingsStore.getBoolean("quick_charging_enable", false) ? R.drawable.ic_setting_on : R.drawable.ic_setting_off);
    }

    private void bindClickListeners() {
        // All four ids are handled by the switch in onClick.
        findViewById(R.id.layout_language).setOnClickListener(this);
        findViewById(R.id.ll_back).setOnClickListener(this);
        findViewById(R.id.layout_selectTab).setOnClickListener(this);
        findViewById(R.id.layout_charging_switch).setOnClickListener(this);
    }

    private void showLanguageDialog() {
        if (!isFinishing()) {
            final Dialog appearDialog = new Dialog(this, R.style.dialog);
            View dialogView = View.inflate(this, R.layout.dialog_setting_language, null);
            appearDialog.setCanceledOnTouchOutside(true);
            appearDialog.setContentView(dialogView);
            ListView listView = dialogView.findViewById(R.id.list);
            // A new adapter is made for each dialog; it reads languageItems, so its rows match the
            // positions the click handler uses.
            listView.setAdapter(new LanguageAdapter());
            AdapterView.OnItemClickListener languageClickListener = new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                    appearDialog.dismiss();
                    // Compared with the app's global preference, not the current locale. When
                    // nothing is stored yet, any selection differs from the default and is
                    // applied.
                    String language = SettingActivity.this.app.getGlobalSettingPreference().getString("lion_language", "");
                    String selectedLanguage = SettingActivity.this.languageItems.get(position).getShortName();
                    if (!language.equals(selectedLanguage)) {
                        // Saves through LanguageManager and refreshes it, then records the code in
                        // the global preference so later comparisons see the new choice.
                        SettingActivity.this.languageManager.saveLanguage(SettingActivity.this.languageItems.get(position).getShortName());
                        LanguageManager.get().refreshLanguage();
                        SettingActivity.this.app.getGlobalSettingPreference().edit().putString("lion_language", selectedLanguage).commit();
                        // This instance finishes before its replacement starts, and a StartTime
                        // event goes to subscribers on the default EventBus.
                        SettingActivity.this.finish();
                        EventBus.getDefault().post(new StartTime());
                        // Restart the settings screen so the new language takes effect
                        Intent intent = IntentFactory.createActivityStartIntent(SettingActivity.this, SettingActivity.class);
                        // Carries the flag to the new instance, whose setupViews reads it so that
                        // its closeSettings rebuilds MainActivity.
                        intent.putExtra("langchanged", true);
                        SettingActivity.this.languageChanged = true;
                        SettingActivity.this.startActivity(intent);
                    }
                }
            };

            listView.setOnItemClickListener(languageClickListener);
            appearDialog.show();
        }
    }

    private void handleLanguageChange() {
        // The home screen below was built in the old language: clear it and build it again. It is
        // singleTask, so CLEAR_TOP alone would hand it the intent unchanged (onNewIntent).
        Intent intent = IntentFactory.createActivityStartIntent(this, MainActivity.class);
        // CLEAR_TASK only takes effect together with NEW_TASK, so both flags are set.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
    }

    private void toggleChargingSwitch() {
        // Reads, inverts and writes the flag. E.g. stored false (or nothing stored) becomes true,
        // the icon switches to on, and the "enabled" event name is logged.
        boolean originalEnableState = SettingsStore.getBoolean("quick_charging_enable", false);
        boolean nowEnableState = !originalEnableState;
        SettingsStore.setBoolean("quick_charging_enable", nowEnableState);
        findViewById(ImageView.class, R.id.iv_charging_switch).setImageResource(nowEnableState ? R.drawable.ic_setting_on : R.drawable.ic_setting_off);
        // The event is wrapped in its own start and end session on the application instance.
        Analytics.onStartSession(ApplicationEx.getInstance());
        Analytics.logEvent(nowEnableState ? "SmartLock开启-设置项" : "SmartLock关闭-设置项");
        Analytics.onEndSession(ApplicationEx.getInstance());
    }

    private void closeSettings() {
        // Only a screen started by a language change rebuilds MainActivity; either way this screen
        // then finishes.
        if (this.languageChanged) {
            handleLanguageChange();
        }
        finish();
    }

    @Override
    public void onClick(View v) {
        // Only the views bound in bindClickListeners send clicks here; the default branch ignores
        // any other id.
        switch (v.getId()) {
            case R.id.layout_charging_switch:
                toggleChargingSwitch();
                return;
            case R.id.layout_language:
                showLanguageDialog();
                return;
            case R.id.layout_selectTab:
                showTabDialog();
                return;
            case R.id.ll_back:
                closeSettings();
                return;
            default:
                return;
        }
    }

    private void showTabDialog() {
        if (!isFinishing()) {
            final Dialog appearDialog = new Dialog(this, R.style.dialog);
            View dialogView = View.inflate(this, R.layout.diolog_setting_selecttab, null);
            appearDialog.setCanceledOnTouchOutside(true);
            appearDialog.setContentView(dialogView);
            // The field is reassigned for each dialog, and the shared tabAdapter is attached
            // again.
            this.tabListView = dialogView.findViewById(R.id.list_selectTab);
            this.tabListView.setAdapter(this.tabAdapter);
            AdapterView.OnItemClickListener tabClickListener = new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                    // The row position indexes tabItems, and the stored pageId drives both the
                    // start page and the label. E.g. tapping row 2 stores 2 and shows the security
                    // label.
                    TabItem tabItem = SettingActivity.this.tabItems.get(position);
                    SettingsStore.setInt("default_show_page", tabItem.pageId);
                    SettingActivity.this.findViewById(TextView.class, R.id.tv_current_tab).setText(tabItem.label);
                    appearDialog.dismiss();
                    Map<String, String> cargo = new HashMap<>();
                    // pageId is sent as a string under "key".
                    cargo.put("key", tabItem.pageId + "");
                    Analytics.logEvent("设置启动页面", cargo);
                }
            };

            this.tabListView.setOnItemClickListener(tabClickListener);
            appearDialog.show();
        }
    }

    /**
     * One start-page choice: pageId is the value saved under default_show_page, and label is the
     * text shown for it.
     */
    private class TabItem {
        int pageId;
        String label;

        public TabItem(int pageId, String label) {
            this.pageId = pageId;
            this.label = label;
        }
    }

    /**
     * Supplies the tab dialog's rows from tabItems; each item id is its row position.
     */
    class TabAdapter extends BaseAdapter {
        TabAdapter() {
        }

        @Override
        public int getCount() {
            return tabItems.size();
        }

        @Override
        public Object getItem(int position) {
            return tabItems.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View cv = View.inflate(SettingActivity.this, R.layout.layout_tab_choose_item, null);
            TabItem ti = (TabItem) getItem(position);
            TextView tv_tabShow = cv.findViewById(R.id.tv_tabshow);
            ImageView iv_selected = cv.findViewById(R.id.iv_selected);
            tv_tabShow.setText(ti.label);
            // The checkmark is read from the store on each bind, with 1 as the default, so only
            // the row for the stored page shows it.
            if (SettingsStore.getInt("default_show_page", 1) == ti.pageId) {
                iv_selected.setVisibility(View.VISIBLE);
            } else {
                iv_selected.setVisibility(View.GONE);
            }
            return cv;
        }
    }

    /**
     * Supplies the language dialog's rows from languageItems, in the order applyLanguage added
     * them.
     */
    class LanguageAdapter extends BaseAdapter {
        LanguageAdapter() {
        }

        @Override
        public int getCount() {
            return languageItems.size();
        }

        @Override
        public Object getItem(int position) {
            return languageItems.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View cv = View.inflate(SettingActivity.this, R.layout.layout_language_choose_item, null);
            TextView tv_language = cv.findViewById(R.id.tv_country);
            ImageView iv_choose = cv.findViewById(R.id.iv_checked);
            tv_language.setText(languageItems.get(position).getLanguageName());
            // The checkmark follows the resources' current locale, not the saved preference. It
            // shows when the lowercased locale language ends with the item's code; e.g. a locale
            // language of "ko" marks the Korean row.
            if (getResources().getConfiguration().locale.getLanguage().toLowerCase().endsWith(languageItems.get(position).getShortName())) {
                iv_choose.setVisibility(View.VISIBLE);
            } else {
                iv_choose.setVisibility(View.GONE);
            }
            return cv;
        }
    }
}

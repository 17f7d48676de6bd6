/*
 * Holds remote feature flags (rating prompt, ad slots, charging refresh) and refreshes them from a
 * server no more than once per update interval. The constructor applies the first stored config
 * from ServerConfigDao, or fetches one when none is stored. A fetch runs through TaskScheduler; a
 * reply that parses is applied, timestamped and saved in place of the old copy. Each successful
 * apply posts ConfigUpdatedEvent so listeners can reread the getters.
 */
package antivirus2018.booster.cleaner.manager;

import antivirus2018.booster.cleaner.common.SafeJson;
import antivirus2018.booster.cleaner.common.ServerConfigUtil;
import antivirus2018.booster.cleaner.diagnostics.AppLog;
import antivirus2018.booster.cleaner.model.dao.ServerConfigDao;
import antivirus2018.booster.cleaner.model.event.ConfigUpdatedEvent;
import antivirus2018.booster.cleaner.model.pojo.ServerConfigInfo;
import antivirus2018.booster.cleaner.task.TaskScheduler;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import de.greenrobot.event.EventBus;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ServerConfigManager {
    private static ServerConfigManager sInstance = null;

    /**
     * Default is 2 hours (7,200,000 ms). applyConfig replaces it with the server's
     * "update_interval" hours when that value is positive.
     */
    private long updateIntervalMillis = 2 * 60 * 60 * 1000;
    private AtomicBoolean googleRateEnable = new AtomicBoolean(true);
    /**
     * True only when "charging_page_screen_on_refresh" equals 1; defaults to false.
     */
    private AtomicBoolean chargingScreenOnRefresh = new AtomicBoolean(false);
    private AtomicBoolean splashAdEnable = new AtomicBoolean(true);
    private AtomicBoolean featureCardAdEnable = new AtomicBoolean(true);
    private AtomicBoolean mainCleanAdEnable = new AtomicBoolean(true);
    private AtomicBoolean mainBoostAdEnable = new AtomicBoolean(true);
    private AtomicBoolean mainSecurityAdEnable = new AtomicBoolean(true);
    /**
     * Guarded by its own monitor. It is rewritten in applyConfig and copied in
     * getGoogleRateLanguageList.
     */
    private ArrayList<String> googleRateLanguages = new ArrayList<String>();

    private ServerConfigManager() {
        loadLocalConfig();
    }

    public static ServerConfigManager getInstance() {
        if (sInstance == null) {
            synchronized (ServerConfigManager.class) {
                if (sInstance == null) {
                    sInstance = new ServerConfigManager();
                }
            }
        }
        return sInstance;
    }

    public List<String> getGoogleRateLanguageList() {
        synchronized (googleRateLanguages) {
            // Returns a copy taken under the lock, so callers can iterate while a refresh clears
            // and refills the original.
            return (List<String>) googleRateLanguages.clone();
        }
    }

    public boolean isGoogleRateEnable() {
        return googleRateEnable.get();
    }

    public boolean isFeatureCardAdEnable() {
        return featureCardAdEnable.get();
    }

    /**
     * 开屏广告控制
     */
    public boolean isSplashAdEnable() {
        return splashAdEnable.get();
    }
    public boolean isMainCleanAdEnable() {
        return mainCleanAdEnable.get();
    }
    public boolean isMainBoostAdEnable() {
        return mainBoostAdEnable.get();
    }
    public boolean isMainSecurityAdEnable() {
        return mainSecurityAdEnable.get();
    }


    /**
     * The interval gate in refreshConfigFromServer still applies, so a call within the interval
     * does nothing.
     */
    public void tryRefreshServerConfig() {
        refreshConfigFromServer();
    }

    private void loadLocalConfig() {
        List<ServerConfigInfo> infos = ServerConfigDao.getConfiguration();
        if (infos != null && infos.size() != 0) {
            // Only the first stored entry is applied. If it fails to parse, no fetch is started
            // here.
            applyConfig(infos.get(0).dataJson);
        } else {
            refreshConfigFromServer();
        }
    }

    private void refreshConfigFromServer() {
        // do/while(false) serves only as a block that break can leave, skipping the scheduling
        // below.
        do {
            // config_update_last_time is written only after a reply applies cleanly, so failed
            // fetches are retried on the next call. With a 2-hour interval, a call 90 minutes
            // after a success does nothing.
            if (System.currentTimeMillis() - SettingsStore.getLong("config_update_last_time", 0) < updateIntervalMillis) {
                break;
            }
            TaskScheduler.run(new Runnable() {
                @Override
                public void run() {

                    ServerConfigUtil.sendUpdateRequestPost(new ServerConfigUtil.ConfigCallback() {
                        @Override
                        public void onDataUpdated(boolean hasError, String data) {
                            if (hasError) {
                                AppLog.d("ServerConfigManager", "getConfigFromServer fail");

                            } else {
                                AppLog.d("ServerConfigManager", "getConfigFromServer Suc");
                                // A reply that fails to parse is neither timestamped nor saved, so
                                // the stored config stays and the next call retries.
                                if (!applyConfig(data)) {
                                    return;
                                }
                                SettingsStore.setLong("config_update_last_time", System.currentTimeMillis());
                                // The old configuration is removed before the new reply is saved.
                                ServerConfigDao.removeConfigurationInfo();
                                ServerConfigDao.saveConfiguration(data);
                            }
                        }
                    });
                }
            });
        } while (false);
    }

    private boolean applyConfig(String data) {
        try {
            // All settings live under "data". A JSONException there is caught and logged, no
            // event is posted, and false is returned.
            JSONObject jData = new JSONObject(data).getJSONObject("data");

            // The whole rating block is optional; without it, the language list and rating flag
            // keep their previous values. With it but without "lang", the list is cleared to
            // empty.
            JSONObject jsonRateInfo = SafeJson.getJSONObject(jData, "google_play_rate", null);
            if (jsonRateInfo != null) {
                JSONArray jsonResult = SafeJson.getJSONArray(jsonRateInfo, "lang", new JSONArray());
                synchronized (googleRateLanguages) {
                    googleRateLanguages.clear();
                    for (int i = 0; i < jsonResult.length(); i++) {
                        googleRateLanguages.add(jsonResult.getString(i));
                    }
                }
                googleRateEnable.set(SafeJson.getInt(jsonRateInfo, "enable", 1) == 1);
            }

            // Hours are converted with long arithmetic, e.g. 3 → 10,800,000 ms. Zero or a negative
            // value keeps the current interval.
            int intervalHours = SafeJson.getInt(jData, "update_interval", 2);
            if (intervalHours > 0) {
                updateIntervalMillis = intervalHours*60L*60L*1000L;
            }

            // Each flag is true only when its value is exactly 1. A missing key uses the default
            // shown, e.g. an absent "main_clean_ad" gives 1, so that ad stays enabled.
            chargingScreenOnRefresh.set(SafeJson.getInt(jData, "charging_page_screen_on_refresh", 0) == 1);
            splashAdEnable.set(SafeJson.getInt(jData, "splash_page_advertisement", 1) == 1);
            featureCardAdEnable.set(SafeJson.getInt(jData, "feature_card_ad", 1) == 1);
            mainCleanAdEnable.set(SafeJson.getInt(jData, "main_clean_ad", 1) == 1);
            mainBoostAdEnable.set(SafeJson.getInt(jData, "main_boost_ad", 1) == 1);
            mainSecurityAdEnable.set(SafeJson.getInt(jData, "main_security_ad", 1) == 1);

            EventBus.getDefault().post(new ConfigUpdatedEvent());
            return true;
        } catch (JSONException e) {
            AppLog.error(e);
            return false;
        }
    }

}

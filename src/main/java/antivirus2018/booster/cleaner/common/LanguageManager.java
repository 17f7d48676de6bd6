/*
 * Keeps the user's chosen language code in SettingsStore under "lion_language" and applies it to
 * Android resources. When nothing is stored, it uses the device language captured when the
 * singleton was built. getLocale also replaces the JVM default locale, and updateLocaleIfNeed uses
 * it to push the stored code into a given context's configuration. refreshLanguage instead maps
 * the code onto a fixed pair of locales on the application context.
 */
package antivirus2018.booster.cleaner.common;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.util.DisplayMetrics;

import antivirus2018.booster.cleaner.app.ApplicationEx;
import antivirus2018.booster.cleaner.manager.SettingsStore;

import java.util.Locale;

public class LanguageManager {

    private static LanguageManager instance;
    /**
     * Read once at construction. Later changes to the process default, including those made by
     * getLocale, do not change this fallback.
     */
    private Locale defaultLocale = Locale.getDefault();
    private String defaultLanguage = defaultLocale.getLanguage();
    private Context context;

    private LanguageManager(Context context) {
        this.context = context;
    }

    /**
     * Built on first call with the application instance as its context, using double-checked
     * locking on the class.
     */
    public static LanguageManager get() {
        if (instance == null) {
            synchronized (LanguageManager.class) {
                if (instance == null) {
                    instance = new LanguageManager(ApplicationEx.getInstance());
                }
            }
        }
        return instance;
    }

    public String getLanguage() {
        return SettingsStore.getString("lion_language", defaultLanguage);
    }

    public Locale getLocale() {
        return getLocale(getLanguage());
    }

    /**
     * Every call replaces Locale.getDefault() for the whole process, besides returning the locale.
     */
    public Locale getLocale(String language) {
        Locale locale = new Locale(language);
        Locale.setDefault(locale);
        return locale;
    }

    public void refreshLanguage() {
        String language = getLanguage();
        Resources resources = context.getResources();
        Configuration configuration = resources.getConfiguration();
        DisplayMetrics displayMetrics = resources.getDisplayMetrics();

        // "zh" selects Traditional Chinese. Any other code, for example "fr" saved through
        // saveLanguage, ends up as English.
        switch (language) {
            case "zh":
                configuration.locale = Locale.TRADITIONAL_CHINESE;
                break;
            case "en":
                configuration.locale = Locale.ENGLISH;
                break;
            default:
                configuration.locale = Locale.ENGLISH;
                break;
        }
        // The Configuration fetched above is changed in place and then applied to the application
        // resources.
        resources.updateConfiguration(configuration, displayMetrics);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
        }
    }

    /**
     * This only stores the code. Nothing changes on screen until refreshLanguage or
     * updateLocaleIfNeed runs.
     */
    public void saveLanguage(String language) {
        SettingsStore.setString("lion_language", language);
    }

    /**
     * Uses the stored language, or the device default, as a plain language-only Locale for this
     * context's resources.
     */
    public static void updateLocaleIfNeed(Context context) {
        Configuration configuration = context.getResources().getConfiguration();
        configuration.locale = LanguageManager.get().getLocale();
        context.getResources().updateConfiguration(configuration, context.getResources().getDisplayMetrics());
    }
}

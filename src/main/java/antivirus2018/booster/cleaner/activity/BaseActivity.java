/*
 * Base for the app's screens. On creation it stores the theme background colour in settings, opens
 * an analytics session, applies the saved language, queues a delayed source-event log and reports
 * retention. On destruction it closes the timed event and the session. Subclasses get helpers that
 * read the launching intent's "parent_type" and "back_to_main" extras, bind click listeners and
 * set the title view.
 */
package antivirus2018.booster.cleaner.activity;

import android.app.Activity;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import antivirus2018.booster.cleaner.app.ApplicationEx;
import antivirus2018.booster.cleaner.diagnostics.AppLog;
import antivirus2018.booster.cleaner.diagnostics.CallerTrace;
import antivirus2018.booster.cleaner.diagnostics.RetentionReporter;
import antivirus2018.booster.cleaner.manager.FontManager;
import antivirus2018.booster.cleaner.manager.SettingsStore;
import antivirus2018.booster.cleaner.common.Analytics;
import antivirus2018.booster.cleaner.common.StringUtils;
import antivirus2018.booster.cleaner.task.TaskScheduler;

import com.avasto.antivirus.R;

import java.util.Locale;

public class BaseActivity extends Activity {

    ApplicationEx app = ApplicationEx.getInstance();

    /**
     * Maps the saved "lion_language" setting onto the resource locale. "DEFAULT", which is also
     * the fallback passed for a missing key, follows the system language, and each listed code
     * selects that locale (a stored "pt" becomes new Locale("pt")). Any other value leaves the
     * configuration unchanged, and any exception is logged with the current locale kept.
     */
    private void applyLanguage() {
        try {
            String lang = SettingsStore.getString("lion_language","DEFAULT");
            if (lang.equals("DEFAULT")) {
                setLocale(new Locale(Locale.getDefault().getLanguage()));
            } else {
                if (lang.equals("en"))
                    setLocale(new Locale("en"));
                else if (lang.equals("zh"))
                    setLocale(new Locale("zh"));
                else if (lang.equals("ar"))
                    setLocale(new Locale("ar"));
                else if (lang.equals("de"))
                    setLocale(new Locale("de"));
                else if (lang.equals("es"))
                    setLocale(new Locale("es"));
                else if (lang.equals("fr"))
                    setLocale(new Locale("fr"));
                else if (lang.equals("hi"))
                    setLocale(new Locale("hi"));
                else if (lang.equals("in"))
                    setLocale(new Locale("in"));
                else if (lang.equals("it"))
                    setLocale(new Locale("it"));
                else if (lang.equals("ja"))
                    setLocale(new Locale("ja"));
                else if (lang.equals("ko"))
                    setLocale(new Locale("ko"));
                else if (lang.equals("pt"))
                    setLocale(new Locale("pt"));
                else if (lang.equals("ru"))
                    setLocale(new Locale("ru"));
                else if (lang.equals("th"))
                    setLocale(new Locale("th"));
                else if (lang.equals("tr"))
                    setLocale(new Locale("tr"));
                else if (lang.equals("vi"))
                    setLocale(new Locale("vi"));
            }
        } catch (Exception e) {
            AppLog.error(e);
        }
    }

    /**
     * Overwrites the locale in the live Resources configuration and pushes it with
     * updateConfiguration, so only strings and layouts resolved after this call use the new
     * language.
     */
    private void setLocale(Locale locale) {
        Configuration config = getResources().getConfiguration();
        Resources res = getResources();
        DisplayMetrics dm = res.getDisplayMetrics();
        config.locale = locale;
        res.updateConfiguration(config, dm);
    }

    /**
     * The (View) signature matches what an XML onClick attribute requires; it acts like pressing
     * back.
     */
    public void doBack(View v){
    	onBackPressed();
    }

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);   
        TypedValue value = new TypedValue();
        // The raw data word of the theme's background attribute is stored under "color" and
        // rewritten on every screen creation, so it follows the most recently created screen.
        getTheme().resolveAttribute(R.attr.background, value, true);  
        SettingsStore.setInt("color", value.data);
		Analytics.onStartSession(this);
		// This runs after super.onCreate, so a subclass that inflates its layout after calling
		// super gets the chosen locale.
		applyLanguage();
        // Logs the source event one second later, and only if the activity has not been destroyed
        // by then, so a screen closed at once records nothing.
        TaskScheduler.schedule(1000, new Runnable() {
            @Override
            public void run() {
                if (!isDestroyed()) {
                    logActivity();
                }
            }
        });
        RetentionReporter.reportActivity();
        RetentionReporter.reportRetention();

        AppLog.d("memory_detect", getClass().getName() + "-" + CallerTrace.getCallerMethodName());
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		Runtime.getRuntime().gc();
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
		System.gc();
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
        // The same "parent_type" extra that logActivity reported names the timed event to close;
        // an absent or empty extra skips it.
        String source = getIntent().getStringExtra("parent_type");
        if (!StringUtils.isEmpty(source))
            Analytics.endTimedEvent(source);
		Analytics.onEndSession(this);

        AppLog.d("memory_detect", getClass().getName() + "-" + CallerTrace.getCallerMethodName());
	}
	
	@Override
	protected void finalize() throws Throwable {
		super.finalize();
        AppLog.d("memory_detect", getClass().getName() + "-" + CallerTrace.getCallerMethodName());
	}

	/**
	 * The id must exist in the current content view; a null from findViewById makes
	 * setOnClickListener throw NullPointerException.
	 */
	public final void bindClick(int id, View.OnClickListener onClickListener) {
		View view = findViewById(id);
		view.setOnClickListener(onClickListener);
	}

	public final void bindClicks(int ids[], View.OnClickListener onClickListener) {
		for (int id : ids) {
			bindClick(id, onClickListener);
		}
	}

    /**
     * Overridable hook run by the delayed task from onCreate. By default it logs the launch source
     * when the intent carries a non-empty "parent_type".
     */
    protected void logActivity() {
        String source = getIntent().getStringExtra("parent_type");
        if (!StringUtils.isEmpty(source)) {
            Analytics.logEvent(source, true);
        }
    }
    
    /**
     * Any failure, such as a layout without R.id.tv_title, is swallowed and leaves the title as it
     * was. The font is applied only after the text is set.
     */
    protected void setPageTitle(int resId) {
    	try {
    		findViewById(TextView.class, R.id.tv_title).setText(resId);
    		FontManager.setFontType(findViewById(TextView.class, R.id.tv_title));
    	} catch (Exception e) {}
    }

    /**
     * Returns false when the extra is absent; otherwise it is an exact, case-sensitive match.
     */
    protected boolean callerTypeEquals(String type) {
        return getIntent().getStringExtra("parent_type") != null && getIntent().getStringExtra("parent_type").equals(type);
    }

    protected boolean shouldBackToMain() {
        return getIntent().getBooleanExtra("back_to_main", false);
    }

	/**
	 * Returns null for a missing id. The cast is unchecked, so a mismatched class shows up as a
	 * ClassCastException where the caller uses the result.
	 */
	@SuppressWarnings("unchecked")
	protected <T extends View> T findViewById(Class<T> clazz, int id) {
		View view = findViewById(id);
		if (view == null) {
			return null;
		}
		return (T) view;
	}

}

/*
 * Static wrapper over one private SharedPreferences file, plus three shared process maps and two
 * "keep" values, cooler temperature and boost promotion. Each keep value is held both in memory
 * and in preferences, and is reset 30 minutes after it is set. Every setter commits synchronously.
 * For the keep values, 0 in memory means nothing is cached, so the getter rereads preferences.
 */
package antivirus2018.booster.cleaner.manager;

import android.content.Context;
import android.content.SharedPreferences;

import antivirus2018.booster.cleaner.app.ApplicationEx;
import antivirus2018.booster.cleaner.model.pojo.ConfigItem;
import antivirus2018.booster.cleaner.task.TaskScheduler;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class SettingsStore {
	
	public static final String LAST_BOOST_MEMORY = "last_boost_memory";
	
	public static final String LAST_COOLER_TEMP = "last_cooler_temp";
	public static final String LAST_COOLER_TIME = "last_cooler_time";
	public static final String LAST_JUNK_CLEAN = "last_junk_clean";
	public static final String LAST_HALF_JUNK_CLEAN = "last_half_junk_clean";
	
	/**
	 * Public shared maps whose contents are managed by other classes. ConcurrentHashMap rejects
	 * null keys and values.
	 */
	public static ConcurrentHashMap<String, ConfigItem> runningProcessMap = new ConcurrentHashMap<String, ConfigItem>();
	public static ConcurrentHashMap<String, ConfigItem> cachedProcessMap = new ConcurrentHashMap<String, ConfigItem>();
	public static ConcurrentHashMap<String, ConfigItem> selectedProcessMap = new ConcurrentHashMap<String, ConfigItem>();
	/**
	 * Created when the class is first used, so ApplicationEx.getInstance() must already return the
	 * application by then.
	 */
	private static SharedPreferences preferences = ApplicationEx.getInstance().getSharedPreferences("com.mobilesecurity.antivirus_preferences", Context.MODE_PRIVATE);
	
	public static boolean initialized = false;
	
	public static void setBoolean(String key, boolean value) {
		// commit() writes to disk before returning, so every setter blocks its calling thread for
		// the write.
		preferences.edit().putBoolean(key, value).commit();
	}
	
	public static void setInt(String key, int value) {
		preferences.edit().putInt(key, value).commit();
	}
	
	/**
	 * The value is unboxed, so it must not be null.
	 */
	public static void setLong(String key, Long value) {
		preferences.edit().putLong(key, value).commit();
	}
	
	public static void setString(String key, String value) {
		preferences.edit().putString(key, value).commit();
	}
	
	public static boolean getBoolean(String key, boolean defVal) {
		return preferences.getBoolean(key, defVal);
	}
	
	public static int getInt(String key, int defVal) {
		return preferences.getInt(key, defVal);
	}
	
	public static long getLong(String key, long defVal) {
		return preferences.getLong(key, defVal);
	}
	
	public static String getString(String key, String defVal) {
		return preferences.getString(key, defVal);
	}
	
	/**
	 * A value of 0 means nothing is held. The sets counter numbers each call to
	 * setKeepTemperature. Example: a set at 10:00 gets 1 and a set at 10:10 gets 2. The 10:30
	 * timer sees 2, not 1, and returns; the 10:40 timer zeroes the value.
	 */
	private static AtomicInteger keepTemperature = new AtomicInteger(0);
	private static AtomicInteger keepTemperatureSets = new AtomicInteger(0);
	
	public static void setKeepTemperature(int temp) {
		setInt(LAST_COOLER_TEMP, temp);
		keepTemperature.set(temp);
		final int set = keepTemperatureSets.incrementAndGet();
		// Each call schedules its own reset, and only the latest call's reset zeroes the value, so
		// an earlier call's timer cannot zero a value set later.
		TaskScheduler.schedule(1800000L, new Runnable() {
			
			@Override
			public void run() {
				if (keepTemperatureSets.get() != set) {
					return;
				}
				keepTemperature.set(0);
				setInt(LAST_COOLER_TEMP, 0);
			}
		});
	}
	
	/**
	 * On a 0 in memory, the stored temperature is first cleared when LAST_COOLER_TIME is more than
	 * 1800000 ms old. With no stored time the default 0 is always that old. Example: a time stored
	 * 40 minutes ago gives 2,400,000 > 1,800,000, so 0 is stored and returned. A real 0 cannot be
	 * told from "not loaded", so every such call rereads preferences.
	 */
	public static int getKeepTemperature() {
		if (keepTemperature.get() == 0) {
			if (System.currentTimeMillis() - 
					getLong(LAST_COOLER_TIME, 0l) > 1800000L) {
				setInt(LAST_COOLER_TEMP, 0);
			}
			keepTemperature.set(getInt(LAST_COOLER_TEMP, 0));
		}
		
		return keepTemperature.get();
	}
	
	/**
	 * Same layout as keepTemperature and keepTemperatureSets: 0 means nothing held, and the
	 * counter lets only the latest call's timer reset.
	 */
	private static AtomicInteger keepBoostPromotion = new AtomicInteger(0);
	private static AtomicInteger keepBoostPromotionSets = new AtomicInteger(0);
	
	public static void setKeepBoostPromotion(int promotion) {
		setInt(LAST_BOOST_MEMORY, promotion);
		keepBoostPromotion.set(promotion);
		final int set = keepBoostPromotionSets.incrementAndGet();
		// Same 30-minute reset by the latest call only, but the getter has no age check, so a
		// stored value survives restarts until a scheduled reset runs.
		TaskScheduler.schedule(1800000L, new Runnable() {
			
			@Override
			public void run() {
				if (keepBoostPromotionSets.get() != set) {
					return;
				}
				keepBoostPromotion.set(0);
				setInt(LAST_BOOST_MEMORY, 0);
			}
		});
	}
	
	/**
	 * As with temperature, a held 0 makes each call reread the stored value.
	 */
	public static int getKeepBoostPromotion() {
		if (keepBoostPromotion.get() == 0) {
			keepBoostPromotion.set(getInt(LAST_BOOST_MEMORY, 0));
		}
		
		return keepBoostPromotion.get();
	}

}

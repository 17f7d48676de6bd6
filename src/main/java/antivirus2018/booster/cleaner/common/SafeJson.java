package antivirus2018.booster.cleaner.common;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Reads a typed value from a JSONObject and returns the caller's default instead of throwing. This
 * applies when the key is missing, the value has the wrong type, or the object itself is null.
 */
public class SafeJson {

    public static int getInt(JSONObject json, String key, int defVal) {
        int ret = defVal;
        try {
            // org.json's getInt also converts numeric strings and truncates decimals, so "7" and
            // 7.9 both give 7.
            ret = json.getInt(key);
        }catch (Exception ignored) {
        }catch (Throwable ignored) {
        }
        return ret;
    }

    public static JSONObject getJSONObject(JSONObject json, String key, JSONObject defVal) {
        JSONObject ret = defVal;
        try {
            ret = json.getJSONObject(key);
        }catch (Exception ignored) {
        }catch (Throwable ignored) {
        }
        return ret;
    }

    public static JSONArray getJSONArray(JSONObject json, String key, JSONArray defVal) {
        JSONArray ret = defVal;
        try {
            ret = json.getJSONArray(key);
        }catch (Exception ignored) {
        }catch (Throwable ignored) {
        }
        return ret;
    }

}

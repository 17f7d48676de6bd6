// Replacement for the update-checker library: the newest version the server names, with the text to
// show and where to get it (the store page when isGooglePlay).
package com.appupdate.checker.model;

import org.json.JSONObject;

public class UpdateInfo {
    private final int versionCode;
    private final String title;
    private final String description;
    private final String url;
    private final boolean googlePlay;

    public UpdateInfo(int versionCode, String title, String description, String url, boolean googlePlay) {
        this.versionCode = versionCode;
        this.title = title;
        this.description = description;
        this.url = url;
        this.googlePlay = googlePlay;
    }

    /**
     * Reads the server's answer: version_code, title, description, google_play, url.
     * A store release without a url gets the market page of packageName.
     */
    public static UpdateInfo fromJson(JSONObject json, String packageName) {
        boolean googlePlay = json.optBoolean("google_play", true);
        String url = json.optString("url", "");
        if (url.isEmpty() && googlePlay) {
            url = "market://details?id=" + packageName;
        }
        return new UpdateInfo(json.optInt("version_code", 0), json.isNull("title") ? null : json.optString("title"),
                json.isNull("description") ? null : json.optString("description"), url, googlePlay);
    }

    public int getVersionCode() {
        return versionCode;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public String getUrl() {
        return url;
    }

    public boolean isGooglePlay() {
        return googlePlay;
    }
}

// Replacement for the virus scan engine library: an app with the verdict found for its MD5 in the
// local cache or the cloud. The score is the cloud's (8 and up virus, 7 malware); -1 means no verdict.
package com.c.a.b;

import org.json.JSONArray;
import org.json.JSONObject;

public class PkgVerdict extends PkgInfo {
    private final int score;
    private final String virusNameInCloud;
    private final String category;
    private final String[] summary;
    private final LegitState legitState;

    public PkgVerdict(PkgInfo app, int score, String virusNameInCloud, String category, String[] summary, LegitState legitState) {
        super(app.getPackageName(), app.getApkPath(), app.getMd5());
        this.score = score;
        this.virusNameInCloud = virusNameInCloud;
        this.category = category;
        this.summary = summary;
        this.legitState = legitState;
    }

    /** An app without a verdict. */
    public PkgVerdict(PkgInfo app) {
        this(app, -1, "", "", new String[0], LegitState.UNKNOWN);
    }

    /** Reads a verdict as the cloud writes it: score, virus_name, category, summary[], legit_state. */
    public static PkgVerdict fromJson(PkgInfo app, JSONObject verdict) {
        JSONArray lines = verdict.optJSONArray("summary");
        String[] summary = new String[lines == null ? 0 : lines.length()];
        for (int i = 0; i < summary.length; i++) {
            summary[i] = lines.optString(i);
        }
        return new PkgVerdict(app, verdict.optInt("score", -1), verdict.optString("virus_name", ""),
                verdict.optString("category", ""), summary, LegitState.parse(verdict.optString("legit_state", "")));
    }

    public JSONObject toJson() throws org.json.JSONException {
        JSONArray lines = new JSONArray();
        for (String line : summary) {
            lines.put(line);
        }
        return new JSONObject().put("score", score).put("virus_name", virusNameInCloud)
                .put("category", category).put("summary", lines).put("legit_state", legitState.name());
    }

    public int getScore() {
        return score;
    }

    public String getVirusNameInCloud() {
        return virusNameInCloud;
    }

    public String getCategory() {
        return category;
    }

    public String[] getSummary() {
        return summary;
    }

    public LegitState getLegitState() {
        return legitState;
    }
}

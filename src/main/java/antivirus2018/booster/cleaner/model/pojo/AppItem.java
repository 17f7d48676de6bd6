package antivirus2018.booster.cleaner.model.pojo;

import android.graphics.drawable.Drawable;

/**
 * Unlike its siblings, this is not Serializable, so it cannot be put into Intent extras as is.
 */
public class AppItem {
    public String appName;
    public String packageName;
    public Drawable icon;
    public int category;
    public long installTime;
    public int versionCode;

}

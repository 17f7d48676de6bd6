/*
 * Serializable record carrying a named value with a timestamp; new instances start enabled.
 */
package antivirus2018.booster.cleaner.model.pojo;

import java.io.Serializable;

public class ConfigItem implements Serializable {
    public String name;
    public int value;
    public long time;
    public boolean enabled = true;
}

package antivirus2018.booster.cleaner.manager;

import antivirus2018.booster.cleaner.model.pojo.ConfigItem;

import java.util.Set;

/**
 * The apps found draining the battery and not yet stopped by a battery save: the battery-save
 * page fills this set (CleanListManager.pendingCleanSet) and the toolbar reads it.
 */
public class BatterySaverManager {
    public static final Set<ConfigItem> drainApps = CleanListManager.pendingCleanSet;
}

package antivirus2018.booster.cleaner.model.event;

import com.b.a.a.AppUpdater;

/**
 * Wraps one AppUpdater set at construction, readable only through getManager and with no setter.
 */
public class ManagerHolder {
  private AppUpdater manager;

  public ManagerHolder(AppUpdater manager) {
    this.manager = manager;
  }

  public AppUpdater getManager() {
    return manager;
  }
}

package antivirus2018.booster.cleaner.model.event;

import com.b.a.a.c_2;

/**
 * Wraps one manager reference given at construction; nothing replaces it later.
 */
public class ManagerHolder {
  private c_2 manager;

  public ManagerHolder(c_2 manager) {
    this.manager = manager;
  }

  public c_2 getManager() {
    return manager;
  }
}

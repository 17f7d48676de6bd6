package antivirus2018.booster.cleaner.model.event;

/**
 * Records the time at which it was created.
 */
public class StartTime {

  public long startTime;

  /**
   * Wall-clock milliseconds, so a device clock change shifts this value.
   */
  public StartTime() {
    startTime = System.currentTimeMillis();
  }
}

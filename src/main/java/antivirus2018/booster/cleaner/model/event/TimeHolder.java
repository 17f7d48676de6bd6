/*
 * Wraps one long time value given at construction.
 */
package antivirus2018.booster.cleaner.model.event;

public class TimeHolder {
  public long time;
  public TimeHolder(long time) {
    this.time = time;
  }
}

/*
 * Wraps one TrafficSnapshot in a public field set by the constructor.
 */
package antivirus2018.booster.cleaner.model.event;

import antivirus2018.booster.cleaner.model.pojo.TrafficSnapshot;

public class ProcessHolder {
  public TrafficSnapshot stats;

  public ProcessHolder(TrafficSnapshot stats) {
    this.stats = stats;
  }
}

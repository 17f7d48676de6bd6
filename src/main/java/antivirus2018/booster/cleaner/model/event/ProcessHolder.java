package antivirus2018.booster.cleaner.model.event;

import antivirus2018.booster.cleaner.model.pojo.TrafficStats2;

/**
 * Wraps one stats object as given; it is not copied.
 */
public class ProcessHolder {
  public TrafficStats2 process;

  public ProcessHolder(TrafficStats2 process) {
    this.process = process;
  }
}

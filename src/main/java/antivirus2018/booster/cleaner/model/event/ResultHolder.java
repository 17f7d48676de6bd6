/*
 * Wraps one RealTimeStatsData result in a public, mutable field.
 */
package antivirus2018.booster.cleaner.model.event;

import com.batterystats.model.RealTimeStatsData;

public class ResultHolder {
  public RealTimeStatsData result;

  public ResultHolder(RealTimeStatsData result) {
    this.result = result;
  }

}

/*
 * Holds a battery reading whose percent, charging flag and status come from the constructor.
 * Voltage and scale stay 0 until their setters run, and each setter returns this so calls can be
 * chained.
 */
package antivirus2018.booster.cleaner.model.event;

public class BatteryInfo {
  public int percent;
  public boolean charging = false;

  public int status = -1;

  public int voltage;

  public int scale;



  public BatteryInfo(int percent, boolean charging, int status) {
    this.percent = percent;
    this.charging = charging;
    this.status = status;
  }

  public BatteryInfo setVoltage(int voltage) {
    this.voltage = voltage;
    return this;
  }

  public int batteryPercent() {
    return percent;
  }

  public BatteryInfo setScale(int scale) {
    this.scale = scale;
    return this;
  }
}

/*
 * A single public string field, null until assigned.
 */
package antivirus2018.booster.cleaner.model.event;

public class StringHolder {
  public String value;
}

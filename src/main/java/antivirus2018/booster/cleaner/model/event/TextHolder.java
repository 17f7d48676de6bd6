/*
 * A single public text field, null until assigned.
 */
package antivirus2018.booster.cleaner.model.event;

public class TextHolder {
  public String text;
}

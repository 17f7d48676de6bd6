/*
 * Holds a long-press flag that is false by default; the setter returns this for chaining.
 */
package antivirus2018.booster.cleaner.model.event;

public class LongPressFlag {
  public LongPressFlag setLongPress(boolean longPress) {
    this.longPress = longPress;
    return this;
  }

  public boolean longPress = false;
}

/*
 * Holds a new SelectableItem built from the given one by its copy constructor.
 */
package antivirus2018.booster.cleaner.model.event;

import antivirus2018.booster.cleaner.model.pojo.SelectableItem;

public class EntryHolder {
  public SelectableItem entry;

  public EntryHolder(SelectableItem entry) {
    this.entry = new SelectableItem(entry);
  }
}

/*
 * Groups selectable app items and sums their download and upload speeds once, at construction.
 * Null or empty input gives an empty list with both totals at 0.
 */
package antivirus2018.booster.cleaner.model.event;

import antivirus2018.booster.cleaner.model.pojo.SelectableItem;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

public class AppGroup {
  public ArrayList<SelectableItem> apps;

  public long totalDownSpeed;

  public long totalUpSpeed;

  public AppGroup(ArrayList<SelectableItem> apps) {
    this.apps = new ArrayList<SelectableItem>();
    if (apps != null && !apps.isEmpty()) {
      // Collections.copy needs a destination at least as long as the source, so a null-filled list
      // of the same size is built first. The items themselves are shared with the caller, not
      // cloned.
      ArrayList<SelectableItem> copy = new ArrayList<SelectableItem>(Arrays.asList(new SelectableItem[apps.size()]));
      Collections.copy(copy, apps);
      this.apps = copy;

    }

    totalDownSpeed = totalUpSpeed = 0;
    for (SelectableItem item : this.apps) {
      totalDownSpeed += item.downSpeed;
      totalUpSpeed += item.upSpeed;
    }
  }
}

package antivirus2018.booster.cleaner.model.event;

import java.util.ArrayList;
import java.util.List;

public class ItemGroup {
  /**
   * Holds the first constructor argument as given; no range is checked.
   */
  public int level;
  public List<com.c.a.b.PkgInfo> items = new ArrayList<>();

  public com.c.a.a.CloudScanEngine header;

  public ItemGroup(int i, List<com.c.a.b.PkgInfo> items, com.c.a.a.CloudScanEngine header) {
    level = i;
    this.items = items;
    this.header = header;
  }
}

/*
 * Pairs a scan type and a CloudScanEngine with a PkgInfo list. The constructor stores the caller's
 * list itself, even null, in place of the default empty list.
 */
package antivirus2018.booster.cleaner.model.event;

import java.util.ArrayList;
import java.util.List;

public class ItemGroup {
  public int scanType;
  public List<com.c.a.b.PkgInfo> items = new ArrayList<>();

  public com.c.a.a.CloudScanEngine scanner;

  public ItemGroup(int scanType, List<com.c.a.b.PkgInfo> items, com.c.a.a.CloudScanEngine scanner) {
    this.scanType = scanType;
    this.items = items;
    this.scanner = scanner;
  }
}

/*
 * Describes one network entry: a connect-type label, a title, a network type number and its
 * Android NetworkInfo. All four are set by the constructor and exposed through getters only. The
 * fields are package-private, so same-package code can still change them.
 */
package antivirus2018.booster.cleaner.model.event;

import android.net.NetworkInfo;

public class NetworkItem {
  String title;

  NetworkInfo info;

  int networkType;

  String connectType;

  public NetworkItem(String connectType, String title, int networkType, NetworkInfo info) {
    this.connectType = connectType;
    this.title = title;
    this.networkType = networkType;
    this.info = info;
  }

  public String getNetworkConnectType() {
    return connectType;
  }

  public NetworkInfo getInfo() {
    return info;
  }

  public int getNetworkType() {
    return networkType;
  }

  public String getTitle() {
    return title;
  }
}

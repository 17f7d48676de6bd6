/*
 * ActiveAndroid row in the checked_wifi table recording a network's required BSSID and SSID.
 */
package antivirus2018.booster.cleaner.model.pojo;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

/**
 * 已经检测过的WIFI信息
 *
 */
@Table(name = "checked_wifi")
public class WifiInfo extends Model {

    @Column(name = "bssid", notNull = true)
    public String bssid;

    @Column(name = "ssid", notNull = true)
    public String ssid;
}

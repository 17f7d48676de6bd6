package antivirus2018.booster.cleaner.model.pojo;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

/**
 * App Malware hash code that has been uploaded
 */

@Table(name = "riskapp_hashcode_uplaoded")
public class RiskAppHashUploaded extends Model {
    /**
     * appHashcode is a NOT NULL column, so a row cannot be saved without it.
     */
    @Column(name = "appHashcode", notNull = true)
    public String appHashcode;
}

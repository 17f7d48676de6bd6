/*
 * ActiveAndroid row in the illegal_access table that pairs a required package name with a
 * timestamp; it is saved and queried through the inherited Model methods.
 */
package antivirus2018.booster.cleaner.model.pojo;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

/**
 * 非法访问信息
 *
 */
@Table(name = "illegal_access")
public class IllegalAccessInfo extends Model {

    @Column(name = "packageName", notNull = true)
    public String packageName;

    @Column(name = "timeStamp")
    public long timeStamp;
}

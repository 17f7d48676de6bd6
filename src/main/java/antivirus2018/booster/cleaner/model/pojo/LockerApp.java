/*
 * ActiveAndroid row in the app_locker table holding one required package name; the Model base
 * class supplies the id and saving.
 */
package antivirus2018.booster.cleaner.model.pojo;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

/**
 * 应用锁应用信息
 *
 */
@Table(name = "app_locker")
public class LockerApp extends Model {

    @Column(name = "packageName", notNull = true)
    public String packageName;
}

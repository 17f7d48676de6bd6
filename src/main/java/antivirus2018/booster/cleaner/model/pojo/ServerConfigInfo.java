/*
 * ActiveAndroid row in the update_data table, with its id column named _id, storing required JSON
 * text under a key that defaults to primary_key.
 */
package antivirus2018.booster.cleaner.model.pojo;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

@Table(id = "_id", name = "update_data")
public class ServerConfigInfo extends Model {

    @Column(name = "primaryKey", notNull = true)
    public String primaryKey = "primary_key";

    @Column(name = "dataJson", notNull = true)
    public String dataJson;
}

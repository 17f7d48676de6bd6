/*
 * Serializable selectable entry holding a name with download and upload speeds. The main
 * constructor starts it unselected, while the copy constructor carries over all four values
 * including the selection.
 */
package antivirus2018.booster.cleaner.model.pojo;

import java.io.Serializable;

public class SelectableItem implements Serializable {
    public String name;
    public long downSpeed;
    public long upSpeed;
    public boolean selected;

    public SelectableItem(String name, long downSpeed, long upSpeed) {
        this.name = name;
        this.downSpeed = downSpeed;
        this.upSpeed = upSpeed;
        this.selected = false;
    }

    public SelectableItem(SelectableItem that) {
        this.name = that.name;
        this.downSpeed = that.downSpeed;
        this.upSpeed = that.upSpeed;
        this.selected = that.selected;
    }

}

package antivirus2018.booster.cleaner.model.pojo;

import java.io.Serializable;

public class SelectableItem implements Serializable {
    public String name;
    public long startTime;
    public long size;
    public boolean selected;

    public SelectableItem(String name, long startTime, long size) {
        this.name = name;
        this.startTime = startTime;
        this.size = size;
        this.selected = false;
    }

    /**
     * The copy keeps the selected flag, while the other constructor always starts unselected. name
     * is shared, not duplicated.
     */
    public SelectableItem(SelectableItem that) {
        this.name = that.name;
        this.startTime = that.startTime;
        this.size = that.size;
        this.selected = that.selected;
    }

}

/*
 * Serializable result entry for one scan check. hasProblem is the inverse of safe, and because
 * safe starts true, a fresh item reports no problem until a check clears it.
 */
package antivirus2018.booster.cleaner.model.pojo;

import antivirus2018.booster.cleaner.action.ScanAction.ActionType;

import java.io.Serializable;

public class ScanItem implements Serializable {
    public String name;
    public boolean safe = true;
    public int level;
    public long timestamp;
    public ActionType type;
    public Object extra;

    public boolean hasProblem() {
        return !this.safe;
    }
}

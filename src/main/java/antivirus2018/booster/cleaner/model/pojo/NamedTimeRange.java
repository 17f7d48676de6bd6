package antivirus2018.booster.cleaner.model.pojo;

/**
 * Holds a named span between two timestamps; the constructor does not enforce any ordering.
 */
public class NamedTimeRange {
    public String name;
    public long startTime;
    public long endTime;

    public NamedTimeRange(String name, long startTime, long endTime) {
        this.name = name;
        this.startTime = startTime;
        this.endTime = endTime;
    }
}

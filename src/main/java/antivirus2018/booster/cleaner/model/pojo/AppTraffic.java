package antivirus2018.booster.cleaner.model.pojo;

/**
 * An app (by package name) and the bytes it has received and sent so far.
 */
public class AppTraffic {
    public String name;
    public long rxBytes;
    public long txBytes;

    public AppTraffic(String name, long rxBytes, long txBytes) {
        this.name = name;
        this.rxBytes = rxBytes;
        this.txBytes = txBytes;
    }
}

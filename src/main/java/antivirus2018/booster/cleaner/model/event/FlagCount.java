package antivirus2018.booster.cleaner.model.event;

/**
 * A plain mutable pair of an on/off state and a count; nothing limits either value.
 */
public class FlagCount {
	public boolean enabled;
	public int count;

	public FlagCount(boolean enabled, int count) {
		this.enabled = enabled;
		this.count = count;
	}
}

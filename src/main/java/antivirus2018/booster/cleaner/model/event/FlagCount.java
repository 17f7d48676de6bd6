package antivirus2018.booster.cleaner.model.event;

/**
 * A plain mutable pair of an on/off state and a feature id; nothing limits either value.
 */
public class FlagCount {
	public boolean enabled;
	public int featureId;

	public FlagCount(boolean enabled, int featureId) {
		this.enabled = enabled;
		this.featureId = featureId;
	}
}

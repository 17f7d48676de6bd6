/*
 * Empty class whose constructor does nothing.
 */
package antivirus2018.booster.cleaner.model.event;

public class ScreenOnEvent {

	public ScreenOnEvent() {

	}
}

/*
 * Empty marker, posted on EventBus after a locked app is saved.
 */
package antivirus2018.booster.cleaner.model.event;

public class LockListChangedEvent {
}

/*
 * Empty marker, posted on EventBus after an illegal-access row is saved.
 */
package antivirus2018.booster.cleaner.model.event;

public class IllegalAccessChangedEvent {
}

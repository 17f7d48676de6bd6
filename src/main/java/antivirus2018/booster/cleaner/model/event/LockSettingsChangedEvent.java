/*
 * Empty class; its type is its whole content.
 */
package antivirus2018.booster.cleaner.model.event;

public class LockSettingsChangedEvent {
}

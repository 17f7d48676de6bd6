/*
 * Empty marker class that carries no data beyond its type.
 */
package antivirus2018.booster.cleaner.model.event;

public class AppLockerChangedEvent {
}

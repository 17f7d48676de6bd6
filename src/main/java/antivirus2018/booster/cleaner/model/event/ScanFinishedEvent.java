/*
 * Empty class that carries only its type.
 */
package antivirus2018.booster.cleaner.model.event;

public class ScanFinishedEvent {
}

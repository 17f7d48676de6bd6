/*
 * Holds no data, and its empty constructor sets nothing.
 */
package antivirus2018.booster.cleaner.model.event;

public class EventMessage {

  public EventMessage() {
  }
}

/*
 * Holds one State value. The FAIL default is always overwritten by the constructor argument, even
 * if that argument is null.
 */
package antivirus2018.booster.cleaner.model.event;

public class StateHolder {
  public static enum State {
    SUCCCESS, FAIL, HANGON, UNCONNECTED
  }

  public StateHolder(State state) {
    this.state = state;
  }

  public State state = State.FAIL;

}

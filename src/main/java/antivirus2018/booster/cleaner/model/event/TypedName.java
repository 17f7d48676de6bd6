/*
 * Pairs a name with a Type category; both are public and set by the constructor.
 */
package antivirus2018.booster.cleaner.model.event;

public class TypedName {
  public enum Type {
    IMPORTANT, SYS, OTHERS, NOTDECISION
  }

  public String name;

  public Type type;

  public TypedName(String name, Type type) {
    this.name = name;
    this.type = type;
  }
}

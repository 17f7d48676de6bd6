package antivirus2018.booster.cleaner.model.event;

import com.a.g.c_2;

/**
 * Wraps one result reference in a public, reassignable field.
 */
public class ResultHolder {
  public c_2 result;

  public ResultHolder(c_2 result) {
    this.result = result;
  }

}

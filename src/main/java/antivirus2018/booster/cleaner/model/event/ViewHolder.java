/*
 * Wraps one Android View in a public field set at construction.
 */
package antivirus2018.booster.cleaner.model.event;

import android.view.View;

public class ViewHolder {
  public View view;

  public ViewHolder(View view) {
    this.view = view;
  }
}

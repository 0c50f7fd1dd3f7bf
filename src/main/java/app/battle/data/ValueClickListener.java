/*
 * A click handler that saves an EditText's trimmed text as a MainActivity setting: type 0 stores
 * it under "alias", and any other type under "color".
 */
package app.battle.data;

import android.view.View;
import android.widget.EditText;

import se.lorrara.thebattle.MainActivity;

public final class ValueClickListener implements View.OnClickListener {
  public final int type;
  public final MainActivity activity;
  public final EditText input;

  public ValueClickListener(MainActivity activity, EditText input, int type) {
    this.type = type;
    this.activity = activity;
    this.input = input;
  }

  @Override public void onClick(View view) {
    MainActivity activity = this.activity;
    EditText input = this.input;
    switch (type) {
      case 0: {
        // Because of the trim, whitespace-only input is saved as an empty string.
        activity.saveSetting("alias", input.getText().toString().trim());
        break;
      }
      default: { activity.saveSetting("color", input.getText().toString().trim());
        break; }
    }
  }
}

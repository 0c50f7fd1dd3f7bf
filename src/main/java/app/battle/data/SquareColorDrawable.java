/*
 * A color drawable with color 0 that reports the same fixed size as both its intrinsic width and
 * its intrinsic height.
 */
package app.battle.data;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;

public final class SquareColorDrawable extends ColorDrawable {
  public final int size;

  public SquareColorDrawable(int size) { super(Color.TRANSPARENT); this.size = size; }
  @Override public int getIntrinsicWidth() { return size; }
  @Override public int getIntrinsicHeight() { return size; }
}

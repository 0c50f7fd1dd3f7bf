/*
 * Value class holding the two strings and the extras that ParcelCreator read from a parcel.
 */
package app.parcel;

import android.os.Bundle;

public final class NamedBundleParcel {
  public final String first;
  public final String second;
  public final Bundle extras;

  public NamedBundleParcel(String first, String second, Bundle extras) {
    this.first = first;
    this.second = second;
    this.extras = extras;
  }
}

/*
 * Value class holding what ParcelCreator read from a parcel.
 */
package app.parcel;

import android.os.Bundle;

public final class BundleParcel {
  public final Bundle bundle;

  public BundleParcel(Bundle bundle) { this.bundle = bundle; }
}

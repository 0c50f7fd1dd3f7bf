/*
 * Value class holding what ParcelCreator read from a parcel.
 */
package app.parcel;

import android.app.PendingIntent;

public final class PendingIntentParcel {
  public final PendingIntent pendingIntent;

  public PendingIntentParcel(PendingIntent pendingIntent) { this.pendingIntent = pendingIntent; }
}

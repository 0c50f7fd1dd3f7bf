/*
 * Value class holding what ParcelCreator read from a parcel.
 */
package app.parcel;

import android.app.PendingIntent;

public final class ActivityIntentParcel {
  public final PendingIntent pendingIntent;

  public ActivityIntentParcel(PendingIntent pendingIntent) { this.pendingIntent = pendingIntent; }
}

/*
 * Callback contract whose four methods each deliver a Status together with a typed result object
 * for one kind of request.
 */
package app.callback;

import android.os.IInterface;

import com.google.android.gms.common.api.Status;

import app.parcel.EmptyParcelU;
import app.parcel.PendingIntentParcel;
import app.parcel.RunListResult;
import app.parcel.TrackResult;

public interface StatusCallback extends IInterface {
    void onSessionResult(Status status, RunListResult runListResult);

    void onRouteResult(Status status, EmptyParcelU result);

    void onSummaryResult(Status status, PendingIntentParcel result);

    void onPointsResult(Status status, TrackResult result);
}

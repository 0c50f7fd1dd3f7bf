/*
 * An immutable recorded run with its id, start and stop timestamps as strings, GPS track and
 * totals, which can be written back to JSON.
 */
package app.battle.data;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class RunSession {
  public final String id;
  public final String startedAt;
  public final String stoppedAt;
  public final ArrayList<GeoPoint> points;
  public final double distanceMeters;
  public final int durationSeconds;

  public RunSession(String id, String startedAt, String stoppedAt, ArrayList<GeoPoint> points, double distanceMeters, int durationSeconds) {
    this.id = id;
    this.startedAt = startedAt;
    this.stoppedAt = stoppedAt;
    this.points = points;
    this.distanceMeters = distanceMeters;
    this.durationSeconds = durationSeconds;
  }

  /**
   * The points list is the constructor's own reference, so later changes to it appear here; each
   * point goes through GeoPoint.toJson, and put throws JSONException if distanceMeters is NaN or
   * infinite.
   */
  public JSONObject toJson() throws JSONException {
    JSONArray points = new JSONArray();
    for (GeoPoint point : this.points) points.put(point.toJson());
    return new JSONObject()
        .put("id", id)
        .put("startedAt", startedAt)
        .put("stoppedAt", stoppedAt)
        .put("points", points)
        .put("distanceMeters", distanceMeters)
        .put("durationSeconds", durationSeconds);
  }
}

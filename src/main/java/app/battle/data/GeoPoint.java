/*
 * A single location sample with round-trip JSON conversion, in which NaN heading or speed means
 * the value is absent.
 */
package app.battle.data;

import org.json.JSONException;
import org.json.JSONObject;

public final class GeoPoint {
  public final double latitude;
  public final double longitude;
  public final double accuracy;
  public final double altitude;
  public final double heading;
  public final double speed;
  public final double timestamp;

  public GeoPoint(double latitude, double longitude, double accuracy, double altitude, double heading, double speed, double timestamp) {
    this.latitude = latitude;
    this.longitude = longitude;
    this.accuracy = accuracy;
    this.altitude = altitude;
    this.heading = heading;
    this.speed = speed;
    this.timestamp = timestamp;
  }

  /**
   * Missing heading or speed become NaN explicitly, and the other missing fields become NaN
   * through optDouble's default.
   */
  public static GeoPoint fromJson(JSONObject object) {
    return new GeoPoint(
        object.optDouble("latitude"),
        object.optDouble("longitude"),
        object.optDouble("accuracy"),
        object.optDouble("altitude"),
        object.optDouble("heading", Double.NaN),
        object.optDouble("speed", Double.NaN),
        object.optDouble("timestamp"));
  }

  /**
   * NaN heading and speed are left out, and fromJson maps their absence back to NaN; the other
   * fields are always written, so a NaN in one of them makes put throw JSONException.
   */
  public JSONObject toJson() throws JSONException {
    JSONObject object = new JSONObject()
        .put("latitude", latitude)
        .put("longitude", longitude)
        .put("accuracy", accuracy)
        .put("altitude", altitude)
        .put("timestamp", timestamp);
    if (!Double.isNaN(heading)) object.put("heading", heading);
    if (!Double.isNaN(speed)) object.put("speed", speed);
    return object;
  }
}

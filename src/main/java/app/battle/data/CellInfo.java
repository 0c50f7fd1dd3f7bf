/*
 * Map cell parsed from JSON, with its owner's details and a latitude/longitude bounding box.
 */
package app.battle.data;

import org.json.JSONObject;

public final class CellInfo {
  public final String cellId;
  public final String ownerUserId;
  public final String ownerName;
  public final String ownerColor;
  public final String ownerActivityType;
  public final double minLat;
  public final double maxLat;
  public final double minLng;
  public final double maxLng;

  public CellInfo(JSONObject object) {
    this.cellId = object.optString("cellId");
    this.ownerUserId = object.optString("ownerUserId");
    this.ownerName = object.optString("ownerName", "Spelare");
    this.ownerColor = object.optString("ownerColor", "#7C3AED");
    // The default depends on the owner: an absent or empty ownerUserId gives "all", otherwise
    // "running".
    this.ownerActivityType = object.optString("ownerActivityType", ownerUserId.isEmpty() ? "all" : "running");
    // optDouble gives NaN for missing or non-numeric bounds, so callers must check with
    // Double.isNaN.
    this.minLat = object.optDouble("minLat");
    this.maxLat = object.optDouble("maxLat");
    this.minLng = object.optDouble("minLng");
    this.maxLng = object.optDouble("maxLng");
  }
}

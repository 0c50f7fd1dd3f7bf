/*
 * Parses one owner's standing from JSON and keeps the name, claimed cell count and owned area; a
 * missing count gives 0 and a missing area gives NaN.
 */
package app.battle.data;

import org.json.JSONObject;

public final class CellOwner {
  public final String ownerName;
  public final int claimedCells;
  public final double ownedAreaSqMeters;

  public CellOwner(JSONObject object) {
    object.optString("userId");
    this.ownerName = object.optString("ownerName", "Spelare");
    object.optString("ownerColor", "#F6C343");
    this.claimedCells = object.optInt("claimedCells");
    object.optString("activityType", "running");
    this.ownedAreaSqMeters = object.optDouble("ownedAreaSqMeters");
  }
}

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
    this.ownerName = object.optString("ownerName", "Spelare");
    this.claimedCells = object.optInt("claimedCells");
    this.ownedAreaSqMeters = object.optDouble("ownedAreaSqMeters");
  }
}

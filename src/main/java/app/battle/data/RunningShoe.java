/*
 * A shoe option parsed from JSON, where optString turns missing fields into empty strings.
 */
package app.battle.data;

import org.json.JSONObject;

public final class RunningShoe {
  public final String id;
  public final String brand;
  public final String model;

  public RunningShoe(JSONObject object) {
    id = object.optString("id");
    brand = object.optString("brand");
    model = object.optString("model");
  }

  /**
   * trim drops the joining space when a part is empty; for example, brand "" and model "X" give
   * "X".
   */
  public String displayName() { return (brand + " " + model).trim(); }
}

/*
 * Parses a battle response into a RunState overview, an alias, color and activity type with
 * defaults, and a list of running shoes.
 */
package app.battle.data;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import app.model.RunState;

public final class Battle {
  public final RunState overview;
  public final String alias;
  public final String color;
  public final String activityType;
  public final ArrayList<RunningShoe> runningShoes = new ArrayList<>();

  public Battle(JSONObject root) {
    JSONObject overviewJson = root.optJSONObject("overview");
    // A missing or non-object overview becomes an empty JSONObject, so RunState always receives a
    // non-null object.
    this.overview = new RunState(overviewJson == null ? new JSONObject() : root.optJSONObject("overview"));
    this.alias = root.optString("battleAlias");
    this.color = root.optString("battleColor", "#8c40d9");
    this.activityType = root.optString("battleActivityType", "running");
    JSONArray shoes = root.optJSONArray("runningShoes");
    // A missing array ends the loop at once through the null check, and elements that are not
    // objects are skipped.
    for (int i = 0; shoes != null && i < shoes.length(); i++) {
      JSONObject shoe = shoes.optJSONObject(i);
      if (shoe != null) runningShoes.add(new RunningShoe(shoe));
    }
  }
}

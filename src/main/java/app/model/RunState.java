/*
 * The battle overview: the leaderboard of cell owners, the owned cells and the run count.
 */
package app.model;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.battle.data.CellInfo;
import app.battle.data.CellOwner;
import app.battle.data.DispatchTask;
import app.battle.data.MultiComparator;

public final class RunState {
    /**
     * Owners by area, then cells, then name (MultiComparator mode 0).
     */
    public final ArrayList<CellOwner> leaderboard = new ArrayList<>();
    /**
     * Cells with readable bounds; the others cannot be drawn and are left out.
     */
    public final ArrayList<CellInfo> cells = new ArrayList<>();
    public final int areaCount;
    public final int runCount;

    @SuppressWarnings("unchecked")
    public RunState(JSONObject overview) {
        JSONArray owners = overview.optJSONArray("owners");
        for (int i = 0; owners != null && i < owners.length(); i++) {
            JSONObject owner = owners.optJSONObject(i);
            if (owner != null) leaderboard.add(new CellOwner(owner));
        }
        Collections.sort(leaderboard, new MultiComparator(0));
        JSONArray territory = overview.optJSONArray("cells");
        for (int i = 0; territory != null && i < territory.length(); i++) {
            JSONObject cell = territory.optJSONObject(i);
            if (cell == null) continue;
            CellInfo info = new CellInfo(cell);
            if (!Double.isNaN(info.minLat) && !Double.isNaN(info.maxLat)
                && !Double.isNaN(info.minLng) && !Double.isNaN(info.maxLng)) cells.add(info);
        }
        areaCount = cells.size();
        runCount = overview.optInt("runCount");
    }

    /**
     * The cells as the map page's setTerritories reads them.
     */
    public JSONArray territories() throws JSONException {
        JSONArray array = new JSONArray();
        for (CellInfo cell : cells) {
            array.put(new JSONObject()
                .put("cellId", cell.cellId)
                .put("ownerUserId", cell.ownerUserId)
                .put("ownerName", cell.ownerName)
                .put("ownerColor", cell.ownerColor)
                .put("ownerActivityType", cell.ownerActivityType)
                .put("minLat", cell.minLat)
                .put("maxLat", cell.maxLat)
                .put("minLng", cell.minLng)
                .put("maxLng", cell.maxLng));
        }
        return array;
    }

    /**
     * Font callback of CompatHolder.loadfont: the failure is reported on the main thread.
     */
    public void onFontLoadFailed() {
        new Handler(Looper.getMainLooper()).post(new DispatchTask(3, this));
    }
}

/*
 * Robolectric tests of previewing and saving a finished run from the Run tab. finishedRun writes a
 * run snapshot into the "thebattle.run" preferences as a finished tracking state. runTab then
 * launches signed in and opens the Run tab, and preview taps Preview and save and returns the
 * newest dialog. Shoes are added and removed directly through BattleApiClient. The tests check the
 * preview stats, the saved result, the refusals for unusable routes, and that the run stays on the
 * phone when a preview is cancelled or a save fails.
 */
package se.lorrara.thebattle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static se.lorrara.thebattle.TestSupport.*;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.TextView;

import app.battle.data.RunSession;
import app.battle.data.Session;
import app.net.BattleApiClient;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** Previewing and saving a finished run from the run tab. */
@RunWith(RobolectricTestRunner.class)
public class PreviewSaveTest {
    private static final double LAT = 59.3;
    private final double lng = 18.0;
    private final String name = "Runner";
    /**
     * Set by runTab; button and the assertions use it, so runTab or preview must run first in each
     * test.
     */
    private MainActivity a;

    @Test
    public void aClosedRouteIsPreviewedAndSavedWithTheChosenShoe() throws Exception {
        claim(account(newEmail(), "Rival"), squareRun(LAT, lng, 0.001, 600));
        Session runner = account(newEmail(), name);
        claim(runner, squareRun(LAT + 0.001, lng + 0.001, 0.001, 600));
        addShoe(runner);
        // The 0.002 preview square covers the rival's square and overlaps the runner's own one,
        // which gives 4 captured and 4 defended among its 16 areas.
        AlertDialog preview = preview(runner, squareRun(LAT, lng, 0.002, 600));
        find(preview.getWindow().getDecorView(),
            "Conquered area: 25306 m²\nAreas: 16\nCaptured from others: 4\nDefended: 4");
        // Index 1 is selected; the runner's only shoe was added before the preview.
        shoePicker(preview).setSelection(1);
        button(preview, DialogInterface.BUTTON_POSITIVE);

        AlertDialog result = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("🏁  Run saved!\n\n4 new areas\n4 defended\n25306 m² conquered area",
            shadowOf(result).getMessage().toString());
        // A successful save sends a "reset" command to the tracking service and clears the cached
        // profile.
        assertEquals("reset", shadowOf(a).getNextStartedService().getStringExtra("command"));
        assertNull(a.profile);
        button(result, DialogInterface.BUTTON_POSITIVE);
        // Closing the result dialog switches to the leaderboard, where the runner now holds 16
        // cells.
        assertEquals("leader", a.currentTab);
        find(a.root, name + "\n16 cells");
    }

    @Test
    public void aRouteThatEnclosesNothingOrHasTooFewPointsIsNotSent() throws Exception {
        Session runner = account(newEmail(), name);
        preview(runner, squareRun(LAT + 0.0003, lng + 0.0003, 0.0002, 600)); // between cell centres
        assertEquals("The route does not enclose an area that can be saved yet.", a.messageView.getText().toString());
        // After a refusal the preview button is enabled again, so the user can retry.
        assertTrue(a.previewButton.isEnabled());

        RunSession two = squareRun(LAT, lng, 0.002, 600);
        // Removing three points leaves too few GPS points; the Run tab warns about this even
        // before the preview is tapped.
        two.points.subList(2, 5).clear();
        runTab(runner, two);
        find(a.root, "The run needs at least three GPS points.");
        click(a, "Preview and save");
        assertEquals("The run lacks enough GPS data.", a.messageView.getText().toString());
        assertTrue(a.previewButton.isEnabled());
    }

    @Test
    public void aCancelledPreviewOrAFailedSaveKeepsTheRunOnThePhone() throws Exception {
        Session runner = account(newEmail(), name);
        String shoe = addShoe(runner);
        RunSession run = squareRun(LAT, lng, 0.002, 600);
        // Both the negative button and a back cancel must re-enable the preview button.
        button(preview(runner, run), DialogInterface.BUTTON_NEGATIVE);
        assertTrue(a.previewButton.isEnabled());
        click(a, "Preview and save");
        ShadowAlertDialog.getLatestAlertDialog().cancel();
        settle(a);
        assertTrue(a.previewButton.isEnabled());

        click(a, "Preview and save");
        AlertDialog preview = ShadowAlertDialog.getLatestAlertDialog();
        // The preview button stays disabled while a preview dialog is open.
        assertFalse(a.previewButton.isEnabled());
        shoePicker(preview).setSelection(1);
        // The chosen shoe is removed on the server after being selected, so the save fails with
        // the server's "Unknown running shoe" error.
        new BattleApiClient(2).postPlanAction(new JSONObject().put("action", "battle_remove_running_shoe")
            .put("runningShoeId", shoe), runner.accessToken);
        button(preview, DialogInterface.BUTTON_POSITIVE);
        assertEquals("The run could not be sent right now: Unknown running shoe.\nThe run remains on the phone.",
            a.messageView.getText().toString());
        assertTrue(a.previewButton.isEnabled());
        // On failure no service command is sent and the finished run can still be loaded with the
        // same id.
        assertNull(shadowOf(a).getNextStartedService());
        assertEquals(run.id, RunTrackingService.loadFinishedRun(a).id);
    }

    /** The run as the tracking service leaves it when finished, the app on the run tab, Preview tapped. */
    private AlertDialog preview(Session runner, RunSession run) throws Exception {
        runTab(runner, run);
        click(a, "Preview and save");
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private void runTab(Session runner, RunSession run) throws Exception {
        finishedRun(run);
        a = launchSignedIn(runner);
        click(a, "🏃\nRun");
    }

    private static void finishedRun(RunSession run) throws Exception {
        // The stop time is the fixed start plus the run's duration, so the elapsed time and the
        // timestamps agree.
        JSONObject snapshot = run.toJson().put("status", "finished").put("startedAtMs", 1_700_000_000_000L)
            .put("stoppedAtMs", 1_700_000_000_000L + run.durationSeconds * 1000L)
            .put("elapsedSeconds", run.durationSeconds);
        context().getSharedPreferences("thebattle.run", Context.MODE_PRIVATE).edit()
            .putString("snapshot", snapshot.toString()).commit();
    }

    private static String addShoe(Session player) throws Exception {
        return new BattleApiClient(2).postPlanAction(new JSONObject().put("action", "battle_add_running_shoe")
            .put("brand", "Asics").put("model", "Novablast 5"), player.accessToken)
            .getJSONObject("runningShoe").getString("id");
    }

    private static Spinner shoePicker(AlertDialog preview) {
        TextView title = find(preview.getWindow().getDecorView(), "Running shoe (optional)");
        ViewGroup box = (ViewGroup) title.getParent();
        // The spinner is taken as the view right after the title in the same parent.
        return (Spinner) box.getChildAt(box.indexOfChild(title) + 1);
    }

    private void button(AlertDialog dialog, int which) {
        // settle runs after the click so the save or cancel result is visible before asserting.
        dialog.getButton(which).performClick();
        settle(a);
    }
}

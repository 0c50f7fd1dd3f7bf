/*
 * Positive button of the review dialog: approves the run with the comment typed so far, through
 * SettingUpdateTask kind 1 on the background executor.
 */
package app.battle.data;

import android.content.DialogInterface;
import android.widget.EditText;

import org.json.JSONObject;

import se.lorrara.thebattle.MainActivity;

public final class ApproveReviewListener implements DialogInterface.OnClickListener {
    public final MainActivity activity;
    public final JSONObject review;
    public final EditText comment;

    public ApproveReviewListener(MainActivity activity, JSONObject review, EditText comment) {
        this.activity = activity;
        this.review = review;
        this.comment = comment;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        activity.backgroundExecutor.execute(new SettingUpdateTask(activity,
            review.optString("battleRunId"), comment.getText().toString().trim(), 1));
    }
}

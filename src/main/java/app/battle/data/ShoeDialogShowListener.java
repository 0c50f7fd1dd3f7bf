/*
 * Wires the add-shoe dialog's positive button once it shows, so that AuthFormClickListener mode 2
 * can keep the dialog open on bad input.
 */
package app.battle.data;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;

import se.lorrara.thebattle.MainActivity;

public final class ShoeDialogShowListener implements DialogInterface.OnShowListener {
    public final AlertDialog dialog;
    public final EditText brand;
    public final EditText model;
    public final MainActivity activity;

    public ShoeDialogShowListener(AlertDialog dialog, EditText brand, EditText model, MainActivity activity) {
        this.dialog = dialog;
        this.brand = brand;
        this.model = model;
        this.activity = activity;
    }

    @Override
    public final void onShow(DialogInterface shown) {
        dialog.getButton(DialogInterface.BUTTON_POSITIVE)
            .setOnClickListener(new AuthFormClickListener(dialog, brand, model, activity));
    }
}

package app.listeners;

import android.app.Dialog;
import android.view.View;

import com.solrenex.valrt.activities.HomeActivity;

/**
 * "Cancel" in the home screen's turn-off dialog: closes the dialog and leaves monitoring on.
 */
public class TurnOffNoListener implements View.OnClickListener {
    public final Dialog dialog;

    /**
     * The activity argument is not stored; only the dialog is kept.
     */
    public TurnOffNoListener(HomeActivity homeActivity, Dialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        dialog.dismiss();
    }
}

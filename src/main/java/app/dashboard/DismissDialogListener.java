package app.dashboard;

import android.app.Dialog;
import android.view.View;

/**
 * Dismisses the given dialog when clicked.
 */
public class DismissDialogListener implements View.OnClickListener {

    public final Dialog dialog;

    /**
     * The owner argument (the video slide or the help screen) is not stored. Only the dialog is
     * kept, and it is dismissed on click.
     */
    public DismissDialogListener(Object owner, Dialog infoDialog) {
        this.dialog = infoDialog;
    }

    @Override
    public void onClick(View view) {

        // dismiss dialog
        dialog.dismiss();
    }
}

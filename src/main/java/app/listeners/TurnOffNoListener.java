/*
 * Passes the home screen and the dialog to DismissDialogListener and adds nothing, so its click
 * behaviour is exactly the parent's.
 */
package app.listeners;

import android.app.Dialog;

import app.dashboard.DismissDialogListener;

import com.solrenex.valrt.activities.HomeActivity;

/**
 * "Cancel" in the home screen's turn-off dialog: closes the dialog and leaves monitoring on.
 */
public class TurnOffNoListener extends DismissDialogListener {

    public TurnOffNoListener(HomeActivity homeActivity, Dialog dialog) {
        super(homeActivity, dialog);
    }
}

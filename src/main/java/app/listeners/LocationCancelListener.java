/*
 * Reads AgreementActivity's locationDialog field when clicked, so that field must already hold the
 * dialog that is showing; nothing else changes.
 */
package app.listeners;

import android.view.View;

import com.solrenex.valrt.activities.AgreementActivity;

/**
 * Cancel button of the agreement's location dialog: closes the dialog, leaving location off.
 */
public class LocationCancelListener implements View.OnClickListener {
    public final AgreementActivity activity;

    public LocationCancelListener(AgreementActivity agreementActivity) {
        activity = agreementActivity;
    }

    @Override
    public void onClick(View v) {
        activity.locationDialog.dismiss();
    }
}

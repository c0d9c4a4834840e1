/*
 * Bound to AgreementActivity: one click starts the system location settings screen and then
 * dismisses the activity's locationDialog.
 */
package app.listeners;

import android.content.Intent;
import android.provider.Settings;
import android.view.View;

import com.solrenex.valrt.activities.AgreementActivity;

/**
 * Settings button of the agreement's location dialog: opens the system location settings and
 * closes the dialog.
 */
public class LocationSettingsListener implements View.OnClickListener {
    public final AgreementActivity activity;

    public LocationSettingsListener(AgreementActivity agreementActivity) {
        activity = agreementActivity;
    }

    @Override
    public void onClick(View v) {
        activity.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
        // The dialog is dismissed after the settings screen is started, so it is gone when the
        // user comes back; location is not checked again here.
        activity.locationDialog.dismiss();
    }
}

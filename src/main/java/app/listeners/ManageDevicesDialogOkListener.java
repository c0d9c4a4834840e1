/*
 * Reads ManageDevicesActivity's forgetDialog field at click time and dismisses it, so it works on
 * whichever dialog the field holds at that moment; nothing else changes.
 */
package app.listeners;

import android.view.View;

import com.solrenex.valrt.activities.ManageDevicesActivity;

/**
 * OK of the "forget the stored device first" dialog that ManageDevicesItemListener shows:
 * closes the activity's dialog.
 */
public class ManageDevicesDialogOkListener implements View.OnClickListener {
    public final ManageDevicesActivity activity;

    public ManageDevicesDialogOkListener(ManageDevicesActivity manageDevicesActivity) {
        this.activity = manageDevicesActivity;
    }

    @Override
    public void onClick(View v) {
        activity.forgetDialog.dismiss();
    }
}

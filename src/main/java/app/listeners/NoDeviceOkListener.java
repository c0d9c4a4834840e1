/*
 * Bound to HomeActivity, it needs the noDeviceDialog field to be set while the dialog is showing.
 * It only dismisses, so clicking OK resets no other state.
 */
package app.listeners;

import android.view.View;

import com.solrenex.valrt.activities.HomeActivity;

/**
 * OK of the home screen's "no device connected" dialog: closes the dialog that the activity
 * holds at click time.
 */
public class NoDeviceOkListener implements View.OnClickListener {
    public final HomeActivity activity;

    public NoDeviceOkListener(HomeActivity homeActivity) {
        this.activity = homeActivity;
    }

    @Override
    public void onClick(View v) {
        activity.noDeviceDialog.dismiss();
    }
}

/*
 * Carries the home screen, the task to run and the confirm dialog, and applies the off state in a
 * fixed order: the preference, then the history entry, the task, the reconnect service stop, the
 * views, and last the dialog. All the state it changes lives on HomeActivity and in the shared
 * preferences.
 */
package app.listeners;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;

import com.solrenex.valrt.R;
import com.solrenex.valrt.VALRTApplication;
import com.solrenex.valrt.activities.HomeActivity;
import com.solrenex.valrt.services.ReconnectService;

/**
 * "Turn off" in the home screen's confirm dialog: switches monitoring off, logs it, runs the
 * given task, stops the reconnect service, dims the screen and shows the red "off" toggle.
 */
public class TurnOffYesListener implements View.OnClickListener {
    public final HomeActivity activity;
    public final HomeActivity.BluetoothTask bluetoothTask;
    public final Dialog dialog;

    public TurnOffYesListener(HomeActivity homeActivity, HomeActivity.BluetoothTask task, Dialog dialog) {
        this.activity = homeActivity;
        this.bluetoothTask = task;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        // The flag is written first, so every later step in this click, the task included, runs
        // after the preference already reads as off.
        VALRTApplication.setBooleanPreference(activity, "valrt_switch_off", true);
        activity.deviceStore.addHistoryLog(activity.getString(R.string.valrt_turn_off));
        // The task is the one passed in by the caller; this listener only starts it and does not
        // wait for its result.
        bluetoothTask.execute();
        activity.stopService(new Intent(activity, ReconnectService.class));
        // Same off state as HomeActivity.onResume shows.
        activity.fadeOutViews();
        activity.toggleButton.setBackground(activity.getResources().getDrawable(R.drawable.shape_rounded_corner_red));
        activity.toggleButton.setText(activity.getString(R.string.toogle_off));
        activity.toggleButton.setTextColor(activity.getResources().getColor(R.color.white_color));
        // The dialog closes last, once every state change has been applied.
        dialog.dismiss();
    }
}

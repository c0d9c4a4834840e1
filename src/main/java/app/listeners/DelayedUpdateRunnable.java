/*
 * Holds the home screen and, when run, writes straight to its preference, its service and its
 * layout fields. Because it touches views, it must run on the main thread while the activity's
 * views still exist.
 */
package app.listeners;

import android.content.Intent;
import android.view.View;

import app.alert.DeviceUtils;

import com.solrenex.valrt.VALRTApplication;
import com.solrenex.valrt.activities.HomeActivity;
import com.solrenex.valrt.services.BluetoothLeService;

/**
 * Posted by the home screen's toggle after it starts BluetoothLeService: finishes turning
 * monitoring on by clearing "valrt_switch_off", starting the service again so that it connects the
 * stored devices, hiding the loading view and undoing what HomeActivity.fadeOutViews dims.
 */
public class DelayedUpdateRunnable implements Runnable {
    public final HomeActivity activity;

    public DelayedUpdateRunnable(HomeActivity homeActivity) {
        this.activity = homeActivity;
    }

    @Override
    public void run() {
        // The flag is cleared before the service is started again, so the preference already reads
        // as on when that start happens.
        VALRTApplication.setBooleanPreference(activity, "valrt_switch_off", false);
        activity.startService(new Intent(activity, BluetoothLeService.class));
        activity.loadingLayout.setVisibility(View.GONE);
        activity.containerOneLayout.setAlpha(1f);
        activity.containerTwoLayout.setAlpha(1f);
        activity.footerLayout.setAlpha(1f);
        // Alpha changes only how the sections look. They stay unclickable until setViewEnabled
        // turns on each section and every view inside it.
        DeviceUtils.setViewEnabled(activity.containerOneLayout, true);
        DeviceUtils.setViewEnabled(activity.containerTwoLayout, true);
        DeviceUtils.setViewEnabled(activity.footerLayout, true);
    }
}

/*
 * Handles boot, Bluetooth state, location-provider and connectivity broadcasts, but only while
 * "valrt_switch_off" is false and at least one device is stored. Bluetooth going off shows
 * notification 12001, which the STATE_ON branch cancels. Location going off shows 12002, which is
 * cancelled once location returns. Connectivity changes hand this receiver to a delayed
 * ConnectivityTask, which is why the context and timer live in fields.
 */
package com.solrenex.valrt;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.net.ConnectivityManager;

import androidx.core.content.ContextCompat;

import app.ConnectivityTask;
import app.alert.DeviceUtils;
import app.alert.NotificationHelper;
import app.db.DeviceDatabase;

import com.solrenex.valrt.services.BluetoothLeService;
import com.solrenex.valrt.services.ReconnectService;

import java.util.Timer;

public class VALRTReceiver extends BroadcastReceiver {
    public Context context;
    public DeviceDatabase deviceDatabase;
    public Timer timer;

    @Override
    public void onReceive(Context con, Intent intent) {
        // The context is kept on the instance because the receiver itself is later passed to
        // ConnectivityTask.
        context = con;
        deviceDatabase = new DeviceDatabase(context);
        String action = intent.getAction();
        if (!con.getSharedPreferences("valertpref", Context.MODE_PRIVATE)
                .getBoolean("valrt_switch_off",false)) {
            if(deviceDatabase.getDeviceCount() != 0) {
                if (action
                        .equals(Intent.ACTION_BOOT_COMPLETED)) {
                    if (!BluetoothAdapter.getDefaultAdapter().isEnabled() ) {
                        NotificationHelper.showNotification(context, context.getString(R.string.bluetooth_off), 12001);
                    }
                } else if (action
                        .equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                    // A missing EXTRA_STATE gives BluetoothAdapter.ERROR, which matches no case.
                    // STATE_OFF and STATE_TURNING_ON are likewise ignored.
                    final int state = intent.getIntExtra(
                            BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                    switch (state) {
                        case BluetoothAdapter.STATE_TURNING_OFF:
                            // Acting on TURNING_OFF rather than OFF stops both services and resets
                            // stored device status before the adapter is fully down.
                            context.stopService(new Intent(context, ReconnectService.class));
                            context.stopService(new Intent(context, BluetoothLeService.class));
                            deviceDatabase.resetDeviceStatus();
                            NotificationHelper.showNotification(context, context.getString(R.string.bluetooth_off), 12001);
                            break;
                        case BluetoothAdapter.STATE_ON:
                            if (deviceDatabase.getDeviceCount() != 0) {
                                if (!VALRTApplication.isReconnectServiceRunning) {
                                    Intent i = new Intent(context, ReconnectService.class);
                                    // ContextCompat uses startForegroundService where the platform
                                    // has it and startService on older versions.
                                    ContextCompat.startForegroundService(context, i);
                                }
                            }
                            // Cancelled even when no service was started, since Bluetooth is now
                            // on.
                            DeviceUtils.cancelNotification(context, 12001);
                            break;
                    }

                }   else  if (action.equals(LocationManager.PROVIDERS_CHANGED_ACTION)){
                    // The two checks are complementary: location off shows 12002, and location on
                    // cancels it.
                    if (!DeviceUtils.isLocationEnabled(context)) {
                        NotificationHelper.showNotification(context, context.getString(R.string.location_disabled), 12002);
                    }
                    else if(DeviceUtils.isLocationEnabled(context)){
                        DeviceUtils.cancelNotification(context, 12002);
                    }
                } else if (action
                        .equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                    try {
                        // Only the first connectivity broadcast on this instance schedules a task,
                        // because timer is never reset here. That task runs once after 15000 ms,
                        // that is 15 seconds.
                        if(timer == null){
                            timer = new Timer();
                            timer.schedule(new ConnectivityTask(this), 15000L);
                        }
                    }catch (Exception e){
                        // Scheduling errors, such as IllegalStateException from a cancelled Timer,
                        // are reported to Crashlytics instead of propagating out of onReceive.
                        com.google.firebase.crashlytics.FirebaseCrashlytics.getInstance().recordException(e);
                    }
                }else if (action
                        .equals("com.htc.intent.action.QUICKBOOT_POWERON")
                        || action
                        .equals("com.htc.intent.action.BOOT_COMPLETED")) {
                    // These two extra boot actions get the same Bluetooth-off check as
                    // ACTION_BOOT_COMPLETED.
                    if (!BluetoothAdapter.getDefaultAdapter().isEnabled()) {
                        NotificationHelper.showNotification(context, context.getString(R.string.bluetooth_off), 12001);
                    }
                }
            }
        }
    }
}

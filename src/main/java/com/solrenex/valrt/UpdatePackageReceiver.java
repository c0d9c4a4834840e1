/*
 * Reacts only to this app's own package being replaced. It turns on the "panictonecbx" preference.
 * Then, if the database holds devices and the "valrt_switch_off" preference is false, it starts
 * ReconnectService in the foreground unless that service already runs.
 */
package com.solrenex.valrt;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.core.content.ContextCompat;

import app.db.DeviceDatabase;

import com.solrenex.valrt.services.ReconnectService;

public class UpdatePackageReceiver extends BroadcastReceiver {

    public DeviceDatabase deviceDatabase;

    @Override
    public void onReceive(Context context, Intent intent) {
        deviceDatabase = new DeviceDatabase(context);
        final String action = intent.getAction();
        final Uri data = intent.getData();
        // ACTION_PACKAGE_REPLACED is broadcast for every package, so the data URI's
        // scheme-specific part, which holds the package name, is compared with this app's name.
        if (action.equals(Intent.ACTION_PACKAGE_REPLACED)
                && data.getEncodedSchemeSpecificPart().equals(
                context.getPackageName())) {
            VALRTApplication.setBooleanPreference(context, "panictonecbx", true);
            if (deviceDatabase.getDeviceCount() != 0){
                if(!context.getSharedPreferences("valertpref", Context.MODE_PRIVATE).getBoolean("valrt_switch_off",false)){

                    // The shared reconnectFlag is cleared whether or not a new service start
                    // follows.
                    VALRTApplication.reconnectFlag = false;
                    if (!VALRTApplication.isReconnectServiceRunning) {
                        Intent i = new Intent(context, ReconnectService.class);
                        ContextCompat.startForegroundService(context, i);
                    }
                }
            }

        }
    }

}

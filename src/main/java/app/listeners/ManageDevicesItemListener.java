/*
 * Handles a tap on a scanned Bluetooth device. If a device is already stored, it shows a dialog
 * asking the user to forget it first. Otherwise it saves the tapped device as a new table row in
 * the connecting state, starts the connection, switches the screen to the loading view, drops the
 * device from the scan results, restarts scanning and reloads the device list.
 */
package app.listeners;

import android.app.Dialog;
import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.TextView;

import com.solrenex.valrt.R;
import com.solrenex.valrt.VALRTApplication;
import com.solrenex.valrt.activities.ManageDevicesActivity;

import app.bluetooth.BluetoothDeviceInfo;
import app.db.DeviceDatabase;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.HashMap;

public class ManageDevicesItemListener implements AdapterView.OnItemClickListener {
    public final ManageDevicesActivity activity;
    public ManageDevicesItemListener(ManageDevicesActivity manageDevicesActivity) {
        this.activity = manageDevicesActivity;
    }

    @Override
    public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
        // The item comes from the scan results adapter at the tapped position; a null item makes
        // the tap do nothing beyond clearing the connecting addresses.
        final BluetoothDeviceInfo deviceInfo = activity.scanAdapter.getItem(position);
        // Pending connecting addresses are cleared on every tap, before either branch runs.
        activity.connectingAddresses.clear();
        if (deviceInfo != null) {
            // With one or more stored devices, no new device is added; only the forget-device
            // dialog is shown, and its OK button is handled by ManageDevicesDialogOkListener.
            if(activity.dbHelper.getDeviceCount() >= 1) {
                String message = activity.getString(R.string.pls_forget_device);
                activity.forgetDialog = new Dialog(activity, R.style.ThemeWithCorners);
                activity.forgetDialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
                activity.forgetDialog.setContentView(R.layout.dialog_info);
                activity.forgetDialog.setCancelable(false);
                TextView titleText = (TextView) activity.forgetDialog.findViewById(R.id.info_title_textview);
                Button okButton = (Button) activity.forgetDialog.findViewById(R.id.info_ok_button);
                titleText.setText(message);
                activity.forgetDialog.show();
                okButton.setOnClickListener(new ManageDevicesDialogOkListener(activity));
                activity.forgetDialog.show();
            }
            else {
                // The property map also backs the row written below, so the database receives the
                // same address, name and connecting status.
                activity.deviceProperties = new HashMap<>();
                activity.deviceProperties.put(VALRTApplication.DEVICE_ADDRESS, deviceInfo.address);
                activity.deviceProperties.put(VALRTApplication.DEVICE_NAME, deviceInfo.name);
                activity.deviceProperties.put(VALRTApplication.DEVICE_STATUS, VALRTApplication.STATUS_CONNECTING);

                // Store the selected device as a new row in the device table
                synchronized (DeviceDatabase.lock) {
                    // The write runs under DeviceDatabase.lock so it does not interleave with
                    // other code that holds the same lock.
                    SQLiteDatabase db = activity.dbHelper.getWritableDatabase();
                    ContentValues values = new ContentValues();
                    values.put(VALRTApplication.DEVICE_ADDRESS, activity.deviceProperties.get(VALRTApplication.DEVICE_ADDRESS));
                    values.put(VALRTApplication.DEVICE_NAME, activity.deviceProperties.get(VALRTApplication.DEVICE_NAME));
                    values.put(VALRTApplication.DEVICE_STATUS, activity.deviceProperties.get(VALRTApplication.DEVICE_STATUS));
                    // A new row starts with battery "-1" and fall detection "0" until the device
                    // reports real values.
                    values.put(VALRTApplication.BATTERY_STATUS, "-1");
                    values.put(VALRTApplication.FALLDETECTION_STATUS, "0");
                    db.insert(VALRTApplication.DEVICE_TABLE, null, values);
                    db.close();
                }

                activity.deviceAddress = deviceInfo.address;
                // The connection starts only after the row is stored, so the device is already in
                // the table by the time it is contacted.
                activity.connectDevice(activity.deviceAddress);
                // Navigation is locked while the loading view is shown.
                activity.navigationLocked = true;
                activity.tutorLayout.setVisibility(View.GONE);
                activity.availableDevicesLayout.setVisibility(View.GONE);
                activity.loadingLayout.setVisibility(View.VISIBLE);
                activity.largeLoadingImage.startAnimation(activity.largeLoadingAnimation);

                // Any failure while removing the device from the scan adapter is recorded to
                // Crashlytics and does not stop the rest of the flow.
                try {
                    activity.scanAdapter.remove(deviceInfo);
                }
                catch (Exception e) { FirebaseCrashlytics.getInstance().recordException(e); }

                // Scanning is stopped and started again so a fresh scan follows the selection.
                activity.stopScan();
                activity.startScan();

                // When the paired adapter is empty, the no-device message replaces the scan list;
                // this check runs before reloadDeviceList.
                if(activity.pairedAdapter.getCount() == 0) {
                    activity.noDeviceAvailableText.setVisibility(View.VISIBLE);
                    activity.scanListView.setVisibility(View.INVISIBLE);
                }
                activity.reloadDeviceList();
            }
        }
    }
}

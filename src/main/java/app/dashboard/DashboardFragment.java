/*
 * Shows the dashboard for one Bluetooth LE device and sends it commands. Fragment arguments give
 * the device address, name and battery level, and the device store supplies the persisted name,
 * fall-detection flag and battery reading. The fragment starts and binds the BLE service, and
 * every GATT action goes through the bound service instance. A self-rescheduling runnable requests
 * RSSI readings every interval while the fragment is resumed. A broadcast receiver registered in
 * onResume turns connection, RSSI and battery broadcasts into icon and label updates. Dialogs
 * rename the device, toggle fall detection (written to a characteristic and logged to history) and
 * forget the device.
 */
package app.dashboard;

import android.app.Dialog;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.GattConstants;
import app.alert.DeviceUtils;
import app.bluetooth.GattOperation;
import app.bluetooth.GattQueueThread;
import app.db.DeviceDatabase;

import com.solrenex.valrt.R;
import com.solrenex.valrt.VALRTApplication;
import com.solrenex.valrt.activities.FindMeActivity;
import com.solrenex.valrt.services.BluetoothLeService;

import java.util.List;

public class DashboardFragment extends Fragment implements OnClickListener {

    /**
     * Obtained in onCreate, so it is ready before onCreateView and the receiver read from it.
     */
    public DeviceDatabase deviceStore;

    public RelativeLayout findMeLayout, forgetLayout, fallDetectionLayout,
            changeNameLayout;
    public TextView deviceNameTextView, fallDetectStatusTextView;
    public ImageView batteryImageView, signalImageView;
    public Button backButton;

    /**
     * Filled from the fragment arguments in onCreateView. deviceName is refreshed from the store
     * on Find Me and after a successful rename.
     */
    public String deviceName, deviceAddress, batteryStatus;

    /**
     * Stays null until onServiceConnected runs, which happens asynchronously after bindService in
     * onCreate.
     */
    public BluetoothLeService bleService;

    /**
     * Captures the service instance from the local binder when the bind in onCreate completes.
     */
    public final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName,
                                       IBinder service) {
            bleService = (((BluetoothLeService.LocalBinder) service)
                    .getService());
            // If the service cannot initialize, the host activity is closed, because every
            // dashboard action depends on it.
            if (!bleService.initialize()) {
                getActivity().finish();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
        }
    };
    /**
     * Created without a looper argument, so it posts to the looper of the thread that constructs
     * the fragment. That is where rssiPollRunnable runs.
     */
    public Handler handler = new Handler();
    public long rssiPollInterval = 2000; // ms

    /**
     * Class to sending find me alert Asynchronously
     */
    public class FindMeTask extends AsyncTask<String, Void, Void> {
        /**
         * Runs on a background thread so sending the Find Me alert does not block the click
         * handler. When the service or GATT handle is missing, it does nothing.
         */
        @Override
        protected Void doInBackground(String... params) {
            try {
                if (bleService != null) {
                    BluetoothGatt gatt = bleService.getGatt(deviceAddress);
                    if (gatt != null) {
                        bleService.sendAlert(gatt, GattConstants.FIND_ME_UUID);
                    }
                }
            } catch (Exception e) {
                // Any failure while sending marks the device as not connected in the store, and
                // the task returns normally.
                deviceStore.setDeviceStatus(deviceAddress, VALRTApplication.STATUS_NOT_CONNECTED);
            }

            return null;
        }
    }

    /**
     * Receiver to get the intent from Bluetooth GATT Operations
     */

    public final BroadcastReceiver gattReceiver = new BroadcastReceiver() {
        // Dispatches on the intent action. The address extra is only consulted for the disconnect
        // case.
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String address = intent.getStringExtra("com.solrenex.valrt.EXTRA_ADDRESS");
            if ("com.solrenex.valrt.ACTION_GATT_CONNECTED".equals(action)) {
                if (handler != null) {
                    // Starts the RSSI polling chain again once a connection is reported.
                    handler.postDelayed(rssiPollRunnable, rssiPollInterval);
                }
                deviceNameTextView.setText(getString(R.string.device_name));
                fallDetectionLayout.setEnabled(true);
                changeNameLayout.setEnabled(true);
                // The battery icon is refreshed from the stored value rather than from the intent.
                int batteryLevel = Integer.parseInt(deviceStore
                        .getBatteryStatus(deviceAddress));
                updateBatteryIcon(batteryLevel);
            } else if ("com.solrenex.valrt.ACTION_GATT_DISCONNECTED"
                    .equals(action)) {
                // Disconnect broadcasts for other devices are ignored. A null address extra would
                // throw here.
                if (address.equalsIgnoreCase(deviceAddress)) {
                    deviceNameTextView.setText(R.string.disconnected);
                    if (handler != null) {
                        handler.removeCallbacks(rssiPollRunnable);
                    }
                    fallDetectionLayout.setEnabled(false);
                    changeNameLayout.setEnabled(false);
                    // -107 is below -100, so updateSignalIcon falls through to its final branch
                    // and shows the empty signal image.
                    updateSignalIcon(-107);
                    batteryImageView
                            .setBackgroundResource(R.drawable.img_battery);
                }
            } else if ("com.solrenex.valrt.ACTION_RSSI_STATUS".equals(action)) {
                String data = intent
                        .getStringExtra("com.solrenex.valrt.EXTRA_DATA");
                // The RSSI arrives as a decimal string in the data extra and is parsed before
                // choosing the icon.
                updateSignalIcon(Integer.parseInt(data));
            } else if ("com.solrenex.valrt.ACTION_BATTERY_STATUS".equals(action)) {
                int batteryLevel = Integer.parseInt(deviceStore
                        .getBatteryStatus(deviceAddress));
                updateBatteryIcon(batteryLevel);
            }
        }
    };

    // RSSI reading task
    public final Runnable rssiPollRunnable = new Runnable() {
        @Override
        public void run() {
            // readRemoteRssi only requests a reading. No value is returned here, and the signal
            // icon changes only when an RSSI broadcast reaches the receiver.
            try {
                if (bleService != null) {
                    BluetoothGatt gatt = bleService.getGatt(deviceAddress);
                    if (gatt != null) {
                        gatt.readRemoteRssi();
                    }
                }
                // Re-posts itself, so polling continues every rssiPollInterval until
                // removeCallbacks is called in onPause, onDestroy or on disconnect.
                handler.postDelayed(rssiPollRunnable, rssiPollInterval);
            } catch (Exception e) {
                // An exception is recorded and skips the re-post, which ends the polling chain
                // until something posts it again.
                com.google.firebase.crashlytics.FirebaseCrashlytics.getInstance().recordException(e);
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Binds views and initial state. It expects getArguments() to be non-null with the
        // device_name, device_address and battery_status keys.
        View view = inflater.inflate(R.layout.fragment_dashboard, container,
                false);
        Bundle bundle = getArguments();
        deviceName = bundle.getString("device_name");
        deviceAddress = bundle.getString("device_address");
        batteryStatus = bundle.getString("battery_status");
        deviceNameTextView = (TextView) view
                .findViewById(R.id.dashboard_device_name_textview);
        fallDetectStatusTextView = (TextView) view
                .findViewById(R.id.fall_detect_status_textview);
        batteryImageView = (ImageView) view
                .findViewById(R.id.battery_imageview);
        signalImageView = (ImageView) view.findViewById(R.id.signal_imageview);
        findMeLayout = (RelativeLayout) view
                .findViewById(R.id.dashboard_find_me_layout);
        changeNameLayout = (RelativeLayout) view
                .findViewById(R.id.dashboard_change_name_layout);
        fallDetectionLayout = (RelativeLayout) view
                .findViewById(R.id.dashboard_fall_detection_layout);
        forgetLayout = (RelativeLayout) view
                .findViewById(R.id.dashboard_forget_layout);
        backButton = (Button) view.findViewById(R.id.dashboard_back_button);
        findMeLayout.setOnClickListener(this);
        forgetLayout.setOnClickListener(this);
        fallDetectionLayout.setOnClickListener(this);
        changeNameLayout.setOnClickListener(this);
        backButton.setOnClickListener(this);
        // A battery_status of "-1" is not parsed and leaves the layout's default battery image.
        // Any other value must be an integer string.
        if (!batteryStatus.equalsIgnoreCase("-1")) {
            updateBatteryIcon(Integer.parseInt(batteryStatus));
        }
        // The store keeps fall detection as a string, and only "1" (case-insensitive) counts as
        // enabled.
        if (deviceStore.getFallDetectionStatus(deviceAddress)
                .equalsIgnoreCase("1")) {
            fallDetectStatusTextView.setText(getString(R.string.enabled));
        } else {
            fallDetectStatusTextView.setText(getString(R.string.disabled));
        }
        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // onCreate runs before onCreateView, so deviceStore is set before the view code reads it.
        deviceStore = DeviceDatabase.getInstance(getActivity());
        Intent serviceIntent = new Intent(getActivity(),
                BluetoothLeService.class);
        // Starting the service as well as binding it keeps it running after unbindService in
        // onDestroy.
        getActivity().startService(serviceIntent);
        getActivity().bindService(serviceIntent, serviceConnection,
                Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The services-discovered action is registered here but has no branch in onReceive, so it
        // is ignored.
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.solrenex.valrt.ACTION_GATT_CONNECTED");
        intentFilter.addAction("com.solrenex.valrt.ACTION_GATT_DISCONNECTED");
        intentFilter
                .addAction("com.solrenex.valrt.ACTION_GATT_SERVICES_DISCOVERED");
        intentFilter.addAction("com.solrenex.valrt.ACTION_RSSI_STATUS");
        intentFilter.addAction("com.solrenex.valrt.ACTION_BATTERY_STATUS");
        getActivity().registerReceiver(gattReceiver, intentFilter);
        // Starts RSSI polling on every resume, paired with the removal in onPause.
        handler.postDelayed(rssiPollRunnable, rssiPollInterval);
    }

    @Override
    public void onPause() {
        super.onPause();
        if (handler != null) {
            // removeCallbacks drops every pending post of the runnable, including any added by the
            // connected broadcast.
            handler.removeCallbacks(rssiPollRunnable);
        }
        // Unregisters the receiver registered in onResume. The two calls must stay paired, or
        // unregisterReceiver throws.
        getActivity().unregisterReceiver(gattReceiver);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (handler != null) {
            handler.removeCallbacks(rssiPollRunnable);
        }
        // Releases the binding made in onCreate. The started service keeps running independently.
        getActivity().unbindService(serviceConnection);
    }

    @Override
    public void onClick(View view) {
        // Routes clicks from the four dashboard rows and the back button, all registered in
        // onCreateView.
        switch (view.getId()) {
            case R.id.dashboard_find_me_layout:
                // This dereferences bleService directly, so it must already be bound when the user
                // taps Find Me.
                BluetoothGatt gatt = bleService.getGatt(deviceAddress);
                deviceName = deviceStore.getDeviceName(deviceAddress);
                int messageId = R.string.disconnected;
                // The alert is only sent when a GATT handle exists and the service reports it
                // connected. Otherwise the disconnected message is shown.
                if (gatt != null && bleService.isGattConnected(gatt)) {
                    // Only send the alert when no GATT operations are pending
                    List<GattOperation> pendingOperations = GattQueueThread.pendingOperations;
                    // A null pending-operations list counts as empty. For example, with 2 queued
                    // operations the alert is skipped and the wait message is shown.
                    if ((pendingOperations != null ? pendingOperations.size() : 0) == 0) {
                        new FindMeTask().execute();
                        Intent intent = new Intent(getActivity(),
                                FindMeActivity.class);
                        intent.putExtra("findmeheading", deviceName);
                        startActivity(intent);
                        // Leaving the switch here skips the message below, which is only reached
                        // when the alert was not sent.
                        break;
                    }
                    messageId = R.string.please_wait_a_moment;
                }
                DeviceUtils.showMessage(getActivity(), getString(messageId));
                break;
            case R.id.dashboard_forget_layout:
                // Dialog failures are swallowed, so a tap that fails to show a dialog does nothing
                // visible.
                try {
                    showForgetDialog(deviceAddress);
                } catch (Exception e) {
                }
                break;
            case R.id.dashboard_fall_detection_layout:
                try {
                    showFallDetectionDialog();
                } catch (Exception e) {
                }
                break;

            case R.id.dashboard_change_name_layout:
                try {
                    showRenameDialog();
                } catch (Exception e) {
                }
                break;
            case R.id.dashboard_back_button:
                getActivity().finish();
                break;

            default:
                break;
        }
    }

    /**
     * Method to change the device name
     */
    public void showRenameDialog() {
        // Builds the rename dialog. The text field is prefilled with the current deviceName.
        final Dialog dialog = new Dialog(getActivity(),
                R.style.ThemeWithCorners);
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_rename);
        final TextView titleTextView = (TextView) dialog
                .findViewById(R.id.rename_title_textview);
        final EditText nameEdittext = (EditText) dialog
                .findViewById(R.id.rename_text_edittext);
        final Button saveButton = (Button) dialog
                .findViewById(R.id.rename_save_button);
        Button cancelButton = (Button) dialog
                .findViewById(R.id.rename_cancel_button);
        titleTextView.setText(getString(R.string.change_name));
        nameEdittext.setText(deviceName);
        nameEdittext.setSelectAllOnFocus(true);
        // Puts the cursor after the existing name.
        nameEdittext.setSelection(nameEdittext.length());
        nameEdittext.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
                // Validates live as the user types. The watcher checks the untrimmed text, while
                // save checks the trimmed text.
                if (TextUtils.isEmpty(nameEdittext.getText().toString().trim())) {
                    nameEdittext.setError(getString(R.string.changename_length_warning));
                } else if (deviceStore.countDevicesByName(nameEdittext
                        .getText().toString()) != 0) {
                    nameEdittext.setError(getString(R.string.changename_device_exists));
                } else if (deviceStore.countDevicesByName(nameEdittext
                        .getText().toString()) == 0) {
                    nameEdittext.setError(null);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        saveButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Save requires a non-blank name that no stored device already uses. Otherwise it
                // sets an error on the field and keeps the dialog open.
                if (!TextUtils.isEmpty(nameEdittext.getText().toString().trim())) {
                    if (deviceStore.countDevicesByName(nameEdittext.getText()
                            .toString().trim()) == 0) {
                        String newDeviceName = nameEdittext.getText().toString()
                                .trim();
                        // updateDeviceName returns a count. A result of 1 means success and
                        // updates the cached deviceName. For example, renaming to "Keys" when no
                        // device is called "Keys" updates one row and shows the success message.
                        if (deviceStore.updateDeviceName(deviceAddress,
                                newDeviceName) == 1) {
                            deviceName = newDeviceName;
                            DeviceUtils.showMessage(getActivity(), getString(R.string.device_name_changed_successfully));
                        } else if (deviceStore.updateDeviceName(deviceAddress,
                                newDeviceName) == 0) {
                            DeviceUtils.showMessage(getActivity(), getString(R.string.unable_to_change_name));
                        }
                        // Once a unique name has passed validation, the dialog is dismissed
                        // whatever the update result was.
                        dialog.dismiss();
                    } else {
                        nameEdittext.setError(getString(R.string.changename_device_exists));
                    }
                } else {
                    nameEdittext.setError(getString(R.string.changename_length_warning));
                }
            }
        });
        cancelButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        // Forces the keyboard open so the prefilled name can be edited right away.
        dialog.getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        dialog.show();
    }

    /**
     * Method to enable or disable the fall detection
     */

    public void showFallDetectionDialog() {
        // The dialog is not cancelable, so it can only close through Yes or No.
        final Dialog dialog = new Dialog(getActivity(),
                R.style.ThemeWithCorners);
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_alert_yes_no);
        dialog.setCancelable(false);
        final TextView titleTextView = (TextView) dialog
                .findViewById(R.id.alert_title_textview);
        final TextView contentTextView = (TextView) dialog
                .findViewById(R.id.alert_content_textview);
        Button yesButton = (Button) dialog
                .findViewById(R.id.alert_yes_button);
        Button noButton = (Button) dialog
                .findViewById(R.id.alert_no_button);
        // The title depends on the stored status when the dialog opens. The confirmation text is
        // hidden only in the disable case.
        if (deviceStore.getFallDetectionStatus(deviceAddress).equalsIgnoreCase(
                "1")) {
            titleTextView.setText(getString(R.string.disable_falldetect_header));
            contentTextView.setVisibility(View.GONE);

        } else {
            titleTextView.setText(getString(R.string.enable_falldetect_header));
            contentTextView.setText(getString(R.string.are_you_sure_enable_falldetection));
        }

        yesButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The status is read again on Yes, and the flag is flipped from the stored value.
                if (deviceStore.getFallDetectionStatus(deviceAddress)
                        .equalsIgnoreCase("1")) {
                    // The device is written first, then the label, stored status and history log
                    // are updated, even if the write failed.
                    setFallDetection(false);
                    fallDetectStatusTextView.setText(R.string.disabled);
                    deviceStore.setFallDetectionStatus(deviceAddress, "0");
                    // Each history entry is a comma-joined string: name, address, then the
                    // localized event text.
                    deviceStore.addHistoryLog(deviceName + "," + deviceAddress
                            + "," + getResources().getString(R.string.history_fall_disable));
                } else {
                    setFallDetection(true);
                    deviceStore.setFallDetectionStatus(deviceAddress, "1");
                    fallDetectStatusTextView.setText(R.string.enabled);
                    deviceStore.addHistoryLog(deviceName + "," + deviceAddress
                            + "," + getResources().getString(R.string.history_fall_enable));
                }
                dialog.dismiss();
            }
        });
        noButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Method to enable or disable the fall detection
     *
     * @param flag true to enable, false to disable
     */

    public void setFallDetection(boolean flag) {
        try {
            // Picks the enable or disable byte value and writes it to the fall-detection
            // characteristic of the device's GATT connection. With no GATT handle, it writes
            // nothing.
            byte[] b = GattConstants.DISABLED_VALUE;
            if (flag)
                b = GattConstants.ENABLED_VALUE;
            BluetoothGatt gatt = bleService.getGatt(deviceAddress);
            if (gatt != null) {
                BluetoothGattCharacteristic characteristic = bleService
                        .getCharacteristic(gatt,
                                GattConstants.FALL_SERVICE_UUID,
                                GattConstants.FALL_CHARACTERISTIC_UUID);
                bleService.writeCharacteristic(gatt, characteristic, b);
            }
        } catch (Exception e) {
            // Any failure during lookup or write marks the device as not connected in the store.
            deviceStore.setDeviceStatus(deviceAddress, VALRTApplication.STATUS_NOT_CONNECTED);
        }
    }

    /**
     * Remove the bonding for given address
     *
     * @param address device address
     */

    public void showForgetDialog(final String address) {
        // Confirms forgetting the given address. The dialog is not cancelable.
        final Dialog dialog = new Dialog(getActivity(),
                R.style.ThemeWithCorners);
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_alert_yes_no);
        dialog.setCancelable(false);
        final TextView titleTextView = (TextView) dialog
                .findViewById(R.id.alert_title_textview);
        final TextView contentTextView = (TextView) dialog
                .findViewById(R.id.alert_content_textview);
        Button yesButton = (Button) dialog
                .findViewById(R.id.alert_yes_button);
        Button noButton = (Button) dialog
                .findViewById(R.id.alert_no_button);
        titleTextView.setText(getString(R.string.are_you_sure_forget_device));
        contentTextView.setVisibility(View.GONE);
        yesButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The application-wide flag is set before the bond removal is attempted.
                VALRTApplication.forgetDeviceRequested = true;
                try {
                    if (bleService != null) {
                        BluetoothGatt gatt = bleService.getGatt(address);
                        if (gatt != null) {
                            bleService.removeBond(gatt, true);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // The device is deleted from the store even when there is no GATT handle or bond
                // removal throws.
                deviceStore.deleteDevice(address);
                // Closes the host activity because the dashboard's device no longer exists in the
                // store.
                getActivity().finish();
                dialog.dismiss();
            }
        });
        noButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    /**
     * Updates signal icon based on the rssi value
     */

    public void updateSignalIcon(int rssi) {
        // Maps RSSI in dBm to four bars. At -63 or higher it shows four bars, down to -72 three,
        // down to -80 two and down to -87 one. For example, -70 gives three bars.
        if (rssi >= -63) {
            signalImageView
                    .setBackgroundResource(R.drawable.img_signal_four);
        } else if (rssi < -63 && rssi >= -72) {
            signalImageView
                    .setBackgroundResource(R.drawable.img_signal_three);
        } else if (rssi < -72 && rssi >= -80) {
            signalImageView
                    .setBackgroundResource(R.drawable.img_signal_two);
        } else if (rssi < -80 && rssi >= -87) {
            signalImageView
                    .setBackgroundResource(R.drawable.img_signal_one);
        } else if (rssi < -87 && rssi >= -100) {
            // Readings from -88 to -100 leave the current icon unchanged. Anything below -100,
            // such as -107, shows the empty signal image.
            return;
        } else {
            signalImageView.setBackgroundResource(R.drawable.img_signal);
        }
    }

    /**
     * Updates battery icon depending on the battery level value
     */

    public void updateBatteryIcon(int batteryLevel) {
        // Maps battery percent to three images. Values of 10 or less (including negatives) show
        // one bar, 11 to 20 show two and above 20 show three. For example, 15 gives two bars.
        if (batteryLevel <= 10) {
            batteryImageView.setBackgroundResource(R.drawable.img_battery_one);
        } else if (batteryLevel <= 20) {
            batteryImageView.setBackgroundResource(R.drawable.img_battery_two);
        } else if (batteryLevel > 20) {
            batteryImageView
                    .setBackgroundResource(R.drawable.img_battery_three);
        } else {
            return;
        }

    }

}

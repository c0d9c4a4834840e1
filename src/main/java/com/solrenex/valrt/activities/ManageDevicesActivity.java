/*
 * Scans for nearby BLE devices, lists unpaired ones in a scan list, and shows the paired devices
 * stored in the database in a second list that is re-read every refreshInterval milliseconds while
 * the screen is visible. onCreate binds BluetoothLeService. onResume makes sure bluetooth is on,
 * resets the scan list, starts the scan and starts the reload loop. onLeScan sends each valid
 * device one of two ways: unpaired devices are added to scanAdapter, and paired devices are passed
 * to connectDevice, which uses connectingAddresses to limit repeated connect calls.
 * reloadDeviceList rebuilds deviceList and sets the layouts and the next button from the first
 * row's status. The forget dialog deletes a device and restarts the scan, and onPause or onDestroy
 * stop the scan and the reload loop.
 */
package com.solrenex.valrt.activities;

import android.Manifest;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import app.adapters.DeviceArrayAdapter;
import app.adapters.PairedDeviceAdapter;
import app.db.DeviceDatabase;
import app.listeners.ManageDevicesItemListener;
import app.bluetooth.BluetoothDeviceInfo;
import app.alert.DeviceUtils;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.solrenex.valrt.R;
import com.solrenex.valrt.VALRTApplication;
import com.solrenex.valrt.services.BluetoothLeService;
import com.solrenex.valrt.services.ReconnectService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Manage device @ {@link ManageDevicesActivity} activity represents the UI
 * operations for pairing and unpairing the new and existing devices
 * {@link ManageDevicesActivity}
 */
public class ManageDevicesActivity extends AppCompatActivity implements
        OnItemClickListener, BluetoothAdapter.LeScanCallback {

    /** Request code used when asking the user to enable bluetooth */
    private static final int REQUEST_ENABLE_BT = 1;

    /** Request code used when asking for the location permission */
    private static final int LocationPermissionRequestCode = 2;

    /**
     * Re-read from the database on every valid scan result; it decides whether a seen device goes
     * into the scan list or is passed to connectDevice.
     */
    public List<String> pairedAddresses;

    /**
     * Set true after startLeScan and false in stopScan; startScan checks it, so calling startScan
     * while a scan runs does nothing.
     */
    public boolean scanning;

    public Button backButton, nextButton;

    public TextView noDeviceAvailableText, noPairedDeviceText;

    public RelativeLayout availableDevicesLayout,
            pairedDevicesLayout, tutorLayout;

    public RelativeLayout loadingLayout;

    public ImageView largeLoadingImage, loadingImage;

    /**
     * Sent as the device address extra when the next button opens CongratulationsActivity.
     */
    public String deviceAddress;

    public ListView scanListView;

    /**
     * Rebuilt on every reload over the new deviceList, so list positions always match deviceList
     * indexes.
     */
    public PairedDeviceAdapter pairedAdapter;

    public ListView pairedListView;

    /**
     * Holds the unpaired devices found by the scan; onResume replaces it with an empty one, and
     * onLeScan appends to its devices list directly.
     */
    public DeviceArrayAdapter scanAdapter;

    /** Handler used to trigger runnables */
    public Handler handler = new Handler();

    /**
     * Shared helper from getInstance; supplies the paired devices for reloads and scan checks, and
     * deletes devices from the forget dialog.
     */
    public DeviceDatabase dbHelper;

    /**
     * Spins the small indicator shown until the first unpaired device is found.
     */
    public RotateAnimation loadingAnimation;

    /**
     * Spins the large indicator in loadingLayout; it is cleared once the first paired device is
     * connected or not connected.
     */
    public RotateAnimation largeLoadingAnimation;

    public BluetoothAdapter bluetoothAdapter;

    /** Bluetooth Le service used to do BLE related operations */
    public BluetoothLeService mBluetoothLeService;

    /** Listener for throwing when activity bound to a service */
    public final ServiceConnection mServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName componentName,
                IBinder service) {
            // The binder can be cast to LocalBinder to reach the service object because the
            // service is bound in the same process.
            mBluetoothLeService = ((BluetoothLeService.LocalBinder) service)
                    .getService();
            // If the service cannot initialize, the screen closes, because every connect and
            // disconnect here goes through it.
            if (!mBluetoothLeService.initialize()) {
                finish();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
        }
    };

    /** {@link HashMap} with paired devices information */
    public HashMap<String, String> deviceProperties;

    /** List of paired devices */
    public ArrayList<HashMap<String, String>> deviceList;

    /**
     * Delay in milliseconds before the first reload posted in onResume and between later reloads;
     * with 2000 the database is re-read every 2 seconds while the screen is visible.
     */
    public long refreshInterval = 2000;

    /**
     * While true, both the back button and the system back press are ignored; reloadDeviceList
     * sets it to false once the first paired device reports connected.
     */
    public boolean navigationLocked = false;

    /**
     * Ignores the back button while navigation is locked
     */
    @Override
    public void onBackPressed() {
        if (!navigationLocked) {
            super.onBackPressed();
        }
    }

    /**
     * Initializing the views and creating an instance object of
     * {@link BluetoothLeService} class
     *
     * @param savedInstanceState
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_managedevices);
        // The helper must exist before onResume triggers the first reload and scan.
        dbHelper = DeviceDatabase.getInstance(this);

        tutorLayout = (RelativeLayout) findViewById(R.id.managedevices_tutor_layout);
        availableDevicesLayout = (RelativeLayout) findViewById(R.id.managedevice_available_devices_layout);
        pairedDevicesLayout = (RelativeLayout) findViewById(R.id.managedevices_paired_devices_layout);
        loadingLayout = (RelativeLayout) findViewById(R.id.managedevice_loading_layout);

        noPairedDeviceText = (TextView) findViewById(R.id.managedevices_no_paired_device_textview);
        noDeviceAvailableText = (TextView) findViewById(R.id.managedevices_no_device_avilable_textview);
        scanListView = (ListView) findViewById(R.id.managedevices_scanning_device_listview);
        loadingImage = (ImageView) findViewById(R.id.managedevices_loading_imageview);
        largeLoadingImage = (ImageView) findViewById(R.id.managedevice_large_loading_imageview);
        pairedListView = (ListView) findViewById(R.id.managedevices_paired_listview);
        backButton = (Button) findViewById(R.id.managedevices_back_button);
        nextButton = (Button) findViewById(R.id.managedevices_next_button);
        // The next button stays disabled until reloadDeviceList finds a first paired device that
        // is connected or not connected.
        nextButton.setEnabled(false);
        // Pivots at half the view's width and height, so the image turns about its centre; the
        // linear interpolator and infinite repeat give a steady 3000 ms per turn.
        loadingAnimation = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF,
                0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        loadingAnimation.setInterpolator(new LinearInterpolator());
        loadingAnimation.setRepeatCount(Animation.INFINITE);
        loadingAnimation.setDuration(3000);
        loadingImage.startAnimation(loadingAnimation);
        largeLoadingImage.startAnimation(loadingAnimation);

        largeLoadingAnimation = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF,
                0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        largeLoadingAnimation.setInterpolator(new LinearInterpolator());
        largeLoadingAnimation.setRepeatCount(Animation.INFINITE);
        // 2000 ms per turn, so the large indicator turns faster than the small one.
        largeLoadingAnimation.setDuration(2000);
        largeLoadingImage.startAnimation(largeLoadingAnimation);

        // A true CONGRATULATION preference hides the next button; the next click handler checks
        // the same preference.
        SharedPreferences prefs = getSharedPreferences("valertpref", Context.MODE_PRIVATE);
        boolean setupComplete = prefs.getBoolean(VALRTApplication.CONGRATULATION, false);
        if (setupComplete)
            nextButton.setVisibility(View.INVISIBLE);

        // creation of mBluetoothLeService object
        Intent serviceIntent = new Intent(this, BluetoothLeService.class);
        // Starting the service as well as binding it keeps it running after unbindService in
        // onDestroy; a service that is only bound with BIND_AUTO_CREATE stops once every client
        // unbinds.
        startService(serviceIntent);
        bindService(serviceIntent, mServiceConnection, BIND_AUTO_CREATE);

        // Placeholder adapter; onResume swaps in a new one each time bluetooth is on.
        scanAdapter = new DeviceArrayAdapter(this,
                R.layout.listitem_device, new ArrayList<BluetoothDeviceInfo>());
        scanListView.setAdapter(scanAdapter);

        // click event for back button
        backButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                if (!navigationLocked) {
                    finish();
                }
            }
        });

        // click event for next button
        nextButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // Opens the congratulations screen only while setup is not marked complete;
                // otherwise the click does nothing.
                if (!VALRTApplication.getBooleanPreference(ManageDevicesActivity.this,
                        VALRTApplication.CONGRATULATION)) {
                    Intent in = new Intent(ManageDevicesActivity.this,
                            CongratulationsActivity.class);
                    in.putExtra(VALRTApplication.INTENT_DEVICE_ADDRESS, deviceAddress);
                    startActivity(in);
                }
            }
        });

        // A device without bluetooth leaves bluetoothAdapter null, which shows a message and
        // finishes; calling finish inside onCreate skips onStart and onResume, so onResume can
        // call bluetoothAdapter without a null check.
        final BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        if (bluetoothManager != null) {
            bluetoothAdapter = bluetoothManager.getAdapter();
        }
        if (bluetoothAdapter == null) {
            DeviceUtils.showMessage(this,
                    getString(R.string.ble_not_supported));
            finish();
        }
    }

    /**
     * Starts search for new devices, calls only if bluetooth is enabled
     * {@link BluetoothDevice} active on the device and triggers runnable to
     * re-start scanning only if interval is given
     */
    @Override
    public void onResume() {
        super.onResume();
        // Shared flag marking this screen as visible; onPause and onDestroy clear it.
        VALRTApplication.manageDevicesVisible = true;
        loadingImage.setVisibility(View.VISIBLE);
        // The reload loop is posted before the bluetooth check, so it also runs while the enable
        // request is showing.
        handler.postDelayed(reloadRunnable, refreshInterval);

        // If bluetooth is off, the system enable request is shown and nothing else runs; after the
        // user answers, this activity resumes and this method runs again.
        if (!bluetoothAdapter.isEnabled()) {
            Intent enableBluetoothIntent = new Intent(
                    BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(enableBluetoothIntent,
                    REQUEST_ENABLE_BT);
            return;
        } else {

            // ReconnectService is stopped on every resume with bluetooth on; reloadDeviceList may
            // later start BluetoothLeService for a reconnect.
            stopService(new Intent(this, ReconnectService.class));
            SharedPreferences prefs = getSharedPreferences("valertpref", Context.MODE_PRIVATE);
            boolean setupComplete = prefs.getBoolean(VALRTApplication.CONGRATULATION, false);
            if (setupComplete)
                nextButton.setVisibility(View.INVISIBLE);

            // A new empty adapter drops devices from earlier visits, so the scan list holds only
            // results from this scan.
            scanAdapter = new DeviceArrayAdapter(this,
                    R.layout.listitem_device,
                    new ArrayList<BluetoothDeviceInfo>());
            scanListView.setAdapter(scanAdapter);
            // Taps on scanned, unpaired devices go to ManageDevicesItemListener; taps on paired
            // devices go to onItemClick.
            scanListView.setOnItemClickListener(new ManageDevicesItemListener(this));

            // Without location permission this asks for it instead of scanning;
            // onRequestPermissionsResult calls startScan again once it is granted.
            startScan();

            // Reloads at once, so the paired list appears without waiting for the first posted
            // reload.
            reloadDeviceList();
        }
    }

    /** Clears the list of addresses with a pending connection after a delay */
    public Timer clearTimer = null;
    /**
     * A synchronized list, because connectDevice changes it on the main thread and the clear task
     * empties it on the Timer's own thread.
     */
    public List<String> connectingAddresses = Collections.synchronizedList(new ArrayList<>());

    /**
     * Calls {@link BluetoothLeService} instance method to connect particular
     * previously paired device with User
     *
     * @param address 17 digits hexadecimal value
     */
    public void connectDevice(String address) {

        // Attaches the address to later crash reports.
        FirebaseCrashlytics.getInstance().setCustomKey("device_address", address);

        // Clears the flag the forget dialog sets, before a new connection attempt.
        VALRTApplication.forgetDeviceRequested = false;

        if (mBluetoothLeService != null) {
            // Connects only the first time an address arrives since the last clear; later scan
            // hits for it fall into the else branch. For example, a hit at 0 s connects, a repeat
            // at 1 s schedules a clear for 11 s, and a hit at 12 s connects again.
            if (!connectingAddresses.contains(address)) {
                mBluetoothLeService.connect(address);
                connectingAddresses.add(address);
            } else {
                // At most one clear is pending; repeats while the timer exists schedule nothing
                // more.
                if (clearTimer == null) {
                    clearTimer = new Timer();
                    clearTimer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            // Empties the whole list, not just the repeated address, so every
                            // paired device may reconnect after the delay.
                            connectingAddresses.clear();
                            // Cancelling ends the Timer thread; setting the field to null lets the
                            // next repeat schedule a new timer.
                            clearTimer.cancel();
                            clearTimer = null;
                        }
                    }, 10000L);
                }
            }
        }
    }

    /** Alert dialog instance used for whole activity */
    public Dialog forgetDialog;

    /**
     * Showing an alert dialog with forgetting a device options
     */
    public void showForgetDeviceDialog(final String address) {
        // Stops the large spinner and hides loadingLayout so the dialog is not shown over the
        // loading view.
        if (largeLoadingImage != null) {
            largeLoadingImage.clearAnimation();
        }
        loadingLayout.setVisibility(View.INVISIBLE);
        forgetDialog = new Dialog(this,
                R.style.ThemeWithCorners);
        // requestFeature must come before setContentView, or the window throws.
        forgetDialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        forgetDialog.setContentView(R.layout.dialog_alert_yes_no);
        // Not cancelable, so the dialog closes only through the yes or no buttons.
        forgetDialog.setCancelable(false);

        TextView alertTitle = (TextView) forgetDialog
                .findViewById(R.id.alert_title_textview);
        TextView alertContent = (TextView) forgetDialog
                .findViewById(R.id.alert_content_textview);
        alertContent.setVisibility(View.GONE);
        Button yesButton = (Button) forgetDialog
                .findViewById(R.id.alert_yes_button);
        Button noButton = (Button) forgetDialog
                .findViewById(R.id.alert_no_button);

        alertTitle.setText(getString(R.string.are_you_sure_forget_device));

        yesButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // Set before the disconnect so that code reading this shared flag sees the
                // disconnect as a forget.
                VALRTApplication.forgetDeviceRequested = true;
                // getGatt returns null when there is no GATT for the address; any exception is
                // recorded, and the device is deleted anyway.
                try {
                    if (mBluetoothLeService != null) {
                        BluetoothGatt gatt = mBluetoothLeService.getGatt(address);
                        if (gatt != null) {
                            mBluetoothLeService.disconnect(gatt, true);
                        }
                    }
                } catch (Exception e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
                // After deletion, the next reload leaves the device out, and scan hits for it go
                // to the scan list instead of connectDevice.
                dbHelper.deleteDevice(address);
                // startScan does nothing while scanning is true, so stopping first forces a new
                // scan.
                stopScan();
                startScan();
                forgetDialog.dismiss();
            }
        });

        noButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                forgetDialog.dismiss();
            }
        });

        forgetDialog.show();

    }

    /**
     * Starts scanning all nearby discoverable Bluetooth devices
     */
    public final void startScan() {
        try {
            // BLE scanning needs fine location permission here; if it is missing, the permission
            // is asked for only when no rationale should be shown, and no scan starts during this
            // call.
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                if (!ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_FINE_LOCATION)) {
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, LocationPermissionRequestCode);
                }
            } else {
                // Guard against a second startLeScan on the same callback.
                if (bluetoothAdapter != null && !scanning) {
                    bluetoothAdapter.startLeScan(this);
                    scanning = true;
                }
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }

    }

    /**
     * Stops a {@link BluetoothDeviceInfo} scan
     */
    public final void stopScan() {
        try {
            if (bluetoothAdapter != null) {
                bluetoothAdapter.stopLeScan(
                        this);
            }
            // Reset even when there is no adapter, so a later startScan is never blocked.
            scanning = false;
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }

    }

    /** Reloads the paired device list periodically */
    public final Runnable reloadRunnable = new Runnable() {

        @Override
        public void run() {
            // Reposting before reloading keeps a fixed cadence; the loop ends only when onPause or
            // onDestroy remove the callback.
            handler.postDelayed(this, refreshInterval);
            reloadDeviceList();
        }
    };

    /**
     * Fetches device information and displays it in table row
     */
    public void reloadDeviceList() {
        // Called from the main-thread handler, this runs at once; called from another thread, it
        // is queued to the main thread, because it changes views.
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                ArrayList<HashMap<String, String>> devices;
                // The query runs under DeviceDatabase.lock, and the database is closed before the
                // lock is released. A new list is built on each call rather than modified in
                // place, so deviceList always refers to a complete snapshot.
                synchronized (DeviceDatabase.lock) {
                    devices = new ArrayList<>();
                    SQLiteDatabase database = dbHelper.getWritableDatabase();
                    String[] columns = new String[]{
                            VALRTApplication.DEVICE_ADDRESS,
                            VALRTApplication.DEVICE_NAME,
                            VALRTApplication.DEVICE_STATUS,
                            VALRTApplication.BATTERY_STATUS,
                            VALRTApplication.FALLDETECTION_STATUS};
                    // No selection or ordering, so every row is read in the order the query
                    // returns them.
                    Cursor cursor = database.query(VALRTApplication.DEVICE_TABLE,
                            columns, null, null, null, null, null);
                    // moveToFirst is false on an empty table, which leaves devices empty and takes
                    // the no-paired-device branch.
                    if (cursor.moveToFirst()) {
                        do {
                            HashMap<String, String> device = new HashMap<>();
                            device.put(VALRTApplication.DEVICE_ADDRESS, cursor.getString(
                                    cursor.getColumnIndex(VALRTApplication.DEVICE_ADDRESS)));
                            device.put(VALRTApplication.DEVICE_NAME, cursor.getString(
                                    cursor.getColumnIndex(VALRTApplication.DEVICE_NAME)));
                            device.put(VALRTApplication.DEVICE_STATUS, cursor.getString(
                                    cursor.getColumnIndex(VALRTApplication.DEVICE_STATUS)));
                            device.put(VALRTApplication.BATTERY_STATUS, cursor.getString(
                                    cursor.getColumnIndex(VALRTApplication.BATTERY_STATUS)));
                            device.put(VALRTApplication.FALLDETECTION_STATUS, cursor.getString(
                                    cursor.getColumnIndex(VALRTApplication.FALLDETECTION_STATUS)));
                            devices.add(device);
                        } while (cursor.moveToNext());
                    }
                    cursor.close();
                    database.close();
                }
                deviceList = devices;
                // Only the first row's status drives the layouts and the next button; other rows
                // just appear in the list.
                if (deviceList.size() != 0) {
                    HashMap<String, String> deviceValues = deviceList.get(0);
                    String statusFlag = deviceValues
                            .get(VALRTApplication.DEVICE_STATUS);
                    tutorLayout.setVisibility(View.GONE);
                    availableDevicesLayout.setVisibility(View.GONE);
                    // Connecting shows the paired list with a grey, disabled next button and
                    // leaves the loading view as it is.
                    if (statusFlag
                            .equalsIgnoreCase(VALRTApplication.STATUS_CONNECTING)) {
                        pairedDevicesLayout
                                .setVisibility(View.VISIBLE);
                        nextButton.setTextColor(getResources()
                                .getColor(R.color.gray_color));
                        nextButton
                                .setCompoundDrawablesWithIntrinsicBounds(
                                        0,
                                        0,
                                        R.drawable.img_next_disable_arrow,
                                        0);
                        nextButton.setEnabled(false);
                    } else if (statusFlag
                            .equalsIgnoreCase(VALRTApplication.STATUS_CONNECTED)) {
                        // Connected unlocks navigation, hides the loading view and enables next.
                        navigationLocked = false;
                        pairedDevicesLayout.setVisibility(View.VISIBLE);
                        largeLoadingImage.clearAnimation();
                        loadingLayout.setVisibility(View.INVISIBLE);
                        nextButton.setEnabled(true);
                    } else if (statusFlag
                            .equalsIgnoreCase(VALRTApplication.STATUS_NOT_CONNECTED)) {
                        pairedDevicesLayout
                                .setVisibility(View.VISIBLE);
                        largeLoadingImage.clearAnimation();
                        loadingLayout.setVisibility(View.INVISIBLE);
                        nextButton.setEnabled(true);
                        nextButton.setTextColor(getResources()
                                .getColor(R.color.gray_color));
                        nextButton
                                .setCompoundDrawablesWithIntrinsicBounds(
                                        0,
                                        0,
                                        R.drawable.img_next_disable_arrow,
                                        0);
                        // Asks for a reconnect, sends another start to BluetoothLeService and
                        // restarts the scan, so the device can be found again and passed to
                        // connectDevice. This branch runs on every reload while the status stays
                        // not connected.
                        VALRTApplication.reconnectRequested = true;
                        startService(new Intent(ManageDevicesActivity.this,
                                BluetoothLeService.class));
                        stopScan();
                        startScan();
                    }
                    SharedPreferences prefs = getSharedPreferences("valertpref", Context.MODE_PRIVATE);
                    boolean setupComplete = prefs.getBoolean(VALRTApplication.CONGRATULATION, false);
                    // While setup is incomplete, a connected or not connected first device gives
                    // the next button violet text and the enabled arrow, replacing any grey set
                    // above.
                    if (!setupComplete) {
                        if (deviceList.size() != 0) {
                            HashMap<String, String> val = deviceList.get(0);
                            String status = val.get(VALRTApplication.DEVICE_STATUS);
                            if (status
                                    .equalsIgnoreCase(VALRTApplication.STATUS_CONNECTED)) {
                                nextButton
                                        .setTextColor(getResources()
                                                .getColor(
                                                        R.color.violet_color));
                                nextButton
                                        .setCompoundDrawablesWithIntrinsicBounds(
                                                0,
                                                0,
                                                R.drawable.img_next_enable_arrow,
                                                0);
                            } else if (status
                                    .equalsIgnoreCase(VALRTApplication.STATUS_NOT_CONNECTED)) {
                                nextButton
                                        .setTextColor(getResources()
                                                .getColor(
                                                        R.color.violet_color));
                                nextButton
                                        .setCompoundDrawablesWithIntrinsicBounds(
                                                0,
                                                0,
                                                R.drawable.img_next_enable_arrow,
                                                0);
                            }
                        }
                    }
                    noPairedDeviceText.setVisibility(View.INVISIBLE);
                    pairedListView.setVisibility(View.VISIBLE);
                } else {
                    // With no paired devices, the tutorial and the available-devices list are
                    // shown and next is disabled.
                    tutorLayout.setVisibility(View.VISIBLE);
                    pairedDevicesLayout.setVisibility(View.GONE);
                    availableDevicesLayout.setVisibility(View.VISIBLE);
                    nextButton.setTextColor(getResources().getColor(
                            R.color.gray_color));
                    nextButton.setEnabled(false);
                    nextButton
                            .setCompoundDrawablesWithIntrinsicBounds(
                                    0,
                                    0,
                                    R.drawable.img_next_disable_arrow,
                                    0);
                    pairedListView.setVisibility(View.INVISIBLE);
                    noPairedDeviceText.setVisibility(View.VISIBLE);
                }
                // The adapter is rebuilt over the same list that onItemClick indexes, so a tapped
                // position always maps to the row shown.
                pairedAdapter = new PairedDeviceAdapter(
                        ManageDevicesActivity.this,
                        deviceList);
                pairedListView.setAdapter(pairedAdapter);
                pairedListView.setOnItemClickListener(ManageDevicesActivity.this);
            }
        });
    }

    /**
     * Receives the result of the bluetooth enable request and closes the
     * activity if bluetooth stays off
     *
     * @param requestCode
     * @param resultCode
     * @param data
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode,
            Intent data) {
        switch (requestCode) {
            case REQUEST_ENABLE_BT:
                // Declining to turn on bluetooth closes this screen.
                if (resultCode == RESULT_OK) {
                    DeviceUtils
                            .showMessage(
                                    ManageDevicesActivity.this,
                                    getString(R.string.bluetooth_enabled));
                }
                // Declining the request shows a message and closes the screen.
                if (resultCode == RESULT_CANCELED) {
                    DeviceUtils.showMessage(ManageDevicesActivity.this,
                            getString(R.string.bluetooth_off));
                    finish();
                }
                break;
        }
    }

    /**
     * On destroying a activity, stops scanning and unbinds the
     * {@link BluetoothLeService} service instance
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancels a pending clear, so its thread does not outlive the activity.
        if (clearTimer != null)
            clearTimer.cancel();

        VALRTApplication.manageDevicesVisible = false;
        stopScan();
        // Unbinding leaves the service running, because onCreate also started it.
        unbindService(mServiceConnection);
        handler.removeCallbacks(reloadRunnable);
    }

    @Override
    public void onItemClick(AdapterView<?> arg0, View arg1, int position,
            long arg3) {
        // position indexes deviceList directly, matching the adapter built from the same list.
        HashMap<String, String> device = deviceList
                .get(position);
        String address = device.get(VALRTApplication.DEVICE_ADDRESS);
        try {
            showForgetDeviceDialog(address);
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // While the screen is hidden, the scan and the reload loop are stopped; onResume starts
        // both again.
        stopScan();
        VALRTApplication.manageDevicesVisible = false;
        handler.removeCallbacks(reloadRunnable);
    }

    /* (non-Javadoc)
     * @see android.bluetooth.BluetoothAdapter.LeScanCallback#onLeScan(android.bluetooth.BluetoothDevice, int, byte[])
     */
    @Override
    public void onLeScan(final BluetoothDevice device, final int rssi,
                         byte[] scanRecord) {
        // Devices that fail DeviceUtils.isValidDevice are ignored; for the rest, the view work is
        // posted to the main thread.
        if (DeviceUtils.isValidDevice(device.getName(), device.getAddress())) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Paired addresses are re-read for every result, so a device deleted through
                    // the forget dialog is treated as unpaired at once.
                    pairedAddresses = dbHelper.getDeviceAddresses();
                    // Unpaired devices are added to the scan list; paired ones go to
                    // connectDevice, which limits repeat connect calls.
                    if (!pairedAddresses.contains(device.getAddress())) {
                        noDeviceAvailableText.setVisibility(View.GONE);
                        // The first unpaired result stops and hides the small spinner.
                        loadingImage.clearAnimation();
                        loadingImage.setVisibility(View.INVISIBLE);
                        scanListView.setVisibility(View.VISIBLE);
                        // add the device to the scan list only once
                        boolean found = false;
                        if (device != null && device.getAddress() != null) {
                            // A linear search by address keeps one entry per device; a repeat hit
                            // does not change the stored entry.
                            for (BluetoothDeviceInfo info : scanAdapter.devices) {
                                if (device.getAddress().equals(info.device.getAddress())) {
                                    found = true;
                                    break;
                                }
                            }
                            if (!found) {
                                scanAdapter.devices.add(new BluetoothDeviceInfo(device, rssi));
                            }
                            scanAdapter.notifyDataSetChanged();
                        }
                    } else {
                        connectDevice(device.getAddress());
                    }
                }
            });
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case LocationPermissionRequestCode: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startScan();
                }
            }

        }
    }
}

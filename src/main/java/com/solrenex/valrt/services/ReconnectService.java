/*
 * Background service that tries to reconnect to known Bluetooth LE devices. On start it enters the
 * foreground on Android O and later, runs ReconnectScanTask every 30 seconds starting at once,
 * schedules its own stop after three minutes, and starts and binds BluetoothLeService. Scan
 * results arrive in onLeScan, which checks each address against the addresses stored in the
 * database and, on the main thread, schedules an AddressTask for a matching device after five
 * seconds. Each of the three Timers is created only while its field is null, and onDestroy cancels
 * them along with the scan and the binding.
 */
package com.solrenex.valrt.services;

import android.app.Notification;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import app.reconnect.ReconnectScanTask;
import app.reconnect.AddressTask;
import app.db.DeviceDatabase;
import app.alert.DeviceUtils;
import app.alert.NotificationHelper;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import com.solrenex.valrt.R;
import com.solrenex.valrt.VALRTApplication;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class ReconnectService extends Service implements BluetoothAdapter.LeScanCallback {
    /**
     * pendingAddresses starts empty, while storedAddresses stays null until the first scan result
     * loads it from the database.
     */
    public List<String> storedAddresses, pendingAddresses = new ArrayList<>();
    public BluetoothLeService bleService;
    public DeviceDatabase dataStore;
    public BluetoothAdapter bluetoothAdapter;
    public Timer connectTimer = null, stopTimer = null, scanTimer = null;
    public boolean scanning = false;
    /**
     * Period of the scan timer in milliseconds, 30 seconds; connectDelay below is 5 seconds.
     */
    public long scanPeriod = 30000L;
    public long connectDelay = 5000L;
    public String lastAddress = null;
    /**
     * 3 * 60 * 1000 = 180000 ms, or three minutes, before the service stops itself.
     */
    public long stopDelay = 3 * 60 * 1000;

    public ReconnectService() {

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // Keep service alive
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
            String CHANNEL_ID = "com.solrenex.valrt.services";

            Notification notification = NotificationHelper.buildNotification(this, CHANNEL_ID, getString(R.string.service_running));
            // Foreground state with its ongoing notification lets the service keep running while
            // the app is in the background.
            startForeground(1, notification);
        }

        dataStore = DeviceDatabase.getInstance(this);

        BluetoothManager bluetoothManager = VALRTApplication.getBluetoothManager(this);
        if (bluetoothManager != null) {
            bluetoothAdapter = bluetoothManager.getAdapter();

            // With no adapter, or with Bluetooth switched off, the service asks to stop and no
            // scan timer is created.
            if (bluetoothAdapter == null || !DeviceUtils.isBluetoothEnabled(this)) {
                stopSelf();
            } else {
                try {
                    // The null check keeps repeated onStartCommand calls from stacking extra scan
                    // schedules; the delay of 0 runs the first scan task at once.
                    if (scanTimer == null) {
                        scanTimer = new Timer();
                        scanTimer.scheduleAtFixedRate(new ReconnectScanTask(this), 0, scanPeriod);
                    }
                } catch (Exception e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
            }
        } else {
            stopSelf();
        }

        // Only the first call creates the stop timer, so the three minutes are counted from the
        // first start and later starts do not reset them.
        scheduleStop();

        // The service is both started and bound, so BluetoothLeService stays started after this
        // service unbinds in onDestroy.
        Intent bleServiceIntent = new Intent(this, BluetoothLeService.class);
        startService(bleServiceIntent);
        bindService(bleServiceIntent, connection, Context.BIND_AUTO_CREATE);

        // START_STICKY asks the system to recreate the service after it is killed, which calls
        // onStartCommand again; the intent is not read here.
        return START_STICKY;
    }

    public final void stopScan() {
        try {
            if (bluetoothAdapter != null) {
                bluetoothAdapter.stopLeScan(this);
            }
            scanning = false;
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }

    }

    public void scheduleStop() {
        try {
            if (stopTimer == null) {
                stopTimer = new Timer();
                stopTimer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        // Runs on the Timer's own thread; onDestroy then cancels this timer along
                        // with the others.
                        stopSelf();
                    }

                }, stopDelay);
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }

    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means other components cannot bind to this service; it is only started.
        return null;
    }

    @Override
    public void onDestroy() {
        try {
            stopScan();
            unbindService(connection);

            // Timer.cancel discards the tasks still scheduled, so no scan, connect or stop task
            // begins after this point.
            if (stopTimer != null) {
                stopTimer.cancel();
            }
            if (connectTimer != null) {
                connectTimer.cancel();
            }
            if (scanTimer != null) {
                scanTimer.cancel();
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }

        super.onDestroy();
    }

    public final ServiceConnection connection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            bleService = ((BluetoothLeService.LocalBinder) service).getService();
            // When BluetoothLeService reports no connection, a stop is scheduled; this does
            // nothing if the stop timer already exists.
            if (!bleService.isConnected()) {
                scheduleStop();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
        }
    };

    @Override
    public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
        // Reloaded on every scan result, so devices added to or removed from the database count
        // from the next result.
        storedAddresses = dataStore.getDeviceAddresses();
        if (storedAddresses.size() == 0) {
            // stopSelf only requests a stop; this method carries on, and with an empty list the
            // posted check matches nothing.
            stopSelf();
        }

        lastAddress = device.getAddress();

        Handler handler = new Handler(Looper.getMainLooper());
        // The match and the timer setup run on the main thread, so connectTimer is read and set
        // from here on that thread only.
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (storedAddresses.contains(device.getAddress()) && bleService != null) {
                    // This result's own address, as a later scan result may change lastAddress
                    // before this runs.
                    String address = device.getAddress();
                    // Connect to a known device once, after a short delay
                    try {
                        // connectTimer is never set back to null, so only the first matching
                        // device gets an AddressTask while the service lives; if devices A and B
                        // are both stored and A is seen first, only A is scheduled, 5 seconds
                        // later.
                        if (connectTimer == null) {
                            connectTimer = new Timer();
                            connectTimer.schedule(new AddressTask(ReconnectService.this, address), connectDelay);
                        }
                    } catch (Exception e) {
                        FirebaseCrashlytics.getInstance().recordException(e);
                    }
                }

            }
        });

    }
}

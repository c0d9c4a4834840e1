/*
 * Owns the Bluetooth LE connections of the stored devices. Connections start in onStartCommand or
 * from the reconnect tasks and go through connectDevice, which keeps gattMap at one GATT per
 * address. gattCallback then records the connection state, discovers services, and queues
 * notification enables, reads and writes on GattQueueThread's static pendingOperations list. A
 * single connectionState field, shared by all devices, tells a requested disconnect apart from a
 * drop; a drop is handed to onUnexpectedDrop. Read values are stored in the device table and
 * broadcast, and device notifications open the alert or fall screens through static flags and
 * fields.
 */
package com.solrenex.valrt.services;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.ContentValues;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;

import app.GattConstants;
import app.alert.NotificationHelper;
import app.bluetooth.GattOperation;
import app.bluetooth.GattQueueThread;
import app.db.DeviceDatabase;
import app.reconnect.GattReconnectTask;
import app.reconnect.ReconnectCheckTask;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import com.solrenex.valrt.R;
import com.solrenex.valrt.VALRTApplication;
import com.solrenex.valrt.activities.AlertProgressActivity;
import com.solrenex.valrt.activities.DisconnectActivity;
import com.solrenex.valrt.activities.FallDetectActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.UUID;

/**
 * Connects the stored devices and watches them: keeps one GATT per address, fills the device
 * table (status "0" not connected, "1" connecting, "2" connected; battery, serial number, software
 * version), broadcasts what happens, opens the alert, fall and disconnect screens, and reconnects
 * after a drop. It is started as well as bound, so it keeps running when its screens unbind.
 */
public class BluetoothLeService extends Service {

    /**
     * Static, because ReconnectCheckTask reads it from the class. Set by initialize().
     */
    public static BluetoothAdapter bluetoothAdapter;
    /**
     * Addresses connected since the service started and not disconnected on request. A dropped
     * device stays listed, so ReconnectCheckTask sees the drop.
     */
    public static List<String> connectedDevices = new ArrayList<>();

    /**
     * Kept once initialize() finds it, so later calls skip the lookup; isGattConnected asks it for
     * each device's connection state.
     */
    public BluetoothManager bluetoothManager;
    /**
     * Obtained in onCreate; device status changes and history entries all go through it.
     */
    public DeviceDatabase deviceDatabase;
    /**
     * Starts and stops ReconnectService, which scans for the stored devices.
     */
    public Intent serviceIntent;
    /**
     * Addresses whose drop has been notified; an address leaves the list when it connects again.
     */
    public List<String> notifiedAddresses = new ArrayList<>();
    /**
     * Holds the last history entry that addHistory wrote.
     */
    public String historyMessage;
    /**
     * A BluetoothProfile state. STATE_DISCONNECTING (3) marks a disconnect that was asked for, so
     * the drop that follows raises nothing and GattReconnectTask stops retrying.
     */
    public int connectionState = BluetoothProfile.STATE_DISCONNECTED;

    /** One GATT per device address */
    public HashMap<String, BluetoothGatt> gattMap = new HashMap<>();
    /**
     * Started in onCreate and interrupted in onDestroy; the operations it runs come from the
     * static GattQueueThread.pendingOperations list.
     */
    public GattQueueThread queueThread;
    /**
     * reconnectTimer is non-null only while a reconnect loop runs, and it is cancelled and set
     * back to null on a connect or a requested disconnect. checkTimer lives from onCreate to
     * onDestroy.
     */
    public Timer reconnectTimer = null, checkTimer = null;
    /**
     * GattReconnectTask runs every reconnectPeriod ms after a drop, ReconnectCheckTask every
     * checkPeriod ms while the service runs.
     */
    public long reconnectPeriod = 30000L;
    public long checkPeriod = 30000L;

    /**
     * Created once, so every bind returns the same binder and therefore this same service
     * instance.
     */
    public final IBinder binder = new LocalBinder();

    /**
     * The binder that the screens get: it hands them this service.
     */
    public class LocalBinder extends Binder {
        /**
         * Lets a bound screen call this service's methods directly; this works only for clients in
         * the same process.
         */
        public BluetoothLeService getService() {
            return BluetoothLeService.this;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        deviceDatabase = DeviceDatabase.getInstance(this);
        serviceIntent = new Intent(this, ReconnectService.class);
        // The list is static, so addresses left by an earlier instance of the service are dropped
        // before this one starts.
        connectedDevices.clear();
        // Runs before the check timer is scheduled, because ReconnectCheckTask reads the static
        // adapter that this sets.
        initialize();
        // The queue runs its requests on its own timer, one every 1100 ms.
        queueThread = new GattQueueThread();
        queueThread.start();
        checkTimer = new Timer();
        // The first check runs after checkPeriod (30000 ms), then at a fixed rate of every 30000
        // ms.
        checkTimer.scheduleAtFixedRate(new ReconnectCheckTask(this), checkPeriod, checkPeriod);
    }

    /**
     * Each start (the screens, ReconnectService, AgreementActivity's 15-minute alarm) connects the
     * stored devices that are not connected, unless monitoring is switched off.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // In the foreground, as ReconnectService is, so that it is not stopped in the background.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Notification id 2 identifies this service's ongoing notification; the channel id
            // string is passed to NotificationHelper.
            startForeground(2, NotificationHelper.buildNotification(this,
                    "com.solrenex.valrt.services", getString(R.string.service_running)));
        }
        // connect() returns early for a device that is already connected, so repeated starts open
        // no duplicate connections.
        for (String address : deviceDatabase.getDeviceAddresses()) {
            connect(address);
        }
        // START_STICKY asks the system to recreate the service after it is killed. The intent is
        // then null, which this method never reads.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onDestroy() {
        if (checkTimer != null) {
            checkTimer.cancel();
        }
        if (reconnectTimer != null) {
            reconnectTimer.cancel();
        }
        // The queue thread is interrupted and the static list emptied, so operations queued for
        // this instance do not carry over to a later one.
        queueThread.interrupt();
        GattQueueThread.pendingOperations.clear();
        // Each GATT is closed to release its Bluetooth client, then the map is emptied.
        for (BluetoothGatt gatt : gattMap.values()) {
            gatt.close();
        }
        gattMap.clear();
        super.onDestroy();
    }

    /**
     * Finds the phone's Bluetooth adapter.
     *
     * @return false when the phone has none
     */
    public boolean initialize() {
        // The manager is looked up only once, while the adapter is read again on every call.
        if (bluetoothManager == null) {
            bluetoothManager = VALRTApplication.getBluetoothManager(this);
            if (bluetoothManager == null) {
                return false;
            }
        }
        bluetoothAdapter = bluetoothManager.getAdapter();
        return bluetoothAdapter != null;
    }

    /**
     * Whether the service has the Bluetooth adapter to work with.
     */
    public boolean isReady() {
        return bluetoothManager != null && bluetoothAdapter != null;
    }

    /**
     * Whether any device is connected.
     */
    public boolean isConnected() {
        // Returns at the first device the manager reports as connected; an empty map gives false.
        for (BluetoothGatt gatt : gattMap.values()) {
            if (isGattConnected(gatt)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Whether the phone reports the GATT's device as connected.
     */
    public boolean isGattConnected(BluetoothGatt gatt) {
        // Asks the BluetoothManager about this one device instead of relying on connectionState,
        // which is a single field for all devices.
        return bluetoothManager.getConnectionState(gatt.getDevice(), BluetoothProfile.GATT)
                == BluetoothProfile.STATE_CONNECTED;
    }

    /**
     * @return the device's GATT, or null when it was never connected
     */
    public BluetoothGatt getGatt(String address) {
        // Also null after disconnect(), which removes the entry.
        return gattMap.get(address);
    }

    /**
     * Connects a stored device by its address.
     *
     * @return false while monitoring is switched off
     */
    public boolean connect(String address) {
        // getRemoteDevice throws IllegalArgumentException for a string that is not a valid
        // Bluetooth address.
        return connectDevice(bluetoothAdapter.getRemoteDevice(address), false);
    }

    /**
     * Connects the device of the given GATT again (GattReconnectTask's retry).
     */
    public boolean connectGatt(BluetoothGatt gatt, boolean autoConnect) {
        // Only the device is taken from the GATT; connectDevice then closes whatever GATT the map
        // holds for that address and opens a new one.
        return connectDevice(gatt.getDevice(), autoConnect);
    }

    /**
     * A device already connected is left as it is; otherwise its previous GATT is closed and a new
     * connection is opened, so there is one GATT per address.
     */
    private boolean connectDevice(BluetoothDevice device, boolean autoConnect) {
        // While the switch-off preference is set, nothing connects and callers get false.
        if (VALRTApplication.getBooleanPreference(this, "valrt_switch_off")) {
            return false;
        }
        String address = device.getAddress();
        BluetoothGatt gatt = gattMap.get(address);
        if (gatt != null) {
            // A device the manager reports as connected keeps its GATT, and true is returned
            // without touching any state.
            if (isGattConnected(gatt)) {
                return true;
            }
            // A stale GATT is closed before a new one replaces it; otherwise it would keep holding
            // its Bluetooth client registration.
            gatt.close();
        }
        // Set before connectGatt, so that a DISCONNECTED callback for this attempt is read as a
        // failed connect and not as a drop.
        connectionState = BluetoothProfile.STATE_CONNECTING;
        deviceDatabase.setDeviceStatus(address, VALRTApplication.STATUS_CONNECTING);
        // connectGatt returns at once; the outcome arrives later in
        // gattCallback.onConnectionStateChange.
        gattMap.put(address, device.connectGatt(this, autoConnect, gattCallback));
        return true;
    }

    /**
     * Ends a connection that the user asked to end (forget, switch-off, the end of a fall alert).
     * With request true the device is first sent its disconnect command. No alert, notification
     * or reconnection follows.
     */
    public void disconnect(BluetoothGatt gatt, boolean request) {
        if (gatt == null) {
            return;
        }
        String address = gatt.getDevice().getAddress();
        // Set first, so a later DISCONNECTED callback for this device matches neither branch in
        // onConnectionStateChange and raises nothing.
        connectionState = BluetoothProfile.STATE_DISCONNECTING;
        // Taking the address off the list keeps ReconnectCheckTask from treating this device as
        // dropped.
        connectedDevices.remove(address);
        // There is only one reconnect timer, so any running retry loop stops, whichever device it
        // was retrying.
        if (reconnectTimer != null) {
            reconnectTimer.cancel();
            reconnectTimer = null;
        }
        if (request) {
            // Written at once: a queued write would come after the connection is closed.
            BluetoothGattCharacteristic characteristic = getCharacteristic(gatt,
                    GattConstants.COMMAND_SERVICE_UUID, GattConstants.COMMAND_CHARACTERISTIC_UUID);
            if (characteristic != null) {
                characteristic.setValue(GattConstants.DISCONNECT);
                gatt.writeCharacteristic(characteristic);
            }
        }
        // disconnect comes before close. After close the GATT gets no more callbacks and cannot be
        // reused, so it also leaves the map.
        gatt.disconnect();
        gatt.close();
        gattMap.remove(address);
        // The row is marked not connected here, since no callback is awaited after close.
        deviceDatabase.setDeviceStatus(address, VALRTApplication.STATUS_NOT_CONNECTED);
    }

    /**
     * Forgets the device: ends its connection as disconnect(gatt, request) does and removes its
     * bond.
     */
    public void removeBond(BluetoothGatt gatt, boolean request) {
        // The device is read first, because disconnect closes the GATT and removes it from the
        // map.
        BluetoothDevice device = gatt.getDevice();
        disconnect(gatt, request);
        try {
            // removeBond is not public in the SDK.
            device.getClass().getMethod("removeBond").invoke(device);
        } catch (Exception e) {
            // A failed reflective call is only recorded. The connection has already ended, so the
            // device is left disconnected but still bonded.
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    /**
     * Home's turn-off runs this with true: every device is disconnected as asked, so nothing is
     * raised or reconnected while monitoring is off.
     */
    public void setAutoConnect(boolean switchedOff) {
        // With false nothing happens here; devices connect again through later connect() calls
        // once the switch-off preference is cleared.
        if (switchedOff) {
            // Iterates over a copy because disconnect removes entries from gattMap, which would
            // otherwise throw ConcurrentModificationException.
            for (BluetoothGatt gatt : new ArrayList<>(gattMap.values())) {
                disconnect(gatt, false);
            }
        }
    }

    /**
     * @return the characteristic, or null when the device does not offer it
     */
    public BluetoothGattCharacteristic getCharacteristic(BluetoothGatt gatt, UUID serviceUuid,
                                                         UUID characteristicUuid) {
        // getService returns only services found by discovery, so before onServicesDiscovered this
        // gives null.
        BluetoothGattService service = gatt.getService(serviceUuid);
        if (service == null) {
            return null;
        }
        return service.getCharacteristic(characteristicUuid);
    }

    /**
     * Queues a write of the value to the characteristic.
     */
    public boolean writeCharacteristic(BluetoothGatt gatt,
                                       BluetoothGattCharacteristic characteristic, byte[] value) {
        // A missing characteristic, as getCharacteristic reports it with null, gives false and
        // queues nothing.
        if (characteristic == null) {
            return false;
        }
        // The value is set on the characteristic object now, and the write is queued with the type
        // 2 that this class uses for writes.
        characteristic.setValue(value);
        GattQueueThread.pendingOperations.add(new GattOperation(2, gatt, characteristic));
        return true;
    }

    /**
     * Find me: the device's alert level in the given service is set to high.
     */
    public boolean sendAlert(BluetoothGatt gatt, UUID serviceUuid) {
        // When the service has no alert level characteristic, the null from getCharacteristic
        // becomes false in writeCharacteristic.
        return writeCharacteristic(gatt,
                getCharacteristic(gatt, serviceUuid, GattConstants.ALERT_LEVEL_UUID),
                GattConstants.ALERT_LEVEL_HIGH);
    }

    /**
     * Queues a command value (GattConstants) to the device's command characteristic.
     */
    public boolean sendCommand(BluetoothGatt gatt, byte[] command) {
        // A null GATT, as getGatt returns for a device never connected, gives false before any
        // lookup.
        if (gatt == null) {
            return false;
        }
        return writeCharacteristic(gatt, getCharacteristic(gatt,
                GattConstants.COMMAND_SERVICE_UUID, GattConstants.COMMAND_CHARACTERISTIC_UUID), command);
    }

    /**
     * Tells every connected device to be silent or not.
     */
    public void setDeviceSilent(boolean silent) {
        for (BluetoothGatt gatt : gattMap.values()) {
            // Devices the manager does not report as connected are skipped, since a write needs a
            // live connection.
            if (isGattConnected(gatt)) {
                sendCommand(gatt, silent ? GattConstants.DEVICE_SILENT_ON : GattConstants.DEVICE_SILENT_OFF);
            }
        }
    }

    /**
     * Broadcasts the action with the device address (EXTRA_ADDRESS) and a value (EXTRA_DATA, as
     * text).
     */
    public void broadcastUpdate(String action, String address, int data) {
        Intent intent = new Intent(action);
        intent.putExtra("com.solrenex.valrt.EXTRA_ADDRESS", address);
        // The value travels as text; a battery level of 87, for example, is sent as "87".
        intent.putExtra("com.solrenex.valrt.EXTRA_DATA", String.valueOf(data));
        sendBroadcast(intent);
    }

    /**
     * Stores one column of the device's row.
     */
    private void storeDeviceValue(String address, String column, String value) {
        // Holds DeviceDatabase.lock so that this open, update and close does not overlap other
        // code that uses the same lock.
        synchronized (DeviceDatabase.lock) {
            SQLiteDatabase db = deviceDatabase.getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put(column, value);
            // Only the row with a matching address changes; an unknown address updates no row.
            db.update(VALRTApplication.DEVICE_TABLE, values,
                    VALRTApplication.DEVICE_ADDRESS + " = ?", new String[]{address});
            db.close();
        }
    }

    /**
     * Turns on the notifications of one characteristic (the button or the fall event).
     */
    private void enableNotification(BluetoothGatt gatt, UUID serviceUuid, UUID characteristicUuid) {
        BluetoothGattCharacteristic characteristic = getCharacteristic(gatt, serviceUuid, characteristicUuid);
        if (characteristic != null) {
            // Enabling the notification locally only routes it to gattCallback; the descriptor
            // write queued below is what makes the device send it.
            gatt.setCharacteristicNotification(characteristic, true);
            BluetoothGattDescriptor descriptor =
                    characteristic.getDescriptor(GattConstants.CLIENT_CHARACTERISTIC_CONFIG);
            descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            // The descriptor write is queued with type 3, so it waits its turn with the other
            // queued operations.
            GattQueueThread.pendingOperations.add(new GattOperation(3, gatt, descriptor));
        }
    }

    /**
     * Queues a read with type 1 when the device offers the characteristic; the value comes back in
     * onCharacteristicRead.
     */
    private void queueRead(BluetoothGatt gatt, UUID serviceUuid, UUID characteristicUuid) {
        BluetoothGattCharacteristic characteristic = getCharacteristic(gatt, serviceUuid, characteristicUuid);
        if (characteristic != null) {
            GattQueueThread.pendingOperations.add(new GattOperation(1, gatt, characteristic));
        }
    }

    /**
     * History entries are "name,address,message".
     */
    private void addHistory(String address, int messageId) {
        // A device named Kitchen at address A1 gives "Kitchen,A1," followed by the text of the
        // message resource.
        historyMessage = deviceDatabase.getDeviceName(address) + "," + address + "," + getString(messageId);
        deviceDatabase.addHistoryLog(historyMessage);
    }

    /**
     * A drop that the user did not ask for: ReconnectCheckTask marks it, broadcasts it, notifies it
     * once and starts ReconnectService; the tracker screen opens when its tone or vibration is on,
     * and GattReconnectTask retries the connection.
     */
    private void onUnexpectedDrop(BluetoothGatt gatt) {
        // Runs the check at once, on this callback's thread, instead of waiting up to 30000 ms for
        // the timer.
        new ReconnectCheckTask(this).run();
        if ((VALRTApplication.getBooleanPreference(this, "device_track_alert_tone")
                || VALRTApplication.getBooleanPreference(this, "device_track_vibration"))
                && !VALRTApplication.disconnectAlertShowing) {
            // While the flag is set, later drops do not open another tracker screen.
            VALRTApplication.disconnectAlertShowing = true;
            startActivity(new Intent(this, DisconnectActivity.class)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }
        // Only one reconnect loop runs at a time; a second drop while it runs starts no loop for
        // that second GATT.
        if (reconnectTimer == null) {
            reconnectTimer = new Timer();
            // Delay 0 retries at once, then again every reconnectPeriod (30000 ms).
            reconnectTimer.scheduleAtFixedRate(new GattReconnectTask(this, gatt), 0, reconnectPeriod);
        }
    }

    public final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            String address = gatt.getDevice().getAddress();
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                connectionState = BluetoothProfile.STATE_CONNECTED;
                // A successful connect ends the retry loop.
                if (reconnectTimer != null) {
                    reconnectTimer.cancel();
                    reconnectTimer = null;
                }
                // The contains check keeps each address listed only once across reconnects.
                if (!connectedDevices.contains(address)) {
                    connectedDevices.add(address);
                }
                // The next drop is notified again.
                notifiedAddresses.remove(address);
                deviceDatabase.setDeviceStatus(address, VALRTApplication.STATUS_CONNECTED);
                broadcastUpdate("com.solrenex.valrt.ACTION_GATT_CONNECTED", address, 0);
                // Characteristics can only be looked up after discovery, so setup continues in
                // onServicesDiscovered.
                gatt.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                // connectionState separates three cases: CONNECTED means a live link dropped,
                // CONNECTING means an attempt failed, and DISCONNECTING (a requested disconnect)
                // is ignored.
                if (connectionState == BluetoothProfile.STATE_CONNECTED) {
                    connectionState = BluetoothProfile.STATE_DISCONNECTED;
                    // A drop caused by forgetting the device or by switching monitoring off is not
                    // treated as unexpected.
                    if (!VALRTApplication.forgetDeviceRequested
                            && !VALRTApplication.getBooleanPreference(BluetoothLeService.this, "valrt_switch_off")) {
                        onUnexpectedDrop(gatt);
                    }
                } else if (connectionState == BluetoothProfile.STATE_CONNECTING) {
                    // A connection attempt that failed
                    deviceDatabase.setDeviceStatus(address, VALRTApplication.STATUS_NOT_CONNECTED);
                }
            }
        }

        /**
         * Turns on the button and fall notifications, reads the battery, serial number and software
         * version, and applies the stored fall-detection and device-silent settings, all through
         * the queue.
         */
        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            String address = gatt.getDevice().getAddress();
            // The operations are added to the queue in this order: two notification enables, three
            // reads, then the fall and silent writes.
            enableNotification(gatt, GattConstants.ALERT_SERVICE_UUID, GattConstants.ALERT_CHARACTERISTIC_UUID);
            enableNotification(gatt, GattConstants.FALL_SERVICE_UUID, GattConstants.FALL_CHARACTERISTIC_UUID);
            queueRead(gatt, GattConstants.BATTERY_SERVICE_UUID, GattConstants.BATTERY_LEVEL_UUID);
            queueRead(gatt, GattConstants.DEVICE_INFO_SERVICE_UUID, GattConstants.SERIAL_NUMBER_UUID);
            queueRead(gatt, GattConstants.DEVICE_INFO_SERVICE_UUID, GattConstants.SOFTWARE_REVISION_UUID);
            // A stored status of "1" writes ENABLED_VALUE; any other value, including null, writes
            // DISABLED_VALUE.
            writeCharacteristic(gatt, getCharacteristic(gatt, GattConstants.FALL_SERVICE_UUID,
                    GattConstants.FALL_CHARACTERISTIC_UUID),
                    "1".equals(deviceDatabase.getFallDetectionStatus(address))
                            ? GattConstants.ENABLED_VALUE : GattConstants.DISABLED_VALUE);
            sendCommand(gatt, VALRTApplication.getBooleanPreference(BluetoothLeService.this, "devicesilentcbx")
                    ? GattConstants.DEVICE_SILENT_ON : GattConstants.DEVICE_SILENT_OFF);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic,
                                         int status) {
            String address = gatt.getDevice().getAddress();
            UUID uuid = characteristic.getUuid();
            if (GattConstants.BATTERY_LEVEL_UUID.equals(uuid)) {
                // FORMAT_UINT8 at offset 0 reads the first byte as a value from 0 to 255; a byte
                // of 0x57 gives 87, which is stored as "87" and broadcast.
                int level = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0);
                storeDeviceValue(address, VALRTApplication.BATTERY_STATUS, String.valueOf(level));
                broadcastUpdate("com.solrenex.valrt.ACTION_BATTERY_STATUS", address, level);
            } else if (GattConstants.SERIAL_NUMBER_UUID.equals(uuid)) {
                // getStringValue(0) decodes the whole value, from offset 0, as text.
                storeDeviceValue(address, VALRTApplication.DEVICE_SERIAL_NUMBER, characteristic.getStringValue(0));
            } else if (GattConstants.SOFTWARE_REVISION_UUID.equals(uuid)) {
                storeDeviceValue(address, VALRTApplication.DEVICE_SOFTWARE_VERSION, characteristic.getStringValue(0));
            }
        }

        /**
         * The button event opens the alert screen once, while no alert is in progress; the fall
         * event opens the fall screen. Both carry the device's GATT and are logged.
         */
        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            String address = gatt.getDevice().getAddress();
            UUID uuid = characteristic.getUuid();
            if (GattConstants.ALERT_CHARACTERISTIC_UUID.equals(uuid)) {
                // The flag is set before the screen starts, so further button notifications open
                // nothing more while it stays set.
                if (!VALRTApplication.alertInProgress) {
                    VALRTApplication.alertInProgress = true;
                    // A static handoff: AlertProgressActivity gets this GATT from the field, not
                    // from the intent.
                    AlertProgressActivity.bluetoothGatt = gatt;
                    addHistory(address, R.string.valrt_emergency);
                    startActivity(new Intent(BluetoothLeService.this, AlertProgressActivity.class)
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                }
            } else if (GattConstants.FALL_CHARACTERISTIC_UUID.equals(uuid)) {
                // A fall during an alert, or while the fall screen is showing, is ignored and not
                // logged.
                if (!VALRTApplication.alertInProgress && !VALRTApplication.fallAlertShowing) {
                    VALRTApplication.fallAlertShowing = true;
                    FallDetectActivity.gatt = gatt;
                    // The alert screen that the countdown may lead to reads the same device.
                    AlertProgressActivity.bluetoothGatt = gatt;
                    addHistory(address, R.string.valrt_fall);
                    startActivity(new Intent(BluetoothLeService.this, FallDetectActivity.class)
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                }
            }
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
            // Answers a readRemoteRssi request; the RSSI in dBm is broadcast as text.
            broadcastUpdate("com.solrenex.valrt.ACTION_RSSI_STATUS", gatt.getDevice().getAddress(), rssi);
        }
    };
}

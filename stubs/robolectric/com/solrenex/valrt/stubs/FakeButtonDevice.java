// Stands in for the BLE personal-safety button, played through Robolectric's Bluetooth shadows.
package com.solrenex.valrt.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import app.GattConstants;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The button under an address: it advertises under the valid name to the LE scans that are
 * running, accepts the app's GATT connections while in range (answering as a radio would, on the
 * main looper), offers its find-me, battery, device information, button, fall and command
 * services, records the values that the app writes, and raises its button event, its fall event
 * and an out-of-range drop through the app's BluetoothGattCallback.
 */
public class FakeButtonDevice implements ShadowBluetoothDevice.BluetoothGattConnectionInterceptor {

    public final BluetoothDevice device;
    public int batteryLevel = 80;
    public String serialNumber = "VS0012345";
    public String softwareVersion = "2.1.0";
    public int rssi = -60;
    public boolean inRange = true;
    public volatile boolean connected;
    /** The app's latest connection to the device */
    public volatile BluetoothGatt gatt;
    /** Every value the app wrote, by characteristic */
    public final Map<UUID, List<byte[]>> writes = new ConcurrentHashMap<>();
    /** Characteristics whose notifications the app turned on */
    public final Set<UUID> notifying = ConcurrentHashMap.newKeySet();
    public final Map<UUID, BluetoothGattCharacteristic> characteristics = new HashMap<>();

    public FakeButtonDevice(String address) {
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        shadowOf(device).setName(GattConstants.DEVICE_NAME);
        shadowOf(device).setGattConnectionInterceptor(this);
    }

    /** One advertisement, seen by every LE scan running while the device is in range */
    public void advertise() {
        if (inRange) {
            for (BluetoothAdapter.LeScanCallback callback
                    : new ArrayList<>(shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks())) {
                // Every scan gets an empty scan record, whereas a real advertisement hands
                // onLeScan the raw advertising data, such as flags and the device name; only the
                // shadowed name identifies the device here.
                callback.onLeScan(device, rssi, new byte[0]);
            }
        }
    }

    /** The button is pressed */
    public void pressButton() {
        notifyApp(GattConstants.ALERT_CHARACTERISTIC_UUID);
    }

    /** The device senses a fall */
    public void detectFall() {
        notifyApp(GattConstants.FALL_CHARACTERISTIC_UUID);
    }

    /** The device goes out of range: the connection drops */
    public void goOutOfRange() {
        inRange = false;
        if (connected) {
            // The drop is reported at once, whereas a real link is lost only when its supervision
            // timeout runs out after the last packet.
            shadowOf(gatt).notifyDisconnection(device.getAddress());
        }
    }

    /** Back in range: a connection the app is still waiting for is accepted, and it advertises */
    public void comeBack() {
        inRange = true;
        if (gatt != null && !connected) {
            accept(gatt);
        }
        advertise();
    }

    /** @return the last value the app wrote to the characteristic, or null */
    public byte[] lastWrite(UUID characteristic) {
        List<byte[]> values = writes.get(characteristic);
        return values == null ? null : values.get(values.size() - 1);
    }

    @Override
    public void onNewGattConnection(BluetoothGatt newGatt) {
        ShadowBluetoothGatt shadowGatt = shadowOf(newGatt);
        characteristics.clear();
        shadowGatt.addDiscoverableService(service(GattConstants.FIND_ME_UUID,
                characteristic(GattConstants.ALERT_LEVEL_UUID, BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE, GattConstants.ALERT_LEVEL_NONE)));
        shadowGatt.addDiscoverableService(service(GattConstants.BATTERY_SERVICE_UUID,
                characteristic(GattConstants.BATTERY_LEVEL_UUID, BluetoothGattCharacteristic.PROPERTY_READ, new byte[]{(byte) batteryLevel})));
        shadowGatt.addDiscoverableService(service(GattConstants.DEVICE_INFO_SERVICE_UUID,
                characteristic(GattConstants.SERIAL_NUMBER_UUID, BluetoothGattCharacteristic.PROPERTY_READ, serialNumber.getBytes()),
                characteristic(GattConstants.SOFTWARE_REVISION_UUID, BluetoothGattCharacteristic.PROPERTY_READ, softwareVersion.getBytes())));
        shadowGatt.addDiscoverableService(service(GattConstants.ALERT_SERVICE_UUID,
                characteristic(GattConstants.ALERT_CHARACTERISTIC_UUID, BluetoothGattCharacteristic.PROPERTY_NOTIFY, new byte[]{0})));
        shadowGatt.addDiscoverableService(service(GattConstants.FALL_SERVICE_UUID,
                characteristic(GattConstants.FALL_CHARACTERISTIC_UUID, BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY, GattConstants.DISABLED_VALUE)));
        shadowGatt.addDiscoverableService(service(GattConstants.COMMAND_SERVICE_UUID,
                characteristic(GattConstants.COMMAND_CHARACTERISTIC_UUID, BluetoothGattCharacteristic.PROPERTY_WRITE, new byte[]{0})));
        // One fixed RSSI holds for the whole connection, where real readings vary from one read to
        // the next.
        shadowGatt.setRssi(rssi);
        shadowGatt.setGattCallback(new DeviceSide(shadowGatt.getGattCallback()));
        gatt = newGatt;
        notifying.clear();
        if (inRange) {
            accept(newGatt);
        }
    }

    /** The device answers the connection request a moment later, unless the app gave it up */
    public void accept(final BluetoothGatt requested) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (requested == gatt && inRange && !connected && !shadowOf(requested).isClosed()) {
                    shadowOf(requested).notifyConnection(device.getAddress());
                }
            }
        });
    }

    public void notifyApp(UUID uuid) {
        BluetoothGattCharacteristic characteristic = characteristics.get(uuid);
        if (connected && notifying.contains(uuid)) {
            byte[] value = {1};
            characteristic.setValue(value);
            shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, characteristic, value);
        }
    }

    public BluetoothGattService service(UUID uuid, BluetoothGattCharacteristic... list) {
        BluetoothGattService service = new BluetoothGattService(uuid, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        for (BluetoothGattCharacteristic characteristic : list) {
            service.addCharacteristic(characteristic);
        }
        return service;
    }

    public BluetoothGattCharacteristic characteristic(UUID uuid, int properties, byte[] value) {
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(uuid, properties,
                BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
        characteristic.setValue(value);
        if ((properties & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) {
            characteristic.addDescriptor(new BluetoothGattDescriptor(GattConstants.CLIENT_CHARACTERISTIC_CONFIG,
                    BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        }
        characteristics.put(uuid, characteristic);
        return characteristic;
    }

    /**
     * The device's side of the link: it sees what reaches it (connection changes, writes) before
     * the app's callback gets it, and keeps the phone's list of connected devices up to date.
     */
    public class DeviceSide extends BluetoothGattCallback {
        public final BluetoothGattCallback app;

        public DeviceSide(BluetoothGattCallback app) {
            this.app = app;
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            ShadowBluetoothManager manager = shadowOf((BluetoothManager) RuntimeEnvironment.getApplication()
                    .getSystemService(Context.BLUETOOTH_SERVICE));
            connected = newState == BluetoothProfile.STATE_CONNECTED;
            ShadowBluetoothManager.reset();
            if (connected) {
                manager.addDevice(BluetoothProfile.GATT, BluetoothProfile.STATE_CONNECTED, device);
            }
            app.onConnectionStateChange(g, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            app.onServicesDiscovered(g, status);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, byte[] value, int status) {
            app.onCharacteristicRead(g, c, value, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            List<byte[]> values = writes.get(c.getUuid());
            if (values == null) {
                values = new CopyOnWriteArrayList<>();
                writes.put(c.getUuid(), values);
            }
            values.add(Arrays.copyOf(c.getValue(), c.getValue().length));
            app.onCharacteristicWrite(g, c, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
            // Only the enable value is acted on: a characteristic stays in notifying after the app
            // writes the disable value, until the next connection clears the set, whereas a real
            // device stops notifying once its client configuration is cleared.
            if (Arrays.equals(d.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)) {
                notifying.add(d.getCharacteristic().getUuid());
            }
            app.onDescriptorWrite(g, d, status);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic c, byte[] value) {
            app.onCharacteristicChanged(g, c, value);
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt g, int value, int status) {
            app.onReadRemoteRssi(g, value, status);
        }
    }
}

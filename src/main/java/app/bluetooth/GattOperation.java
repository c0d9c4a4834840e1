package app.bluetooth;

import android.bluetooth.BluetoothGatt;

/**
 * One queued request for GattQueueThread. Types 1 and 2 expect value to be a
 * BluetoothGattCharacteristic, and type 3 expects a BluetoothGattDescriptor.
 */
public class GattOperation {
    /**
     * Operation type
     */
    public int type;

    /**
     * The BLE GATT connection
     */
    public BluetoothGatt gatt;

    /**
     * The characteristic or descriptor
     */
    public Object value;

    /**
     * Default constructor
     */
    public GattOperation() {
    }

    /**
     * Creates a new operation
     *
     * @param type  Operation type
     * @param gatt  The gatt connection
     * @param value The characteristic or descriptor
     */
    public GattOperation(int type, BluetoothGatt gatt, Object value) {
        this.type = type;
        this.gatt = gatt;
        this.value = value;
    }

}

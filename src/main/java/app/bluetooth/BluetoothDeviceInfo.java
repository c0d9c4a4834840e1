package app.bluetooth;

import android.bluetooth.BluetoothDevice;

/**
 * @class BluetoothDeviceInfo
 * @brief Class holds bluetooth device and has code to get name
 * and address
 */
public class BluetoothDeviceInfo {

    // device
    public BluetoothDevice device;
    // device name
    public String name;
    // device address
    public String address;

    /**
     * rssi is accepted but not stored. getName can return null, so a null or empty name both
     * become "Unknown".
     */
    public BluetoothDeviceInfo(BluetoothDevice device, int rssi) {
        this.device = device;
        this.name = device.getName();
        if (name == null || name.length() == 0) {
            name = "Unknown";
        }
        this.address = device.getAddress();
    }
}

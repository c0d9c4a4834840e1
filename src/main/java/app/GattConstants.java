/*
 * Holds the fixed identifiers and payloads that the Bluetooth code uses with the button. Each
 * characteristic UUID is found inside the service UUID declared just above it, so a characteristic
 * constant only makes sense together with its service. The byte arrays are the one-byte values
 * written to the alert level, fall and command characteristics. The standard 16-bit numbers and
 * the custom ones share the same base UUID, so only the first group of hex digits tells them
 * apart.
 */
package app;

import java.util.UUID;

/**
 * The GATT services, characteristics and command values of the safety button, and the name that
 * a valid button advertises. Standard Bluetooth SIG services are used where one fits (immediate
 * alert, battery, device information); the button, fall and command services are the project's
 * own, in one custom base (0000ffXX-0000-1000-8000-00805f9b34fb).
 */
public class GattConstants {
    /** The name that a valid device advertises. */
    public static final String DEVICE_NAME = "VALRT";

    /** Client characteristic configuration descriptor, written to turn notifications on. */
    public static final UUID CLIENT_CHARACTERISTIC_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /** Find me: the immediate alert service and its alert level characteristic. */
    public static final UUID FIND_ME_UUID = UUID.fromString("00001802-0000-1000-8000-00805f9b34fb");
    public static final UUID ALERT_LEVEL_UUID = UUID.fromString("00002a06-0000-1000-8000-00805f9b34fb");
    /** Alert level values: no alert, high alert. */
    public static final byte[] ALERT_LEVEL_NONE = {0x00};
    /**
     * The standard also defines 0x01, mild alert; there is no constant for it here, so code using
     * these can only switch between no alert and high alert.
     */
    public static final byte[] ALERT_LEVEL_HIGH = {0x02};

    /** Battery service and its battery level characteristic (percent). */
    public static final UUID BATTERY_SERVICE_UUID = UUID.fromString("0000180f-0000-1000-8000-00805f9b34fb");
    /**
     * In the standard this characteristic is one byte from 0 to 100, so its value is already the
     * percent.
     */
    public static final UUID BATTERY_LEVEL_UUID = UUID.fromString("00002a19-0000-1000-8000-00805f9b34fb");

    /** Device information service, its serial number and software revision characteristics. */
    public static final UUID DEVICE_INFO_SERVICE_UUID = UUID.fromString("0000180a-0000-1000-8000-00805f9b34fb");
    /**
     * Both device information characteristics hold text strings in the standard, not numbers.
     */
    public static final UUID SERIAL_NUMBER_UUID = UUID.fromString("00002a25-0000-1000-8000-00805f9b34fb");
    public static final UUID SOFTWARE_REVISION_UUID = UUID.fromString("00002a28-0000-1000-8000-00805f9b34fb");

    /** The button service and its characteristic that notifies a press (an emergency alert). */
    public static final UUID ALERT_SERVICE_UUID = UUID.fromString("0000ffa0-0000-1000-8000-00805f9b34fb");
    /**
     * The custom services step by 0x10 (ffa0, ffb0, ffc0), and each characteristic is its service
     * number plus one, so the three pairs never clash with each other.
     */
    public static final UUID ALERT_CHARACTERISTIC_UUID = UUID.fromString("0000ffa1-0000-1000-8000-00805f9b34fb");

    /** The fall service and its characteristic: written to enable or disable, notifies a fall. */
    public static final UUID FALL_SERVICE_UUID = UUID.fromString("0000ffb0-0000-1000-8000-00805f9b34fb");
    /**
     * This characteristic is both written and notified, so a fall is only reported after
     * notifications are switched on by a write to CLIENT_CHARACTERISTIC_CONFIG.
     */
    public static final UUID FALL_CHARACTERISTIC_UUID = UUID.fromString("0000ffb1-0000-1000-8000-00805f9b34fb");

    /** The command service and the characteristic that takes the command values below. */
    public static final UUID COMMAND_SERVICE_UUID = UUID.fromString("0000ffc0-0000-1000-8000-00805f9b34fb");
    public static final UUID COMMAND_CHARACTERISTIC_UUID = UUID.fromString("0000ffc1-0000-1000-8000-00805f9b34fb");

    /** Values written to turn a feature (fall detection) on or off. */
    public static final byte[] ENABLED_VALUE = {0x01};
    public static final byte[] DISABLED_VALUE = {0x00};

    /** Command: the alert is over, the device may disconnect. */
    public static final byte[] DISCONNECT = {0x10};
    /** Commands: device silent on and off. */
    public static final byte[] DEVICE_SILENT_ON = {0x21};
    /**
     * The two silent commands differ only in the lowest bit, 1 for on and 0 for off, the same as
     * ENABLED_VALUE and DISABLED_VALUE.
     */
    public static final byte[] DEVICE_SILENT_OFF = {0x20};

    /** Passed to disconnect(gatt, request): send the disconnect command before closing. */
    public static final boolean DISCONNECT_REQUEST = true;
}

/*
 * An Application subclass whose static constants and flags are read and written by the other
 * classes, and whose static helpers wrap one private SharedPreferences file named by PREFERENCES.
 * onCreate runs once per process, before any screen or service, and registers the notification
 * channel that posted notifications need from Android O. The static boolean flags live only in
 * memory, so they reset to false whenever the process starts again, unlike the preferences.
 */
package com.solrenex.valrt;

import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.os.Build;

/**
 * The application: keeps the app context, the keys of the "valertpref" preferences and the device
 * table, the flags that the screens, receivers and services share, and the preference helpers.
 */
public class VALRTApplication extends Application {
    /**
     * Every helper below opens this same file in private mode, so all keys share one namespace. A
     * key stored as a string and then read as a boolean, or the other way round, throws
     * ClassCastException.
     */
    public static final String PREFERENCES = "valertpref";

    public static final String TERMS_AND_CONDITION = "termsncondition";
    public static final String AGREEMENT = "agreement";
    public static final String CONGRATULATION = "congratulation";
    public static final String COUNTRY_CODE_SELECTED = "country_code_selected";
    public static final String PERSONAL_INFO_NAME = "personalinfoname";
    public static final String PERSONAL_INFO_PHONE = "personalinfophone";
    /**
     * The value under this key decides which rule DeviceUtils.isValidPhoneNumber applies: "US", in
     * any letter case, picks the ten-digit rule.
     */
    public static final String PERSONAL_INFO_COUNTRY_CODE = "personalinfo_country_code";
    /**
     * Name and number keys of the three emergency contacts, followed by the keys of each contact's
     * text and call checkboxes.
     */
    public static final String CONENAME = "conename";
    public static final String CONENUMBER = "conenumber";
    public static final String CTWONAME = "ctwoname";
    public static final String CTWONUMBER = "ctwonumber";
    public static final String CTHREENAME = "cthreename";
    public static final String CTHREENUMBER = "cthreenumber";
    public static final String CLTEXTCBX = "cltextcbx";
    public static final String C1CBX = "c1callcbx";
    public static final String C2TEXTCBX = "c2textcbx";
    public static final String C2CBX = "c2callcbx";
    public static final String C3TEXTCBX = "c3textcbx";
    public static final String C3CBX = "c3callcbx";
    public static final String phoneSilentKey = "phonesilentcbx";

    // The device table and its columns, also the keys of the device maps and bundles.
    public static final String DEVICE_TABLE = "device_table";
    /**
     * Each column name is also used as a map and bundle key, so renaming one changes both the
     * stored column and every lookup.
     */
    public static final String DEVICE_ADDRESS = "device_address";
    public static final String DEVICE_NAME = "device_name";
    public static final String DEVICE_STATUS = "device_status";
    public static final String BATTERY_STATUS = "battery_status";
    public static final String FALLDETECTION_STATUS = "falldetection_status";
    public static final String DEVICE_SERIAL_NUMBER = "device_serial_number";
    public static final String DEVICE_SOFTWARE_VERSION = "device_software_version";

    // Values of the device_status column.
    public static final String STATUS_NOT_CONNECTED = "0";
    /**
     * The status values are strings, so comparisons must use equals, not == or numeric tests.
     */
    public static final String STATUS_CONNECTING = "1";
    public static final String STATUS_CONNECTED = "2";

    public static final String TAB_POSITION = "tab_position";
    public static final String INTENT_DEVICE_ADDRESS = "intent_device_address";
    /**
     * FallCountdownTimer sets this extra to "FALL" when it starts the alert screen for a fall.
     */
    public static final String fallStatusKey = "fall_status";

    // Which alert screen is showing; only one of them is started at a time.
    public static boolean alertInProgress;
    public static boolean fallAlertShowing;
    public static boolean disconnectAlertShowing;

    /**
     * In-memory flags that components set and read across the app; each one starts false in every
     * new process.
     */
    public static boolean isReconnectServiceRunning;
    public static boolean reconnectFlag;
    public static boolean reconnectRequested;
    public static boolean skipReconnect;
    public static boolean forgetDeviceRequested;
    public static boolean manageDevicesVisible;

    /**
     * Set in onCreate; it is null before that runs.
     */
    public Context context;

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();
        // Notification channels exist only from Android O. Creating a channel with an id that
        // already exists does not add a second one, so running this on every start leaves a single
        // channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // IMPORTANCE_LOW posts notifications in this channel without sound or a pop-up.
            NotificationChannel channel = new NotificationChannel("com.solrenex.valrt.services",
                    getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
    }

    public static BluetoothManager getBluetoothManager(Context context) {
        // Returns null on a device without Bluetooth, a case that DeviceUtils.isBluetoothEnabled
        // checks for.
        return (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
    }

    /**
     * A missing key reads as false, so every flag starts off until it is set.
     */
    public static boolean getBooleanPreference(Context context, String key) {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).getBoolean(key, false);
    }

    /**
     * A missing key reads as an empty string, which is why DeviceUtils.isValidPhoneNumber can call
     * equalsIgnoreCase on the result without a null check.
     */
    public static String getStringPreference(Context context, String key) {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).getString(key, "");
    }

    /**
     * apply updates memory at once and writes to disk in the background, so a read right
     * afterwards sees the new value, but the write can be lost if the process is killed at once.
     */
    public static void setBooleanPreference(Context context, String key, boolean value) {
        context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit().putBoolean(key, value).apply();
    }

    /**
     * Same apply behaviour as setBooleanPreference.
     */
    public static void setStringPreference(Context context, String key, String value) {
        context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit().putString(key, value).apply();
    }
}

/*
 * Each helper asks an Android system service, or reads the app's preferences, at the moment it is
 * called and returns a plain answer. Nothing is cached, so every result shows the current state,
 * and any screen, receiver, task or service that has a Context can call these. The Bluetooth check
 * goes through VALRTApplication.getBluetoothManager, the alert tone and country checks read the
 * shared preferences through VALRTApplication, and the device count opens DeviceDatabase. The
 * validation helpers take raw strings from scans and from the contact picker.
 */
package app.alert;

import android.app.ActivityManager;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.location.LocationManager;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Build;
import android.util.Patterns;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import app.GattConstants;
import app.db.DeviceDatabase;

import com.solrenex.valrt.R;
import com.solrenex.valrt.VALRTApplication;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Static helpers that ask the phone's own services about its state (Bluetooth, location, network,
 * audio, battery, screen) and check the numbers and devices that the user picks.
 */
public class DeviceUtils {

    /**
     * Whether the phone has Bluetooth Low Energy.
     */
    public static boolean isBleSupported(Context context) {
        // This is a hardware feature the system declares, so the answer does not depend on
        // Bluetooth being switched on; isBluetoothEnabled checks that.
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
    }

    /**
     * Whether the phone has a Bluetooth adapter and it is on.
     */
    public static boolean isBluetoothEnabled(Context context) {
        BluetoothManager manager = VALRTApplication.getBluetoothManager(context);
        // A phone without Bluetooth can return no manager or no adapter; both nulls give false
        // instead of throwing.
        BluetoothAdapter adapter = manager == null ? null : manager.getAdapter();
        return adapter != null && adapter.isEnabled();
    }

    /**
     * Whether location is on (from Android P the location switch, before it GPS or network).
     */
    public static boolean isLocationEnabled(Context context) {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // LocationManager.isLocationEnabled exists only from API 28. Older phones count as on when
        // either the GPS or the network provider is on, so a phone that uses only network location
        // still passes.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            return manager.isLocationEnabled();
        }
        return manager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                || manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }

    /**
     * Whether the active network is connected.
     */
    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        // With no default network, for example in airplane mode, getActiveNetworkInfo returns
        // null, and that counts as unavailable.
        return info != null && info.isConnected();
    }

    /**
     * Whether a service of this app with the given class name is running.
     */
    public static boolean isServiceRunning(Context context, String className) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Integer.MAX_VALUE asks for all running services so that no match is cut off by the
        // limit. The match is on the full class name, so callers must pass the fully qualified
        // name. From Android O the list holds only this app's own services.
        for (ActivityManager.RunningServiceInfo info : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (className.equals(info.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Whether the ringer is silent or vibrate only.
     */
    public static boolean isPhoneSilent(Context context) {
        AudioManager manager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        return manager.getRingerMode() != AudioManager.RINGER_MODE_NORMAL;
    }

    /**
     * Whether a wired, USB or Bluetooth headset is connected.
     */
    public static boolean isHeadsetConnected(Context context) {
        AudioManager manager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // getDevices needs API 23. Before that, only a wired headset and Bluetooth A2DP output are
        // checked, so a USB or SCO headset is not seen there.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return manager.isWiredHeadsetOn() || manager.isBluetoothA2dpOn();
        }
        // Only output devices are listed, and the built-in speaker and earpiece fall through the
        // switch without a match, so the result is false unless an external output is present.
        for (AudioDeviceInfo device : manager.getDevices(AudioManager.GET_DEVICES_OUTPUTS)) {
            switch (device.getType()) {
                case AudioDeviceInfo.TYPE_WIRED_HEADSET:
                case AudioDeviceInfo.TYPE_WIRED_HEADPHONES:
                case AudioDeviceInfo.TYPE_USB_HEADSET:
                case AudioDeviceInfo.TYPE_BLUETOOTH_A2DP:
                case AudioDeviceInfo.TYPE_BLUETOOTH_SCO:
                    return true;
            }
        }
        return false;
    }

    /**
     * The phone's battery level in percent, -1 when unknown.
     */
    public static int getBatteryLevel(Context context) {
        // Registering a null receiver returns the last sticky battery broadcast without
        // registering anything, so there is nothing to unregister afterwards.
        Intent battery = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        if (battery == null) {
            return -1;
        }
        int level = battery.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = battery.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
        // Example: level 45 on a scale of 50 gives 45 * 100 / 50 = 90. Integer division rounds
        // down, and a missing level or a scale of zero or less returns -1 instead of dividing by
        // zero.
        return level < 0 || scale <= 0 ? -1 : level * 100 / scale;
    }

    /**
     * The screen size class: 1 small, 2 normal, 3 large, 4 extra large (0 undefined).
     */
    public static int getScreenSize(Context context) {
        // The mask keeps only the size bits of screenLayout and drops the other flags packed into
        // the same int.
        return context.getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK;
    }

    /**
     * The number of devices stored in the device table.
     */
    public static int getDeviceCount(Context context) {
        return new DeviceDatabase(context).getDeviceCount();
    }

    /**
     * The tone of an alert: the panic siren while the panic tone is on, else the picked tone,
     * else the default notification tone.
     */
    public static Uri getAlertToneUri(Context context) {
        // The panic tone setting wins over any picked tone. A missing key reads as false, so by
        // default the picked tone or the default tone is used.
        if (VALRTApplication.getBooleanPreference(context, "panictonecbx")) {
            // The android.resource URI, built from the package name and the raw resource id,
            // points at the siren shipped inside the app.
            return Uri.parse("android.resource://" + context.getPackageName() + "/" + R.raw.siren);
        }
        String path = VALRTApplication.getStringPreference(context, "alerttonepath");
        // getStringPreference returns an empty string for an unset key, so the length check is
        // what sends an unset tone to the system default.
        if (path != null && path.length() > 0) {
            return Uri.parse(path);
        }
        return RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
    }

    /**
     * The current time, as the history log writes it.
     */
    public static String getTimestamp() {
        // A new formatter is made on every call, because SimpleDateFormat must not be shared
        // between threads. The pattern gives month/day/year followed by the time on a 24-hour
        // clock.
        return new SimpleDateFormat("MM/dd/yyyy HH:mm:ss", Locale.getDefault()).format(new Date());
    }

    /**
     * Removes the notification with the given id.
     */
    public static void cancelNotification(Context context, int id) {
        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(id);
    }

    /**
     * Enables or disables a view and, for a layout, all views inside it.
     */
    public static void setViewEnabled(View view, boolean enabled) {
        view.setEnabled(enabled);
        // The recursion goes through every nested layout, so one call on a section's root turns
        // the whole section on or off.
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                setViewEnabled(group.getChildAt(i), enabled);
            }
        }
    }

    /**
     * Shows a short toast.
     */
    public static void showMessage(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    /**
     * Whether a scanned device is a valid button: it advertises the button's name and has a valid
     * Bluetooth address.
     */
    public static boolean isValidDevice(String name, String address) {
        // The name must match exactly, case included, and calling equals on the constant makes a
        // null name give false instead of throwing. checkBluetoothAddress accepts only six
        // colon-separated pairs of upper-case hex digits.
        return GattConstants.DEVICE_NAME.equals(name) && BluetoothAdapter.checkBluetoothAddress(address);
    }

    /**
     * Whether the text looks like a phone number (digits, an optional "+", separators).
     */
    public static boolean isValidPhoneNumber(String phone) {
        // Patterns.PHONE is loose, so this only rejects text that is clearly not a phone number.
        // The null check keeps the matcher from throwing.
        return phone != null && Patterns.PHONE.matcher(phone).matches();
    }

    /**
     * Whether a contact's number fits the user's country, spaces, hyphens and parentheses aside:
     * in the US 10 digits, elsewhere "+" and the country code and number (8 to 15 digits).
     */
    public static boolean isValidPhoneNumber(Context context, String phone) {
        // Only whitespace, hyphens and parentheses are removed; a dot or slash stays and makes
        // both patterns fail. Example: "(555) 123-4567" becomes "5551234567", which is ten digits.
        String number = phone.replaceAll("[\\s\\-()]", "");
        // The country preference reads as an empty string when unset, so a phone with no country
        // picked falls through to the international rule.
        if (VALRTApplication.getStringPreference(context, VALRTApplication.PERSONAL_INFO_COUNTRY_CODE)
                .equalsIgnoreCase("US")) {
            // A leading 1 or +1 fails here, because US numbers must be exactly the ten bare
            // digits.
            return number.matches("\\d{10}");
        }
        // Example: "+49 123 456 78" is stripped to "+4912345678", a plus and 10 digits, so it
        // passes; the same digits without the plus fail.
        return number.matches("\\+\\d{8,15}");
    }
}

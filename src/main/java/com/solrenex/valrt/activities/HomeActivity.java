/*
 * Runs the main screen. On creation it forwards to an alert screen when an app-wide flag says one
 * is showing, wires the navigation rows, and starts ReconnectService when BluetoothLeService is
 * not running, devices are saved and the "valrt_switch_off" preference is false. Each onResume
 * registers the GATT-connected receiver and, unless switched off, starts and binds
 * BluetoothLeService; onPause undoes both, with the serviceBound flag keeping binds and unbinds
 * paired. The toggle button reads the same preference: when on, it asks for confirmation to turn
 * off, and when off, it starts the service again. The silent-mode footer is redrawn from two more
 * preferences on every resume.
 */
package com.solrenex.valrt.activities;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import app.db.DeviceDatabase;
import app.alert.DeviceUtils;
import app.listeners.DelayedUpdateRunnable;
import app.listeners.NoDeviceOkListener;
import app.listeners.TurnOffNoListener;
import app.listeners.TurnOffYesListener;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import com.solrenex.valrt.R;
import com.solrenex.valrt.VALRTApplication;
import com.solrenex.valrt.fragment.DashboardFragmentActivity;
import com.solrenex.valrt.services.BluetoothLeService;
import com.solrenex.valrt.services.ReconnectService;

import java.util.ArrayList;
import java.util.HashMap;

public class HomeActivity extends AppCompatActivity implements View.OnClickListener {
    public Intent launchIntent;
    public LinearLayout footerLayout, containerTwoLayout;
    public View separatorView;
    public DeviceDatabase deviceStore;
    public RelativeLayout containerOneLayout, loadingLayout;
    public Button toggleButton;
    public TextView silentModeTextView;
    public ImageView loadingImageView, deviceSilentImageView, mobileSilentImageView;
    /**
     * serviceBound is set right after each bindService here and cleared after unbinding, so
     * unbindService runs only after a matching bind.
     */
    public boolean serviceBound, batteryExemptionAsked;
    /**
     * Stays null until onServiceConnected fires; BluetoothTask calls into it from the background.
     */
    public BluetoothLeService bluetoothService;
    public ArrayList<HashMap<String, String>> devices;
    /**
     * Kept as a field so gattConnectedReceiver can close it when a device connects while it is
     * open.
     */
    public Dialog noDeviceDialog;
    public final BroadcastReceiver gattConnectedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.solrenex.valrt.ACTION_GATT_CONNECTED".equals(action)) {
                // The null check is needed because the dialog exists only after "My device" was
                // tapped with no saved devices.
                if (null != noDeviceDialog && noDeviceDialog.isShowing()) {
                    noDeviceDialog.dismiss();
                }
            }
        }
    };
    public final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder binder) {
            bluetoothService = ((BluetoothLeService.LocalBinder) binder).getService();
            // If the service fails to initialize, this screen finishes.
            if (!bluetoothService.initialize()) finish();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);

        // Only the first true flag forwards, in this order: alert in progress, fall alert,
        // disconnect alert. REORDER_TO_FRONT brings an existing instance forward instead of
        // stacking a new one. Setup below still runs because nothing finishes this screen.
        if (VALRTApplication.alertInProgress) {
            launchIntent = new Intent(HomeActivity.this, AlertProgressActivity.class);
            launchIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            startActivity(launchIntent);
        } else if (VALRTApplication.fallAlertShowing) {
            launchIntent = new Intent(HomeActivity.this, FallDetectActivity.class);
            launchIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            startActivity(launchIntent);

        } else if (VALRTApplication.disconnectAlertShowing) {
            launchIntent = new Intent(HomeActivity.this, DisconnectActivity.class);
            launchIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            startActivity(launchIntent);
        }

        deviceStore = new DeviceDatabase(this);
        containerOneLayout = (RelativeLayout) findViewById(R.id.home_container_one_layout);
        loadingLayout = (RelativeLayout) findViewById(R.id.home_loading_layout);
        containerTwoLayout = (LinearLayout) findViewById(R.id.home_container_two_layout);
        toggleButton = (Button) findViewById(R.id.home_app_on_off_toggle_button);


        findViewById(R.id.home_mydevice_layout).setOnClickListener(this);
        findViewById(R.id.home_mysettings_layout).setOnClickListener(this);
        findViewById(R.id.home_manage_devices_button).setOnClickListener(this);
        findViewById(R.id.home_about_vsn_button).setOnClickListener(this);

        loadingImageView = (ImageView) findViewById(R.id.home_loading_imageview);

        //Footer Silent Mode Layout - Start
        footerLayout = (LinearLayout) findViewById(R.id.home_footer_layout);
        separatorView = findViewById(R.id.home_separator);
        silentModeTextView = (TextView) findViewById(R.id.home_silentmode_textview);
        deviceSilentImageView = (ImageView) findViewById(R.id.home_device_silent_imageview);
        mobileSilentImageView = (ImageView) findViewById(R.id.home_mobile_silent_imageview);

        //Footer Silent Mode Layout - End

        if (!DeviceUtils.isServiceRunning(HomeActivity.this, BluetoothLeService.class.getName())) {
            // Statuses are reset only when BluetoothLeService isn't running. ReconnectService then
            // starts in the foreground only if at least one device is saved and the user has not
            // switched the app off; the static flag is set before the start call.
            deviceStore.resetDeviceStatus();
            if (deviceStore.getDeviceCount() != 0) {
                SharedPreferences prefs = getSharedPreferences("valertpref", MODE_PRIVATE);
                if (!prefs.getBoolean("valrt_switch_off", false)) {
                    VALRTApplication.isReconnectServiceRunning = true;
                    Intent reconnectService = new Intent(HomeActivity.this, ReconnectService.class);
                    ContextCompat.startForegroundService(this, reconnectService);
                }
            }
        }

        // Spins around the view's centre (0.5, 0.5). It repeats forever, each full turn taking
        // 2000 ms.
        RotateAnimation rotate = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        rotate.setInterpolator(new LinearInterpolator());
        rotate.setRepeatCount(Animation.INFINITE);
        // Request code 135 identifies this RECORD_AUDIO request in the permission result.
        ActivityCompat.requestPermissions(this, new String[]{
                android.Manifest.permission.RECORD_AUDIO}, 135);


        rotate.setDuration(2000);
        loadingImageView.startAnimation(rotate);
        toggleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Branches on "valrt_switch_off". When it is false, the app is on and a turn-off
                // confirmation dialog is shown; when it is true, the else branch turns monitoring
                // back on.
                if (!VALRTApplication.getBooleanPreference(HomeActivity.this, "valrt_switch_off")) {
                    // The task is only created here and handed to TurnOffYesListener; this code
                    // does not execute it.
                    BluetoothTask bluetoothTask = new BluetoothTask();

                    final Dialog dialog = new Dialog(HomeActivity.this, R.style.ThemeWithCorners);
                    dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
                    dialog.setContentView(R.layout.dialog_alert_yes_no);
                    dialog.setCancelable(false);
                    TextView alertTitleTextView = (TextView) dialog.findViewById(R.id.alert_title_textview);
                    TextView alertContentTextView = (TextView) dialog.findViewById(R.id.alert_content_textview);
                    Button alertYesButton = (Button) dialog.findViewById(R.id.alert_yes_button);
                    Button alertNoButton = (Button) dialog.findViewById(R.id.alert_no_button);

                    // The title is hidden, so the dialog shows only the turn-off message with Turn
                    // off and Cancel buttons.
                    alertTitleTextView.setVisibility(View.GONE);
                    alertYesButton.setText(getString(R.string.turn_off));
                    alertNoButton.setText(getString(R.string.cancel));
                    alertContentTextView.setText(getString(R.string.turn_off_alert_message));

                    alertYesButton.setOnClickListener(new TurnOffYesListener(HomeActivity.this, bluetoothTask, dialog));
                    alertNoButton.setOnClickListener(new TurnOffNoListener(HomeActivity.this, dialog));
                    dialog.show();
                } else {
                    // Turn-on path: it shows the loading overlay, starts and binds the service,
                    // logs the event to history and, after 5000 ms, runs DelayedUpdateRunnable.
                    // The button switches to its "on" look immediately.
                    loadingLayout.setVisibility(View.VISIBLE);
                    Intent gattServiceIntent = new Intent(HomeActivity.this, BluetoothLeService.class);
                    // Calling startService as well as bindService keeps the service alive after
                    // this screen unbinds in onPause.
                    startService(gattServiceIntent);
                    bindService(gattServiceIntent, serviceConnection, BIND_AUTO_CREATE);
                    serviceBound = true;
                    deviceStore.addHistoryLog(getString(R.string.valrt_turn_on));
                    new Handler().postDelayed(new DelayedUpdateRunnable(HomeActivity.this), 5000L);
                    toggleButton.setBackground(getResources().getDrawable(R.drawable.shape_rounded_corner_gray_with_green_storke));
                    toggleButton.setText(getString(R.string.toogle_on));
                    toggleButton.setTextColor(getResources().getColor(R.color.violet_color));
                }
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clearing serviceBound after unbinding stops a later call from unbinding a connection
        // that is no longer bound.
        if (serviceBound) {
            if (serviceConnection != null) {
                unbindService(serviceConnection);
            }
            serviceBound = false;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (serviceBound) {
            if (serviceConnection != null) {
                unbindService(serviceConnection);
            }
            serviceBound = false;
        }
        // Pairs with the registerReceiver in onResume; every pause follows a resume, so the
        // receiver is registered at this point.
        unregisterReceiver(gattConnectedReceiver);
    }

    /**
     * Runs on every return to the screen. On API 23+ it asks for a battery optimization exemption
     * once per screen, when none is granted; a refusal is not asked again on return.
     */
    @Override
    public void onResume() {
        super.onResume();
        String packageName = getPackageName();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
            if (!batteryExemptionAsked && !pm.isIgnoringBatteryOptimizations(packageName)) {
                batteryExemptionAsked = true;
                // Ignoring battery optimization
                Intent intent = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
                intent.setData(Uri.parse("package:" + packageName));
                startActivity(intent);
            }
        }
        // Registered again on each resume and removed on each pause, so dialog dismissal works
        // only while the screen is in front.
        registerReceiver(gattConnectedReceiver, makeGattConnectedIntentFilter());

        // With zero saved devices the on/off toggle is hidden entirely.
        if (deviceStore.getDeviceCount() == 0) {
            toggleButton.setVisibility(View.GONE);
        } else {
            toggleButton.setVisibility(View.VISIBLE);
        }

        SharedPreferences prefs = getSharedPreferences("valertpref", MODE_PRIVATE);
        // When switched off, fadeOutViews dims and disables the main content, and the toggle shows
        // its red "off" style.
        if (prefs.getBoolean("valrt_switch_off", false)) {
            fadeOutViews();
            toggleButton.setBackground(getResources().getDrawable(R.drawable.shape_rounded_corner_red));
            toggleButton.setText(getString(R.string.toogle_off));
            toggleButton.setTextColor(getResources().getColor(R.color.white_color));

        } else {
            toggleButton.setBackground(getResources().getDrawable(R.drawable.shape_rounded_corner_gray_with_green_storke));
            toggleButton.setText(getString(R.string.toogle_on));
            toggleButton.setTextColor(getResources().getColor(R.color.violet_color));
        }

        SharedPreferences prefs1 = getSharedPreferences("valertpref", MODE_PRIVATE);
        // While not switched off, each resume starts and rebinds BluetoothLeService, since onPause
        // unbound it.
        if (!prefs1.getBoolean("valrt_switch_off", false)) {
            Intent gattServiceIntent = new Intent(HomeActivity.this, BluetoothLeService.class);
            startService(gattServiceIntent);
            bindService(gattServiceIntent, serviceConnection, BIND_AUTO_CREATE);
            serviceBound = true;
        }

        SharedPreferences prefs2 = getSharedPreferences("valertpref", MODE_PRIVATE);
        // Each checkbox image mirrors its own preference: "devicesilentcbx" here, "phonesilentcbx"
        // below. An unset preference counts as false.
        if (!prefs2.getBoolean("devicesilentcbx", false)) {
            deviceSilentImageView.setBackground(getResources().getDrawable(R.drawable.img_valert_device_disable_checkbox));
        } else {
            deviceSilentImageView.setBackground(getResources().getDrawable(R.drawable.img_valrt_device_enable_checkbox));
        }

        SharedPreferences prefs3 = getSharedPreferences("valertpref", MODE_PRIVATE);
        if (!prefs3.getBoolean("phonesilentcbx", false)) {
            mobileSilentImageView.setBackground(getResources().getDrawable(R.drawable.img_phone_slient_disable_checkbox));
        } else {
            mobileSilentImageView.setBackground(getResources().getDrawable(R.drawable.bg_phone_silent_enable_checkbox));
        }

        SharedPreferences prefs4 = getSharedPreferences("valertpref", MODE_PRIVATE);
        SharedPreferences prefs5 = getSharedPreferences("valertpref", MODE_PRIVATE);
        // The footer hides only when both flags are false. For example, phonesilentcbx true with
        // devicesilentcbx false makes the footer and both images visible.
        if (!prefs4.getBoolean("phonesilentcbx", false) && !prefs5.getBoolean("devicesilentcbx", false)) {
            footerLayout.setVisibility(View.GONE);
            silentModeTextView.setVisibility(View.INVISIBLE);
            deviceSilentImageView.setVisibility(View.INVISIBLE);
            mobileSilentImageView.setVisibility(View.INVISIBLE);
            separatorView.setVisibility(View.INVISIBLE);
        } else {
            footerLayout.setVisibility(View.VISIBLE);
            silentModeTextView.setVisibility(View.VISIBLE);
            deviceSilentImageView.setVisibility(View.VISIBLE);
            mobileSilentImageView.setVisibility(View.VISIBLE);
            separatorView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.home_mydevice_layout:
                // Opens the dashboard when the database holds any device. Otherwise it shows a
                // non-cancelable info dialog, stored in noDeviceDialog so a GATT connection can
                // close it.
                devices = deviceStore.getAllDevices();
                if (devices.size() != 0) {
                    launchIntent = new Intent(HomeActivity.this, DashboardFragmentActivity.class);
                    startActivity(launchIntent);
                } else {
                    String messageAlert = getString(R.string.no_device_connected);
                    noDeviceDialog = new Dialog(HomeActivity.this, R.style.ThemeWithCorners);
                    noDeviceDialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
                    noDeviceDialog.setContentView(R.layout.dialog_info);
                    noDeviceDialog.setCancelable(false);
                    TextView title = (TextView) noDeviceDialog.findViewById(R.id.info_title_textview);
                    Button infoOkButton = (Button) noDeviceDialog.findViewById(R.id.info_ok_button);
                    title.setText(messageAlert);
                    noDeviceDialog.show();
                    infoOkButton.setOnClickListener(new NoDeviceOkListener(HomeActivity.this));
                    noDeviceDialog.show();
                }
                break;
            case R.id.home_mysettings_layout:
                launchIntent = new Intent(HomeActivity.this, SettingsActivity.class);
                startActivity(launchIntent);
                break;
            case R.id.home_manage_devices_button:
                launchIntent = new Intent(HomeActivity.this, ManageDevicesActivity.class);
                startActivity(launchIntent);
                break;
            case R.id.home_about_vsn_button:
                launchIntent = new Intent(HomeActivity.this, HelpActivity.class);
                startActivity(launchIntent);
                break;
        }
    }


    /**
     * Sets the two containers and the footer to 20% opacity (alpha 0.2) and disables them through
     * DeviceUtils.setViewEnabled.
     */
    public void fadeOutViews() {
        containerOneLayout.setAlpha(0.2f);
        containerTwoLayout.setAlpha(0.2f);
        footerLayout.setAlpha(0.2f);
        DeviceUtils.setViewEnabled(containerOneLayout, false);
        DeviceUtils.setViewEnabled(containerTwoLayout, false);
        DeviceUtils.setViewEnabled(footerLayout, false);
    }

    /**
     * Holds the single action that gattConnectedReceiver checks for.
     */
    private IntentFilter makeGattConnectedIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.solrenex.valrt.ACTION_GATT_CONNECTED");
        return intentFilter;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Any stored country code other than "US" (ignoring case) is overwritten with "MX" on each
        // start. For example, "us" is kept and "CA" becomes "MX".
        String countryCode = VALRTApplication.getStringPreference(HomeActivity.this, "personalinfo_country_code");
        if (!countryCode.equalsIgnoreCase("US")) {
            VALRTApplication.setStringPreference(HomeActivity.this, "personalinfo_country_code", "MX");
        }
    }

    @Override
    public void onBackPressed() {
        // finishAffinity closes this activity and the ones below it in the task before the default
        // back handling runs.
        finishAffinity();
        super.onBackPressed();
    }

    /**
     * Enables auto-connect on the bound service off the main thread. Any exception is recorded to
     * Crashlytics and swallowed, and the task returns null.
     */
    public class BluetoothTask extends AsyncTask<String, Void, Void> {
        @Override
        public Void doInBackground(String... strings) {
            try {
                bluetoothService.setAutoConnect(true);
            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);
            }
            return null;
        }
    }
}

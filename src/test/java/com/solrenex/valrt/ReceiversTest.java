/*
 * Checks the app's broadcast receivers under Robolectric. Turning Bluetooth or location off and
 * back on must post and then cancel a notification. A connectivity check with no network must post
 * one, and a later check with Wi-Fi must clear it. A package replace must turn the panic tone on
 * and start the reconnect service. Before every test one device row is stored and the
 * reconnect-running flag is cleared. Broadcasts go through send(), which idles the main looper so
 * that the receivers' queued work has run before any assert.
 */
package com.solrenex.valrt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;


import app.ConnectivityTask;
import app.db.DeviceDatabase;

import com.solrenex.valrt.services.ReconnectService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class ReceiversTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private ShadowNotificationManager notifications;

    @Before
    public void storeDevice() {
        ContentValues values = new ContentValues();
        values.put("device_address", "00:11:22:AA:BB:CC");
        values.put("device_name", "My button");
        values.put("device_status", "2");
        DeviceDatabase database = new DeviceDatabase(app);
        // The row is written straight into the table so that the Bluetooth-off test has a device
        // to remove. Without it, the later check that getAllDevices() is empty would prove
        // nothing.
        database.getWritableDatabase().insert("device_table", null, values);
        database.close();
        notifications = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
        // The flag is static, so it is reset here rather than left to whatever value an earlier
        // test set.
        VALRTApplication.isReconnectServiceRunning = false;
    }

    private void send(Intent intent) {
        // Robolectric delivers to the receivers declared in the manifest for this action, but only
        // once the main looper runs.
        app.sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void bluetoothOffAndOn() {
        // Reaching the turning-off state is enough to post the notification and empty the device
        // table.
        send(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_TURNING_OFF));
        assertNotNull(notifications.getNotification(12001));
        // A new DeviceDatabase is opened to read what the receiver wrote.
        assertTrue(new DeviceDatabase(app).getAllDevices().isEmpty());

        send(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
        assertNull(notifications.getNotification(12001));
    }

    @Test
    public void locationOffAndOn() {
        LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // The broadcast carries no on/off state, so the receiver has to ask LocationManager, and
        // this shadow setting is what it reads.
        shadowOf(locationManager).setLocationEnabled(false);
        send(new Intent(LocationManager.PROVIDERS_CHANGED_ACTION));
        assertNotNull(notifications.getNotification(12002));

        shadowOf(locationManager).setLocationEnabled(true);
        send(new Intent(LocationManager.PROVIDERS_CHANGED_ACTION));
        assertNull(notifications.getNotification(12002));
    }

    @Test
    public void connectivityCheckPostsAndCancelsNoInternet() {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The receiver is built directly rather than reached by broadcast so that its timer field
        // can be inspected.
        VALRTReceiver receiver = new VALRTReceiver();
        shadowOf(cm).setActiveNetworkInfo(null);
        receiver.onReceive(app, new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // With no active network, the receiver only schedules a timer at first instead of posting
        // straight away.
        assertNotNull(receiver.timer);
        // Running ConnectivityTask by hand stands in for the timer firing. The task posts the
        // notification and drops receiver.timer.
        new ConnectivityTask(receiver).run();
        assertNotNull(notifications.getNotification(12004));
        assertNull(receiver.timer);

        // The arguments are detailed state, network type, subtype, available and state, which
        // together make an active Wi-Fi network.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        receiver.onReceive(app, new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        new ConnectivityTask(receiver).run();
        assertNull(notifications.getNotification(12004));
    }

    @Test
    public void packageReplacedTurnsPanicToneOnAndReconnects() {
        // Robolectric's manifest filters hold no data scheme, so the receiver is called directly.
        new UpdatePackageReceiver().onReceive(app,
                new Intent(Intent.ACTION_PACKAGE_REPLACED, Uri.parse("package:com.solrenex.valrt")));
        assertTrue(VALRTApplication.getBooleanPreference(app, "panictonecbx"));
        // getNextStartedService pops the queue, so this is the first service started since the
        // test began.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(ReconnectService.class.getName(), started.getComponent().getClassName());
    }
}

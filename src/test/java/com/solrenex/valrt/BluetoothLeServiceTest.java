/*
 * Tests the connection life of BluetoothLeService with ButtonTestBase's FakeButtonDevice. It
 * covers pairing from ManageDevicesActivity and the limit of one stored device, and the
 * device_table columns and dashboard icons filled from reads. It also covers a drop, which is
 * broadcast, notified, retried and logged, and ReconnectService's scan-then-connect path. Progress
 * is seen through device_table columns, broadcasts, notifications, started activities and
 * history_log rows; asynchronous GATT work is awaited with waitFor.
 */
package com.solrenex.valrt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import app.dashboard.DashboardFragment;

import com.solrenex.valrt.activities.CongratulationsActivity;
import com.solrenex.valrt.activities.DisconnectActivity;
import com.solrenex.valrt.activities.ManageDevicesActivity;
import com.solrenex.valrt.fragment.DashboardFragmentActivity;
import com.solrenex.valrt.services.ReconnectService;
import com.solrenex.valrt.stubs.FakeButtonDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

/**
 * Job 8's pairing and job 16: connect and stay connected, through the screens and the stand-in
 * button.
 */
@RunWith(RobolectricTestRunner.class)
public class BluetoothLeServiceTest extends ButtonTestBase {

    @Test
    public void pairFromManageDevicesAndRefuseASecondDevice() {
        // A second button at another address, used to check that a second device is refused.
        FakeButtonDevice other = new FakeButtonDevice("00:11:22:AA:BB:DD");
        ManageDevicesActivity screen = Robolectric.buildActivity(ManageDevicesActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        button.advertise();
        other.advertise();
        shadowOf(Looper.getMainLooper()).idle();
        // Both advertising devices are listed, and next stays disabled until one is connected.
        assertEquals(2, screen.scanAdapter.getCount());
        assertFalse(screen.nextButton.isEnabled());

        screen.scanListView.performItemClick(null, 0, 0);
        // The tap stores the row at once as "1"; it becomes "2" once the connection is made.
        assertEquals("1", column("device_status"));
        assertEquals(View.VISIBLE, screen.loadingLayout.getVisibility());
        waitFor("connected", () -> "2".equals(column("device_status")));
        // Two more seconds of looper time pass before the next button becomes enabled.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(screen.nextButton.isEnabled());
        screen.nextButton.performClick();
        assertEquals(CongratulationsActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());

        // Only one device may be stored.
        other.advertise();
        shadowOf(Looper.getMainLooper()).idle();
        // Tapping the listed device now opens the forget-device dialog instead of pairing: still
        // one stored device, and the second is never connected.
        screen.scanListView.performItemClick(null, 0, 0);
        assertEquals(app.getString(R.string.pls_forget_device),
                ((android.widget.TextView) ShadowDialog.getLatestDialog().findViewById(R.id.info_title_textview)).getText().toString());
        assertEquals(1, service.deviceDatabase.getDeviceCount());
        assertFalse(other.connected);
    }

    @Test
    public void connectionFillsTheTableAndTheDashboardIcons() {
        store("1");
        service.connect(ADDRESS);
        waitFor("connected", () -> "2".equals(column("device_status")));
        // The battery column holds -1 right after connecting and changes to 80 only after the
        // read, which shows as img_battery_three.
        assertEquals("-1", column("battery_status"));
        DashboardFragmentActivity dashboard = Robolectric.buildActivity(DashboardFragmentActivity.class).setup().get();
        DashboardFragment fragment = (DashboardFragment) dashboard.getSupportFragmentManager().getFragments().get(0);
        waitFor("battery", () -> icon(fragment.batteryImageView) == R.drawable.img_battery_three);
        waitFor("device information", () -> "2.1.0".equals(column("device_software_version")));
        assertEquals("80", column("battery_status"));
        assertEquals("VS0012345", column("device_serial_number"));

        // Signal: the dashboard asks for the RSSI every 2 s and the service broadcasts it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(R.drawable.img_signal_four, icon(fragment.signalImageView));
        // The button's starting RSSI shows four bars; -85 lowers it to one bar after the next 2 s
        // poll.
        shadowOf(button.gatt).setRssi(-85);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(R.drawable.img_signal_one, icon(fragment.signalImageView));
    }

    @Test
    public void dropIsNotifiedOnceAndReconnected() {
        connect(false);
        // Retries come every second here, so the test does not wait a full period.
        service.reconnectPeriod = 1000;
        BluetoothGatt first = button.gatt;
        button.goOutOfRange();
        shadowOf(Looper.getMainLooper()).idle();
        // "0", or already "1" when GattReconnectTask's first retry (on its own timer) has begun.
        assertNotEquals("2", column("device_status"));
        Intent broadcast = shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1);
        assertEquals("com.solrenex.valrt.ACTION_GATT_DISCONNECTED", broadcast.getAction());
        assertEquals(ADDRESS, broadcast.getStringExtra("com.solrenex.valrt.EXTRA_ADDRESS"));
        // The drop posts a notification with this id and starts ReconnectService.
        assertNotNull(shadowOf(app.getSystemService(NotificationManager.class)).getNotification(12009));
        assertEquals(ReconnectService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        // The tracker's tone and vibration are off: no out-of-range screen.
        assertFalse(started().contains(DisconnectActivity.class.getName()));

        // GattReconnectTask retries; the retry succeeds when the button is back.
        waitFor("retry", () -> button.gatt != first);
        button.comeBack();
        waitFor("reconnected", () -> "2".equals(column("device_status")));
        // The reconnect writes the first history row, ending with the reconnect notification text.
        assertEquals(1, history().size());
        assertTrue(history().get(0).endsWith("VALRT," + ADDRESS + "," + app.getString(R.string.reconncet_notification)));

        // A second drop is notified again, and opens the tracker screen while its tone is on.
        VALRTApplication.setBooleanPreference(app, "device_track_alert_tone", true);
        button.goOutOfRange();
        // The second drop is logged at once, before any looper idle.
        assertEquals(2, history().size());
        assertTrue(started().contains(DisconnectActivity.class.getName()));
        // Cancel all stops the tracker alert and logs it.
        DisconnectActivity tracker = Robolectric.buildActivity(DisconnectActivity.class).setup().get();
        tracker.cancelAllButton.performClick();
        assertTrue(tracker.isFinishing());
        assertFalse(VALRTApplication.disconnectAlertShowing);
        // The third history row records the tracker cancel.
        assertTrue(history().get(2).endsWith(app.getString(R.string.tracker_Canceled)));
    }

    @Test
    public void reconnectServiceFindsTheStoredDeviceAndConnectsOnce() {
        store("0");
        ServiceController<ReconnectService> reconnect = Robolectric.buildService(ReconnectService.class);
        // A short connect delay keeps the test from waiting long after the scan finds the button.
        reconnect.get().connectDelay = 100;
        reconnect.create().startCommand(0, 1);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // Waits until the service is registered as an LE scan callback and has bound
        // BluetoothLeService.
        waitFor("scan", () -> shadowOf(adapter).getLeScanCallbacks().contains(reconnect.get())
                && reconnect.get().bleService != null);
        button.advertise();
        waitFor("connected", () -> "2".equals(column("device_status")));
        // A second advertisement after connecting must not open another GATT: the button keeps
        // exactly one.
        button.advertise();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(1, shadowOf(button.device).getBluetoothGatts().size());
        reconnect.destroy();
    }

    static int icon(ImageView view) {
        // Reads the icon from the view's background, not its image drawable, and gives 0 when none
        // is set.
        return view.getBackground() == null ? 0 : shadowOf(view.getBackground()).getCreatedFromResId();
    }
}

/*
 * Tests the screens that write to a connected button and the screens its events open, building on
 * ButtonTestBase's app, service, button, connect(), waitFor(), started(), column() and history().
 * Each test connects, clicks through a screen, and then either polls with waitFor until the button
 * records a write on a characteristic, or checks the started activities and the device row.
 * Dialogs are confirmed through yes(), so each yes() must come right after the click that opens
 * its dialog.
 */
package com.solrenex.valrt;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.widget.Button;
import android.widget.EditText;

import app.GattConstants;
import app.dashboard.DashboardFragment;
import app.db.DeviceDatabase;

import com.solrenex.valrt.activities.AdvanceSettingsActivity;
import com.solrenex.valrt.activities.AlertProgressActivity;
import com.solrenex.valrt.activities.DisconnectActivity;
import com.solrenex.valrt.activities.FallDetectActivity;
import com.solrenex.valrt.activities.FindMeActivity;
import com.solrenex.valrt.activities.HomeActivity;
import com.solrenex.valrt.activities.ManageDevicesActivity;
import com.solrenex.valrt.fragment.DashboardFragmentActivity;
import com.solrenex.valrt.services.BluetoothLeService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Arrays;

/**
 * Jobs 10, 11, 13, 17-19 where they meet the device: what the screens write to the stand-in
 * button, and the screens that its events and its drop open.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceJobsTest extends ButtonTestBase {

    /**
     * Idles after setup so the fragment is attached; the cast assumes the first fragment is the
     * DashboardFragment.
     */
    DashboardFragment dashboard() {
        DashboardFragmentActivity activity = Robolectric.buildActivity(DashboardFragmentActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return (DashboardFragment) activity.getSupportFragmentManager().getFragments().get(0);
    }

    /**
     * Confirms the latest dialog, whichever one it is.
     */
    void yes() {
        ShadowDialog.getLatestDialog().findViewById(R.id.alert_yes_button).performClick();
    }

    @Test
    public void findMeAndFallDetectionAreWrittenToTheDevice() {
        connect(true);
        DashboardFragment dashboard = dashboard();
        // Before any toggle, the fragment's arguments carry fall detection as "0".
        assertEquals("0", dashboard.getArguments().getString(VALRTApplication.FALLDETECTION_STATUS));
        dashboard.findMeLayout.performClick();
        assertTrue(started().contains(FindMeActivity.class.getName()));
        // Polls until a value reaches the alert-level characteristic, then compares it with
        // ALERT_LEVEL_HIGH.
        waitFor("find me", () -> button.lastWrite(GattConstants.ALERT_LEVEL_UUID) != null);
        assertArrayEquals(GattConstants.ALERT_LEVEL_HIGH, button.lastWrite(GattConstants.ALERT_LEVEL_UUID));

        dashboard.fallDetectionLayout.performClick();
        yes();
        // The database column changes as soon as the choice is confirmed, while the characteristic
        // write is waited for.
        assertEquals("1", column("falldetection_status"));
        waitFor("fall on", () -> Arrays.equals(GattConstants.ENABLED_VALUE, button.lastWrite(GattConstants.FALL_CHARACTERISTIC_UUID)));
        dashboard.fallDetectionLayout.performClick();
        yes();
        assertEquals("0", column("falldetection_status"));
        waitFor("fall off", () -> Arrays.equals(GattConstants.DISABLED_VALUE, button.lastWrite(GattConstants.FALL_CHARACTERISTIC_UUID)));

        // Find me is refused while the device is away.
        button.goOutOfRange();
        // Idles so the drop is handled before the tap.
        shadowOf(Looper.getMainLooper()).idle();
        dashboard.findMeLayout.performClick();
        assertEquals(app.getString(R.string.disconnected), ShadowToast.getTextOfLatestToast());
        assertFalse(started().contains(FindMeActivity.class.getName()));
    }

    @Test
    public void renameRefusesBlankAndDuplicateNames() {
        connect(false);
        dashboard().getView().findViewById(R.id.dashboard_change_name_layout).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        EditText name = dialog.findViewById(R.id.rename_text_edittext);
        Button save = dialog.findViewById(R.id.rename_save_button);
        // A single space counts as blank and gets the length warning.
        name.setText(" ");
        save.performClick();
        assertEquals(app.getString(R.string.changename_length_warning), name.getError().toString());
        // "VALRT" is refused with the device-exists warning.
        name.setText("VALRT");
        save.performClick();
        assertEquals(app.getString(R.string.changename_device_exists), name.getError().toString());
        name.setText("Kitchen button");
        save.performClick();
        assertFalse(dialog.isShowing());
        // A valid name closes the dialog and is stored in the device row.
        assertEquals("Kitchen button", column("device_name"));
    }

    @Test
    public void deviceSilentFromAdvancedSettings() {
        VALRTApplication.setStringPreference(app, "alerttonename", "Chime");
        connect(true);
        // A tap before the screen has reached the service changes nothing.
        AdvanceSettingsActivity early = Robolectric.buildActivity(AdvanceSettingsActivity.class).create().get();
        early.silentDeviceButton.performClick();
        assertFalse(pref("devicesilentcbx"));
        AdvanceSettingsActivity settings = Robolectric.buildActivity(AdvanceSettingsActivity.class).setup().get();
        // Idles so the resumed screen's binding completes before the tap.
        shadowOf(Looper.getMainLooper()).idle();
        settings.silentDeviceButton.performClick();
        assertTrue(pref("devicesilentcbx"));
        waitFor("silent on", () -> Arrays.equals(GattConstants.DEVICE_SILENT_ON, button.lastWrite(GattConstants.COMMAND_CHARACTERISTIC_UUID)));
        settings.silentDeviceButton.performClick();
        waitFor("silent off", () -> Arrays.equals(GattConstants.DEVICE_SILENT_OFF, button.lastWrite(GattConstants.COMMAND_CHARACTERISTIC_UUID)));
    }

    @Test
    public void forgetFromDashboardAndManageDevicesRaisesNothing() throws InterruptedException {
        // Forgetting waits for a reader that holds the database, and closes it only after.
        Thread forget = new Thread(() -> service.deviceDatabase.deleteDevice(ADDRESS));
        // Holding DeviceDatabase.lock on this thread blocks deleteDevice on the other; after 500
        // ms the database opened here must still be open.
        synchronized (DeviceDatabase.lock) {
            SQLiteDatabase db = service.deviceDatabase.getWritableDatabase();
            forget.start();
            forget.join(500);
            assertTrue(db.isOpen());
        }
        // Leaving the synchronized block releases the lock; join waits for the delete to finish
        // before the test continues.
        forget.join();

        // The loud tone is on while forgetting, yet notification 12009 must stay absent and no
        // screen may start.
        VALRTApplication.setBooleanPreference(app, "device_track_alert_tone", true);
        connect(false);
        dashboard().forgetLayout.performClick();
        yes();
        assertFalse(button.connected);
        assertEquals(0, service.deviceDatabase.getDeviceCount());
        assertArrayEquals(GattConstants.DISCONNECT, button.lastWrite(GattConstants.COMMAND_CHARACTERISTIC_UUID));
        assertNull(shadowOf(app.getSystemService(NotificationManager.class)).getNotification(12009));
        assertTrue(started().isEmpty());

        connect(false);
        ManageDevicesActivity manage = Robolectric.buildActivity(ManageDevicesActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // Taps the first paired row and confirms, which forgets the device from this screen.
        manage.pairedListView.performItemClick(null, 0, 0);
        yes();
        assertFalse(button.connected);
        assertEquals(0, service.deviceDatabase.getDeviceCount());
        assertNull(shadowOf(app.getSystemService(NotificationManager.class)).getNotification(12009));
        assertFalse(started().contains(DisconnectActivity.class.getName()));
    }

    @Test
    public void homeTurnsMonitoringOffAndOn() {
        // The base's service controller is destroyed and startService(300) starts another one
        // before the button connects.
        controller.destroy();
        startService(300);
        VALRTApplication.setBooleanPreference(app, "device_track_vibration", true);
        connect(false);
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        home.toggleButton.performClick();
        yes();
        waitFor("off", () -> !button.connected);
        assertEquals("0", column("device_status"));
        assertNull(shadowOf(app.getSystemService(NotificationManager.class)).getNotification(12009));
        assertFalse(started().contains(DisconnectActivity.class.getName()));

        // Turning on: once the switch is cleared, the service is started again and connects the
        // button at once (the check only starts ReconnectService, which no test here runs).
        home.toggleButton.performClick();
        // Clearing after the tap means the search below finds only the starts made during the 5 s
        // idle.
        shadowOf(app).clearStartedServices();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertFalse(pref("valrt_switch_off"));
        Intent start = shadowOf(app).getAllStartedServices().stream().filter(i ->
                BluetoothLeService.class.getName().equals(i.getComponent().getClassName())).findFirst().get();
        // Delivers that start intent to the test's controller; Robolectric records started
        // services without running them.
        controller.withIntent(start).startCommand(0, 1);
        waitFor("reconnected", () -> button.connected);
        assertEquals("2", column("device_status"));
    }

    @Test
    public void buttonAndFallEventsOpenTheirScreens() {
        connect(false);
        // Waits until two characteristics are notifying, so the press below reaches the service.
        waitFor("notifications on", () -> button.notifying.size() == 2);
        button.pressButton();
        assertEquals(Arrays.asList(AlertProgressActivity.class.getName()), started());
        assertSame(button.gatt, AlertProgressActivity.bluetoothGatt);
        // A second press while the alert screen is up starts nothing new.
        button.pressButton();
        assertTrue(started().isEmpty());
        assertTrue(history().get(0).endsWith("VALRT," + ADDRESS + "," + app.getString(R.string.valrt_emergency)));

        // Clearing the flag set by the first press lets the fall event open its own screen.
        VALRTApplication.alertInProgress = false;
        button.detectFall();
        assertEquals(Arrays.asList(FallDetectActivity.class.getName()), started());
        // The fall screen receives the same gatt object as the button.
        assertSame(button.gatt, FallDetectActivity.gatt);
        assertTrue(history().get(1).endsWith(app.getString(R.string.valrt_fall)));
    }
}

/*
 * Base for the device tests. Before each test it resets static state shared between tests, turns
 * Bluetooth on, grants location, exempts the app from battery optimisation, and puts a
 * FakeButtonDevice in range. It then starts one BluetoothLeService whose binder the screens
 * receive, and destroys that service after the test. Helpers store and read device_table and
 * history_log under DeviceDatabase.lock, collect started activities, and poll the main looper
 * until a condition holds.
 */
package com.solrenex.valrt;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.os.PowerManager;

import app.bluetooth.GattQueueThread;
import app.db.DeviceDatabase;

import com.solrenex.valrt.services.BluetoothLeService;
import com.solrenex.valrt.stubs.FakeButtonDevice;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Shared setup of the device tests: Bluetooth on, the stand-in button in range, and one
 * BluetoothLeService that the screens bind to.
 */
public abstract class ButtonTestBase {
    static final String ADDRESS = "00:11:22:AA:BB:CC";
    Application app;
    FakeButtonDevice button;
    ServiceController<BluetoothLeService> controller;
    BluetoothLeService service;

    @Before
    public void setUpButton() {
        app = RuntimeEnvironment.getApplication();
        // The database singleton is cleared so each test gets a new helper instead of the previous
        // test's one.
        DeviceDatabase.instance = null;
        // The static operation queue is cleared so leftover operations from an earlier test cannot
        // delay or confuse a drain.
        GattQueueThread.pendingOperations.clear();
        // The static alert flags are reset so an alert left showing by an earlier test does not
        // hold back this test's screens.
        VALRTApplication.alertInProgress = VALRTApplication.fallAlertShowing = false;
        VALRTApplication.disconnectAlertShowing = VALRTApplication.forgetDeviceRequested = false;
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(app.getSystemService(PowerManager.class)).setIgnoringBatteryOptimizations(app.getPackageName(), true);
        button = new FakeButtonDevice(ADDRESS);
        // 30 s is the default check period; a subclass may call startService with another period.
        startService(30000L);
    }

    @After
    public void stopService() {
        controller.destroy();
    }

    void startService(long checkPeriod) {
        controller = Robolectric.buildService(BluetoothLeService.class);
        service = controller.get();
        // Set on the instance before create() runs onCreate.
        service.checkPeriod = checkPeriod;
        controller.create();
        // Makes bindService calls from the screens get this instance's binder.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, BluetoothLeService.class), service.onBind(null));
    }

    /** The button stored as ManageDevicesItemListener stores it */
    void store(String status) {
        ContentValues values = new ContentValues();
        values.put("device_address", ADDRESS);
        values.put("device_name", "VALRT");
        values.put("device_status", status);
        values.put("battery_status", "-1");
        values.put("falldetection_status", "0");
        // Written under the same lock as the reads, because other users of the helper may close
        // the database.
        synchronized (DeviceDatabase.lock) {
            DeviceDatabase.getInstance(app).getWritableDatabase().insert("device_table", null, values);
        }
    }

    /** Stores and connects the button; with drain, waits until the service's reads and writes are done */
    void connect(boolean drain) {
        store("1");
        service.connect(ADDRESS);
        // Without drain, this returns as soon as the button reports a connection; with drain, it
        // also waits for the GATT queue to empty.
        waitFor("connection", () -> button.connected
                && (!drain || GattQueueThread.pendingOperations.isEmpty()));
    }

    String column(String column) {
        synchronized (DeviceDatabase.lock) {
            // get(0) throws when no row has this address, so a test must call store or connect
            // first.
            return read("SELECT " + column + " FROM device_table WHERE device_address = ?", ADDRESS).get(0);
        }
    }

    List<String> history() {
        synchronized (DeviceDatabase.lock) {
            return read("SELECT history_log_status FROM history_log");
        }
    }

    /** The first column of each row; the helper's other users close the database, so under its lock */
    List<String> read(String sql, String... args) {
        Cursor cursor = DeviceDatabase.getInstance(app).getReadableDatabase().rawQuery(
                sql, args);
        List<String> rows = new ArrayList<>();
        while (cursor.moveToNext()) {
            rows.add(cursor.getString(0));
        }
        cursor.close();
        return rows;
    }

    boolean pref(String key) {
        return VALRTApplication.getBooleanPreference(app, key);
    }

    /** Class names of the activities started since the last call */
    List<String> started() {
        List<String> names = new ArrayList<>();
        Intent intent;
        // getNextStartedActivity removes each intent it returns, so only starts since the last
        // call are listed; implicit intents are listed by their action.
        while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
            names.add(intent.getComponent() == null ? intent.getAction() : intent.getComponent().getClassName());
        }
        return names;
    }

    /** Runs the main looper until the condition holds, while the GATT queue's timer works */
    void waitFor(String what, BooleanSupplier condition) {
        // 400 rounds of 50 ms give about 20 s of real time, with the main looper idled each round;
        // on timeout it fails, naming what it was waiting for.
        for (int i = 0; i < 400; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                // Interruption is rethrown as unchecked, so callers and their lambdas need no
                // throws clause.
                throw new RuntimeException(e);
            }
        }
        fail("timed out waiting for " + what);
    }
}

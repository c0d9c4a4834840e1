/*
 * Runs the alert, fall and congratulations screens in Robolectric against a CloudStubServer, which
 * receives their text messages. setUp seeds the contact preferences and one device row. It also
 * gives the same connected BluetoothGatt to both activities and to a BluetoothLeService that the
 * screens bind to. Replies come back on other threads, so tests poll the main looper with waitFor
 * before they check row icons, texts and the messages the server recorded. Each recorded message
 * is the contact number, a tab and the body.
 */
package com.solrenex.valrt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import app.db.DeviceDatabase;
import app.voice.CallController;
import app.voice.CallStateNotifier;

import com.solrenex.valrt.activities.AlertProgressActivity;
import com.solrenex.valrt.activities.CongratulationsActivity;
import com.solrenex.valrt.activities.FallDetectActivity;
import com.solrenex.valrt.activities.HomeActivity;
import com.solrenex.valrt.services.BluetoothLeService;
import com.solrenex.valrt.stubs.CloudStubServer;
import com.twilio.voice.CallException;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Jobs 9, 17 and 18: the alert's SMS and call queue, the fall countdown and the congratulations
 * message, through the screens, the cloud stand-in and the Twilio Voice stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class AlertJobsTest {
    /**
     * The same address is used for the device row, the remote device, the gatt and the service's
     * gattMap, so all of them refer to one device.
     */
    static final String ADDRESS = "00:11:22:33:AA:BB";
    /**
     * These are the two contacts' numbers; the assertions expect the messages in this order,
     * contact 1 first.
     */
    static final String ONE = "+15550001111", TWO = "+15550002222";

    Application app;
    CloudStubServer cloud;
    BluetoothLeService service;
    BluetoothGatt gatt;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // The server is new for each test and stopped in tearDown, so delivered() starts empty in
        // every test.
        cloud = CloudStubServer.start(0, null);
        // Set before any screen is built; the checks on cloud.delivered() depend on the app
        // sending to these URLs.
        System.setProperty("valrt.sms.url", cloud.smsUrl());
        System.setProperty("valrt.token.url", cloud.tokenUrl());
        // These values make up the message body that the tests expect, for example "EMERGENCY
        // from: Ann Lee 5551234567 Help me".
        String[][] strings = {{"personalinfoname", "Ann Lee"}, {"personalinfophone", "5551234567"},
                {"alertmsg", "Help me"}, {"conename", "Bob"}, {"conenumber", ONE}, {"ctwoname", "Cy"}, {"ctwonumber", TWO}};
        for (String[] pref : strings) {
            VALRTApplication.setStringPreference(app, pref[0], pref[1]);
        }
        // All these boxes are turned on, so every test expects both contacts to be texted and then
        // called.
        for (String key : new String[] {"cltextcbx", "c2textcbx", "c1callcbx", "c2callcbx", "phonesilentcbx"}) {
            VALRTApplication.setBooleanPreference(app, key, true);
        }
        // The row includes a serial number; alertBeforeTheSerialNumberIsReadStillTexts sets it to
        // NULL to cover an alert before the serial is read.
        ContentValues device = new ContentValues();
        device.put("device_address", ADDRESS);
        device.put("device_serial_number", "SN42");
        new DeviceDatabase(app).getWritableDatabase().insert("device_table", null, device);

        BluetoothManager manager = (BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothDevice remote = manager.getAdapter().getRemoteDevice(ADDRESS);
        // Makes the shadow BluetoothManager report the remote device as connected over GATT.
        shadowOf(manager).addDevice(BluetoothProfile.GATT, BluetoothProfile.STATE_CONNECTED, remote);
        gatt = ShadowBluetoothGatt.newInstance(remote);
        // One gatt object is shared by both activities' static fields and the service, so
        // fallCountdownRunsOutIntoAFallAlert can check that the alert still holds the same one.
        AlertProgressActivity.bluetoothGatt = gatt;
        FallDetectActivity.gatt = gatt;
        service = Robolectric.setupService(BluetoothLeService.class);
        service.gattMap.put(ADDRESS, gatt);
        // Makes any bindService call for BluetoothLeService get this service's binder instead of
        // starting a new one.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BluetoothLeService.class), service.onBind(null));
        // pendingNumbers is static and outlives a test, so it is cleared for the queue checks to
        // start empty.
        CallStateNotifier.pendingNumbers.clear();
    }

    @After
    public void tearDown() {
        cloud.stop();
        service.onDestroy();
    }

    /** Runs the main looper until the condition holds, as Volley answers on its own threads. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Polls for up to 10 s of real time, idling the main looper every 20 ms; it fails the test
        // if the condition never holds.
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
        }
        fail("timed out");
    }

    static int image(ImageView view) {
        // Gives 0 for a hidden image, or else the resource the drawable came from, so "not set
        // yet" is told apart from a tick or a failure icon.
        return view.getVisibility() == View.VISIBLE ? shadowOf(view.getDrawable()).getCreatedFromResId() : 0;
    }

    static String text(TextView view) {
        return view.getText().toString();
    }

    @Test
    public void alertTextsBothContactsThenCallsThemOneAfterAnother() throws Exception {
        AlertProgressActivity alert = Robolectric.buildActivity(AlertProgressActivity.class).setup().get();

        // The first message and the "accurate location unavailable" one, each to both numbers.
        waitFor(() -> cloud.delivered().size() == 4 && image(alert.secondSmsImage) == R.drawable.img_alerttick);
        String first = cloud.delivered().get(0);
        assertTrue(first, first.startsWith(ONE + "\tEMERGENCY from: Ann Lee 5551234567 Help me"));
        assertTrue(first, first.endsWith(alert.getString(R.string.location_to_follow)));
        assertTrue(cloud.delivered().get(1).startsWith(TWO + "\tEMERGENCY from: Ann Lee"));
        assertEquals(R.drawable.img_alerttick, image(alert.firstSmsImage));

        // The first call exists only once contact 1's call has been placed, after the texts.
        waitFor(() -> alert.callStateNotifier.callController.call != null);
        assertEquals("Connected", text(alert.titleText));
        // Both numbers stay queued while the first call runs; ending it takes ONE off, leaving
        // only TWO.
        assertEquals(List.of(ONE, TWO), CallStateNotifier.pendingNumbers);
        // Contact 1's call ends with an error: its row fails and contact 2 is still called.
        CallController calls = alert.callStateNotifier.callController;
        // Ends the first call through its listener with a CallException, as a failed call would.
        calls.callListener.onDisconnected(calls.call, new CallException(31005, "Connection error"));
        waitFor(() -> alert.secondCallText.getVisibility() == View.VISIBLE);
        assertEquals("Call failed", text(alert.firstCallText));
        assertEquals(R.drawable.ic_call_failed, image(alert.firstCallImage));
        assertEquals(List.of(TWO), CallStateNotifier.pendingNumbers);

        // A plain disconnect with no error: the second row shows Called with a tick and the alert
        // completes.
        calls.call.disconnect();
        waitFor(() -> "Done".equals(text(alert.cancelAllButton)));
        assertEquals("Called", text(alert.secondCallText));
        assertEquals(R.drawable.img_alerttick, image(alert.secondCallImage));
        assertEquals("Alert completed", text(alert.titleText));
    }

    @Test
    public void alertBeforeTheSerialNumberIsReadStillTexts() throws Exception {
        new DeviceDatabase(app).getWritableDatabase().execSQL("UPDATE device_table SET device_serial_number = NULL");
        AlertProgressActivity alert = Robolectric.buildActivity(AlertProgressActivity.class).setup().get();
        waitFor(() -> image(alert.secondSmsImage) != 0);
        assertEquals(R.drawable.img_alerttick, image(alert.firstSmsImage));
        assertTrue(cloud.delivered().get(0), cloud.delivered().get(0).startsWith(ONE + "\tEMERGENCY"));
    }

    @Test
    public void refusedServicesAndNoNetworkMarkRowsFailed() throws Exception {
        // With the server refusing, all four rows fail and nothing is recorded.
        cloud.setRefusing(true);
        AlertProgressActivity alert = Robolectric.buildActivity(AlertProgressActivity.class).setup().get();
        waitFor(() -> "Done".equals(text(alert.cancelAllButton)) && image(alert.secondSmsImage) != 0);
        for (ImageView row : new ImageView[] {alert.firstSmsImage, alert.secondSmsImage, alert.firstCallImage, alert.secondCallImage}) {
            assertEquals(R.drawable.ic_call_failed, image(row));
        }
        assertEquals("Call failed", text(alert.secondCallText));
        assertTrue(cloud.delivered().isEmpty());

        // An SMS service that gives no answer at all marks the SMS rows failed too.
        cloud.stop();
        // The server is stopped, so this screen gets no reply at all; waiting for the second SMS
        // icon shows the failure is still reported.
        AlertProgressActivity unanswered = Robolectric.buildActivity(AlertProgressActivity.class).setup().get();
        waitFor(() -> image(unanswered.secondSmsImage) != 0);
        assertEquals(R.drawable.ic_call_failed, image(unanswered.firstSmsImage));

        // No network: every row fails at once and nothing is called.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        AlertProgressActivity offline = Robolectric.buildActivity(AlertProgressActivity.class).setup().get();
        // This screen is checked through its third rows as well as its first.
        waitFor(() -> image(offline.thirdSmsImage) != 0);
        for (ImageView row : new ImageView[] {offline.firstSmsImage, offline.thirdSmsImage, offline.firstCallImage, offline.thirdCallImage}) {
            assertEquals(R.drawable.ic_call_failed, image(row));
        }
        assertEquals("No network connection", text(offline.secondCallText));
        assertEquals("Done", text(offline.cancelAllButton));
        // With no network the screen never creates a call notifier, so no call is placed.
        assertNull(offline.callStateNotifier);
    }

    @Test
    public void cancelAllHangsUpAndDropsTheRestOfTheQueue() throws Exception {
        AlertProgressActivity alert = Robolectric.buildActivity(AlertProgressActivity.class).setup().get();
        waitFor(() -> alert.callStateNotifier.callController.call != null);
        // Cancel is pressed while contact 1's call is active and contact 2 is still queued.
        alert.cancelAllButton.performClick();
        assertTrue(alert.isFinishing());
        assertTrue(CallStateNotifier.pendingNumbers.isEmpty());
        waitFor(() -> alert.callStateNotifier.callController.call == null);
        // Half a second of real time and one more idle let any late callback run; the second call
        // row must stay hidden, showing contact 2 was never dialled.
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(alert.secondCallText.getVisibility() == View.VISIBLE);
        assertNull(alert.callStateNotifier.callController.call);
    }

    @Test
    public void fallCountdownRunsOutIntoAFallAlert() throws Exception {
        FallDetectActivity fall = Robolectric.buildActivity(FallDetectActivity.class).setup().get();
        // The countdown starts at 60 s; 30 s of looper time later, the text shows 30.
        assertTrue(text(fall.contentTextView), text(fall.contentTextView).contains("60 seconds"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertTrue(text(fall.contentTextView), text(fall.contentTextView).contains("30 seconds"));
        assertFalse(fall.isFinishing());

        // Another 31 s passes the 60 s total, so the screen starts the alert with "FALL", sends
        // its disconnect and finishes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        Intent started = shadowOf(fall).getNextStartedActivity();
        assertEquals(AlertProgressActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("FALL", started.getStringExtra(VALRTApplication.fallStatusKey));
        assertTrue(fall.disconnectSent);
        assertTrue(fall.isFinishing());
        assertEquals(gatt, AlertProgressActivity.bluetoothGatt);

        // The alert is built with the intent that was started, so its extras reach it; fall alerts
        // begin "FALL DETECTED from:".
        Robolectric.buildActivity(AlertProgressActivity.class, started).setup();
        waitFor(() -> cloud.delivered().size() == 4);
        assertTrue(cloud.delivered().get(0), cloud.delivered().get(0).startsWith(ONE + "\tFALL DETECTED from: Ann Lee"));
    }

    @Test
    public void fallCancelEndsTheCountdown() throws Exception {
        ActivityController<FallDetectActivity> screen = Robolectric.buildActivity(FallDetectActivity.class).setup();
        FallDetectActivity fall = screen.get();
        fall.cancelButton.performClick();
        assertTrue(fall.isFinishing());
        // Looper time well past 60 s shows that the cancelled countdown never starts an alert.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertNull(shadowOf(fall).getNextStartedActivity());
        // Cancel's own disconnect follows 2 s later; closing the screen sends none.
        assertTrue(fall.disconnectSent);
        screen.destroy();
        // The service still holds the gatt right after destroy; it goes only when cancel's delayed
        // disconnect runs.
        assertTrue(service.gattMap.containsKey(ADDRESS));
        waitFor(() -> !service.gattMap.containsKey(ADDRESS));
    }

    @Test
    public void congratulationsSendTextsTheContactsAndSkipGoesHome() throws Exception {
        Intent intent = new Intent(app, CongratulationsActivity.class).putExtra("intent_device_address", ADDRESS);
        CongratulationsActivity screen = Robolectric.buildActivity(CongratulationsActivity.class, intent).setup().get();
        // Done opens a dialog; its yes button texts both contacts, goes home and sets the
        // "congratulation" preference.
        screen.doneButton.performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.alert_yes_button).performClick();
        assertFalse(dialog.isShowing());
        assertEquals(View.VISIBLE, screen.loadingLayout.getVisibility());
        waitFor(() -> screen.isFinishing());
        assertEquals(List.of(ONE + "\tEMERGENCY from: Ann Lee, you are now one of my emergency contacts.",
                TWO + "\tEMERGENCY from: Ann Lee, you are now one of my emergency contacts."), cloud.delivered());
        assertEquals(HomeActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertTrue(VALRTApplication.getBooleanPreference(app, "congratulation"));

        CongratulationsActivity skip = Robolectric.buildActivity(CongratulationsActivity.class, intent).setup().get();
        skip.doneButton.performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.alert_no_button).performClick();
        assertTrue(skip.isFinishing());
        assertEquals(HomeActivity.class.getName(), shadowOf(skip).getNextStartedActivity().getComponent().getClassName());
        // The same server is used for the second run, so the count of 2 is the first run's
        // messages: skipping sent none.
        assertEquals(2, cloud.delivered().size());
    }
}

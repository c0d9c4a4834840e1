/*
 * Drives the everyday screens under Robolectric by clicking their views, then reads back shared
 * preferences, the history_log table, the latest ShadowDialog and the intents each screen started.
 * setUp drops the kept DeviceDatabase instance and grants the battery-optimisation exemption. It
 * also binds a created BluetoothLeService, so HomeActivity and AdvanceSettingsActivity can reach
 * it; tearDown destroys that service. Started intents are consumed one at a time, so every check
 * must follow the click it belongs to, in the same order. The helpers at the end wrap boolean and
 * string preferences, insert a device row, and collect history messages and on-screen text.
 */
package com.solrenex.valrt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import app.db.DeviceDatabase;

import com.solrenex.valrt.activities.AboutVSNActivity;
import com.solrenex.valrt.activities.AdvanceSettingsActivity;
import com.solrenex.valrt.activities.AlertMessageActivity;
import com.solrenex.valrt.activities.DeviceTrackerActivity;
import com.solrenex.valrt.activities.HelpActivity;
import com.solrenex.valrt.activities.HistoryLogActivity;
import com.solrenex.valrt.activities.HomeActivity;
import com.solrenex.valrt.activities.ManageDevicesActivity;
import com.solrenex.valrt.activities.PersonalInfoActivity;
import com.solrenex.valrt.activities.ProductInformationActivity;
import com.solrenex.valrt.activities.SettingsActivity;
import com.solrenex.valrt.activities.TermsAndConditionsActivity;
import com.solrenex.valrt.activities.WebViewerActivity;
import com.solrenex.valrt.fragment.DashboardFragmentActivity;
import com.solrenex.valrt.services.BluetoothLeService;
import com.solrenex.valrt.services.ReconnectService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Daily use (jobs 10, 12-15): home, settings, advanced and tracker settings, help, each driven
 * through its screen as a person taps it.
 */
@RunWith(RobolectricTestRunner.class)
public class DailyUseJobsTest {
    private Application app;
    /**
     * Created in setUp and destroyed in tearDown; its binder is what a bindService for
     * BluetoothLeService returns during the test.
     */
    private ServiceController<BluetoothLeService> service;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Drops any DeviceDatabase instance left by an earlier test so this test does not reuse
        // it.
        DeviceDatabase.instance = null;
        // Without the exemption the home screen opens the battery settings on every resume.
        shadowOf(app.getSystemService(PowerManager.class)).setIgnoringBatteryOptimizations(app.getPackageName(), true);
        // The service that home and advanced settings bind to.
        service = Robolectric.buildService(BluetoothLeService.class).create();
        // Robolectric answers every bindService for this component with this one binder;
        // onBind(null) is called once here, so all bindings in a test share it.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, BluetoothLeService.class), service.get().onBind(null));
    }

    @After
    public void tearDown() {
        // Destroying the service after each test keeps it from carrying over into the next.
        service.destroy();
    }

    @Test
    public void homeFooterMyDeviceButtonsAndTurnOff() {
        // The silent-mode footer shows when either silent option is on.
        int[] footer = new int[3];
        // "none" is not a silent option, so setting it leaves both silent flags off and the footer
        // is expected to be GONE.
        String[] keys = {"phonesilentcbx", "devicesilentcbx", "none"};
        // Each pass sets one key, builds a fresh HomeActivity so the footer is computed from that
        // state, then clears the key so the next pass starts with both flags off.
        for (int i = 0; i < 3; i++) {
            put(keys[i], true);
            footer[i] = Robolectric.buildActivity(HomeActivity.class).setup().get().footerLayout.getVisibility();
            put(keys[i], false);
        }
        // Comparing the Arrays.toString forms makes a failure print all three visibilities at
        // once.
        assertEquals(Arrays.toString(new int[]{View.VISIBLE, View.VISIBLE, View.GONE}), Arrays.toString(footer));

        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // With no device row yet, the My device tile shows the no-device dialog instead of opening
        // the dashboard.
        home.findViewById(R.id.home_mydevice_layout).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.no_device_connected), text(dialog, R.id.info_title_textview));
        dialog.findViewById(R.id.info_ok_button).performClick();
        assertFalse(dialog.isShowing());
        // After a row with status "2" exists, the same tile opens the dashboard; DeviceJobsTest
        // reads "2" after the button reconnects.
        addDevice("2");
        home.findViewById(R.id.home_mydevice_layout).performClick();
        // next() consumes the started intent, so each following click is checked against only the
        // screen it opened.
        assertEquals(DashboardFragmentActivity.class.getName(), next(home));
        home.findViewById(R.id.home_mysettings_layout).performClick();
        assertEquals(SettingsActivity.class.getName(), next(home));
        home.findViewById(R.id.home_manage_devices_button).performClick();
        assertEquals(ManageDevicesActivity.class.getName(), next(home));
        home.findViewById(R.id.home_about_vsn_button).performClick();
        assertEquals(HelpActivity.class.getName(), next(home));

        // Turning off asks first; Cancel changes nothing, Turn off stores, stops and dims.
        home.toggleButton.performClick();
        dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.alert_no_button).performClick();
        // One assertion covers both outcomes of Cancel: the dialog is closed and the switch-off
        // flag stayed false.
        assertFalse(dialog.isShowing() || pref("valrt_switch_off"));
        home.toggleButton.performClick();
        dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.alert_yes_button).performClick();
        assertFalse(dialog.isShowing());
        assertTrue(pref("valrt_switch_off"));
        // Confirming stops ReconnectService; the shadow hands back stopped services in order, and
        // this is the first one.
        assertEquals(ReconnectService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        // 0.2 is the dimmed alpha; the 0.01 tolerance absorbs float rounding.
        assertEquals(0.2f, home.containerOneLayout.getAlpha(), 0.01f);
        assertFalse(home.containerOneLayout.isEnabled());
        assertEquals(app.getString(R.string.toogle_off), home.toggleButton.getText().toString());
        // At this point the history holds only the turn-off message; history() strips each row's
        // time stamp before the comparison.
        assertEquals(Arrays.asList(app.getString(R.string.valrt_turn_off)), history());

        // Turning on again finishes once the service has had its 5 s.
        home.toggleButton.performClick();
        // Advancing the main looper by 5 s runs the delayed turn-on step; the assertions below
        // read its results.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertFalse(pref("valrt_switch_off"));
        // Turning on restores full alpha and re-enables the footer, and the loading overlay is
        // hidden again.
        assertEquals(1f, home.containerTwoLayout.getAlpha(), 0.01f);
        assertTrue(home.footerLayout.isEnabled());
        assertEquals(View.GONE, home.loadingLayout.getVisibility());

        // Without the battery exemption home asks once, not again on each return.
        shadowOf(app.getSystemService(PowerManager.class)).setIgnoringBatteryOptimizations(app.getPackageName(), false);
        // setup() runs create, start and resume, which issues the one request; the pause and
        // resume below are the return that must not ask again.
        ActivityController<HomeActivity> asking = Robolectric.buildActivity(HomeActivity.class).setup();
        asking.pause().resume();
        int asks = 0;
        // Drains every started intent and counts only the battery-optimisation requests, so other
        // screens started on resume do not change the count.
        for (Intent intent; (intent = shadowOf(asking.get()).getNextStartedActivity()) != null; ) {
            asks += Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS.equals(intent.getAction()) ? 1 : 0;
        }
        assertEquals(1, asks);
    }

    @Test
    public void settingsContactsAndBackNeedAFavourite() {
        put("congratulation", true);
        // With the country set to US, the ten-digit number below is accepted and "12" is not.
        putString("personalinfo_country_code", "US");
        // Slots one and two hold names but have no favourites, so back stays refused until a
        // favourite is switched on.
        putString("conename", "Ann");
        putString("ctwoname", "Bob");
        // Registers PhoneContacts under the contacts authority, so the pick result and the number
        // lookup both read its fixed person.
        Robolectric.setupContentProvider(PhoneContacts.class, ContactsContract.AUTHORITY);
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();

        // An empty slot cannot be a favourite.
        settings.thirdContactSmsCheckbox.performClick();
        // Tapping the SMS box of an empty third slot leaves both the checkbox and its preference
        // off.
        assertFalse(settings.thirdContactSmsCheckbox.isChecked() || pref("c3textcbx"));
        assertEquals(app.getString(R.string.no_contatct_added), text(ShadowDialog.getLatestDialog(), R.id.info_title_textview));
        ShadowDialog.getLatestDialog().findViewById(R.id.info_ok_button).performClick();

        // Tapping the empty slot picks a contact; its two numbers are offered, the chosen one is
        // normalised, an invalid edit is refused and a valid one fills the slot as a favourite.
        settings.thirdContactTextView.performClick();
        // The slot starts the picker for a result; the reply is a Contacts URI ending in 7, which
        // matches the _ID of the provider's single row.
        Intent pick = shadowOf(settings).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        shadowOf(settings).receiveResult(pick, Activity.RESULT_OK,
                new Intent().setData(Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, "7")));
        AlertDialog numbers = (AlertDialog) ShadowDialog.getLatestDialog();
        // Item 0 is "(555) 123-4567", the first number the provider returns; the edit field shows
        // it with separators removed, as 5551234567.
        numbers.getListView().performItemClick(null, 0, 0);
        Dialog edit = ShadowDialog.getLatestDialog();
        EditText number = edit.findViewById(R.id.edit_contact_text_edittext);
        assertEquals("5551234567", number.getText().toString());
        // Two digits fail: the field gets an error and the slot name stays empty.
        number.setText("12");
        number.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertNotNull(number.getError());
        assertEquals("", VALRTApplication.getStringPreference(app, "cthreename"));
        number.setText("5551234567");
        number.onEditorAction(EditorInfo.IME_ACTION_DONE);
        // The name Cara comes from the provider's DISPLAY_NAME, and saving turns on both the text
        // and the call favourites.
        assertEquals("Cara", VALRTApplication.getStringPreference(app, "cthreename"));
        assertEquals("5551234567", VALRTApplication.getStringPreference(app, "cthreenumber"));
        assertTrue(pref("c3textcbx") && pref("c3callcbx"));

        // Removing a contact clears its name, number and favourites.
        settings.thirdContactTextView.performClick();
        // Tapping a filled slot offers removal, and yes clears it.
        ShadowDialog.getLatestDialog().findViewById(R.id.alert_yes_button).performClick();
        assertEquals("", VALRTApplication.getStringPreference(app, "cthreename"));
        assertFalse(pref("c3textcbx") || pref("c3callcbx"));

        // Back is refused, with a notice, until one favourite is on.
        settings.backButton.performClick();
        // Both the on-screen Back button and the system back are tried; neither finishes the
        // activity.
        settings.onBackPressed();
        assertFalse(settings.isFinishing());
        Dialog notice = ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.alert_setting_info_required), text(notice, R.id.settingsinfo_message_textview));
        notice.findViewById(R.id.settingsinfo_ok_button).performClick();
        assertFalse(notice.isShowing());
        // One favourite is enough: a single call checkbox on contact two unlocks back.
        settings.secondContactCallCheckbox.performClick();
        assertTrue(pref("c2callcbx"));
        settings.backButton.performClick();
        assertTrue(settings.isFinishing());

        // rows and screens are parallel arrays: a click on each row must start the screen at the
        // same index.
        int[] rows = {R.id.settings_alertmsg_container_layout, R.id.settings_personal_info_layout,
                R.id.settings_advance_settings_layout, R.id.settings_tracker_container_layout};
        Class<?>[] screens = {AlertMessageActivity.class, PersonalInfoActivity.class,
                AdvanceSettingsActivity.class, DeviceTrackerActivity.class};
        for (int i = 0; i < rows.length; i++) {
            settings.findViewById(rows[i]).performClick();
            assertEquals(screens[i].getName(), next(settings));
        }
    }

    @Test
    public void advancedSettingsTonePanicToneAndPhoneSilent() {
        // The host has no sound files: every tone opens as a one-second sound.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        AdvanceSettingsActivity advanced = Robolectric.buildActivity(AdvanceSettingsActivity.class).setup().get();
        advanced.findViewById(R.id.advance_settings_default_tone_layout).performClick();
        Intent picker = shadowOf(advanced).getNextStartedActivityForResult().intent;
        assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, picker.getAction());
        // Any content URI works here: the screen stores its string form as the tone path and shows
        // the name it stores alongside it.
        Uri tone = Uri.parse("content://media/internal/audio/media/7");
        shadowOf(advanced).receiveResult(picker, Activity.RESULT_OK,
                new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, tone));
        assertEquals(tone.toString(), VALRTApplication.getStringPreference(app, "alerttonepath"));
        // The shown name must equal the stored alerttonename, whatever name the screen derived
        // from the tone.
        assertEquals(VALRTApplication.getStringPreference(app, "alerttonename"), advanced.alertToneNameView.getText().toString());

        // The panic tone replaces the chosen tone, so the tone row is disabled while it is on.
        advanced.panicToneButton.performClick();
        assertTrue(pref("panictonecbx"));
        // While the panic tone is on, the default tone row is disabled; turning it off enables the
        // row again.
        assertFalse(advanced.defaultToneLayout.isEnabled());
        advanced.panicToneButton.performClick();
        assertFalse(pref("panictonecbx"));
        assertTrue(advanced.defaultToneLayout.isEnabled());

        // Phone silent asks first while the tracker's loud tone is on, and accepting turns it off.
        put("device_track_alert_tone", true);
        advanced.silentPhoneButton.performClick();
        // Until the dialog is answered, phone silent is still off.
        assertFalse(pref("phonesilentcbx"));
        Dialog ask = ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.phone_checked_device_tracker_message), text(ask, R.id.alert_title_textview));
        ask.findViewById(R.id.alert_yes_button).performClick();
        assertTrue(pref("phonesilentcbx"));
        assertFalse(pref("device_track_alert_tone"));
        advanced.silentPhoneButton.performClick();
        assertFalse(pref("phonesilentcbx"));
        // The history order shows that accepting logs silent mode on before loud tone off, and the
        // later untoggle logs silent mode off.
        assertEquals(strings(R.string.history_application_silentmode_on, R.string.history_tracker_loud_tone_off,
                R.string.history_application_silentmode_off), history());
    }

    @Test
    public void trackerLoudToneAsksWhilePhoneSilentAndVibrate() {
        // Phone silent starts on, so the loud-tone tap must ask first, mirroring the case in
        // advanced settings.
        put("phonesilentcbx", true);
        DeviceTrackerActivity tracker = Robolectric.buildActivity(DeviceTrackerActivity.class).setup().get();
        tracker.toneButton.performClick();
        Dialog ask = ShadowDialog.getLatestDialog();
        ask.findViewById(R.id.alert_no_button).performClick();
        // No leaves the dialog closed and the loud tone off.
        assertFalse(ask.isShowing() || pref("device_track_alert_tone"));
        tracker.toneButton.performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.alert_yes_button).performClick();
        assertTrue(pref("device_track_alert_tone"));
        // Yes turns the loud tone on and phone silent off.
        assertFalse(pref("phonesilentcbx"));
        // With silent already off, the next tap turns the loud tone off without a dialog.
        tracker.toneButton.performClick();
        assertFalse(pref("device_track_alert_tone"));
        tracker.vibrateButton.performClick();
        assertTrue(pref("device_track_vibration"));
        // Four history rows in click order; accepting logged loud tone on before silent mode off.
        assertEquals(strings(R.string.history_tracker_loud_tone_on, R.string.history_application_silentmode_off,
                R.string.history_tracker_loud_tone_off, R.string.history_tracker_vibrate_on), history());
    }

    @Test
    public void helpScreensOfflineAndOnline() {
        // The status "0" row supplies the name, serial and software version that
        // ProductInformationActivity is expected to show.
        addDevice("0");
        // Gives HistoryLogActivity one known message to list.
        new DeviceDatabase(app).addHistoryLog(app.getString(R.string.history_tracker_vibrate_on));
        ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
        // A null active network is the offline state for the help links.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        HelpActivity help = Robolectric.buildActivity(HelpActivity.class).setup().get();

        help.findViewById(R.id.help_history_layout).performClick();
        // open() checks the started class and builds that screen from the same intent.
        Activity history = open(help, HistoryLogActivity.class);
        assertTrue(texts(history).contains(app.getString(R.string.history_tracker_vibrate_on)));
        assertTitleBelowBack(history, R.id.history_back_button, R.id.history_title_textview);
        help.findViewById(R.id.help_product_info_layout).performClick();
        String info = texts(open(help, ProductInformationActivity.class));
        // info is passed as the failure message, so a failure prints the whole screen text.
        assertTrue(info, info.contains("My Button") && info.contains("SN123") && info.contains("2.1") && info.contains("1.0"));
        help.findViewById(R.id.help_terms_condition_layout).performClick();
        assertTitleBelowBack(open(help, TermsAndConditionsActivity.class), R.id.terms_back_button, R.id.terms_title_textview);

        // Quick start guide and FAQ show the no-internet text offline; online the FAQ page loads.
        help.findViewById(R.id.help_quic_start_guide_layout).performClick();
        WebViewerActivity web = (WebViewerActivity) open(help, WebViewerActivity.class);
        // The quick start guide opens in WebViewerActivity with its title, and offline it shows
        // the no-internet text.
        assertEquals(app.getString(R.string.quick_start_guide), web.titleText.getText().toString());
        assertEquals(View.VISIBLE, web.noInternetText.getVisibility());
        help.findViewById(R.id.help_faq_layout).performClick();
        // The FAQ intent is kept so the same intent can build the screen offline here and online
        // below.
        Intent faq = shadowOf(help).getNextStartedActivity();
        web = Robolectric.buildActivity(WebViewerActivity.class, faq).setup().get();
        assertEquals(View.VISIBLE, web.noInternetText.getVisibility());
        // Offline, the video link shows a dialog instead of starting a screen.
        help.findViewById(R.id.help_instruction_video_layout).performClick();
        Dialog offline = ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.not_internet_connection), text(offline, R.id.info_title_textview));
        offline.findViewById(R.id.info_ok_button).performClick();
        assertFalse(offline.isShowing());
        // A connected Wi-Fi NetworkInfo makes the same FAQ intent load faq_url into the WebView.
        shadowOf(connectivity).setActiveNetworkInfo(org.robolectric.shadows.ShadowNetworkInfo.newInstance(
                android.net.NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, true));
        web = Robolectric.buildActivity(WebViewerActivity.class, faq).setup().get();
        assertEquals(app.getString(R.string.faq_url), shadowOf(web.webView).getLastLoadedUrl());

        help.findViewById(R.id.help_back_button).performClick();
        assertTrue(help.isFinishing());
        // AboutVSNActivity is built on its own because no help row opens it; its back button must
        // finish it.
        AboutVSNActivity about = Robolectric.buildActivity(AboutVSNActivity.class).setup().get();
        about.backButton.performClick();
        assertTrue(about.isFinishing());
    }

    /** The phone's contacts: one person with two numbers. */
    public static class PhoneContacts extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Queries on the Phone content URI get the two numbers; every other URI gets the
            // single row with _ID 7, name Cara and HAS_PHONE_NUMBER 1. Selection and arguments are
            // ignored, so any contact id returns the same data.
            if (uri.toString().startsWith(ContactsContract.CommonDataKinds.Phone.CONTENT_URI.toString())) {
                MatrixCursor phones = new MatrixCursor(new String[]{ContactsContract.CommonDataKinds.Phone.NUMBER});
                phones.addRow(new Object[]{"(555) 123-4567"});
                phones.addRow(new Object[]{"555 765 4321"});
                return phones;
            }
            MatrixCursor contact = new MatrixCursor(new String[]{ContactsContract.Contacts._ID,
                    ContactsContract.Contacts.DISPLAY_NAME, ContactsContract.Contacts.HAS_PHONE_NUMBER});
            contact.addRow(new Object[]{"7", "Cara", "1"});
            return contact;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /**
     * Takes the next started intent, checks that it targets the expected class, and builds that
     * screen from it so its extras apply.
     */
    private Activity open(Activity from, Class<? extends Activity> screen) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /** On the 320 dp screen the title starts below Back, so the button covers none of it. */
    private static void assertTitleBelowBack(Activity screen, int back, int title) {
        // Idles the main looper so pending layout runs before the positions are read.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(screen.findViewById(title).getTop() >= screen.findViewById(back).getBottom());
    }

    private String next(Activity from) {
        // If nothing was started, getNextStartedActivity returns null and this throws, which fails
        // the test.
        return shadowOf(from).getNextStartedActivity().getComponent().getClassName();
    }

    private void put(String key, boolean value) {
        VALRTApplication.setBooleanPreference(app, key, value);
    }

    private void putString(String key, String value) {
        VALRTApplication.setStringPreference(app, key, value);
    }

    private boolean pref(String key) {
        return VALRTApplication.getBooleanPreference(app, key);
    }

    /**
     * Writes a row straight into device_table with a fixed address; status is the only column that
     * differs between callers.
     */
    private void addDevice(String status) {
        ContentValues row = new ContentValues();
        row.put("device_address", "00:11:22:33:44:55");
        row.put("device_name", "My Button");
        row.put("device_status", status);
        row.put("device_serial_number", "SN123");
        row.put("device_software_version", "2.1");
        DeviceDatabase database = new DeviceDatabase(app);
        database.getWritableDatabase().insert("device_table", null, row);
        database.close();
    }

    /** The messages of the history log, oldest first, without their time stamps. */
    private List<String> history() {
        List<String> messages = new ArrayList<>();
        DeviceDatabase database = new DeviceDatabase(app);
        // There is no order clause; the tests take the rows to come back in insertion order.
        Cursor cursor = database.getReadableDatabase().query("history_log", null, null, null, null, null, null);
        while (cursor.moveToNext()) {
            // Keeps everything after the first comma, so a message containing commas stays whole;
            // a row without a comma gives indexOf -1, plus 1 is 0, so it is kept entire.
            messages.add(cursor.getString(0).substring(cursor.getString(0).indexOf(',') + 1));
        }
        cursor.close();
        database.close();
        return messages;
    }

    private List<String> strings(int... ids) {
        List<String> list = new ArrayList<>();
        for (int id : ids) {
            list.add(app.getString(id));
        }
        return list;
    }

    private static String text(Dialog dialog, int id) {
        // The cast assumes the view with this id is a TextView; a missing id fails with
        // NullPointerException.
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    /** Every text that the screen shows, one after another. */
    private static String texts(Activity activity) {
        StringBuilder all = new StringBuilder();
        // Starts at the decor view so the title bar and all content are included.
        collect(activity.getWindow().getDecorView(), all);
        return all.toString();
    }

    private static void collect(View view, StringBuilder all) {
        // Buttons and EditTexts are TextViews too, so their labels are collected as well;
        // ViewGroups are walked depth-first in child order.
        if (view instanceof TextView) {
            all.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), all);
            }
        }
    }
}

/*
 * Walks the first-run screens under Robolectric, in the order a new user meets them. These are the
 * splash routing, the tour and its video slide, the welcome terms, the agreement with its location
 * prompt, personal info, contact picking and the alert message. Each test builds the screen it
 * needs, taps its views or the dialogs they open, and checks the stored preferences and the
 * activity the screen asked to start. next() pops Robolectric's started-activity queue, so each
 * call sees only what was started since the previous call, and null means that the screen stayed
 * put. setUp reports Bluetooth LE as present, because without it the splash only shows a toast and
 * closes.
 */
package com.solrenex.valrt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.viewpager.widget.ViewPager;

import app.dashboard.VideoSlideFragment;

import com.solrenex.valrt.activities.AddContactActivity;
import com.solrenex.valrt.activities.AgreementActivity;
import com.solrenex.valrt.activities.AlertMessageActivity;
import com.solrenex.valrt.activities.HomeActivity;
import com.solrenex.valrt.activities.InitialActivity;
import com.solrenex.valrt.activities.ManageDevicesActivity;
import com.solrenex.valrt.activities.PersonalInfoActivity;
import com.solrenex.valrt.activities.SplashActivity;
import com.solrenex.valrt.activities.VideoPlayerActivity;
import com.solrenex.valrt.activities.WelcomeActivity;
import com.solrenex.valrt.fragment.TourSlideFragmentActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/**
 * First-run setup (jobs 1-7), each screen driven as a person taps through it.
 */
@RunWith(RobolectricTestRunner.class)
public class SetupJobsTest {
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // The feature is set for every test. The splash test turns it off at its end, and this
        // line turns it back on for the next test.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
    }

    @Test
    public void splashRoutesByStoredFlags() throws Exception {
        // Nothing accepted: the initial screen follows once the bar has filled (about 5 s).
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // Each round sleeps 100 ms of real time and then moves the paused main looper's clock
        // forward 1 s, which runs delayed posts. The loop stops at the first started activity or
        // after 100 rounds.
        String next = null;
        for (int i = 0; i < 100 && next == null; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            next = next(splash);
        }
        assertEquals(InitialActivity.class.getName(), next);
        // The progress bar is full when the route to the initial screen fires.
        assertEquals(100, splash.progressBar.getProgress());

        String[] flags = {"termsncondition", "agreement", "congratulation"};
        Class<?>[] screens = {AgreementActivity.class, PersonalInfoActivity.class, HomeActivity.class};
        // The flags build up and are never cleared. Round 0 has only termsncondition and goes to
        // AgreementActivity. Round 1 adds agreement and goes to PersonalInfoActivity. Round 2 adds
        // congratulation and goes to HomeActivity. In these cases the route comes straight out of
        // setup(), with no wait.
        for (int i = 0; i < 3; i++) {
            put(flags[i], true);
            splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
            assertEquals(screens[i].getName(), next(splash));
            assertTrue(splash.isFinishing());
        }

        // A phone without Bluetooth LE is told so and the splash closes.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, false);
        splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // ShadowToast keeps the text of the most recent toast, which is where the missing-feature
        // message shows up.
        assertEquals(app.getString(R.string.ble_not_supported), ShadowToast.getTextOfLatestToast());
        assertTrue(splash.isFinishing());
    }

    @Test
    public void tourPagesIndicatorAndVideoSlideOffline() {
        InitialActivity initial = Robolectric.buildActivity(InitialActivity.class).setup().get();
        initial.takeTourButton.performClick();
        TourSlideFragmentActivity tour = Robolectric.buildActivity(TourSlideFragmentActivity.class,
                shadowOf(initial).getNextStartedActivity()).setup().get();
        ViewPager pager = tour.findViewById(R.id.tourslide_fragment_viewpager);
        assertEquals(6, pager.getAdapter().getCount());
        // The indicator starts on page 0 and must follow the pager once its queued work has run.
        assertEquals(0, tour.pageIndicator.currentPage);
        pager.setCurrentItem(4);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(4, tour.pageIndicator.currentPage);

        // Offline the video slide shows the no-internet dialog; online it opens the player.
        ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
        // A null network info means there is no active network.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        // The adapter's fragment list puts the video slide at index 4.
        VideoSlideFragment video = (VideoSlideFragment) tour.tourAdapter.fragments.get(4);
        video.playView.performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.not_internet_connection), text(dialog, R.id.info_title_textview));
        dialog.findViewById(R.id.info_ok_button).performClick();
        assertFalse(dialog.isShowing());
        // Dismissing the dialog starts nothing, and the offline tap did not open the player
        // either.
        assertNull(next(tour));
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, true));
        video.playView.performClick();
        assertEquals(VideoPlayerActivity.class.getName(), next(tour));

        // The last slide leads on to the device setup.
        pager.setCurrentItem(5);
        shadowOf(Looper.getMainLooper()).idle();
        tour.findViewById(R.id.tour_sixth_setup_button).performClick();
        assertEquals(WelcomeActivity.class.getName(), next(tour));
    }

    @Test
    public void welcomeAcceptsTheTerms() {
        InitialActivity initial = Robolectric.buildActivity(InitialActivity.class).setup().get();
        initial.setupDeviceButton.performClick();
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class,
                shadowOf(initial).getNextStartedActivity()).setup().get();
        welcome.termsButton.performClick();
        assertTrue(welcome.dialog.isShowing());
        welcome.dialog.findViewById(R.id.welcome_terms_close_button).performClick();
        // Closing the terms dialog must neither leave it showing nor count as acceptance.
        assertFalse(welcome.dialog.isShowing() || pref("termsncondition"));
        welcome.acceptButton.performClick();
        assertTrue(pref("termsncondition"));
        assertEquals(AgreementActivity.class.getName(), next(welcome));
        // Accepting stores the flag, opens the agreement and closes the welcome screen.
        assertTrue(welcome.isFinishing());
    }

    @Test
    public void agreementAsksForLocationAndIsAccepted() {
        // Location is turned off before the activity is built, so the prompt appears during
        // creation.
        shadowOf(app.getSystemService(LocationManager.class)).setLocationEnabled(false);
        AgreementActivity agreement = Robolectric.buildActivity(AgreementActivity.class).setup().get();
        // Creating the agreement screen schedules an alarm and turns the panic tone on.
        assertNotNull(shadowOf(app.getSystemService(AlarmManager.class)).getNextScheduledAlarm());
        assertTrue(pref("panictonecbx"));
        assertEquals(app.getString(R.string.locationservice_agreement), text(agreement.locationDialog, R.id.txt_msg));
        agreement.locationDialog.findViewById(R.id.location_settings_button).performClick();
        assertFalse(agreement.locationDialog.isShowing());
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(agreement).getNextStartedActivity().getAction());

        // The second instance still sees location off, so the prompt shows again. Cancel only
        // closes it.
        agreement = Robolectric.buildActivity(AgreementActivity.class).setup().get();
        agreement.locationDialog.findViewById(R.id.location_cancel_button).performClick();
        assertFalse(agreement.locationDialog.isShowing());
        assertNull(next(agreement));

        // Accepting becomes possible once the page has loaded.
        assertEquals(app.getString(R.string.agreement_note_url), shadowOf(agreement.webView).getLastLoadedUrl());
        // Robolectric's WebView records the URL but never loads it or calls the client, so page
        // completion is signalled by hand.
        shadowOf(agreement.webView).getWebViewClient().onPageFinished(agreement.webView, "");
        assertTrue(agreement.acceptButton.isEnabled());
        agreement.acceptButton.performClick();
        assertTrue(pref("agreement"));
        assertEquals(PersonalInfoActivity.class.getName(), next(agreement));
    }

    @Test
    public void personalInfoValidatesAndCountryChangeClearsContacts() {
        // A saved contact name and text favourite are stored here so that the country change can
        // be seen clearing them.
        putString("conename", "Ann");
        put("cltextcbx", true);
        PersonalInfoActivity info = Robolectric.buildActivity(PersonalInfoActivity.class).setup().get();
        // The name "Al" is refused while "Alice" is accepted, and each failed check puts its error
        // on the field that failed.
        info.nameEditText.setText("Al");
        info.phoneEditText.setText("5551234567");
        info.nextButton.performClick();
        assertEquals(app.getString(R.string.enter_valid_name), info.nameEditText.getError().toString());
        info.nameEditText.setText("Alice");
        info.phoneEditText.setText("12ab");
        info.nextButton.performClick();
        assertEquals(app.getString(R.string.valid_contact), info.phoneEditText.getError().toString());
        assertNull(next(info));
        // A failed check saves nothing, so the name still reads as the empty default.
        assertEquals("", VALRTApplication.getStringPreference(app, "personalinfoname"));

        // Choosing Mexico clears the saved contacts.
        info.countryCodeButton.performClick();
        ListView countries = ShadowDialog.getLatestDialog().findViewById(R.id.country_listview);
        // Row 1 of the country list is the one expected to give MX.
        countries.performItemClick(null, 1, 1);
        assertEquals("", VALRTApplication.getStringPreference(app, "conename"));
        assertFalse(pref("cltextcbx"));

        info.phoneEditText.setText("+52 55 1234 5678");
        info.nextButton.performClick();
        assertEquals(AddContactActivity.class.getName(), next(info));
        assertEquals("Alice", VALRTApplication.getStringPreference(app, "personalinfoname"));
        assertEquals("+52 55 1234 5678", VALRTApplication.getStringPreference(app, "personalinfophone"));
        assertEquals("MX", VALRTApplication.getStringPreference(app, "personalinfo_country_code"));
    }

    @Test
    public void addContactPickConfirmRemoveAndNext() {
        putString("personalinfo_country_code", "US");
        // Registers DailyUseJobsTest's fake contacts provider under the contacts authority. The
        // test expects contact 7 there to be Cara with two numbers.
        Robolectric.setupContentProvider(DailyUseJobsTest.PhoneContacts.class, ContactsContract.AUTHORITY);
        AddContactActivity add = Robolectric.buildActivity(AddContactActivity.class).setup().get();
        add.nextButton.performClick();
        // While no contact is set, Next stays disabled and starts nothing.
        assertFalse(add.nextButton.isEnabled());
        assertNull(next(add));

        // The contacts are asked for on each tap until allowed, with a word on why once refused.
        add.firstContactTextView.performClick();
        // The first tap only requests the permission. Robolectric records the request and never
        // answers it.
        ShadowActivity.PermissionsRequest asked = shadowOf(add).getLastRequestedPermission();
        assertEquals(1033, asked.requestCode);
        // Once a rationale is due, the next tap shows the explaining toast and asks again, which
        // gives a new request object.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.READ_CONTACTS, true);
        add.firstContactTextView.performClick();
        assertNotSame(asked, shadowOf(add).getLastRequestedPermission());
        assertEquals(app.getString(R.string.contacts_permission_rationale), ShadowToast.getTextOfLatestToast());
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
        // Clearing the queue makes sure the next started activity is the pick that the following
        // tap starts.
        shadowOf(add).clearNextStartedActivities();

        // Pick a contact with two numbers and choose the second one.
        add.firstContactTextView.performClick();
        Intent pick = shadowOf(add).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // Delivers the picker's result as if the user had chosen contact 7.
        shadowOf(add).receiveResult(pick, Activity.RESULT_OK,
                new Intent().setData(Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, "7")));
        AlertDialog numbers = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(2, numbers.getListView().getCount());
        // Choosing the second number opens an edit dialog filled with that number.
        numbers.getListView().performItemClick(null, 1, 1);
        Dialog edit = ShadowDialog.getLatestDialog();
        EditText number = edit.findViewById(R.id.edit_contact_text_edittext);
        assertEquals("5557654321", number.getText().toString());

        // An invalid number is refused; a valid edit fills the slot with both favourites on.
        number.setText("555");
        // This calls the editor-action listener as the keyboard's Done key would.
        number.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals(app.getString(R.string.edit_number_validation), number.getError().toString());
        assertTrue(edit.isShowing());
        number.setText("(555) 000-1111");
        number.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertFalse(edit.isShowing());
        assertEquals("Cara", VALRTApplication.getStringPreference(app, "conename"));
        // The formatting is stripped when the number is saved, so "(555) 000-1111" is stored as
        // "5550001111".
        assertEquals("5550001111", VALRTApplication.getStringPreference(app, "conenumber"));
        // Setting the first contact turns both its text and call favourites on and enables Next.
        assertTrue(pref("cltextcbx") && pref("c1callcbx") && add.nextButton.isEnabled());
        add.nextButton.performClick();
        assertEquals(AlertMessageActivity.class.getName(), next(add));

        // Removing the only contact takes its favourites, and Next with them.
        add.firstContactButton.performClick();
        // Removing the contact needs the confirming yes.
        ShadowDialog.getLatestDialog().findViewById(R.id.alert_yes_button).performClick();
        assertEquals("", VALRTApplication.getStringPreference(app, "conename"));
        assertFalse(pref("cltextcbx") || pref("c1callcbx") || add.nextButton.isEnabled());
        add.nextButton.performClick();
        assertNull(next(add));
    }

    @Test
    public void alertMessageRefusesEmptyAndSavesTrimmed() {
        AlertMessageActivity message = Robolectric.buildActivity(AlertMessageActivity.class).setup().get();
        // Input that is only whitespace counts as empty.
        message.messageEditText.setText("   ");
        message.nextButton.performClick();
        assertEquals(app.getString(R.string.alert_msg_empty), message.messageEditText.getError().toString());
        assertNull(next(message));
        message.messageEditText.setText("  Help me  ");
        message.nextButton.performClick();
        // The message is saved trimmed, so "  Help me  " becomes "Help me".
        assertEquals("Help me", VALRTApplication.getStringPreference(app, "alertmsg"));
        assertEquals(ManageDevicesActivity.class.getName(), next(message));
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
     * Returns null when nothing has been started since the last call, and otherwise the class name
     * of the next intent in the queue.
     */
    private static String next(Activity activity) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        return intent == null ? null : intent.getComponent().getClassName();
    }

    /**
     * Assumes that the id names a TextView inside the dialog. Any other view fails the cast.
     */
    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }
}

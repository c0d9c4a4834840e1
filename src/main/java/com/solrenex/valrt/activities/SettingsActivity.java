/*
 * Lets the user fill up to three alert contacts from the phone's contacts, turn SMS and call
 * alerts on or off for each, and open other settings screens, keeping every choice in shared
 * preferences that onResume reads back into the views. Tapping an empty contact slot sets that
 * slot's awaiting flag and opens the contact picker, directly when the country code is "US" and
 * after a dialing-format notice otherwise. onActivityResult stores the picked contact's name in
 * selectedContactName and gathers its numbers, then shows either a list of numbers or
 * showEditNumberDialog. Confirming a valid number there saves the name and number into the awaited
 * slot and turns on both of its alerts. validateSettings blocks leaving the screen until at least
 * one of the six alert flags is set, and onStart rewrites any non-"US" country code to "MX" before
 * onResume runs.
 */
package com.solrenex.valrt.activities;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import app.alert.DeviceUtils;
import app.listeners.DialogDismissListener;
import app.listeners.SettingsChoiceListener;
import app.listeners.SettingsOptionListener;

import com.solrenex.valrt.R;
import com.solrenex.valrt.VALRTApplication;

/**
 * Application setting activity which shows the list of user preferred settings.
 */
public class SettingsActivity extends AppCompatActivity implements OnClickListener {
    /**
     * The activity itself, kept as a Context for building the custom dialogs.
     */
    public final Context context = this;
    /**
     * Shared by showInfoDialog and showRemoveContactDialog; each call replaces it, and their
     * button listeners dismiss whichever dialog the field holds at click time.
     */
    public Dialog dialog;
    public Button backButton;
    public TextView firstContactTextView, secondContactTextView, thirdContactTextView, personalInfoArrowTextView, alertMessageTextView, trackerStatusTextView;
    public Button firstContactButton, secondContactButton, thirdContactButton;
    public CheckBox firstContactSmsCheckbox, firstContactCallCheckbox, secondContactSmsCheckbox, secondContactCallCheckbox, thirdContactSmsCheckbox, thirdContactCallCheckbox;
    /**
     * Reused for every screen launched from onClick; each tap overwrites it with a new Intent.
     */
    public Intent launchedIntent;
    public String selectedNumber;
    /**
     * Marks which slot is waiting for a picked number. A flag is set when its empty slot is tapped
     * and cleared only when showEditNumberDialog saves a valid number, so it stays set if the user
     * backs out of the picker or the dialogs. When more than one is set, the first, then second,
     * then third wins in showEditNumberDialog.
     */
    public boolean awaitingFirstContact = false, awaitingSecondContact = false, awaitingThirdContact = false;
    /**
     * Set in onActivityResult from the picked contact's display name and read later by
     * showEditNumberDialog, which saves it as the slot's name.
     */
    public String selectedContactName;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        // The tracker, alert-message and arrow text views get no listener of their own; taps reach
        // onClick through the container layouts wired below.
        trackerStatusTextView = (TextView) findViewById(R.id.settings_tracker_on_off_textview);
        alertMessageTextView = (TextView) findViewById(R.id.settings_alertmessage_textview);
        firstContactTextView = (TextView) findViewById(R.id.settings_first_contact_textview);
        // Each slot's text view and plus/minus button share one onClick case, so tapping either
        // one adds a contact or offers to remove it.
        firstContactTextView.setOnClickListener(this);
        secondContactTextView = (TextView) findViewById(R.id.settings_second_contact_textview);
        secondContactTextView.setOnClickListener(this);
        thirdContactTextView = (TextView) findViewById(R.id.settings_third_contact_textview);
        thirdContactTextView.setOnClickListener(this);
        backButton = (Button) findViewById(R.id.settings_back_button);
        backButton.setOnClickListener(this);
        firstContactButton = (Button) findViewById(R.id.settings_first_contact_button);
        firstContactButton.setOnClickListener(this);
        secondContactButton = (Button) findViewById(R.id.settings_second_contact_button);
        secondContactButton.setOnClickListener(this);
        thirdContactButton = (Button) findViewById(R.id.settings_third_contact_button);
        thirdContactButton.setOnClickListener(this);
        LinearLayout settingsPersonalInfoLayout = (LinearLayout) findViewById(R.id.settings_personal_info_layout);
        settingsPersonalInfoLayout.setOnClickListener(this);
        LinearLayout settingsAlertMsgContainerLayout = (LinearLayout) findViewById(R.id.settings_alertmsg_container_layout);
        settingsAlertMsgContainerLayout.setOnClickListener(this);
        LinearLayout settingsAdvanceSettingsLayout = (LinearLayout) findViewById(R.id.settings_advance_settings_layout);
        settingsAdvanceSettingsLayout.setOnClickListener(this);
        LinearLayout settingsTrackerContainerLayout = (LinearLayout) findViewById(R.id.settings_tracker_container_layout);
        settingsTrackerContainerLayout.setOnClickListener(this);
        // Checkbox taps are handled in onClick, which persists the new state or undoes the tick
        // when the slot has no contact.
        firstContactSmsCheckbox = (CheckBox) findViewById(R.id.settings_first_contact_sms_checkbox);
        firstContactSmsCheckbox.setOnClickListener(this);
        firstContactCallCheckbox = (CheckBox) findViewById(R.id.settings_first_contact_call_checkbox);
        firstContactCallCheckbox.setOnClickListener(this);
        secondContactSmsCheckbox = (CheckBox) findViewById(R.id.settings_second_contact_sms_checkbox);
        secondContactSmsCheckbox.setOnClickListener(this);
        secondContactCallCheckbox = (CheckBox) findViewById(R.id.settings_second_contact_call_checkbox);
        secondContactCallCheckbox.setOnClickListener(this);
        thirdContactSmsCheckbox = (CheckBox) findViewById(R.id.settings_third_contact_sms_checkbox);
        thirdContactSmsCheckbox.setOnClickListener(this);
        thirdContactCallCheckbox = (CheckBox) findViewById(R.id.settings_third_contact_call_checkbox);
        thirdContactCallCheckbox.setOnClickListener(this);
        personalInfoArrowTextView = (TextView) findViewById(R.id.settings_contacts_arrow_textview);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * When user press backbutton, leaves the screen only if the required settings are present.
     */
    @Override
    public void onBackPressed() {
        // Leaves only when validateSettings returns true; otherwise that method has already shown
        // the settings-required dialog and the user stays here.
        if (validateSettings()) {
            super.onBackPressed();
        }
    }

    /**
     *When user select contact from phone contact list.
     */
    @Override
    public void onActivityResult(int reqCode, int resultCode, Intent data) {
        // A cancelled picker returns without touching anything, so any awaiting flag set before
        // the pick stays set.
        if (resultCode != Activity.RESULT_OK) {
            return;
        }
        switch (reqCode) {
            // 1001 is the request code pickContact passes to startActivityForResult.
            case (1001):
                if (resultCode == Activity.RESULT_OK) {

                    Uri contactData = data.getData();
                    // Queries the contact row behind the URI the picker returned; the ID, display
                    // name and has-phone flag are read from it below.
                    Cursor cursor = getContentResolver().query(contactData, null, null, null, null);
                    if (cursor.getCount() > 0) {
                        String contactId = "";
                        ContentResolver cr = getContentResolver();
                        // Index into contactNumbers, advanced once per phone row as the numbers
                        // are copied in cursor order.
                        int pCounter = 0;
                        while (cursor.moveToNext()) {
                            contactId = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts._ID));
                            selectedContactName = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
                            // HAS_PHONE_NUMBER comes back as a string and is parsed to an int;
                            // only a positive value leads to the phone lookup, anything else shows
                            // the no-number message.
                            if (Integer.parseInt(cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER))) > 0) {
                                // Looks up every phone row whose CONTACT_ID equals this contact's
                                // ID, passed as a bound argument rather than built into the
                                // selection.
                                Cursor pCur = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?", new String[]{contactId}, null);
                                int numberOfNumbers = pCur.getCount();
                                // Sized from the phone cursor's row count, so it has exactly one
                                // slot for each number the loop below copies.
                                String[] contactNumbers = new String[numberOfNumbers];
                                while (pCur.moveToNext()) {
                                    String phoneNo = pCur.getString(
                                            pCur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                                    contactNumbers[pCounter] = phoneNo;
                                    pCounter++;
                                }
                                pCur.close();



                                //Check if the user selected contains multiple phone numbers
                                if(VALRTApplication.getStringPreference(SettingsActivity.this, "personalinfo_country_code").equalsIgnoreCase("US")) {

                                    // Any count other than one, including zero, shows a list
                                    // titled with the contact's name, with this activity and the
                                    // numbers array handed to the listener; exactly one number
                                    // goes straight to the edit dialog.
                                    if (numberOfNumbers != 1) {
                                        //Support for one number at a time
                                        final AlertDialog.Builder numbersDialog = new AlertDialog.Builder(new ContextThemeWrapper(SettingsActivity.this, android.R.style.Theme_Holo_Light_Dialog));
                                        numbersDialog.setTitle(selectedContactName);

                                        SettingsOptionListener singleListener = new SettingsOptionListener(SettingsActivity.this, contactNumbers);

                                        numbersDialog.setItems(contactNumbers, singleListener).show();
                                    } else {
                                        String number = contactNumbers[0];//no more than one mob no
                                        // Strips spaces, hyphens and parentheses before the number
                                        // is shown for editing, e.g. "(555) 010-2030" becomes
                                        // "5550102030".
                                        String normal = normalizeNumber(number);
                                        showEditNumberDialog(normal);
                                    }

                                }else{
                                    if (numberOfNumbers != 1) {
                                        //Support for one number at a time
                                        final AlertDialog.Builder numbersDialog = new AlertDialog.Builder(new ContextThemeWrapper(SettingsActivity.this, android.R.style.Theme_Holo_Light_Dialog));
                                        numbersDialog.setTitle(selectedContactName);

                                        SettingsChoiceListener listener = new SettingsChoiceListener(SettingsActivity.this, contactNumbers);

                                        numbersDialog.setItems(contactNumbers, listener).show();
                                    } else {
                                        String number = contactNumbers[0];//no more than one mob no
                                        String normal = normalizeNumber(number);
                                        showEditNumberDialog(normal);
                                    }

                                }
                            } else {
                                // In the non-US case the OK button of this dialog reopens the
                                // picker, because the slot's awaiting flag is still set.
                                showInfoDialog(getString(R.string.no_phonenumber_incontacts));
                            }
                        }
                    }
                    cursor.close();
                }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The personal-info label reads "add" only when both the stored name and phone are empty;
        // if either one is set it reads "edit".
        if (TextUtils.isEmpty(VALRTApplication.getStringPreference(SettingsActivity.this, "personalinfoname")) && TextUtils.isEmpty(VALRTApplication.getStringPreference(SettingsActivity.this, "personalinfophone"))) {
            personalInfoArrowTextView.setText(getResources().getString(R.string.personal_info_add));
        } else {
            personalInfoArrowTextView.setText(getResources().getString(R.string.personal_info_edit));
        }
        // Shows the saved alert message, or the tap-to-add prompt when none is stored.
        if (TextUtils.isEmpty(VALRTApplication.getStringPreference(SettingsActivity.this, "alertmsg"))) {
            alertMessageTextView.setText(R.string.tap_to_message);
        } else {
            alertMessageTextView.setText(VALRTApplication.getStringPreference(SettingsActivity.this, "alertmsg"));
        }

        // Retrieving values for SMS and call checkboxes
        firstContactSmsCheckbox.setChecked(getSharedPreferences("valertpref", MODE_PRIVATE).getBoolean("cltextcbx", false));
        // The six flags are read straight from the "valertpref" file with false as the default, so
        // a flag that was never written shows as unticked.
        firstContactCallCheckbox.setChecked(getSharedPreferences("valertpref", MODE_PRIVATE).getBoolean("c1callcbx", false));
        secondContactSmsCheckbox.setChecked(getSharedPreferences("valertpref", MODE_PRIVATE).getBoolean("c2textcbx", false));
        secondContactCallCheckbox.setChecked(getSharedPreferences("valertpref", MODE_PRIVATE).getBoolean("c2callcbx", false));
        thirdContactSmsCheckbox.setChecked(getSharedPreferences("valertpref", MODE_PRIVATE).getBoolean("c3textcbx", false));
        thirdContactCallCheckbox.setChecked(getSharedPreferences("valertpref", MODE_PRIVATE).getBoolean("c3callcbx", false));

        // Retrieved name of the Contacts
        if (TextUtils.isEmpty(VALRTApplication.getStringPreference(SettingsActivity.this, "conename"))) {
            firstContactTextView.setText(R.string.tap_to_add_contact);
            firstContactButton.setBackgroundResource(R.drawable.img_plus_checkbox);
        } else {
            firstContactTextView.setText(VALRTApplication.getStringPreference(SettingsActivity.this, "conename"));
            firstContactButton.setBackgroundResource(R.drawable.bg_minus_checkbox);
        }
        if (TextUtils.isEmpty(VALRTApplication.getStringPreference(SettingsActivity.this, "ctwoname"))) {
            secondContactTextView.setText(R.string.tap_to_add_contact);
            secondContactButton.setBackgroundResource(R.drawable.img_plus_checkbox);
        } else {
            secondContactTextView.setText(VALRTApplication.getStringPreference(SettingsActivity.this, "ctwoname"));
            secondContactButton.setBackgroundResource(R.drawable.bg_minus_checkbox);
        }
        if (TextUtils.isEmpty(VALRTApplication.getStringPreference(SettingsActivity.this, "cthreename"))) {
            thirdContactTextView.setText(R.string.tap_to_add_contact);
            thirdContactButton.setBackgroundResource(R.drawable.img_plus_checkbox);
        } else {
            thirdContactTextView.setText(VALRTApplication.getStringPreference(SettingsActivity.this, "cthreename"));
            thirdContactButton.setBackgroundResource(R.drawable.bg_minus_checkbox);
        }

        //Setting Tracker On/Off text
        if (getSharedPreferences("valertpref", MODE_PRIVATE).getBoolean("device_track_alert_tone", false) || getSharedPreferences("valertpref", MODE_PRIVATE).getBoolean("device_track_vibration", false)) {
            trackerStatusTextView.setText(R.string.tracker_on);
        } else {
            trackerStatusTextView.setText(R.string.tracker_off);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.settings_back_button:
                // With "congratulation" set, leaving goes through validateSettings (checked again
                // inside onBackPressed). Without it the screen closes with no check after
                // "agreement" is reset to false.
                if (getSharedPreferences("valertpref", MODE_PRIVATE).getBoolean("congratulation", false)) {
                    if (validateSettings()){
                        onBackPressed();
                    }
                } else {
                    VALRTApplication.setBooleanPreference(SettingsActivity.this, "agreement", false);
                    finish();
                }
            break;
            case R.id.settings_first_contact_button:
            case R.id.settings_first_contact_textview:
                // An empty name means the slot is free, so this marks it as awaited; a filled slot
                // asks for confirmation to remove it instead.
                if (TextUtils.isEmpty(VALRTApplication.getStringPreference(SettingsActivity.this, "conename"))) {
                    awaitingFirstContact = true;
                    // For "US" the picker opens at once; otherwise the dialing-format notice is
                    // shown first and its OK button opens the picker.
                    if(VALRTApplication.getStringPreference(SettingsActivity.this, "personalinfo_country_code").equalsIgnoreCase("US")) {
                        pickContact();
                    }else {
                        showInfoDialog(getResources().getString(R.string.dialing_format));
                    }
                } else {
                    showRemoveContactDialog(1);
                }
                break;
            case R.id.settings_second_contact_button:
            case R.id.settings_second_contact_textview:
                if (TextUtils.isEmpty(VALRTApplication.getStringPreference(SettingsActivity.this, "ctwoname"))) {
                    awaitingSecondContact = true;
                    if(VALRTApplication.getStringPreference(SettingsActivity.this, "personalinfo_country_code").equalsIgnoreCase("US")) {
                        pickContact();
                    }else {
                        showInfoDialog(getResources().getString(R.string.dialing_format));
                    }
                } else {
                    showRemoveContactDialog(2);
                }
                break;
            case R.id.settings_third_contact_button:
            case R.id.settings_third_contact_textview:
                if (TextUtils.isEmpty(VALRTApplication.getStringPreference(SettingsActivity.this, "cthreename"))) {
                    awaitingThirdContact = true;
                    if(VALRTApplication.getStringPreference(SettingsActivity.this, "personalinfo_country_code").equalsIgnoreCase("US")) {
                        pickContact();
                    }else {
                        showInfoDialog(getResources().getString(R.string.dialing_format));
                    }
                } else {
                    showRemoveContactDialog(3);
                }
                break;
            case R.id.settings_alertmsg_container_layout:
                launchedIntent = new Intent(SettingsActivity.this, AlertMessageActivity.class);
                startActivity(launchedIntent);
                break;
            case R.id.settings_advance_settings_layout:
                launchedIntent = new Intent(SettingsActivity.this, AdvanceSettingsActivity.class);
                startActivity(launchedIntent);
                break;
            case R.id.settings_personal_info_layout:
                launchedIntent = new Intent(SettingsActivity.this, PersonalInfoActivity.class);
                startActivity(launchedIntent);
                break;
            case R.id.settings_first_contact_sms_checkbox:
                // A CheckBox has already toggled when onClick runs, so isChecked gives the new
                // state. Ticking is kept and saved only when the slot has a contact name;
                // otherwise the tick is undone and nothing is written. Unticking always saves
                // false.
                if(firstContactSmsCheckbox.isChecked()){
                    if(TextUtils.isEmpty(VALRTApplication.getStringPreference(SettingsActivity.this, "conename"))){
                        showInfoDialog(getResources().getString(R.string.no_contatct_added));
                        firstContactSmsCheckbox.setChecked(false);
                    }else{
                        VALRTApplication.setBooleanPreference(SettingsActivity.this, "cltextcbx", true);
                    }
                }else{
                    VALRTApplication.setBooleanPreference(SettingsActivity.this, "cltextcbx", false);
                }
                break;
            case R.id.settings_first_contact_call_checkbox:
                if(firstContactCallCheckbox.isChecked()) {
                    if (TextUtils.isEmpty(VALRTApplication.getStringPreference(SettingsActivity.this, "conename"))) {
                        showInfoDialog(getResources().getString(R.string.no_contatct_added));
                        firstContactCallCheckbox.setChecked(false);
                    } else {
                        VALRTApplication.setBooleanPreference(SettingsActivity.this, "c1callcbx", true);
                    }
                }else{
                    VALRTApplication.setBooleanPreference(SettingsActivity.this, "c1callcbx", false);
                }
                break;

            // Same rule as the first slot, applied to the "ctwoname" slot and its two flags.
            case R.id.settings_second_contact_sms_checkbox:
                if(secondContactSmsCheckbox.isChecked()){
                    if(TextUtils.isEmpty(VALRTApplication.getStringPreference(SettingsActivity.this, "ctwoname"))){
                        showInfoDialog(getResources().getString(R.string.no_contatct_added));
                        secondContactSmsCheckbox.setChecked(false);
                    }else{
                        VALRTApplication.setBooleanPreference(SettingsActivity.this, "c2textcbx", true);
                    }
                }else{
                    VALRTApplication.setBooleanPreference(SettingsActivity.this, "c2textcbx", false);
                }
                break;
            case R.id.settings_second_contact_call_checkbox:
                if(secondContactCallCheckbox.isChecked()) {
                    if (TextUtils.isEmpty(VALRTApplication.getStringPreference(SettingsActivity.this, "ctwoname"))) {
                        showInfoDialog(getResources().getString(R.string.no_contatct_added));
                        secondContactCallCheckbox.setChecked(false);
                    } else {
                        VALRTApplication.setBooleanPreference(SettingsActivity.this, "c2callcbx", true);
                    }
                }else{
                    VALRTApplication.setBooleanPreference(SettingsActivity.this, "c2callcbx", false);
                }
                break;

            // Same rule again, for the "cthreename" slot and its two flags.
            case R.id.settings_third_contact_sms_checkbox:
                if(thirdContactSmsCheckbox.isChecked()){
                    if(TextUtils.isEmpty(VALRTApplication.getStringPreference(SettingsActivity.this, "cthreename"))){
                        showInfoDialog(getResources().getString(R.string.no_contatct_added));
                        thirdContactSmsCheckbox.setChecked(false);
                    }else{
                        VALRTApplication.setBooleanPreference(SettingsActivity.this, "c3textcbx", true);
                    }
                }else{
                    VALRTApplication.setBooleanPreference(SettingsActivity.this, "c3textcbx", false);
                }
                break;
            case R.id.settings_third_contact_call_checkbox:
                if(thirdContactCallCheckbox.isChecked()) {
                    if (TextUtils.isEmpty(VALRTApplication.getStringPreference(SettingsActivity.this, "cthreename"))) {
                        showInfoDialog(getResources().getString(R.string.no_contatct_added));
                        thirdContactCallCheckbox.setChecked(false);
                    } else {
                        VALRTApplication.setBooleanPreference(SettingsActivity.this, "c3callcbx", true);
                    }
                }else{
                    VALRTApplication.setBooleanPreference(SettingsActivity.this, "c3callcbx", false);
                }
                break;

            case R.id.settings_tracker_container_layout:
                launchedIntent = new Intent(SettingsActivity.this, DeviceTrackerActivity.class);
                startActivity(launchedIntent);
                break;
        }
    }

    /**
     * Method to show informative message.
     */
    public void showInfoDialog(String message) {
        // Builds a title-less, non-cancelable dialog, so the user can only close it with OK. It is
        // stored in the shared dialog field.
        dialog = new Dialog(context, R.style.ThemeWithCorners);
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_info);
        dialog.setCancelable(false);
        TextView titleTextView = (TextView) dialog.findViewById(R.id.info_title_textview);
        Button okButton = (Button) dialog.findViewById(R.id.info_ok_button);
        titleTextView.setText(message);
        dialog.show();
        okButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Besides closing, OK in the non-US case opens the picker whenever any slot is
                // awaited. So one dialog is used both for the dialing-format notice before picking
                // and for other messages shown while a pick is pending.
                dialog.dismiss();
                if(!VALRTApplication.getStringPreference(SettingsActivity.this, "personalinfo_country_code").equalsIgnoreCase("US")){
                    if(awaitingFirstContact || awaitingSecondContact || awaitingThirdContact){
                        pickContact();
                    }
                }
            }
        });
        dialog.show();
    }

    /**
     * Dialog to  remove SMS and Call contact
     */
    public void showRemoveContactDialog(final int contactIndex) {
        // Reuses the yes/no layout with only a title; the content text is hidden.
        dialog = new Dialog(context, R.style.ThemeWithCorners);
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_alert_yes_no);
        dialog.setCancelable(false);
        TextView titleTextView = (TextView) dialog.findViewById(R.id.alert_title_textview);
        TextView contentTextView = (TextView) dialog.findViewById(R.id.alert_content_textview);
        contentTextView.setVisibility(View.GONE);
        Button yesButton = (Button) dialog.findViewById(R.id.alert_yes_button);
        Button noButton = (Button) dialog.findViewById(R.id.alert_no_button);
        titleTextView.setText(getString(R.string.sure_remove_contact));
        yesButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
               // Yes clears the slot's stored name and number and both of its alert flags, then
               // resets its views to the empty state. An index other than 1, 2 or 3 changes
               // nothing and only closes the dialog.
               if (contactIndex == 1) {
                    VALRTApplication.setStringPreference(SettingsActivity.this, "conename", "");
                    VALRTApplication.setStringPreference(SettingsActivity.this, "conenumber", "");
                    firstContactButton.setBackgroundResource(R.drawable.img_plus_checkbox);
                    firstContactTextView.setText(R.string.tap_to_add_contact);
                    VALRTApplication.setBooleanPreference(SettingsActivity.this, "cltextcbx", false);
                    firstContactSmsCheckbox.setChecked(false);
                    VALRTApplication.setBooleanPreference(SettingsActivity.this, "c1callcbx", false);
                    firstContactCallCheckbox.setChecked(false);
                } else if (contactIndex == 2) {
                    VALRTApplication.setStringPreference(SettingsActivity.this, "ctwoname", "");
                    VALRTApplication.setStringPreference(SettingsActivity.this, "ctwonumber", "");
                    secondContactButton.setBackgroundResource(R.drawable.img_plus_checkbox);
                    secondContactTextView.setText(R.string.tap_to_add_contact);
                    VALRTApplication.setBooleanPreference(SettingsActivity.this, "c2textcbx", false);
                    secondContactSmsCheckbox.setChecked(false);
                    VALRTApplication.setBooleanPreference(SettingsActivity.this, "c2callcbx", false);
                    secondContactCallCheckbox.setChecked(false);

                } else if (contactIndex == 3) {
                    VALRTApplication.setStringPreference(SettingsActivity.this, "cthreename", "");
                    VALRTApplication.setStringPreference(SettingsActivity.this, "cthreenumber", "");
                    thirdContactButton.setBackgroundResource(R.drawable.img_plus_checkbox);
                    thirdContactTextView.setText(R.string.tap_to_add_contact);
                    VALRTApplication.setBooleanPreference(SettingsActivity.this, "c3textcbx", false);
                    thirdContactSmsCheckbox.setChecked(false);
                    VALRTApplication.setBooleanPreference(SettingsActivity.this, "c3callcbx", false);
                    thirdContactCallCheckbox.setChecked(false);
                }
                dialog.dismiss();
            }
        });
        noButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }


    public void pickContact() {
        // Opens the system contact picker; the chosen contact's URI comes back to onActivityResult
        // under request code 1001.
        Intent intent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
        int requestCode = 1001;
        startActivityForResult(intent, requestCode);
    }

    /**
     * Showing numbers editing Dialog
     */
    public void showEditNumberDialog(final String contactNumber) {
        // Uses its own local dialog rather than the shared field. It can be cancelled with back
        // but not by touching outside, so a stray tap does not drop the number.
        final Dialog d = new Dialog(SettingsActivity.this, R.style.ThemeWithCorners);
        d.requestWindowFeature(Window.FEATURE_NO_TITLE);
        d.setContentView(R.layout.dialog_edit_contact);
        d.setCancelable(true);
        d.setCanceledOnTouchOutside(false);
        final EditText numberEditText = (EditText) d.findViewById(R.id.edit_contact_text_edittext);
        // Outside "US" the number is shown with the plus symbol in front unless it already starts
        // with it, e.g. "525550102030" becomes the plus symbol followed by those digits.
        if(!VALRTApplication.getStringPreference(SettingsActivity.this, "personalinfo_country_code").equalsIgnoreCase("US")) {
            if (!contactNumber.startsWith(getString(R.string.plus_symbol))) {
                numberEditText.setText(getString(R.string.plus_symbol) + contactNumber);
            } else {
                numberEditText.setText(contactNumber);
            }
        }else{
            numberEditText.setText(contactNumber);
        }
        // For "US" the divider is shown and the message text is hidden, keeping its space because
        // it is INVISIBLE rather than GONE.
        if(VALRTApplication.getStringPreference(SettingsActivity.this, "personalinfo_country_code").equalsIgnoreCase("US")) {
            d.findViewById(R.id.edit_contact_divider).setVisibility(View.VISIBLE);
            TextView textMsg = (TextView) d.findViewById(R.id.edit_contact_message_textview);
            textMsg.setVisibility(View.INVISIBLE);
        }

        numberEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                // Only the keyboard's Done action is handled. Any other action returns false so
                // the default handling runs.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    String contact = numberEditText.getText().toString().trim();
                   // The trimmed number is saved only when DeviceUtils.isValidPhoneNumber accepts
                   // it; otherwise the field shows a validation error and the dialog stays open
                   // for another try.
                   if(DeviceUtils.isValidPhoneNumber(SettingsActivity.this, contact)){
                       // Saves into the first awaited slot in this order, storing
                       // selectedContactName with the typed number. It clears that slot's flag,
                       // switches it to the minus drawable, and turns on both SMS and call alerts
                       // so validateSettings can pass. If no flag is set, the dialog just closes.
                       if (awaitingFirstContact) {
                           firstContactTextView.setText(selectedContactName); // first contact
                           VALRTApplication.setStringPreference(SettingsActivity.this, "conename",
                                   selectedContactName);
                           VALRTApplication.setStringPreference(SettingsActivity.this, "conenumber", contact);
                           awaitingFirstContact = false;
                           firstContactButton.setBackgroundResource(R.drawable.bg_minus_checkbox);
                           //setting SMS and CallTime checkbox
                           VALRTApplication.setBooleanPreference(SettingsActivity.this, "cltextcbx", true);
                           firstContactSmsCheckbox.setChecked(true);
                           firstContactButton.setBackgroundResource(R.drawable.bg_minus_checkbox);
                           VALRTApplication.setBooleanPreference(SettingsActivity.this, "c1callcbx", true);
                           firstContactCallCheckbox.setChecked(true);
                       } else if (awaitingSecondContact) {
                           secondContactTextView.setText(selectedContactName); // second contact
                           VALRTApplication.setStringPreference(SettingsActivity.this, "ctwoname",
                                   selectedContactName);
                           VALRTApplication.setStringPreference(SettingsActivity.this, "ctwonumber", contact);
                           awaitingSecondContact = false;
                           secondContactButton.setBackgroundResource(R.drawable.bg_minus_checkbox);
                           VALRTApplication.setBooleanPreference(SettingsActivity.this, "c2textcbx", true);
                           secondContactSmsCheckbox.setChecked(true);
                           secondContactButton.setBackgroundResource(R.drawable.bg_minus_checkbox);
                           VALRTApplication.setBooleanPreference(SettingsActivity.this, "c2callcbx", true);
                           secondContactCallCheckbox.setChecked(true);
                       } else if (awaitingThirdContact) {
                           thirdContactTextView.setText(selectedContactName); // third contact
                           VALRTApplication.setStringPreference(SettingsActivity.this, "cthreename",
                                   selectedContactName);
                           VALRTApplication.setStringPreference(SettingsActivity.this, "cthreenumber", contact);
                           awaitingThirdContact = false;
                           thirdContactButton.setBackgroundResource(R.drawable.bg_minus_checkbox);

                           VALRTApplication.setBooleanPreference(SettingsActivity.this, "c3textcbx", true);
                           thirdContactSmsCheckbox.setChecked(true);
                           thirdContactButton.setBackgroundResource(R.drawable.bg_minus_checkbox);
                           VALRTApplication.setBooleanPreference(SettingsActivity.this, "c3callcbx", true);
                           thirdContactCallCheckbox.setChecked(true);
                       }
                       d.dismiss();
                       handled = true;
                   }else{
                       numberEditText.setError(SettingsActivity.this.getString(R.string.edit_number_validation));
                    }
                }
                return handled;
            }
        });
        // Keeps the soft keyboard open while the dialog is shown, so Done is reachable without
        // tapping the field first.
        d.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        d.show();
    }

    /**
     * Method to normalize contact numbers.
     */
    public String normalizeNumber(String number) {
        // Removes every whitespace character, hyphen and parenthesis and keeps everything else,
        // including a leading plus sign; e.g. "+52 (55) 5010-2030" becomes "+525550102030".
        String normalized = number.replaceAll("[\\s\\-()]", "");
        return normalized;
    }
    @Override
    public void onStart() {
        super.onStart();
        // Any stored code that is not "US" (ignoring case) is rewritten as "MX", so every later
        // country check sees either "US" or "MX". onStart runs before onResume, so the rest of the
        // screen reads the updated value.
        if(!VALRTApplication.getStringPreference(SettingsActivity.this, "personalinfo_country_code").equalsIgnoreCase("US")) {
            VALRTApplication.setStringPreference(SettingsActivity.this, "personalinfo_country_code", "MX");
        }
    }

    /**
     * Validating that at least one contact has SMS or call alerts enabled.
     */
    public boolean validateSettings() {
        // Passes when any one of the six SMS or call flags in "valertpref" is true. When all are
        // false or missing, it shows the non-cancelable settings-required dialog, whose OK goes to
        // DialogDismissListener, and returns false.
        if (!getSharedPreferences("valertpref", MODE_PRIVATE).getBoolean("cltextcbx", false)
                && !getSharedPreferences("valertpref", MODE_PRIVATE).getBoolean("c2textcbx", false)
                && !getSharedPreferences("valertpref", MODE_PRIVATE).getBoolean("c3textcbx", false)
                && !getSharedPreferences("valertpref", MODE_PRIVATE).getBoolean("c1callcbx", false)
                && !getSharedPreferences("valertpref", MODE_PRIVATE).getBoolean("c2callcbx", false)
                && !getSharedPreferences("valertpref", MODE_PRIVATE).getBoolean("c3callcbx", false)) {
            String settingsText = getString(R.string.valrt_settings);
            String infoText = getString(R.string.alert_setting_info_required);
           final Dialog infoDialog = new Dialog(context, R.style.ThemeWithCorners);
            infoDialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            infoDialog.setContentView(R.layout.dialog_settingsinfo);
            infoDialog.setCancelable(false);
            TextView titleTextView = (TextView) infoDialog.findViewById(R.id.settingsinfo_title_textview);
            TextView infoTextView = (TextView) infoDialog.findViewById(R.id.settingsinfo_message_textview);
            Button okButton = (Button) infoDialog.findViewById(R.id.settingsinfo_ok_button);
            titleTextView.setText(settingsText);
            infoTextView.setText(infoText);
            infoDialog.show();
            okButton.setOnClickListener(new DialogDismissListener(SettingsActivity.this, infoDialog));
             return false;
        }
        // Reached only when the check passes; it recolours the back button before reporting
        // success.
        backButton.setTextColor(getResources().getColor(R.color.violet_color));
        return true;
    }
}

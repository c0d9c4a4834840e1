/*
 * Collects the user's name and phone number, validates them and stores them as string preferences
 * together with the two-letter code held in countryCode. onCreate wires the buttons and text
 * listeners. onResume runs each time the screen shows and refills the fields, the next button
 * state and the country button text from preferences. validateAndSave is the gate shared by next,
 * back, the Done key and the system back key, and nothing is written unless it returns true. Once
 * the CONGRATULATION preference is true, both back paths need a valid save before leaving and the
 * next button is hidden; before that, back goes to AgreementActivity.
 */
package com.solrenex.valrt.activities;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import app.listeners.PersonalInfoCloseListener;
import app.listeners.PersonalInfoCountryListener;
import app.listeners.PersonalInfoDismissListener;
import app.alert.DeviceUtils;

import com.solrenex.valrt.R;
import com.solrenex.valrt.VALRTApplication;

/** This activity allows user to enter their name and phone number and it's information will be saved locally. User can select their country form the popup and it will be saved */
public class PersonalInfoActivity extends AppCompatActivity {

    public Button nextButton, backButton, countryCodeButton;
    public EditText nameEditText, phoneEditText;
    /**
     * Reused by every navigation path and holds the most recently built intent.
     */
    public Intent intent;
    /**
     * Holds whichever dialog was built last: the warning dialog from the country button, or the
     * country list that showCountryPopup stores here.
     */
    public Dialog dialog;
    /**
     * Loaded once in onCreate from the same array the country list shows; onResume shows index 1
     * for MX and index 0 for any other code.
     */
    public String[] countryNames;
    /**
     * Trimmed field values, written only by validateAndSave.
     */
    public String name, phone;
    /**
     * onResume keeps the stored code when it matches MX ignoring case and sets US otherwise;
     * validateAndSave writes this value back to preferences.
     */
    public String countryCode;



    @Override
    public void onBackPressed() {
        if (getSharedPreferences("valertpref", MODE_PRIVATE).getBoolean(VALRTApplication.CONGRATULATION, false)) {
            if (validateAndSave()) {
                super.onBackPressed();
            }

        } else {
            intent = new Intent(this, AgreementActivity.class);
            startActivity(intent);
            finish();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Assign the name and phone value to respective elements
        if (!TextUtils.isEmpty(VALRTApplication.getStringPreference(PersonalInfoActivity.this,VALRTApplication.PERSONAL_INFO_NAME))) {
            nameEditText.setText(VALRTApplication.getStringPreference(PersonalInfoActivity.this,VALRTApplication.PERSONAL_INFO_NAME));
            nextButton.setEnabled(true);
        } else {
            nextButton.setEnabled(false);
        }

        // Both checks set the next button's enabled state and this one runs last, so the phone
        // decides it: a saved name with no saved phone leaves next disabled.
        if (!TextUtils.isEmpty(VALRTApplication.getStringPreference(PersonalInfoActivity.this,VALRTApplication.PERSONAL_INFO_PHONE))) {
            phoneEditText.setText(VALRTApplication.getStringPreference(PersonalInfoActivity.this,VALRTApplication.PERSONAL_INFO_PHONE));
            nextButton.setEnabled(true);
        } else {
            nextButton.setEnabled(false);
        }

        //Retrive the country code from preference
        countryCode = VALRTApplication.getStringPreference(PersonalInfoActivity.this,VALRTApplication.PERSONAL_INFO_COUNTRY_CODE);

        //Check country and update the text in button
        if (countryCode.equalsIgnoreCase("MX")) {
            countryCodeButton.setText(countryNames[1]);
        } else {
            countryCodeButton.setText(countryNames[0]);
            countryCode = "US";
        }

        //Move the focus at the end of the phone EditText
        phoneEditText.setSelection(phoneEditText.getText().length(), phoneEditText.getText().length());

        //Move the focus at the end of the name EditText
        nameEditText.setSelection(nameEditText.getText().length(), nameEditText.getText().length());

        //Hide the button if user completed this activity earlier
        if (getSharedPreferences("valertpref", MODE_PRIVATE).getBoolean(VALRTApplication.CONGRATULATION, false)) {
            // With next hidden, the back button and system back are the only ways out, and both go
            // through validateAndSave.
            nextButton.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_personal_info);

        countryNames = getResources().getStringArray(R.array.country_arrays);

        //Initialize button and editText
        nextButton = (Button) findViewById(R.id.personal_info_next_button);
        backButton = (Button) findViewById(R.id.personal_info_back_button);
        countryCodeButton = (Button) findViewById(R.id.personal_country_code_button);
        nameEditText = (EditText) findViewById(R.id.personal_name_editview);
        phoneEditText = (EditText) findViewById(R.id.personal_phonenumber_editview);


        //Check the country code which we are retrieving from the preference. If it is MX, IN or BR save "MX"
        String countryCode = VALRTApplication.getStringPreference(PersonalInfoActivity.this,VALRTApplication.PERSONAL_INFO_COUNTRY_CODE);
        if (countryCode.equalsIgnoreCase("MX") || countryCode.equalsIgnoreCase("IN") || countryCode.equalsIgnoreCase("BR")) {
            VALRTApplication.setStringPreference(PersonalInfoActivity.this,VALRTApplication.PERSONAL_INFO_COUNTRY_CODE, "MX");
        }

        // onClick listener for back button
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same split as onBackPressed: after setup, leave only on a valid save; before it,
                // open AgreementActivity. Every path except the invalid-save return ends in
                // finish.
                if (VALRTApplication.getBooleanPreference(PersonalInfoActivity.this, VALRTApplication.CONGRATULATION)) {
                    if (!validateAndSave()) {
                        return;
                    }

                } else {
                    intent = new Intent(PersonalInfoActivity.this, AgreementActivity.class);
                    startActivity(intent);
                }
                finish();

            }
        });


        // onClick listener for next button
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // AddContactActivity is started only after the values are stored, and this screen
                // is not finished, so it stays underneath.
                if (validateAndSave()) {
                    intent = new Intent(PersonalInfoActivity.this, AddContactActivity.class);
                    startActivity(intent);
                }
            }
        });



        // onClick listener for country code button
        countryCodeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // COUNTRY_CODE_SELECTED is set by the first successful validateAndSave, so from
                // then on the country can't be picked here and the warning dialog appears instead
                // of the list.
                if (VALRTApplication.getBooleanPreference(PersonalInfoActivity.this,VALRTApplication.COUNTRY_CODE_SELECTED)) {

                    dialog = new Dialog(PersonalInfoActivity.this,R.style.ThemeWithCorners);
                    dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
                    dialog.setContentView(R.layout.dialog_info);
                    // Back presses and outside touches don't close this dialog; the OK button's
                    // PersonalInfoCloseListener is the only way out it is given.
                    dialog.setCancelable(false);
                    TextView infoText = (TextView) dialog.findViewById(R.id.info_title_textview);
                    Button okButton = (Button) dialog.findViewById(R.id.info_ok_button);
                    infoText.setText(getString(R.string.edit_contact_warning));
                    okButton.setOnClickListener(new PersonalInfoCloseListener(PersonalInfoActivity.this));
                    dialog.show();
                } else {
                    showCountryPopup(PersonalInfoActivity.this);
                }
            }
        });

        // OnEditorAction listener
        phoneEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Done saves without navigating and consumes the action whatever validateAndSave
                // returns. Other actions return false and get the default handling.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    validateAndSave();
                    return true;
                }
                return false;
            }
        });

        // Add a TextWatcher for EditText field
        phoneEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // count is the number of characters this one edit inserted, so any typed or pasted
                // character enables and restyles next. Deletions have count 0, so even clearing
                // the field leaves next enabled.
                if (count >= 1) {
                    nextButton.setTextColor(getResources().getColor(R.color.violet_color));
                    nextButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.img_next_enable_arrow, 0);
                    nextButton.setEnabled(true);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // Add a TextWatcher for EditText field
        nameEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Typing one letter at a time gives count 1, so only an edit that inserts three or
                // more characters at once, such as pasting "Ana", clears the error here.
                if (count >= 3) {
                    nameEditText.setError(null);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }


    /**
     * This method is used to show country selection popup
     * @param context is used to inflate the view
     */
    public static void showCountryPopup(PersonalInfoActivity context) {
        // Static, but it works on the given activity: the new dialog goes into that activity's
        // dialog field, replacing any earlier one, and both listeners receive the same activity.
        context.dialog = new Dialog(context,R.style.ThemeWithCorners);
        context.dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        context.dialog.setContentView(R.layout.dialog_country_popup);
        context.dialog.setCancelable(false);
        Button btnClose = (Button) context.dialog.findViewById(R.id.country_cancel_button);
        ListView countryListView = (ListView) context.dialog.findViewById(R.id.country_listview);
        // Uses the same string array as countryNames, so list positions line up with the names the
        // country button shows.
        ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(context,R.layout.listitem_country, context.getResources().getStringArray(R.array.country_arrays));
        countryListView.setAdapter(arrayAdapter);
        countryListView.setOnItemClickListener(new PersonalInfoCountryListener(context));
        btnClose.setOnClickListener(new PersonalInfoDismissListener(context));
        context.dialog.show();
    }


    /**
     * This method is used to validate the edittext value and store into preference
     * @return valid is true otherwise false
     */
    public final boolean validateAndSave() {
        //Getting the user information
        name = nameEditText.getText().toString().trim();
        phone = phoneEditText.getText().toString().trim();
        // Name is checked before phone and only the first failure is reported, so a short name
        // hides any phone error until the name is fixed.
        boolean valid = true;
        View focusView = null;

        // Check for a valid name.
        if (TextUtils.isEmpty(name) || name.length() < 3) {
            nameEditText.setError(getString(R.string.enter_valid_name));
            focusView = nameEditText;
            valid = false;

            // Check for a valid phone number
        } else if (!DeviceUtils.isValidPhoneNumber(phone) || phone.length() <= 7) {
            phoneEditText.setError(getString(R.string.valid_contact));
            focusView = phoneEditText;
            valid = false;
        } else {

            // Values are written only on success, and countryCode is saved with them. Setting
            // COUNTRY_CODE_SELECTED here locks the country button for later visits.
            VALRTApplication.setStringPreference(PersonalInfoActivity.this, VALRTApplication.PERSONAL_INFO_NAME, name);
            VALRTApplication.setStringPreference(PersonalInfoActivity.this, VALRTApplication.PERSONAL_INFO_PHONE, phone);
            VALRTApplication.setStringPreference(PersonalInfoActivity.this,VALRTApplication.PERSONAL_INFO_COUNTRY_CODE,countryCode);
            VALRTApplication.setBooleanPreference(PersonalInfoActivity.this, VALRTApplication.COUNTRY_CODE_SELECTED, true);
            // Attach the phone number to crash reports
            FirebaseCrashlytics.getInstance().setUserId(phone);
            // Hides the keyboard from the phone field once the save has succeeded.
            InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            inputManager.hideSoftInputFromWindow(phoneEditText.getWindowToken(), 0);
        }
        // Focus moves to the field that shows the error; on success it stays where it was.
        if (focusView != null) {
            focusView.requestFocus();
        }
        return valid;
    }


}

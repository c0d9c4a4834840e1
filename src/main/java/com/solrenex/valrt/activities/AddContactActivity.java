/*
 * Lets the user fill three contact slots and mark each slot as an SMS favorite, a call favorite or
 * both, keeping every name, number and flag in the private "valertpref" preferences through
 * VALRTApplication. A tap on an empty slot sets that slot's waiting flag and goes through the
 * READ_CONTACTS check to the device contact picker. onActivityResult reads the picked contact's
 * numbers, and a number list dialog or showEditContactDialog lets the user confirm one, which is
 * then written into whichever slot is waiting. A tap on a filled slot offers removal instead.
 * onResume redraws every row from the stored preferences, and updateNextButtonState decides from
 * the six favorite flags whether the next button may open AlertMessageActivity.
 */
package com.solrenex.valrt.activities;

import android.Manifest;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import app.alert.DeviceUtils;
import app.common.core.listeners.NumberSelectListener;
import app.common.core.listeners.UsNumberSelectListener;

import com.solrenex.valrt.R;
import com.solrenex.valrt.VALRTApplication;

/** Activity used to add contact details and favorite numbers */
public class AddContactActivity extends AppCompatActivity implements View.OnClickListener
{

    /* title of the screen */
    public TextView titleTextView;

    /* name of the first contact */
    public TextView firstContactTextView;

    /* name of the second contact */
    public TextView secondContactTextView;

    /* name of the third contact */
    public TextView thirdContactTextView;

    /* sms and call favorite check boxes of first,second and third contacts */
    public CheckBox firstContactSmsCheckBox;
    public CheckBox firstContactCallCheckBox;
    public CheckBox secondContactSmsCheckBox;
    public CheckBox secondContactCallCheckBox;
    public CheckBox thirdContactSmsCheckBox;
    public CheckBox thirdContactCallCheckBox;

    /* Plus and minus buttons in contacts */
    public Button firstContactButton;
    public Button secondContactButton;
    public Button thirdContactButton;

    /* back and next button */
    public Button nextButton;
    public Button backButton;

    /* Intent to launch next screen */
    public Intent launchedIntent;
    /**
     * contactName holds the display name of the last contact row read in onActivityResult, and
     * showEditContactDialog later stores this value as the slot name, so the saved name is the one
     * from the most recent pick.
     */
    public String contactName, selectedNumber;

    /*
     * flags telling which contact slot (first, second or third)
     * receives the next picked contact
     */
    public boolean waitingForFirstContact  = false;
    public boolean waitingForSecondContact = false;
    public boolean waitingForThirdContact  = false;

    /* dialog display message for information */
    public Dialog dialog;

    /*
     * Updates the next and back buttons; returns true when any
     * sms or call favorite of a contact is selected
     */

    public boolean updateNextButtonState()
    {
        // There are six flags in the private "valertpref" file. CLTEXTCBX, C2TEXTCBX and
        // C3TEXTCBX are the SMS favorites of slots one to three, and C1CBX, C2CBX and C3CBX are
        // their call favorites. Any one true is enough to enable next.
        if (getSharedPreferences("valertpref", MODE_PRIVATE).getBoolean(VALRTApplication.CLTEXTCBX, false) || getSharedPreferences("valertpref", MODE_PRIVATE).getBoolean(VALRTApplication.C2TEXTCBX, false) || getSharedPreferences("valertpref", MODE_PRIVATE).getBoolean(VALRTApplication.C3TEXTCBX, false) || getSharedPreferences("valertpref", MODE_PRIVATE).getBoolean(VALRTApplication.C1CBX, false) || getSharedPreferences("valertpref", MODE_PRIVATE).getBoolean(VALRTApplication.C2CBX, false) || getSharedPreferences("valertpref", MODE_PRIVATE).getBoolean(VALRTApplication.C3CBX, false))
        {
            /* enable button when any one of the contacts selected */
            nextButton.setEnabled(true);
            nextButton.setTextColor(getResources().getColor(R.color.violet_color));
            nextButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.img_next_enable_arrow, 0);
            // The back button is re-enabled and turned violet here even when CONGRATULATION is
            // set, so after onResume greys and disables it, any stored favorite brings it back to
            // enabled.
            backButton.setTextColor(getResources().getColor(R.color.violet_color));
            backButton.setEnabled(true);
            // onClick for the next button uses this return value as the gate for starting
            // AlertMessageActivity, so the method both refreshes the buttons and answers the
            // question.
            return true;
        }
        else
        {
            /* disable button when no favorite is selected */
            nextButton.setEnabled(false);
            nextButton.setTextColor(getResources().getColor(R.color.light_gray));
            // The arrow drawable is swapped together with the text colour so the disabled state
            // shows on both the label and the icon.
            nextButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.img_next_disable_arrow, 0);
            // The back button is disabled only when CONGRATULATION is true; otherwise it keeps its
            // current state, so with that flag false nothing in this class ever disables back.
            if (getSharedPreferences(
                            "valertpref",
                            MODE_PRIVATE
                           ).getBoolean(VALRTApplication.CONGRATULATION, false))
            {
                backButton.setTextColor(getResources().getColor(R.color.light_gray));
                backButton.setEnabled(false);
            }
            return false;
        }
    }

    /**
     * Handles the result of the contact picker, which pickContact and onRequestPermissionsResult
     * both start with request code 1001. A cancelled pick does not return RESULT_OK, so nothing is
     * read and the waiting flag stays set; the slot stays empty and the next tap starts over.
     */
    @Override public void onActivityResult(
            int requestCode,
            int resultCode,
            Intent  data
                                             )
    {

        if (resultCode == RESULT_OK)
        {
            /* check if activity request for launch contacts is triggered or not */
            switch (requestCode)
            {
                // 1001 is the request code both picker launches use; other codes match no case and
                // nothing is done.
                case 1001:
                {
                    /* get contact numbers of the selected contact */
                    ContentResolver cr = getContentResolver();
                    // data.getData() is the URI of the contact the user picked, so this cursor
                    // reads that contact's row from the Contacts table with all columns, since the
                    // projection is null.
                    Cursor cursor = cr.query(
                            data.getData(),
                            null,
                            null,
                            null,
                            null
                                            );
                    // An empty cursor skips the loop and goes straight to close, so no dialog is
                    // shown.
                    if (cursor.getCount() > 0)
                    {
                        /* index into the number array, shared across contact rows */
                        int counter = 0;
                        while (cursor.moveToNext())
                        {
                            // The contact _ID links this row to its numbers in the Phone data
                            // table queried below.
                            String id = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts._ID));
                            contactName = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
                            // HAS_PHONE_NUMBER is read as a string and parsed; any value above 0
                            // means Phone rows exist for this contact, otherwise the no-number
                            // info dialog is shown.
                            if (Integer.parseInt(cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER))) > 0)
                            {
                                // Queries the Phone data rows whose CONTACT_ID equals the picked
                                // contact's id; the id is passed as a selection argument instead
                                // of being concatenated into the clause.
                                Cursor pCur = cr.query(
                                        ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                                        null,
                                        ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?",
                                        new String[]{id},
                                        null
                                                      );
                                // The array is sized to the Phone row count, one entry per number;
                                // for a contact with two numbers it has length 2 and the list
                                // dialog is used.
                                String[] phoneNumberArray = new String[pCur.getCount()];
                                while (pCur.moveToNext())
                                {
                                    String phoneNo = pCur.getString(pCur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                                    phoneNumberArray[counter] = phoneNo;
                                    counter = counter + 1;
                                }
                                // The inner cursor is closed before any dialog is shown, while the
                                // outer cursor stays open until the row loop ends.
                                pCur.close();
                                // The US and non-US branches differ only in which listener handles
                                // the choice from the number list; in both a single number goes
                                // straight to showEditContactDialog.
                                if (VALRTApplication.getStringPreference(AddContactActivity.this, VALRTApplication.PERSONAL_INFO_COUNTRY_CODE).equalsIgnoreCase(
                                        "US"))
                                {
                                    /*
                                     * For US use the US number select listener
                                     */
                                    /*
                                     * Call number select listener when
                                     * contact having more than one number
                                     */
                                    /* Call edit contact dialog when only one number exists */
                                    if (phoneNumberArray.length != 1)
                                    {
                                        // With several numbers, a list dialog in the platform Holo
                                        // light dialog theme is built through a
                                        // ContextThemeWrapper and titled with the contact name.
                                        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(
                                                AddContactActivity.this,
                                                android.R.style.Theme_Holo_Light_Dialog
                                        ));
                                        // The list entries are the raw numbers as stored in
                                        // Contacts; they are not normalized here.
                                        builder.setTitle(contactName);
                                        // UsNumberSelectListener receives this activity and the
                                        // same array the list shows, so the chosen position
                                        // indexes into that array.
                                        UsNumberSelectListener numberSelectListener = new UsNumberSelectListener(
                                                AddContactActivity.this,
                                                phoneNumberArray
                                        );
                                        builder.setItems(
                                                phoneNumberArray,
                                                numberSelectListener
                                                        );
                                        builder.show();
                                    }
                                    else
                                    {
                                        // With exactly one number, it is stripped of spaces,
                                        // hyphens and parentheses first, e.g. "(555) 123-4567"
                                        // becomes "5551234567", and then shown for confirmation.
                                        showEditContactDialog(normalizePhoneNumber(phoneNumberArray[0]));
                                    }
                                }
                                else
                                {
                                    /*
                                     * Call number select listener when
                                     * contact having more than one number
                                     */
                                    /* Call edit contact dialog when only one number exists */
                                    if (phoneNumberArray.length != 1)
                                    {
                                        // Same themed list dialog as the US branch, but the choice
                                        // is handed to NumberSelectListener with this activity and
                                        // the number array.
                                        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(
                                                AddContactActivity.this,
                                                android.R.style.Theme_Holo_Light_Dialog
                                        ));
                                        builder.setTitle(contactName);
                                        NumberSelectListener numberSelectListener = new NumberSelectListener(
                                                AddContactActivity.this,
                                                phoneNumberArray
                                        );
                                        builder.setItems(
                                                phoneNumberArray,
                                                numberSelectListener
                                                        );
                                        builder.show();
                                    }
                                    else
                                    {
                                        // Outside the US the normalized number may still get the
                                        // plus_symbol prefix inside showEditContactDialog before
                                        // it is shown.
                                        showEditContactDialog(normalizePhoneNumber(phoneNumberArray[0]));
                                    }
                                }
                            }
                            else
                            {
                                /* display that the contact has no phone number */
                                showInfoDialog(getString(R.string.no_phonenumber_incontacts));
                            }
                        }
                    }

                    // Closes the contact cursor after every row is handled; the dialogs opened
                    // above stay up because they hold their own copies of the data.
                    cursor.close();
                }
                break;
            } /* end of switch */
        }
    }

    /**
     * Single click handler for every view registered in onCreate. Each slot has three cases: its
     * name text together with its plus/minus button, its SMS checkbox and its call checkbox; next
     * and back follow at the end.
     */
    @Override public void onClick(View buttonObj)
    {
        switch (buttonObj.getId())
        {
            // The text and the plus/minus button of the first slot share one case, so either
            // starts a pick when the slot is empty or asks to remove it when filled; an empty
            // CONENAME is what marks the slot as empty.
            case R.id.addcontact_first_contact_textview:
            case R.id.addcontact_first_contact_button:
            {
                if (TextUtils.isEmpty(VALRTApplication.getStringPreference(AddContactActivity.this, VALRTApplication.CONENAME)))
                {
                    /* pick new contact when contact is empty */
                    waitingForFirstContact = true;
                    // Only one slot waits at a time: the other two flags are cleared so
                    // showEditContactDialog saves into this slot. The flag is cleared again only
                    // when a number is saved into this slot or another slot is tapped.
                    waitingForSecondContact = waitingForThirdContact = false;
                    // In the US the picker opens right away; elsewhere the dialing-format info
                    // dialog appears first, and its OK button calls pickContact because this
                    // slot's flag is now set.
                    if (VALRTApplication.getStringPreference(AddContactActivity.this, VALRTApplication.PERSONAL_INFO_COUNTRY_CODE).equalsIgnoreCase(
                            "US"))
                    {
                        pickContact();
                    }
                    else
                    {
                        /* not US resident */
                        showInfoDialog(getResources().getString(R.string.dialing_format));
                    }
                }
                else
                {
                    /* display remove contacts Dialog */
                    showRemoveContactDialog(1);
                }
            }
            break;
            // A CheckBox has already toggled when its click listener runs, so isChecked() gives
            // the new state the user asked for.
            case R.id.addcontact_first_contact_sms_checkbox:
            {
                /*
                 * select sms favorite if first
                 * contact exists
                 */
                if (firstContactSmsCheckBox.isChecked())
                {
                    // A favorite cannot be set on an empty slot: the tick is undone and the
                    // preference is left unchanged, so no flag is stored for a slot without a
                    // name.
                    if (TextUtils.isEmpty(VALRTApplication.getStringPreference(AddContactActivity.this, VALRTApplication.CONENAME)))
                    {
                        /* display info when contact is empty */
                        showInfoDialog(getResources().getString(R.string.no_contatct_added));
                        // setChecked does not re-enter onClick, since only a real click fires the
                        // OnClickListener, so this case runs just once.
                        firstContactSmsCheckBox.setChecked(false);
                        updateNextButtonState();
                    }
                    else
                    {
                        /* save the favorite and update next button state when contact is not empty */
                        VALRTApplication.setBooleanPreference(
                                AddContactActivity.this,
                                VALRTApplication.CLTEXTCBX,
                                true
                                                          );
                        updateNextButtonState();
                    }
                }
                else
                {
                    /* save the unchecked favorite and update next button state */
                    VALRTApplication.setBooleanPreference(
                            AddContactActivity.this,
                            VALRTApplication.CLTEXTCBX,
                            false
                                      );
                    // Unchecking is always stored, even for an empty slot, because clearing a flag
                    // needs no contact.
                    updateNextButtonState();
                }
            }
            break;
            // Same pattern as the SMS case, but for the call favorite stored under C1CBX.
            case R.id.addcontact_first_contact_call_checkbox:
            {
                /*
                 * select call favorite if first
                 * contact exists
                 */
                if (firstContactCallCheckBox.isChecked())
                {
                    if (TextUtils.isEmpty(VALRTApplication.getStringPreference(AddContactActivity.this, VALRTApplication.CONENAME)))
                    {
                        /* display info when contact is empty */
                        showInfoDialog(getResources().getString(R.string.no_contatct_added));
                        firstContactCallCheckBox.setChecked(false);

                        updateNextButtonState();
                    }
                    else
                    {
                        /* save the favorite and update next button state when contact is not empty */
                        VALRTApplication.setBooleanPreference(
                                AddContactActivity.this,
                                VALRTApplication.C1CBX,
                                true
                                                          );
                        updateNextButtonState();
                    }
                }
                else
                {
                    /* save the unchecked favorite and update next button state */
                    VALRTApplication.setBooleanPreference(
                            AddContactActivity.this,
                            VALRTApplication.C1CBX,
                            false
                                      );
                    updateNextButtonState();
                }
            }
            break;
            // Second slot, keyed by CTWONAME; this case mirrors the first slot and removes through
            // showRemoveContactDialog(2).
            case R.id.addcontact_second_contact_textview:
            case R.id.addcontact_second_contact_button:
            {
                if (TextUtils.isEmpty(VALRTApplication.getStringPreference(AddContactActivity.this, VALRTApplication.CTWONAME)))
                {
                    waitingForSecondContact = true;
                    waitingForFirstContact = waitingForThirdContact = false;
                    /* pick new contact when contact is empty */
                    if (VALRTApplication.getStringPreference(AddContactActivity.this, VALRTApplication.PERSONAL_INFO_COUNTRY_CODE).equalsIgnoreCase(
                            "US"))
                    {
                        // Same US and non-US split as the first slot; outside the US the info
                        // dialog's OK opens the picker.
                        pickContact();
                    }
                    else
                    {
                        /* not US resident */
                        showInfoDialog(getResources().getString(R.string.dialing_format));
                    }
                }
                else
                {
                    /* display remove contacts Dialog */
                    showRemoveContactDialog(2);
                }
            }
            break;
            // SMS favorite of the second slot under C2TEXTCBX, allowed only while CTWONAME is
            // non-empty.
            case R.id.addcontact_second_contact_sms_checkbox:
            {
                /*
                 * select sms favorite if second
                 * contact exists
                 */
                if (secondContactSmsCheckBox.isChecked())
                {
                    if (TextUtils.isEmpty(VALRTApplication.getStringPreference(AddContactActivity.this, VALRTApplication.CTWONAME)))
                    {
                        /* display info when contact is empty */
                        showInfoDialog(getResources().getString(R.string.no_contatct_added));
                        secondContactSmsCheckBox.setChecked(false);
                        updateNextButtonState();
                    }
                    else
                    {
                        /* save the favorite and update next button state when contact is not empty */
                        VALRTApplication.setBooleanPreference(
                                AddContactActivity.this,
                                VALRTApplication.C2TEXTCBX,
                                true
                                                          );
                        updateNextButtonState();
                    }
                }
                else
                {
                    /* save the unchecked favorite and update next button state */
                    VALRTApplication.setBooleanPreference(
                            AddContactActivity.this,
                            VALRTApplication.C2TEXTCBX,
                            false
                                      );
                    updateNextButtonState();
                }
            }
            break;
            // Call favorite of the second slot under C2CBX, with the same empty-slot guard and
            // undo.
            case R.id.addcontact_second_contact_call_checkbox:
            {
                /*
                 * select call favorite if second
                 * contact exists
                 */
                if (secondContactCallCheckBox.isChecked())
                {
                    if (TextUtils.isEmpty(VALRTApplication.getStringPreference(AddContactActivity.this, VALRTApplication.CTWONAME)))
                    {
                        /* display info when contact is empty */
                        showInfoDialog(getResources().getString(R.string.no_contatct_added));
                        secondContactCallCheckBox.setChecked(false);
                        updateNextButtonState();
                    }
                    else
                    {
                        /* save the favorite and update next button state when contact is not empty */
                        VALRTApplication.setBooleanPreference(
                                AddContactActivity.this,
                                VALRTApplication.C2CBX,
                                true
                                                          );
                        updateNextButtonState();
                    }
                }
                else
                {
                    /* save the unchecked favorite and update next button state */
                    VALRTApplication.setBooleanPreference(
                            AddContactActivity.this,
                            VALRTApplication.C2CBX,
                            false
                                      );
                    updateNextButtonState();
                }
            }
            break;
            // Third slot, keyed by CTHREENAME, removed through showRemoveContactDialog(3).
            case R.id.addcontact_third_contact_textview:
            case R.id.addcontact_third_contact_button:
            {
                if (TextUtils.isEmpty(VALRTApplication.getStringPreference(AddContactActivity.this, VALRTApplication.CTHREENAME)))
                {
                    waitingForThirdContact = true;
                    waitingForFirstContact = waitingForSecondContact = false;
                    /* pick new contact when contact is empty */
                    if (VALRTApplication.getStringPreference(AddContactActivity.this, VALRTApplication.PERSONAL_INFO_COUNTRY_CODE).equalsIgnoreCase(
                            "US"))
                    {
                        pickContact();
                    }
                    else
                    {
                        /* not US resident */
                        showInfoDialog(getResources().getString(R.string.dialing_format));
                    }
                }
                else
                {
                    /* display remove contacts Dialog */
                    showRemoveContactDialog(3);
                }
            }
            break;
            // SMS favorite of the third slot under C3TEXTCBX.
            case R.id.addcontact_third_contact_sms_checkbox:
            {
                /*
                 * select sms favorite if third
                 * contact exists
                 */
                if (thirdContactSmsCheckBox.isChecked())
                {
                    if (TextUtils.isEmpty(VALRTApplication.getStringPreference(AddContactActivity.this, VALRTApplication.CTHREENAME)))
                    {
                        /* display info when contact is empty */
                        showInfoDialog(getResources().getString(R.string.no_contatct_added));
                        thirdContactSmsCheckBox.setChecked(false);
                        updateNextButtonState();
                    }
                    else
                    {
                        /* save the favorite and update next button state when contact is not empty */
                        VALRTApplication.setBooleanPreference(
                                AddContactActivity.this,
                                VALRTApplication.C3TEXTCBX,
                                true
                                                          );
                        updateNextButtonState();
                    }
                }
                else
                {
                    /* save the unchecked favorite and update next button state */
                    VALRTApplication.setBooleanPreference(
                            AddContactActivity.this,
                            VALRTApplication.C3TEXTCBX,
                            false
                                      );
                    updateNextButtonState();
                }
            }
            break;
            // Call favorite of the third slot under C3CBX.
            case R.id.addcontact_third_contact_call_checkbox:
            {
                /*
                 * select call favorite if third
                 * contact exists
                 */
                if (thirdContactCallCheckBox.isChecked())
                {
                    if (TextUtils.isEmpty(VALRTApplication.getStringPreference(AddContactActivity.this, VALRTApplication.CTHREENAME)))
                    {
                        /* display info when contact is empty */
                        showInfoDialog(getResources().getString(R.string.no_contatct_added));
                        thirdContactCallCheckBox.setChecked(false);
                        updateNextButtonState();
                    }
                    else
                    {
                        /* save the favorite and update next button state when contact is not empty */
                        VALRTApplication.setBooleanPreference(
                                AddContactActivity.this,
                                VALRTApplication.C3CBX,
                                true
                                                          );
                        updateNextButtonState();
                    }
                }
                else
                {
                    /* save the unchecked favorite and update next button state */
                    VALRTApplication.setBooleanPreference(
                            AddContactActivity.this,
                            VALRTApplication.C3CBX,
                            false
                                      );
                    updateNextButtonState();
                }
            }
            break;
            // updateNextButtonState refreshes the buttons and returns whether any favorite is
            // stored, so even an enabled-looking button cannot open the next screen when no
            // favorite is saved.
            case R.id.addcontact_next_button:
            {
                /* launch next screen */
                if (updateNextButtonState())
                {
                    launchedIntent = new Intent(
                            AddContactActivity.this,
                            AlertMessageActivity.class
                    );
                    // finish() is not called here, so this screen stays underneath
                    // AlertMessageActivity and onResume redraws it on return.
                    startActivity(launchedIntent);
                }
            }
            break;
            // When CONGRATULATION is true, SettingsActivity is started before this activity
            // finishes; otherwise finish() alone closes this screen.
            case R.id.addcontact_back_button:
            {
                /* Launch settings screen */
                if (getSharedPreferences("valertpref", MODE_PRIVATE).getBoolean(
                        VALRTApplication.CONGRATULATION,
                        false
                                                                                  ))
                {
                    launchedIntent = new Intent(
                            AddContactActivity.this,
                            SettingsActivity.class
                    );
                    startActivity(launchedIntent);
                }
                // finish() runs in both cases, so this activity does not remain after back is
                // pressed.
                finish();
            }
            break;
        }
    }

    /**
     * Rebuilds the whole screen from the stored preferences on every resume, which covers
     * returning from the contact picker, the settings screen or AlertMessageActivity, so flags
     * stored while another screen was in front show up here.
     */
    @Override public void onResume()
    {
        super.onResume();
        /* Update the contact view when resumed */
        firstContactSmsCheckBox.setChecked(getSharedPreferences(
                "valertpref",
                MODE_PRIVATE
        ).getBoolean(VALRTApplication.CLTEXTCBX, false));
        // Each checkbox mirrors its flag, and the default false means a flag that was never
        // written shows unchecked.
        firstContactCallCheckBox.setChecked(getSharedPreferences(
                "valertpref",
                MODE_PRIVATE
        ).getBoolean(VALRTApplication.C1CBX, false));
        secondContactSmsCheckBox.setChecked(getSharedPreferences(
                "valertpref",
                MODE_PRIVATE
        ).getBoolean(VALRTApplication.C2TEXTCBX, false));
        secondContactCallCheckBox.setChecked(getSharedPreferences(
                "valertpref",
                MODE_PRIVATE
        ).getBoolean(VALRTApplication.C2CBX, false));
        thirdContactSmsCheckBox.setChecked(getSharedPreferences(
                "valertpref",
                MODE_PRIVATE
        ).getBoolean(VALRTApplication.C3TEXTCBX, false));
        thirdContactCallCheckBox.setChecked(getSharedPreferences(
                "valertpref",
                MODE_PRIVATE
        ).getBoolean(VALRTApplication.C3CBX, false));
        // A slot with an empty name shows the tap-to-add prompt and the plus background; a stored
        // name shows that name and the minus background, matching what a tap on the slot will do.
        if (TextUtils.isEmpty(VALRTApplication.getStringPreference(AddContactActivity.this, VALRTApplication.CONENAME)))
        {
            firstContactTextView.setText(R.string.tap_to_add_contact);
            firstContactButton.setBackgroundResource(R.drawable.img_plus_checkbox);
        }
        else
        {
            firstContactTextView.setText(VALRTApplication.getStringPreference(
                    AddContactActivity.this,
                    VALRTApplication.CONENAME
                                                           ));
            firstContactButton.setBackgroundResource(R.drawable.bg_minus_checkbox);
        }
        // Second slot row, drawn from CTWONAME the same way.
        if (TextUtils.isEmpty(VALRTApplication.getStringPreference(AddContactActivity.this, VALRTApplication.CTWONAME)))
        {
            secondContactTextView.setText(R.string.tap_to_add_contact);
            secondContactButton.setBackgroundResource(R.drawable.img_plus_checkbox);
        }
        else
        {
            secondContactTextView.setText(VALRTApplication.getStringPreference(
                    AddContactActivity.this,
                    VALRTApplication.CTWONAME
                                                            ));
            secondContactButton.setBackgroundResource(R.drawable.bg_minus_checkbox);
        }
        // Third slot row, drawn from CTHREENAME the same way.
        if (TextUtils.isEmpty(VALRTApplication.getStringPreference(AddContactActivity.this, VALRTApplication.CTHREENAME)))
        {
            thirdContactTextView.setText(R.string.tap_to_add_contact);
            thirdContactButton.setBackgroundResource(R.drawable.img_plus_checkbox);
        }
        else
        {
            thirdContactTextView.setText(VALRTApplication.getStringPreference(
                    AddContactActivity.this,
                    VALRTApplication.CTHREENAME
                                                           ));
            thirdContactButton.setBackgroundResource(R.drawable.bg_minus_checkbox);
        }
        // When CONGRATULATION is set, next is hidden with INVISIBLE, which keeps its layout space,
        // and back is greyed and disabled with a back arrow on its left side.
        if (getSharedPreferences("valertpref", MODE_PRIVATE).getBoolean(VALRTApplication.CONGRATULATION, false))
        {

            nextButton.setVisibility(View.INVISIBLE);

            backButton.setTextColor(getResources().getColor(R.color.light_gray));
            backButton.setCompoundDrawablesWithIntrinsicBounds(
                    R.drawable.img_back_arrow,
                    0,
                    0,
                    0
                                                              );
            // The disabled back state set here is undone by the updateNextButtonState call below
            // when any favorite is stored.
            backButton.setEnabled(false);
        }
        /* update next button state from the saved favorites */
        updateNextButtonState();
    }

    /* function used to call contacts activity of the device to pick new contacts */
    public void pickContact()
    {
        /*
         * intent requested to call contacts activity of
         * the device
         */
        Intent intent_contact_query = new Intent(
                Intent.ACTION_PICK,
                ContactsContract.Contacts.CONTENT_URI
        );
        // Without READ_CONTACTS the picker is not started; permission is requested instead, and
        // onRequestPermissionsResult starts the same intent with request code 1001 on grant. The
        // intent built above is used only in the granted branch.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED)
        {

            /* after a refusal, say why before asking again */
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_CONTACTS))
            {
                // shouldShowRequestPermissionRationale is true after an earlier refusal, so the
                // message appears only then; the permission request is still sent right after it.
                DeviceUtils.showMessage(this, getString(R.string.contacts_permission_rationale));
            }
            // Request code 1033 is matched in onRequestPermissionsResult, which opens the
            // picker on grant.
            ActivityCompat.requestPermissions(
                    this,
                    new String[]{Manifest.permission.READ_CONTACTS},
                    1033
                     );
        }
        else
        {
            // 1001 is the request code onActivityResult matches to read the picked contact.
            startActivityForResult(
                    intent_contact_query,
                    1001
                                  );

        }
    }

    /* Function is used to display remove contact Dialog when user want to update contact */
    public void showRemoveContactDialog(int contactType)
    /* contactType will used to check first, second or third contact to remove */
    {
        /* remove contacts custom Dialog from xml layout */
        dialog = new Dialog(
                this,
                R.style.ThemeWithCorners
        );
        // requestFeature must be called before setContentView, which is why removing the title
        // comes first on the dialog window.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_alert_yes_no);
        // Not cancelable, so the back key and outside taps do nothing and the user must choose yes
        // or no.
        dialog.setCancelable(false);
        final TextView alertTitleTextView = (TextView) dialog.findViewById(
                R.id.alert_title_textview);
        TextView alertMessageTextView = (TextView) dialog.findViewById(
                R.id.alert_content_textview);
        // The message view of the shared yes/no layout is hidden, leaving only the question in the
        // title.
        alertMessageTextView.setVisibility(View.GONE);
        Button yesBtn = (Button) dialog.findViewById(R.id.alert_yes_button);
        Button noBtn = (Button) dialog.findViewById(R.id.alert_no_button);
        // Captured by the anonymous yes listener, which decides from it which slot to clear.
        final int contactTypeFinal = contactType;
        alertTitleTextView.setText(getString(R.string.sure_remove_contact));
        /* called when user taps on yes button */
        yesBtn.setOnClickListener(new View.OnClickListener()
        {

            @Override public void onClick(View arg0)
            {
                // Removing a slot writes empty strings for its name and number and false for both
                // favorites, and updates the row views directly so the screen matches without
                // waiting for onResume. A contactType other than 1, 2 or 3 clears nothing and only
                // closes the dialog.
                if (contactTypeFinal == 1)
                {
                    /*
                     * clear the first contact and
                     * its favorites
                     */
                    VALRTApplication.setStringPreference(
                            AddContactActivity.this,
                            VALRTApplication.CONENAME,
                            ""
                                      );
                    VALRTApplication.setStringPreference(
                            AddContactActivity.this,
                            VALRTApplication.CONENUMBER,
                            ""
                                      );
                    firstContactButton.setBackgroundResource(R.drawable.img_plus_checkbox);
                    firstContactTextView.setText(R.string.tap_to_add_contact);
                    VALRTApplication.setBooleanPreference(
                            AddContactActivity.this,
                            VALRTApplication.CLTEXTCBX,
                            false
                                      );
                    firstContactSmsCheckBox.setChecked(false);
                    VALRTApplication.setBooleanPreference(
                            AddContactActivity.this,
                            VALRTApplication.C1CBX,
                            false
                                      );
                    firstContactCallCheckBox.setChecked(false);
                }
                else if (contactTypeFinal == 2)
                {
                    /*
                     * clear the second contact and
                     * its favorites
                     */
                    VALRTApplication.setStringPreference(
                            AddContactActivity.this,
                            VALRTApplication.CTWONAME,
                            ""
                                      );
                    VALRTApplication.setStringPreference(
                            AddContactActivity.this,
                            VALRTApplication.CTWONUMBER,
                            ""
                                      );
                    secondContactButton.setBackgroundResource(R.drawable.img_plus_checkbox);
                    secondContactTextView.setText(R.string.tap_to_add_contact);
                    VALRTApplication.setBooleanPreference(
                            AddContactActivity.this,
                            VALRTApplication.C2TEXTCBX,
                            false
                                      );
                    secondContactSmsCheckBox.setChecked(false);
                    VALRTApplication.setBooleanPreference(
                            AddContactActivity.this,
                            VALRTApplication.C2CBX,
                            false
                                      );
                    secondContactCallCheckBox.setChecked(false);
                }
                else if (contactTypeFinal == 3)
                {

                    // Third slot, cleared the same way as the first two: name, number, both flags
                    // and both checkboxes.
                    VALRTApplication.setStringPreference(
                            AddContactActivity.this,
                            VALRTApplication.CTHREENAME,
                            ""
                                      );
                    VALRTApplication.setStringPreference(
                            AddContactActivity.this,
                            VALRTApplication.CTHREENUMBER,
                            ""
                                      );
                    thirdContactButton.setBackgroundResource(R.drawable.img_plus_checkbox);
                    thirdContactTextView.setText(R.string.tap_to_add_contact);
                    VALRTApplication.setBooleanPreference(
                            AddContactActivity.this,
                            VALRTApplication.C3TEXTCBX,
                            false
                                      );
                    thirdContactSmsCheckBox.setChecked(false);
                    VALRTApplication.setBooleanPreference(
                            AddContactActivity.this,
                            VALRTApplication.C3CBX,
                            false
                                      );
                    thirdContactCallCheckBox.setChecked(false);
                }
                dialog.dismiss();
                // Refreshes the buttons after clearing, so removing the only slot with favorites
                // turns next grey and disables it.
                updateNextButtonState();
            }
        });
        /* called when user taps on no button */
        noBtn.setOnClickListener(new View.OnClickListener()
        {

            @Override public void onClick(View arg0)
            {
                dialog.dismiss();
                // No changes nothing, but still refreshes the buttons from the stored flags.
                updateNextButtonState();
            }
        });
        dialog.show();
    }

    /*
     * Function is used to remove spaces, hyphens and
     * parentheses from a number
     */

    public String normalizePhoneNumber(String phoneNumber)
    {
        // The character class matches whitespace, hyphens and both parentheses; digits, plus signs
        // and anything else are kept, so "+1 (555) 010-0199" becomes "+15550100199". A null number
        // throws NullPointerException.
        return phoneNumber.replaceAll("[\\s\\-()]", "");
    }

    /**
     * Binds every view and routes all clicks to this activity's onClick; checkbox states and slot
     * texts are left to onResume, which runs after onCreate in the activity lifecycle.
     */
    @Override public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_addcontact);
        nextButton = (Button) findViewById(R.id.addcontact_next_button);
        nextButton.setOnClickListener(this);
        // Next starts disabled until onResume calls updateNextButtonState with the stored flags.
        nextButton.setEnabled(false);
        backButton = (Button) findViewById(R.id.addcontact_back_button);
        backButton.setOnClickListener(this);
        titleTextView = (TextView) findViewById(R.id.addcontact_title_textview);
        firstContactTextView = (TextView) findViewById(R.id.addcontact_first_contact_textview);
        firstContactTextView.setOnClickListener(this);
        secondContactTextView = (TextView) findViewById(R.id.addcontact_second_contact_textview);
        secondContactTextView.setOnClickListener(this);
        thirdContactTextView = (TextView) findViewById(R.id.addcontact_third_contact_textview);
        thirdContactTextView.setOnClickListener(this);
        firstContactButton = (Button) findViewById(R.id.addcontact_first_contact_button);
        firstContactButton.setOnClickListener(this);
        secondContactButton = (Button) findViewById(R.id.addcontact_second_contact_button);
        secondContactButton.setOnClickListener(this);
        thirdContactButton = (Button) findViewById(R.id.addcontact_third_contact_button);
        thirdContactButton.setOnClickListener(this);
        firstContactSmsCheckBox = (CheckBox) findViewById(R.id.addcontact_first_contact_sms_checkbox);
        firstContactSmsCheckBox.setOnClickListener(this);
        firstContactCallCheckBox = (CheckBox) findViewById(R.id.addcontact_first_contact_call_checkbox);
        firstContactCallCheckBox.setOnClickListener(this);
        secondContactSmsCheckBox = (CheckBox) findViewById(R.id.addcontact_second_contact_sms_checkbox);
        secondContactSmsCheckBox.setOnClickListener(this);
        secondContactCallCheckBox = (CheckBox) findViewById(R.id.addcontact_second_contact_call_checkbox);
        secondContactCallCheckBox.setOnClickListener(this);
        thirdContactSmsCheckBox = (CheckBox) findViewById(R.id.addcontact_third_contact_sms_checkbox);
        thirdContactSmsCheckBox.setOnClickListener(this);
        thirdContactCallCheckBox = (CheckBox) findViewById(R.id.addcontact_third_contact_call_checkbox);
        thirdContactCallCheckBox.setOnClickListener(this);
        titleTextView.setText(getString(R.string.add_contact));
    }

    /**
     * Receives the answer to the READ_CONTACTS request that pickContact sends with code 1033.
     */
    @Override public void onRequestPermissionsResult(
            int    requestCode,
            String permissions[],
            int[]  grantResults
                                                    )
    {
        switch (requestCode)
        {
            case 1033:

                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {

                    // On grant the picker intent is rebuilt and started with 1001, the same code
                    // pickContact uses, so the flow continues in onActivityResult; on refusal
                    // nothing happens and the waiting flag stays set.
                    Intent intent_contact_query = new Intent(
                            Intent.ACTION_PICK,
                            ContactsContract.Contacts.CONTENT_URI
                    );
                    startActivityForResult(
                            intent_contact_query,
                            1001
                                          );
                }

                return;
        }
    }

    /* Function is used to display an information Dialog with the given message */
    public void showInfoDialog(String message)
    {

        // Stores the new dialog in the shared dialog field, the same field showRemoveContactDialog
        // uses, and the OK listener dismisses through that field.
        dialog = new Dialog(
                this,
                R.style.ThemeWithCorners
        );
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_info);
        // Not cancelable, so the user can close it only with OK, and the OK listener's picker step
        // runs.
        dialog.setCancelable(false);

        final TextView alertMessageTextView = (TextView) dialog.findViewById(
                R.id.info_title_textview);
        Button okayBtn = (Button) dialog.findViewById(R.id.info_ok_button);
        // The message is placed in the title view of the dialog_info layout, which is the only
        // text this dialog shows.
        alertMessageTextView.setText(message);
        dialog.show();
        /*
         * Called when user taps on ok button; outside the US
         * the contact picker opens when a contact slot is waiting
         */
        okayBtn.setOnClickListener(new View.OnClickListener()
        {
            @Override public void onClick(View arg0)
            {
                dialog.dismiss();
                // Outside the US an info dialog also serves as the step before the picker: if any
                // slot is waiting, OK opens it. This applies to every info dialog shown while a
                // flag is set, not only the dialing-format one.
                if (!VALRTApplication.getStringPreference(AddContactActivity.this, VALRTApplication.PERSONAL_INFO_COUNTRY_CODE).equalsIgnoreCase(
                        "US")
                    )
                {
                    if (waitingForFirstContact || waitingForSecondContact || waitingForThirdContact)
                    {
                        pickContact();
                    }
                }

            }
        });
        dialog.show();
    }

    /*
     * show edit contact custom dialog to confirm the
     * selected phone number before it is saved to the
     * waiting contact slot
     */
    public void showEditContactDialog(String phoneNumber)
    {
        // A final local rather than the shared dialog field, so later info dialogs do not replace
        // it; the done listener dismisses it directly.
        final Dialog editContactDialog = new Dialog(
                AddContactActivity.this,
                R.style.ThemeWithCorners
        );
        editContactDialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        editContactDialog.setContentView(R.layout.dialog_edit_contact);
        // The back key cancels it, which saves nothing and leaves the slot's waiting flag set,
        // while taps outside are ignored.
        editContactDialog.setCancelable(true);
        editContactDialog.setCanceledOnTouchOutside(false);
        final EditText contactEditText = (EditText) editContactDialog.findViewById(
                R.id.edit_contact_text_edittext);
        /*
        * displayedNumber - used to add + symbol to
        * numbers without it outside the US
        */
        String displayedNumber;
        // Outside the US a number lacking the plus_symbol prefix gets it, e.g. "5550100" is shown
        // as plus_symbol followed by "5550100"; US numbers and numbers already starting with it
        // are shown as given.
        if (VALRTApplication.getStringPreference(AddContactActivity.this, VALRTApplication.PERSONAL_INFO_COUNTRY_CODE).equalsIgnoreCase(
                "US") || phoneNumber.startsWith(
                getString(R.string.plus_symbol)))
        {
            displayedNumber = phoneNumber;
        }
        else
        {
            displayedNumber = getString(R.string.plus_symbol) + phoneNumber;
        }
        contactEditText.setText(displayedNumber);
        // In the US the divider is shown and the message text is made INVISIBLE, keeping its
        // space; elsewhere both keep their layout defaults.
        if (VALRTApplication.getStringPreference(AddContactActivity.this, VALRTApplication.PERSONAL_INFO_COUNTRY_CODE).equalsIgnoreCase(
                "US"))
        {
            editContactDialog.findViewById(R.id.edit_contact_divider).setVisibility(View.VISIBLE);
            editContactDialog.findViewById(R.id.edit_contact_message_textview).setVisibility(View.INVISIBLE);
        }
        /* called when the done action is pressed on the keyboard */
        contactEditText.setOnEditorActionListener(new TextView.OnEditorActionListener()
        {
            @Override public boolean onEditorAction(
                    TextView v,
                    int      actionId,
                    KeyEvent event
                                                   )
            {
                // Only the keyboard's done action saves; other actions fall through to return
                // false and are left to the keyboard.
                if (actionId == EditorInfo.IME_ACTION_DONE)
                {
                    // The text is trimmed first, so only inner spaces reach
                    // DeviceUtils.isValidPhoneNumber.
                    String contactNumber = contactEditText.getText().toString().trim();
                    if (DeviceUtils.isValidPhoneNumber(
                            AddContactActivity.this,
                            contactNumber
                                     ))
                    {

                        // Normalized after validation, so the stored number has no spaces, hyphens
                        // or parentheses even if the user typed them; plus signs stay.
                        contactNumber = normalizePhoneNumber(contactNumber);
                        // The waiting flag picks the slot, and contactName comes from the latest
                        // onActivityResult, so an edited number is stored under the picked
                        // contact's name. When no flag is set nothing is saved, but the dialog
                        // still closes.
                        if (waitingForFirstContact)
                        {
                            /*
                             * save the first contact and
                             * select its favorites
                             */
                            firstContactTextView.setText(contactName);
                            VALRTApplication.setStringPreference(
                                    AddContactActivity.this,
                                    VALRTApplication.CONENAME,
                                    contactName
                                              );
                            VALRTApplication.setStringPreference(
                                    AddContactActivity.this,
                                    VALRTApplication.CONENUMBER,
                                    contactNumber
                                              );
                            // Clearing the flag ends the waiting state, so a later info dialog
                            // outside the US does not reopen the picker for this slot.
                            waitingForFirstContact = false;
                            firstContactButton.setBackgroundResource(R.drawable.bg_minus_checkbox);
                            // A newly saved contact gets both favorites on, which also lets
                            // updateNextButtonState enable next.
                            VALRTApplication.setBooleanPreference(
                                    AddContactActivity.this,
                                    VALRTApplication.CLTEXTCBX,
                                    true
                                              );
                            firstContactSmsCheckBox.setChecked(true);
                            firstContactButton.setBackgroundResource(R.drawable.bg_minus_checkbox);
                            VALRTApplication.setBooleanPreference(
                                    AddContactActivity.this,
                                    VALRTApplication.C1CBX,
                                    true
                                              );

                            firstContactCallCheckBox.setChecked(true);
                        }
                        else if (waitingForSecondContact)
                        {
                            /*
                             * save the second contact and
                             * select its favorites
                             */
                            secondContactTextView.setText(contactName);
                            // Second slot gets the same treatment under CTWONAME, CTWONUMBER,
                            // C2TEXTCBX and C2CBX.
                            VALRTApplication.setStringPreference(
                                    AddContactActivity.this,
                                    VALRTApplication.CTWONAME,
                                    contactName
                                              );
                            VALRTApplication.setStringPreference(
                                    AddContactActivity.this,
                                    VALRTApplication.CTWONUMBER,
                                    contactNumber
                                              );
                            waitingForSecondContact = false;
                            secondContactButton.setBackgroundResource(R.drawable.bg_minus_checkbox);
                            VALRTApplication.setBooleanPreference(
                                    AddContactActivity.this,
                                    VALRTApplication.C2TEXTCBX,
                                    true
                                              );
                            secondContactSmsCheckBox.setChecked(true);
                            secondContactButton.setBackgroundResource(R.drawable.bg_minus_checkbox);
                            VALRTApplication.setBooleanPreference(
                                    AddContactActivity.this,
                                    VALRTApplication.C2CBX,
                                    true
                                              );

                            secondContactCallCheckBox.setChecked(true);
                        }
                        else if (waitingForThirdContact)
                        {
                            /*
                             * save the third contact and
                             * select its favorites
                             */
                            thirdContactTextView.setText(contactName);
                            // Third slot gets the same treatment under CTHREENAME, CTHREENUMBER,
                            // C3TEXTCBX and C3CBX.
                            VALRTApplication.setStringPreference(
                                    AddContactActivity.this,
                                    VALRTApplication.CTHREENAME,
                                    contactName
                                              );
                            VALRTApplication.setStringPreference(
                                    AddContactActivity.this,
                                    VALRTApplication.CTHREENUMBER,
                                    contactNumber
                                              );
                            waitingForThirdContact = false;
                            thirdContactButton.setBackgroundResource(R.drawable.bg_minus_checkbox);
                            VALRTApplication.setBooleanPreference(
                                    AddContactActivity.this,
                                    VALRTApplication.C3TEXTCBX,
                                    true
                                              );
                            thirdContactSmsCheckBox.setChecked(true);
                            thirdContactButton.setBackgroundResource(R.drawable.bg_minus_checkbox);
                            VALRTApplication.setBooleanPreference(
                                    AddContactActivity.this,
                                    VALRTApplication.C3CBX,
                                    true
                                              );

                            thirdContactCallCheckBox.setChecked(true);
                        }

                        // Refreshes the buttons after saving, then dismisses; returning true
                        // consumes the done action so the keyboard does not act on it too.
                        updateNextButtonState();
                        editContactDialog.dismiss();
                        return true;
                    }
                    else
                    {
                        /* show message regarding invalid phone number */
                        contactEditText.setError(getString(R.string.edit_number_validation));
                    }
                }
                // An invalid number leaves the dialog open with the error shown on the field, and
                // false lets the keyboard handle the action.
                return false;
            }
        });

        // Asks the window to show the soft keyboard as soon as the dialog appears, so the user can
        // edit the number and press done at once.
        editContactDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        editContactDialog.show();
    }
}

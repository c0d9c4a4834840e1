/*
 * Turns the position tapped in the chooser into one of the contact's numbers, stores its
 * normalized form on AddContactActivity and opens the edit dialog with it. The listener shares
 * state with the activity only through its selectedNumber field.
 */
package app.common.core.listeners;

import android.content.DialogInterface;

import com.solrenex.valrt.activities.AddContactActivity;

/**
 * Number chooser of a picked contact with several numbers: the chosen number is normalized, kept
 * as selectedNumber and opened in the edit-contact dialog, as the settings screen's
 * SettingsChoiceListener does.
 */
public class NumberSelectListener implements DialogInterface.OnClickListener {
    public final AddContactActivity activity;
    /**
     * The dialog's list positions index into this array, so it must hold the numbers in the same
     * order the chooser shows them.
     */
    public final String[] values;

    public NumberSelectListener(AddContactActivity addContactActivity, String[] numbers) {
        this.activity = addContactActivity;
        this.values = numbers;
    }

    /**
     * whichButton is a list-item position, used as an index into values.
     */
    @Override
    public void onClick(DialogInterface dialog, int whichButton) {
        activity.selectedNumber = activity.normalizePhoneNumber(values[whichButton]);
        // The stored, normalized value is passed on, so the dialog and selectedNumber always hold
        // the same text.
        activity.showEditContactDialog(activity.selectedNumber);
    }
}

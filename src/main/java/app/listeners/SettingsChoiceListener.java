/*
 * Handles a pick from a list of numbers: it normalizes the chosen entry, keeps it as the
 * activity's selected number and opens the edit dialog with it.
 */
package app.listeners;

import android.content.DialogInterface;

import com.solrenex.valrt.activities.SettingsActivity;

public class SettingsChoiceListener implements DialogInterface.OnClickListener {
    public final SettingsActivity activity;
    public final String[] values;

    public SettingsChoiceListener(SettingsActivity settingsActivity, String[] numbers) {
        this.activity = settingsActivity;
        this.values = numbers;
    }

    public void onClick(DialogInterface dialog, int whichButton) {
        // For a list dialog, whichButton is the picked item's index, so it must fall within the
        // values array.
        activity.selectedNumber = values[whichButton];
        activity.selectedNumber = activity.normalizeNumber(activity.selectedNumber);
        activity.showEditNumberDialog(activity.selectedNumber);
    }
}

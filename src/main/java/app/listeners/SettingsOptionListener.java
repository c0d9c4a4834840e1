package app.listeners;

import android.content.DialogInterface;

import com.solrenex.valrt.activities.SettingsActivity;

/**
 * Behaves the same as SettingsChoiceListener: the picked entry is normalized, kept as selectedNumber
 * and opened for editing.
 */
public class SettingsOptionListener implements DialogInterface.OnClickListener {
    public final SettingsActivity activity;
    public final String[] values;

    public SettingsOptionListener(SettingsActivity activity, String[] numbers) {
        this.activity = activity;
        this.values = numbers;
    }

    /**
     * Only list-item clicks are valid here, because a negative button id is out of range for
     * values.
     */
    public void onClick(DialogInterface dialog, int whichButton) {
        activity.selectedNumber = values[whichButton];
        activity.selectedNumber = activity.normalizeNumber(activity.selectedNumber);
        activity.showEditNumberDialog(activity.selectedNumber);
    }
}

package app.listeners;

import android.content.DialogInterface;

import com.solrenex.valrt.activities.SettingsActivity;

/**
 * Behaves the same as SettingsChoiceListener: the picked entry is normalized, kept as contactLabel
 * and opened for editing.
 */
public class SettingsOptionListener implements DialogInterface.OnClickListener {
    public final SettingsActivity activity;
    public final String[] values;

    public SettingsOptionListener(SettingsActivity activity, String[] strArr) {
        this.activity = activity;
        this.values = strArr;
    }

    /**
     * Only list-item clicks are valid here, because a negative button id is out of range for
     * values.
     */
    public void onClick(DialogInterface dialog, int whichButton) {
        activity.contactLabel = values[whichButton];
        activity.contactLabel = activity.normalizeNumber(activity.contactLabel);
        activity.showEditNumberDialog(activity.contactLabel);
    }
}

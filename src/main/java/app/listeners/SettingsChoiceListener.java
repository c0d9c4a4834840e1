package app.listeners;

import android.content.DialogInterface;

import com.solrenex.valrt.activities.SettingsActivity;

public class SettingsChoiceListener implements DialogInterface.OnClickListener {
    public final SettingsActivity activity;
    public final String[] values;

    public SettingsChoiceListener(SettingsActivity settingsActivity, String[] strArr) {
        this.activity = settingsActivity;
        this.values = strArr;
    }

    /**
     * whichButton is used directly as an index into values. It must be a list-item position;
     * negative button constants would throw.
     */
    public void onClick(DialogInterface dialog, int whichButton) {
        activity.contactLabel = values[whichButton];
        activity.contactLabel = activity.normalizeNumber(activity.contactLabel);
        activity.showEditNumberDialog(activity.contactLabel);
    }
}

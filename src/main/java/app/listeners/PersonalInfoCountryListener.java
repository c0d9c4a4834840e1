/*
 * Applies a country chosen from the list: it sets the activity's country code and button label,
 * clears the saved emergency contacts and their text and call flags when the code differs from the
 * stored one, then stores the new code and closes the dialog.
 */
package app.listeners;

import android.view.View;
import android.widget.AdapterView;

import com.solrenex.valrt.VALRTApplication;
import com.solrenex.valrt.activities.PersonalInfoActivity;

public class PersonalInfoCountryListener implements AdapterView.OnItemClickListener {
    public final PersonalInfoActivity activity;
    public PersonalInfoCountryListener(PersonalInfoActivity personalInfoActivity) {
        this.activity = personalInfoActivity;
    }

    @Override
    public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
        // Position 0 maps to "US" and any other position to "MX"; for example, position 1 gives
        // "MX".
        activity.countryCode = (position == 0) ? "US" : "MX";
        // The label is taken from countryNames at the same position, so that array must follow the
        // same order as the list.
        activity.countryCodeButton.setText(activity.countryNames[position]);

        // A changed country invalidates the saved emergency contacts
        if (!VALRTApplication.getStringPreference(activity, "personalinfo_country_code").equalsIgnoreCase(activity.countryCode)) {
            VALRTApplication.setBooleanPreference(activity, "cltextcbx", false);
            VALRTApplication.setBooleanPreference(activity, "c2textcbx", false);
            VALRTApplication.setBooleanPreference(activity, "c3textcbx", false);
            VALRTApplication.setBooleanPreference(activity, "c1callcbx", false);
            VALRTApplication.setBooleanPreference(activity, "c2callcbx", false);
            VALRTApplication.setBooleanPreference(activity, "c3callcbx", false);
            VALRTApplication.setStringPreference(activity, "conename", "");
            VALRTApplication.setStringPreference(activity, "conenumber", "");
            VALRTApplication.setStringPreference(activity, "ctwoname", "");
            VALRTApplication.setStringPreference(activity, "ctwonumber", "");
            VALRTApplication.setStringPreference(activity, "cthreename", "");
            VALRTApplication.setStringPreference(activity, "cthreenumber", "");
        }

        // The code is saved only after the comparison above; saving it first would make the stored
        // value always match, so the contacts would never be cleared.
        VALRTApplication.setStringPreference(activity, "personalinfo_country_code", activity.countryCode);
        activity.dialog.dismiss();
    }
}

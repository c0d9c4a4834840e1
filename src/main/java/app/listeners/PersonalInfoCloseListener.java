/*
 * On click, it dismisses the activity's current dialog and then opens the country popup.
 */
package app.listeners;

import android.view.View;

import com.solrenex.valrt.activities.PersonalInfoActivity;

public class PersonalInfoCloseListener implements View.OnClickListener {
    public final PersonalInfoActivity activity;
    public PersonalInfoCloseListener(PersonalInfoActivity personalInfoActivity) {
        this.activity = personalInfoActivity;
    }

    public void onClick(View v) {
        activity.dialog.dismiss();
        PersonalInfoActivity.showCountryPopup(activity);
    }
}

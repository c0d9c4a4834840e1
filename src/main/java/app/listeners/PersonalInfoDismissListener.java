/*
 * On click, it dismisses the dialog currently held by the personal info activity.
 */
package app.listeners;

import android.view.View;

import com.solrenex.valrt.activities.PersonalInfoActivity;

public class PersonalInfoDismissListener implements View.OnClickListener {
    public final PersonalInfoActivity activity;
    public PersonalInfoDismissListener(PersonalInfoActivity personalInfoActivity) {
        this.activity = personalInfoActivity;
    }

    public void onClick(View v) {
        activity.dialog.dismiss();
    }
}

/*
 * On click, it dismisses the dialog currently held by the welcome activity.
 */
package app.listeners;

import android.view.View;

import com.solrenex.valrt.activities.WelcomeActivity;

public class WelcomeDismissListener implements View.OnClickListener {
    public final WelcomeActivity activity;
    public WelcomeDismissListener(WelcomeActivity welcomeActivity) {
        activity = welcomeActivity;
    }

    @Override
    public void onClick(View v) {
        activity.dialog.dismiss();
    }
}

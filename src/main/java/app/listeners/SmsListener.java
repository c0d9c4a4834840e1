/*
 * A result callback for SmsSender that maps success or failure to a single drawable and applies it
 * to the alert screen's three SMS rows. Each row is checked by its own visibility, so only rows
 * the screen shows get an icon.
 */
package app.listeners;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import app.alert.SmsSender;

import com.solrenex.valrt.R;
import com.solrenex.valrt.activities.AlertProgressActivity;

/**
 * Shows the result of the alert SMS on the alert screen: one request goes to every texting
 * contact, so every visible SMS row gets a tick on success and the failed icon on error.
 */
public class SmsListener implements SmsSender.ResultListener {
    public final AlertProgressActivity activity;

    public SmsListener(AlertProgressActivity alertProgressActivity) {
        this.activity = alertProgressActivity;
    }

    @Override
    public void onSuccess() {
        showResult(R.drawable.img_alerttick);
    }

    @Override
    public void onError(int code) {
        // The error code is not used; every failure shows the same failed icon.
        showResult(R.drawable.ic_call_failed);
    }

    public void showResult(int imageId) {
        showResult(activity.firstSmsLayout, activity.firstSmsImage, imageId);
        showResult(activity.secondSmsLayout, activity.secondSmsImage, imageId);
        showResult(activity.thirdSmsLayout, activity.thirdSmsImage, imageId);
    }

    public void showResult(LinearLayout smsLayout, ImageView smsImage, int imageId) {
        // A hidden row is skipped, so its icon stays hidden as well.
        if (smsLayout.getVisibility() == View.VISIBLE) {
            smsImage.setImageResource(imageId);
            smsImage.setVisibility(View.VISIBLE);
        }
    }
}

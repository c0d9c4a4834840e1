/*
 * One object is both the click handler and the SmsSender result listener, so the send it starts
 * reports back to this same instance. That instance hides the loading view and calls goHome.
 * Success and error do the same thing, so the screen leaves the same way whatever the result.
 */
package com.alert.core.listeners;

import android.app.Dialog;
import android.text.TextUtils;
import android.view.View;

import app.alert.SmsSender;

import com.solrenex.valrt.activities.CongratulationsActivity;

/**
 * Send on the congratulations dialog: texts the chosen contacts the screen's message through the
 * cloud service while the loading view shows, then goes home whatever the result.
 */
public class SendClickListener implements View.OnClickListener, SmsSender.ResultListener {
    public final CongratulationsActivity activity;
    public final Dialog dialog;

    public SendClickListener(CongratulationsActivity congratulationsActivity, Dialog dialog) {
        this.activity = congratulationsActivity;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        // The dialog closes before sending, so the loading view is visible while the request runs.
        dialog.dismiss();
        activity.loadingLayout.setVisibility(View.VISIBLE);
        // The numbers are joined with commas, as the alert screen sends them.
        String recipients = TextUtils.join(",", activity.phoneNumbers);
        new SmsSender(activity.requestQueue, this).sendMessage(recipients, activity.emergencyMessage, activity.deviceId, activity.deviceAddress);
    }

    @Override
    public void onSuccess() {
        activity.loadingLayout.setVisibility(View.GONE);
        activity.goHome();
    }

    @Override
    public void onError(int code) {
        // The error code is not used.
        activity.loadingLayout.setVisibility(View.GONE);
        activity.goHome();
    }
}

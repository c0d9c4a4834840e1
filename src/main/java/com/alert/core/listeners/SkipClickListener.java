/*
 * Holds the congratulations screen and its dialog, and dismisses the dialog before goHome, so the
 * dialog is closed before the screen moves on.
 */
package com.alert.core.listeners;

import android.app.Dialog;
import android.view.View;

import com.solrenex.valrt.activities.CongratulationsActivity;

/**
 * Skip on the congratulations dialog: closes it and goes home without texting anyone.
 */
public class SkipClickListener implements View.OnClickListener {
    public final CongratulationsActivity activity;
    public final Dialog dialog;

    public SkipClickListener(CongratulationsActivity congratulationsActivity, Dialog dialog) {
        this.activity = congratulationsActivity;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        dialog.dismiss();
        activity.goHome();
    }
}

/*
 * A CountDownTimer that writes the remaining seconds into FallDetectActivity's text view on each
 * tick. When it finishes, it passes the fall screen's static gatt to AlertProgressActivity before
 * starting that screen. The activity starts the timer, and unless it is cancelled, onFinish still
 * runs and starts the alert.
 */
package com.alert.core.listeners;

import android.content.Intent;
import android.os.CountDownTimer;

import com.solrenex.valrt.R;
import com.solrenex.valrt.VALRTApplication;
import com.solrenex.valrt.activities.AlertProgressActivity;
import com.solrenex.valrt.activities.FallDetectActivity;

/**
 * The fall screen's countdown: shows the seconds left, and when none are left starts the
 * emergency alert as a fall alert for the same device and closes the fall screen.
 */
public class FallCountdownTimer extends CountDownTimer {
    public final FallDetectActivity activity;

    public FallCountdownTimer(FallDetectActivity fallDetectActivity, long millisInFuture, long countDownInterval) {
        super(millisInFuture, countDownInterval);
        this.activity = fallDetectActivity;
    }

    /**
     * The seconds are rounded up, so the count starts at 60 and ends at 1.
     */
    @Override
    public void onTick(long millisUntilFinished) {
        // Example: 59,400 ms left gives (59400 + 999) / 1000 = 60, and 400 ms left gives 1.
        activity.contentTextView.setText(activity.getString(R.string.fall_countdown_seconds, (millisUntilFinished + 999) / 1000));
    }

    /**
     * The alert screen sends the device its disconnect command when it closes, so disconnectSent
     * keeps the fall screen's onDestroy from sending one too.
     */
    @Override
    public void onFinish() {
        // The static connection is handed over before startActivity, so the alert screen can read
        // it as soon as it starts.
        AlertProgressActivity.bluetoothGatt = FallDetectActivity.gatt;
        Intent intent = new Intent(activity, AlertProgressActivity.class);
        // The "FALL" value under fallStatusKey is what marks this alert as a fall and not a button
        // press.
        intent.putExtra(VALRTApplication.fallStatusKey, "FALL");
        activity.startActivity(intent);
        activity.disconnectSent = true;
        activity.finish();
    }
}

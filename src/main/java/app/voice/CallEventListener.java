/*
 * Maps call lifecycle events onto the controller. Audio routing is activated on connect and
 * deactivated on connect failure or disconnect. Exceptions are recorded to Crashlytics, and state
 * codes go to the listener cast to CallStateNotifier: 2 for errors, 3 while reconnecting and 1 for
 * a clean end. Connected and reconnected events broadcast the same action instead of setting a
 * state. Quality-warning changes are only logged.
 */
package app.voice;

import android.content.Intent;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import com.twilio.voice.Call;
import com.twilio.voice.CallException;

import java.util.HashSet;
import java.util.Set;

public class CallEventListener implements Call.Listener{

    public final CallController controller;
    public CallEventListener(CallController ctrl)
    {
        this.controller = ctrl;
    }

    @Override
    public void onRinging(Call call) {

    }

    @Override
    public void onConnectFailure(Call call, CallException e) {
        controller.deviceSelector.deactivate();
        FirebaseCrashlytics.getInstance().recordException(e);

        ((CallStateNotifier) controller.listener).setState(2);
    }

    @Override
    public void onConnected(Call call) {

        controller.deviceSelector.activate();
        controller.call = call;
        CallStateNotifier notifier = (CallStateNotifier) controller.listener;
        // The same action is sent on reconnect, so receivers cannot tell a first connection from a
        // recovered one.
        Intent intent = new Intent("com.solrenex.valrt.ACTION_CALL_CONNECTED");
        notifier.context.getApplicationContext().sendBroadcast(intent);
    }

    @Override
    public void onReconnecting(Call call, CallException callException) {
        FirebaseCrashlytics.getInstance().recordException(callException);

        ((CallStateNotifier) controller.listener).setState(3);

    }

    @Override
    public void onReconnected(Call call) {
        CallStateNotifier notifier = (CallStateNotifier) controller.listener;
        Intent intent = new Intent("com.solrenex.valrt.ACTION_CALL_CONNECTED");
        notifier.context.getApplicationContext().sendBroadcast(intent);
    }


    @Override
    public void onDisconnected(Call call, CallException e) {
        controller.deviceSelector.deactivate();

        // One state per ended call: 2 with an error, otherwise 1.
        if (e != null) {
            FirebaseCrashlytics.getInstance().recordException(e);
            ((CallStateNotifier) controller.listener).setState(2);
        } else {
            ((CallStateNotifier) controller.listener).setState(1);
        }

    }

    @Override
    public void onCallQualityWarningsChanged(Call call,
                                             Set<Call.CallQualityWarning> currentWarnings,
                                             Set<Call.CallQualityWarning> previousWarnings) {

        /*
         * Warnings in both sets persist. The rest of the current set is newly raised,
         * the rest of the previous set has been cleared.
         */
        Set<Call.CallQualityWarning> intersection = new HashSet<>(currentWarnings);
        // Worked example: current {A,B} and previous {B,C} give intersection {B}, so new is {A}
        // and cleared is {C}.
        intersection.retainAll(previousWarnings);

        Set<Call.CallQualityWarning> newWarnings = currentWarnings;
        // Not a copy, so removeAll changes the set passed in by the SDK; the same holds for
        // previousWarnings below.
        newWarnings.removeAll(intersection);

        Set<Call.CallQualityWarning> clearedWarnings = previousWarnings;
        clearedWarnings.removeAll(intersection);

        String message = "Newly raised warnings: " + newWarnings +
                " Clear warnings " + clearedWarnings;

        // Logged as a breadcrumb rather than recorded as an exception, so it only shows alongside
        // later reports.
        FirebaseCrashlytics.getInstance().log(message);
    }

}

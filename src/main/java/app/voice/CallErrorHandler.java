/*
 * Handles a failed Volley request by recording the error to Crashlytics and setting state 2 on the
 * listener, the same state used for failed connects and errored disconnects.
 */
package app.voice;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

public class CallErrorHandler implements Response.ErrorListener {
    public final CallController controller;

    public CallErrorHandler(CallController controller) {
        this.controller = controller;
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        FirebaseCrashlytics.getInstance().recordException(error);

        ((CallStateNotifier) controller.listener).setState(2);
    }
}

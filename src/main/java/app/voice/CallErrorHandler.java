package app.voice;

import c.a.b.p;
import c.a.b.t;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

public class CallErrorHandler implements p.a {
    public final CallController controller;

    public CallErrorHandler(CallController controller) {
        this.controller = controller;
    }

    /**
     * Sets state 2, the same state a failed connect uses.
     */
    @Override
    public void a(t error) {
        FirebaseCrashlytics.getInstance().recordException(error);

        ((CallStateNotifier) controller.listener).setState(2);
    }
}

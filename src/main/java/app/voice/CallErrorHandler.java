package app.voice;

import c.a.b.p;
import c.a.b.t;
import c.c.b.h.d_2;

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
        d_2.a().b(error);

        ((CallStateNotifier) controller.listener).setState(2);
    }
}

// Stand-in for Twilio Voice's Android SDK (com.twilio.voice), which needs its native library and a Twilio account; it only simulates the call.
package com.twilio.voice;

import android.content.Context;

/**
 * Entry point of the stand-in. connect() places a simulated call to the "To" number in the
 * options' params and reports its progress to the listener on the main thread.
 */
public class Voice {

    public static Call connect(Context context, ConnectOptions connectOptions, Call.Listener listener) {
        // Reads only the "To" param, whereas the real SDK passes every param on to the TwiML app.
        Call call = new Call(connectOptions.getParams().get("To"), listener);
        call.connect();
        return call;
    }
}

// Stand-in for Twilio Voice's Android SDK (com.twilio.voice), which needs its native library and a Twilio account; it only simulates the call.
package com.twilio.voice;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import java.util.Set;

/**
 * A simulated outgoing call. It connects to its number (or fails when there is none) and hangs up
 * on disconnect(); every event reaches the listener on the main thread.
 */
public class Call {

    private static final String TAG = "Call";

    /** The stand-in's error code for a call without a number. */
    private static final int NO_NUMBER = 1;

    private final String to;
    private final Listener listener;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean disconnected;

    Call(String to, Listener listener) {
        this.to = to;
        this.listener = listener;
    }

    void connect() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (disconnected) {
                    return;
                }
                // Failing on a missing number is this stub's own rule, with its own code. The real
                // SDK sends the params to the TwiML app and reports failures with Twilio's error
                // codes.
                if (TextUtils.isEmpty(to)) {
                    disconnected = true;
                    listener.onConnectFailure(Call.this, new CallException(NO_NUMBER, "No number to call"));
                    return;
                }
                Log.i(TAG, "connected to " + to);
                // This goes straight to onConnected and never raises onRinging, unlike the real
                // SDK, which reports ringing first.
                listener.onConnected(Call.this);
            }
        });
    }

    /**
     * Hangs up and reports onDisconnected with no error. A call that has already ended is left as
     * it is.
     */
    public void disconnect() {
        if (disconnected) {
            return;
        }
        disconnected = true;
        handler.post(new Runnable() {
            @Override
            public void run() {
                Log.i(TAG, "disconnected from " + to);
                listener.onDisconnected(Call.this, null);
            }
        });
    }

    /** Call quality warnings; the simulated call raises none. */
    public enum CallQualityWarning {
    }

    public interface Listener {
        void onRinging(Call call);

        void onConnectFailure(Call call, CallException callException);

        void onConnected(Call call);

        void onReconnecting(Call call, CallException callException);

        void onReconnected(Call call);

        void onDisconnected(Call call, CallException callException);

        void onCallQualityWarningsChanged(Call call, Set<CallQualityWarning> currentWarnings,
                                          Set<CallQualityWarning> previousWarnings);
    }
}

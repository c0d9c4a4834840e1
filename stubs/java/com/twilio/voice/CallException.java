// Stand-in for Twilio Voice's Android SDK (com.twilio.voice), which needs its native library and a Twilio account; it only simulates the call.
package com.twilio.voice;

/**
 * An error of a simulated call, with its error code and message.
 */
public class CallException extends Exception {

    private final int errorCode;

    public CallException(int errorCode, String message) {
        super(message);
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}

// Stand-in for Twilio Voice's Android SDK (com.twilio.voice), which needs its native library and a Twilio account; it only simulates the call.
package com.twilio.voice;

import java.util.HashMap;
import java.util.Map;

/**
 * The params of an outgoing call; the "To" param is the number to call.
 */
public class ConnectOptions {

    private final Map<String, String> params;

    private ConnectOptions(Builder builder) {
        this.params = builder.params;
    }

    Map<String, String> getParams() {
        return params;
    }

    public static class Builder {
        private Map<String, String> params = new HashMap<>();

        /** The token is not checked: the simulated call needs no account. */
        public Builder(String accessToken) {
        }

        public Builder params(Map<String, String> params) {
            this.params = params;
            return this;
        }

        public ConnectOptions build() {
            return new ConnectOptions(this);
        }
    }
}

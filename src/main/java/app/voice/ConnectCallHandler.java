/*
 * Second step of an outgoing call. It is the success callback of a token request: it builds
 * ConnectOptions from the response body, places the call through Voice.connect and routes call
 * events to controller.callListener.
 */
package app.voice;

import com.android.volley.Response;

import com.twilio.voice.ConnectOptions;
import com.twilio.voice.Voice;

import java.util.HashMap;

/**
 * Takes the access token from a Response.Listener callback and places the outgoing call to recipient.
 */
public class ConnectCallHandler implements Response.Listener<String> {
    public final CallController controller;
    public final String recipient;

    public ConnectCallHandler(CallController controller, String recipient) {
        this.controller = controller;
        this.recipient = recipient;
    }

    @Override
    public void onResponse(final String accessToken)
    {

        HashMap<String, String> params = new HashMap<>();
        // Sent with the connect request as the "To" parameter, unchanged from the constructor.
        params.put("To", this.recipient);

        ConnectOptions connectOptions = new ConnectOptions.Builder(accessToken)
                .params(params)
                .build();
        // Stored right away, so the controller holds the call before onConnected assigns it again.
        this.controller.call = Voice.connect(controller.context, connectOptions, controller.callListener);
    }
}

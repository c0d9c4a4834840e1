/*
 * Runs a call queue driven by callbacks. callNext asks for a token for the first number,
 * CallController reports each call back, and notifyStatus broadcasts the result, drops the
 * finished number and calls callNext again until the queue is empty. The queue is a static list
 * shared with the alert screen, which fills it before the first callNext. release ends all calling
 * and also runs by itself once the queue runs out.
 */
package app.voice;

import android.content.Context;
import android.content.Intent;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.StringRequest;

import app.alert.DeviceUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Calls the queued numbers one after another for the alert screen and tells it how each call went
 * through the ACTION_CALL_DISCONNECTED and ACTION_CALL_QUEUE_COMPLETED broadcasts.
 */
public class CallStateNotifier implements CallController.Listener {

    /**
     * Numbers still to call, in row order. The first one is the call in progress: it leaves the
     * queue when its call ends.
     */
    public static List<String> pendingNumbers = new ArrayList<String>();

    public Context context;
    public CallController callController;

    public CallStateNotifier(Context context) {
        this.context = context;
        // The controller is given this object as its listener, which is how call results reach
        // this notifier.
        callController = new CallController(context, this);
    }

    /**
     * Reports a call event: 1 called, 2 failed, 3 reconnecting.
     */
    public void setState(int state) {
        notifyStatus(state);
    }

    /**
     * Broadcasts the status of the current call to the alert screen. A call that ended (1 or 2)
     * is no longer the active call, its number leaves the queue and the next number is called; 3
     * keeps the same call. The alert screen also reports here when the network goes (1: the call
     * in progress counts as made) or is missing for the first call (2).
     */
    public void notifyStatus(int status) {
        // The broadcast goes out for every status, 3 included, before the queue is touched, so the
        // screen hears each outcome before the next call starts.
        Intent intent = new Intent("com.solrenex.valrt.ACTION_CALL_DISCONNECTED");
        intent.putExtra("com.solrenex.valrt.EXTRA_CALL_STATUS", status);
        context.getApplicationContext().sendBroadcast(intent);
        if (status != 3) {
            // Clearing the call reference first keeps release from hanging up a call that has
            // already ended.
            callController.call = null;
            // The guard keeps a report that arrives on an empty queue from throwing; callNext then
            // sends the completed broadcast.
            if (!pendingNumbers.isEmpty()) {
                pendingNumbers.remove(0);
            }
            // Example with two numbers: status 1 for the first broadcasts, removes it and calls
            // the second; status 2 for that one removes it too, and callNext finds the queue empty
            // and sends the completed broadcast.
            callNext();
        }
    }

    /**
     * Asks the token service for an access token and calls the first queued number with it; with
     * no network that call fails at once. An empty queue reports that all calls are done.
     */
    public void callNext() {
        if (!pendingNumbers.isEmpty()) {
            if (DeviceUtils.isNetworkAvailable(context)) {
                // The token URL comes from a system property, with the built-in address as the
                // fallback. The first number is read when the request is built, so
                // ConnectCallHandler keeps that number even if the list changes before the token
                // arrives.
                StringRequest tokenRequest = new StringRequest(Request.Method.GET,
                        System.getProperty("valrt.token.url", "https://api.alerts.example/accessToken"),
                        new ConnectCallHandler(callController, pendingNumbers.get(0)),
                        new CallErrorHandler(callController));
                callController.requestQueue.add(tokenRequest);
            } else {
                // With no network, the first number is reported as failed at once. That removes it
                // and calls callNext again, so every remaining number fails in turn, each with its
                // own broadcast, until the queue is empty.
                notifyStatus(2);
            }
        } else {
            // The completed broadcast is sent before release, so clearing the list there finds it
            // already empty.
            context.getApplicationContext().sendBroadcast(new Intent("com.solrenex.valrt.ACTION_CALL_QUEUE_COMPLETED"));
            release();
        }
    }

    /**
     * Empties the queue, drops a token request still waiting, and hangs up the active call.
     */
    public void release() {
        pendingNumbers.clear();
        // The filter matches every request, so anything in the controller's queue is cancelled,
        // not only the token requests made here.
        callController.requestQueue.cancelAll(new RequestQueue.RequestFilter() {
            @Override
            public boolean apply(Request<?> request) {
                return true;
            }
        });
        // call is null between calls, so only a call still in progress is hung up.
        if (callController.call != null) {
            callController.call.disconnect();
        }
    }
}

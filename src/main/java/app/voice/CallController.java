/*
 * Holds the shared state of one voice call: context, audio device router, current call, listener
 * and a Volley request queue. The constructor builds the queue, starts AudioSwitch with a
 * device-change callback that does nothing, then routes audio to the speakerphone when one is
 * listed. The other classes in this package read and write these public fields directly.
 * ConnectCallHandler stores the placed call, and CallEventListener activates or deactivates the
 * device selector and casts the listener to CallStateNotifier.
 */
package app.voice;

import android.content.Context;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

import com.twilio.audioswitch.AudioDevice;
import com.twilio.audioswitch.AudioSwitch;
import com.twilio.voice.Call;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

import java.util.List;

public class CallController {

    public Context context;

    public AudioSwitch deviceSelector;
    public Call call;
    public Listener listener;
    public RequestQueue requestQueue;

    public CallController(Context ctx, Listener listener)
    {
        this.context = ctx;
        this.listener = listener;
        requestQueue = Volley.newRequestQueue(ctx);
        this.deviceSelector = new AudioSwitch(ctx.getApplicationContext());
        deviceSelector.start(new Function2<List<? extends AudioDevice>, AudioDevice, Unit>() {
            @Override
            public Unit invoke(List<? extends AudioDevice> audioDevices, AudioDevice audioDevice) {
                // Device changes are ignored.
                return null;
            }
        });
        // Route audio to the speakerphone
        List<AudioDevice> devices = deviceSelector.getAvailableAudioDevices();
        // Each speakerphone found is selected in turn, so if several are listed the last one stays
        // selected; with none, routing is left unchanged.
        for (AudioDevice dev: devices)
        {
            if (dev instanceof AudioDevice.Speakerphone)
            {
                deviceSelector.selectDevice(dev);
            }
        }
    }


    /**
     * Empty by itself, but callers cast it to CallStateNotifier, so the listener passed in must be
     * one or a ClassCastException follows.
     */
    public interface Listener
    {

    }

    /**
     * Field initializers run before the constructor body, so this listener only receives a
     * reference to a controller whose fields are still null.
     */
    public Call.Listener callListener = new CallEventListener(this);


}

package app.voice;

import android.content.Context;

import b.b.k.r;

import c.a.b.o;

import com.twilio.audioswitch.selection.AudioDevice;
import com.twilio.audioswitch.selection.AudioDeviceSelector;
import com.twilio.voice.Call;

import f.c_2;
import f.d.a.b_2;

import java.util.List;

public class CallController {

    public Context context;

    public AudioDeviceSelector deviceSelector;
    public Call call;
    public Listener listener;
    public o preferences;

    public CallController(Context ctx, Listener listener)
    {
        this.context = ctx;
        this.listener = listener;
        preferences = r.z0(ctx);
        this.deviceSelector = new AudioDeviceSelector(ctx.getApplicationContext());
        // The selector is started before the device list is read below, and its change callback
        // does nothing, so audio routing is chosen only once, here.
        deviceSelector.start(new b_2<List<? extends AudioDevice>, AudioDevice, c_2>() {
            @Override
            public c_2 a(List<? extends AudioDevice> audioDevices, AudioDevice audioDevice) {
                // Device changes are ignored.
                return null;
            }
        });
        // Route audio to the speakerphone
        List<AudioDevice> devices = deviceSelector.getAvailableAudioDevices();
        // Every speakerphone in the list is selected in turn, so the last one wins. If there is
        // none, no device is selected here.
        for (AudioDevice dev: devices)
        {
            if (dev instanceof AudioDevice.Speakerphone)
            {
                deviceSelector.selectDevice(dev);
            }
        }
    }


    /**
     * This interface has no methods. The call handlers cast it to CallStateNotifier, so any other
     * implementation throws ClassCastException on its first call event.
     */
    public interface Listener
    {

    }

    public Call.Listener callListener = new CallEventListener(this);


}

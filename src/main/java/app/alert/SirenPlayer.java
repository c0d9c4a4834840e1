/*
 * Plays a looping alarm sound and pauses it during phone calls. The constructor asks a running
 * music player to pause, picks the sound, and registers a call-state listener at once; play builds
 * a new MediaPlayer and records this object in AlarmController.player; stop unregisters the
 * listener and releases the player. While registered, a ringing or answered call pauses the siren
 * and the return to idle restarts it.
 */
package app.alert;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import com.solrenex.valrt.R;
import com.solrenex.valrt.activities.AlarmController;

import java.io.IOException;

public class SirenPlayer {

	public Context context;

	public MediaPlayer mediaPlayer;

	public AudioManager audioManager;

	public Uri uri;

	public TelephonyManager telephonyManager;

	public PhoneStateListener phoneStateListener;

	public SirenPlayer(Context context, boolean useBundledSiren) {
		super();
		this.context = context;
		audioManager = (AudioManager) context
				.getSystemService(Context.AUDIO_SERVICE);
		// The "pause" command broadcast asks music players listening for it to stop so they do not
		// play over the siren.
		if (audioManager.isMusicActive()) {
			Intent i = new Intent("com.android.music.musicservicecommand");
			i.putExtra("command", "pause");
			this.context.sendBroadcast(i);
		}
		// useBundledSiren picks the bundled siren; otherwise the tone from DeviceUtils is used.
		if (useBundledSiren) {
			// An android.resource URI built from the package name and resource ID lets
			// setDataSource(context, uri) read the raw file.
			uri = Uri.parse("android.resource://" + context.getPackageName()
					+ "/" + R.raw.siren);
		} else {
			uri = DeviceUtils.getAlertToneUri(context);

		}

		telephonyManager = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);

		phoneStateListener = new PhoneStateListener() {
			@Override
			public void onCallStateChanged(int state, String incomingNumber) {
				switch (state) {
				case TelephonyManager.CALL_STATE_IDLE:
					// Resume the siren once the call is over
					try {
						// The null check covers call-state callbacks that arrive before play has
						// created a player.
						if (mediaPlayer != null)
							mediaPlayer.start();
					} catch (Exception e) {

					}
					break;

				case TelephonyManager.CALL_STATE_OFFHOOK:
					pause();
					break;

				case TelephonyManager.CALL_STATE_RINGING:
					pause();
					break;

				default:
					break;
				}
			}
		};
		telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
	}

	public void play() {
		try {
			mediaPlayer = new MediaPlayer();
			AlarmController.player = this;
			mediaPlayer.setDataSource(context, uri);
			// The music stream is set to the current ring volume, so the siren is as loud as the
			// ringer; flags 0 shows no volume UI.
			audioManager.setStreamVolume(AudioManager.STREAM_MUSIC,
					audioManager.getStreamVolume(AudioManager.STREAM_RING), 0);
			mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			mediaPlayer.setLooping(true);

			try {
				// prepare is synchronous and blocks the calling thread until the source is ready.
				mediaPlayer.prepare();
				mediaPlayer.start();

			} catch (IllegalStateException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		} catch (Exception e) {

		}
	}

	public void stop() {
		// Unregistering first keeps a later idle call state from restarting the released player.
		telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
		try {
			if (mediaPlayer != null) {
				mediaPlayer.stop();
				mediaPlayer.release();
			}

		} catch (Exception e) {

		}
	}

	public void pause() {
		try {
			// Only a playing player is paused.
			if (mediaPlayer != null && mediaPlayer.isPlaying()) 
				mediaPlayer.pause();
		} catch (IllegalStateException es) {

		} 
	}

}

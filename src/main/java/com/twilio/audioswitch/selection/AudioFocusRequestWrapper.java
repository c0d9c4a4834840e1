/*
 * Builds an AudioFocusRequest for voice communication that asks for transient focus for speech
 * audio.
 */
package com.twilio.audioswitch.selection;

import android.annotation.SuppressLint;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;

public final class AudioFocusRequestWrapper {

  /**
   * Builds an {@link AudioFocusRequest} using {@link AudioAttributes#CONTENT_TYPE_SPEECH} and
   * {@link AudioAttributes#USAGE_VOICE_COMMUNICATION}.
   */
  @SuppressLint("NewApi")
  public final AudioFocusRequest buildRequest() {
    final AudioAttributes attributes = new AudioAttributes.Builder()
        .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
        .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
        .build();
    // Transient gain asks other audio to yield only while the request is held. Accepting delayed
    // gain requires a focus listener, or build() throws, so an empty lambda is supplied and focus
    // changes are ignored.
    return new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
        .setAudioAttributes(attributes)
        .setAcceptsDelayedFocusGain(true)
        .setOnAudioFocusChangeListener(focusChange -> { })
        .build();
  }
}

/*
 * Holds the last siren in a static field. stop() silences it and clears the field, so a second
 * call does nothing.
 */
package com.solrenex.valrt.activities;

import app.alert.SirenPlayer;

/**
 * Keeps the siren that played last, so a screen on top of the one that started it can silence it.
 */
public class AlarmController {

    /** Set by SirenPlayer.play(). */
    public static SirenPlayer player;

    /**
     * Stops and releases the siren that is playing, if any.
     */
    public static void stop() {
        if (player != null) {
            player.stop();
            player = null;
        }
    }
}

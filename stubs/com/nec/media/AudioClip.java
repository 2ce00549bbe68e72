/*
 * Stand-in for the handset vendor's audio clip: a MIDI resource played with an MMAPI Player.
 */
package com.nec.media;

import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public class AudioClip {
    private Player player;

    AudioClip(String path) {
        try {
            InputStream in = AudioClip.class.getResourceAsStream(path);
            player = Manager.createPlayer(in, "audio/midi");
            player.realize();
        } catch (Exception e) {
            player = null;
        }
    }

    public void play() {
        try {
            if (player != null) {
                player.stop();
                player.setMediaTime(0);
                player.start();
            }
        } catch (Exception e) {
        }
    }
}

/*
 * Stand-in for the handset vendor's media API, which no registry serves.
 * It plays through the MIDP media API (MMAPI) that the emulator provides.
 */
package com.nec.media;

public class Media {
    public static AudioClip getAudioClip(String path) {
        return new AudioClip(path);
    }
}

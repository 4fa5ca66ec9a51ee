/*
 * Stand-in for the Nokia UI API's Sound, the phone's tone player (a device, which no registry
 * serves and which is not rebuilt here): it keeps the tone data and whether it plays, and makes
 * no sound.
 */
package com.nokia.mid.sound;

public class Sound {

    public static final int FORMAT_TONE = 1;

    byte[] data;
    int type;
    int loop;
    boolean playing;

    public Sound(byte[] data, int type) {
        init(data, type);
    }

    /**
     * Accepts any type; the Nokia class rejects unsupported formats with IllegalArgumentException.
     */
    public void init(byte[] data, int type) {
        this.data = data;
        this.type = type;
        playing = false;
    }

    public void play(int loop) {
        this.loop = loop;
        playing = true;
    }

    public void stop() {
        playing = false;
    }
}

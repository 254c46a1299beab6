/*
 * Stand-in for the Nokia UI API's Sound, which no registry serves. The phone's tone player is a
 * device: this one keeps the tune and whether it is playing, and makes no sound.
 */
package com.nokia.mid.sound;

public class Sound {
    private byte[] tune;
    private boolean playing;

    public Sound(int freq, long duration) {
    }

    public void init(byte[] data, int type) {
        tune = data;
    }

    public void play(int loop) {
        playing = true;
    }

    public void stop() {
        playing = false;
    }
}

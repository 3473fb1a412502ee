// Stand-in for the Nokia UI API's Sound, which no registry serves. A device: it plays nothing
// and only keeps its state (0 playing, 1 stopped).
package com.nokia.mid.sound;

public class Sound {

    private int state = 1;

    public Sound(byte[] data, int type) {
    }

    public int getState() {
        return state;
    }

    public void play(int loop) {
        state = 0;
    }

    public void stop() {
        state = 1;
    }
}

/*
 * Pairs a participant's ssrc with a muted state; both fields are public and may change after
 * construction.
 */
package com.belrazo.audio;

/**
 * The audio state of one participant, built by the native audio engine.
 */
public class AudioRoster {
    public long ssrc;
    public boolean isMuted;

    public AudioRoster(long ssrc, boolean isMuted) {
        this.ssrc = ssrc;
        this.isMuted = isMuted;
    }

    @Override
    public String toString() {
        return "<<ssrc = " + ssrc + ", isMuted = " + isMuted + ">>";
    }
}

/*
 * Holds the settings of one audio join; toString prints both fields.
 */
package com.belrazo.audio;

import com.belrazo.mxtp.TPConfig;

/**
 * Settings of an audio join, handed to the native join call.
 */
public class AudioConfig {
    public TPConfig tpConfig;
    /**
     * Join with the microphone muted.
     */
    public boolean bJoinMuted;

    public AudioConfig() {
        // Every new config starts with its own TPConfig, so tpConfig is not null until reassigned.
        tpConfig = new TPConfig();
    }

    @Override
    public String toString() {
        return "AudioConfig={" + tpConfig + " bJoinMuted:" + bJoinMuted + "}";
    }
}

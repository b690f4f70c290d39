/*
 * Maps native integer error codes to named constants, looked up by a linear scan over all the
 * constants.
 */
package com.belrazo.audio;

public enum AudioErrorCode {
    INVALID_PARAM(-1),

    NO_ERROR(0),
    TIMEOUT_JOINSERVER(1),
    INVALID_STATE(2),
    NETWORK_PROXY_FAILED(9),
    NETWORK_PROXY_PASSWD(13),
    MODULE_DENIED(30),
    AUDIO_DEVICE_RECORDING(31),
    AUDIO_DEVICE_PLAYBACK(32),
    AUDIO_CREATE_WEBRTC(33),
    INTERNAL_SERVER(500),
    ;

    private int mValue;

    private AudioErrorCode(int value) {
        this.mValue = value;
    }

    public int getValue() {
        return mValue;
    }

    /**
     * Unknown codes fall back to NO_ERROR. For example, valueOf(7) returns NO_ERROR, the same as
     * valueOf(0).
     */
    public static AudioErrorCode valueOf(int value) {
        for (AudioErrorCode state : values()) {
            if (state.getValue() == value)
                return state;
        }
        return NO_ERROR;
    }
}

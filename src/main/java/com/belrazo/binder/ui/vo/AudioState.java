/*
 * Plain enum of three states, with no fields or behaviour.
 */
package com.belrazo.binder.ui.vo;

/**
 * Playback state of a voice message or voice comment.
 */
public enum AudioState {
    NORMAL,
    DOWNLOAD,
    PLAYING
}

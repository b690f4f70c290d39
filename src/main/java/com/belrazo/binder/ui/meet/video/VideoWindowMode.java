/*
 * Two layouts for the meet video, set through MainScreenView.setVideoWindowMode; normal is the
 * default.
 */
package com.belrazo.binder.ui.meet.video;

/**
 * How the meet video is laid out in its frame: the full video panel, or the small presenter
 * window shown over shared content.
 */
public enum VideoWindowMode {
    kAVVideoWindowModeNormal,
    kAVVideoWindowModePresenting
}

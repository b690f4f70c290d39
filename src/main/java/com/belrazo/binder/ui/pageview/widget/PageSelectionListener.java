package com.belrazo.binder.ui.pageview.widget;

/**
 * Notified on each tick of a clip recording with the elapsed seconds.
 */
public interface PageSelectionListener {
    void onRecordTick(int seconds);
}

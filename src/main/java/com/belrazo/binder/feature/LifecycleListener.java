/*
 * Start and stop callbacks; AppSession.getLifecycleListener returns the stored listener.
 */
package com.belrazo.binder.feature;

/**
 * Lifecycle callbacks.
 */
public interface LifecycleListener {
    void onStart();

    void onStop();
}

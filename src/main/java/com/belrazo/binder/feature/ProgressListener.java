package com.belrazo.binder.feature;

/**
 * Progress listener callback.
 */
public interface ProgressListener {
    /**
     * Has a single abstract method, so a lambda can implement it.
     */
    public void onProgress(int progress, int max);
}

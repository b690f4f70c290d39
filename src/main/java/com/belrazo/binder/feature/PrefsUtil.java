package com.belrazo.binder.feature;

/**
 * Page view with additional timed callbacks.
 */
public abstract class PrefsUtil implements PageView {
    /**
     * @param milli time in milliseconds
     */
    public abstract void onTime(long milli);

    /**
     * @param name   name
     * @param millis time in milliseconds
     */
    public abstract void onNamedTime(String name, long millis);
}

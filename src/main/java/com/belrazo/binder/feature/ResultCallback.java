/*
 * Result callback with a code-plus-extra form and a plain string form.
 */
package com.belrazo.binder.feature;

/**
 * Result callback.
 */
public interface ResultCallback {
    public void onResult(int code, String extra);
    public void onResult(String data);
}

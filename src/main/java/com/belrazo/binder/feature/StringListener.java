package com.belrazo.binder.feature;

/**
 * String listener callback.
 */
public interface StringListener {
    /**
     * Has a single abstract method, so a lambda can implement it.
     */
    public void onValue(String extra);
}

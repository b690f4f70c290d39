/*
 * Declares the two calls that turn push delivery for this device on and off.
 */
package com.belrazo.binder.ui.push;

/**
 * Registers the device for push notifications once the user is online, and unregisters it on
 * logout.
 */
public interface PushNotificationProvider {
    void register();

    void unregister();
}

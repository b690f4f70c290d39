/*
 * Creates the IsdkClient on the first getInstance call and returns that same client afterwards.
 */
package com.belrazo.binder.model;

import com.belrazo.isdk.IsdkClient;

/**
 * Hands out the one client of the app. Every model class and entity reaches the server through
 * it.
 */
public class ClientProvider {
    private static IsdkClient instance;

    private ClientProvider() {
    }

    /**
     * Synchronized, so two first callers cannot create two clients.
     */
    public static synchronized IsdkClient getInstance() {
        if (instance == null) {
            instance = new IsdkClient();
        }
        return instance;
    }
}

/*
 * Keeps one process-wide, lazily created map of session values keyed by string. getInstance is
 * synchronized so only one instance is ever made, and clear empties the map.
 */
package com.belrazo.binder.ui.session;

import java.util.concurrent.ConcurrentHashMap;

/**
 * Values kept for the signed-in user's session only (by key); clear forgets them all on logout.
 */
public class UserSessionCache {

    private static UserSessionCache instance;

    private final ConcurrentHashMap<String, Object> values = new ConcurrentHashMap<>();

    public static synchronized UserSessionCache getInstance() {
        if (instance == null) {
            instance = new UserSessionCache();
        }
        return instance;
    }

    /**
     * Package-private, so code outside this package can reach the cache only through getInstance.
     */
    UserSessionCache() {
    }

    public void clear() {
        values.clear();
    }
}

/*
 * Keeps one listener and hands each d() message to it at the debug level. Setting a new listener
 * replaces the old one, and setting null stops the forwarding.
 */
package com.belrazo.mxtracer;

/**
 * Log lines of a native engine that belong in the server log of the meet. They reach the server
 * through the listener; without one they are dropped.
 */
public class MXServerLogTracer {
    /**
     * The level d() lines are handed on with (500 = debug, as in the session log).
     */
    private static final int LEVEL_DEBUG = 500;

    private OnServerLogListener listener;

    public synchronized void setOnServerLogListener(OnServerLogListener listener) {
        this.listener = listener;
    }

    public void d(String msg) {
        OnServerLogListener l;
        // The listener is read under the lock but called outside it, so a slow listener never
        // blocks setOnServerLogListener.
        synchronized (this) {
            l = listener;
        }
        if (l != null) {
            l.onOutputServerLog(LEVEL_DEBUG, msg);
        }
    }
}

/*
 * Compares the calling thread's Looper with the main Looper; a thread with no Looper gets null
 * from myLooper and never counts as main.
 */
package com.belrazo.meetsdk.session;

import android.os.Looper;

/**
 * The session API must be called on the main thread.
 */
public class ThreadChecker {

    public static boolean isMainThread() {
        return Looper.myLooper() == Looper.getMainLooper();
    }

    /**
     * Throws IllegalStateException when called off the main thread.
     */
    public static void assertMainThread() {
        if (!isMainThread()) {
            // The message names the offending thread.
            throw new IllegalStateException("Must be called on the main thread, not on " + Thread.currentThread().getName());
        }
    }
}

/*
 * Increments a per-event-id counter under the class lock, since every caller shares one static
 * SparseIntArray.
 */
package com.belrazo.binder.ui.agent;

import android.util.SparseIntArray;

/**
 * Counts the app's tracked user actions by event id (e.g. a file added from a meet). The counts
 * stay in the process; nothing is sent anywhere.
 */
public final class Analytics {

    private static final SparseIntArray counts = new SparseIntArray();

    private Analytics() {
    }

    public static synchronized void trackEvent(int eventId) {
        // get returns 0 for an unseen id, so the first event stores 1.
        counts.put(eventId, counts.get(eventId) + 1);
    }
}

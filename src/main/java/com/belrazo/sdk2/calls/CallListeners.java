/*
 * Defines a callback interface that reports batches of calls being added or removed, each
 * delivered as a list.
 */
package com.belrazo.sdk2.calls;

import com.belrazo.sdk2.meet.model.Call;

import java.util.List;

public interface CallListeners {

    interface CallListener {

        /**
         * Call add callback.
         */
        void onCallsAdded(List<Call> calls);

        /**
         * Call remove callback.
         */
        void onCallsRemoved(List<Call> calls);
    }
}

/*
 * Declares how a Board yields the name, timestamp, detail text and meet name shown for it.
 */
package com.belrazo.binder.ui.timeline;

import com.belrazo.binder.model.entity.Board;

public interface TimelineBinderFormatter {
    String getBinderName(Board binder);

    long getBinderTimestamp(Board binder);

    String getBinderDetail(Board binder);

    String getMeetBinderName(Board binder);
}

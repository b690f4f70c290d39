/*
 * Extends Board2 with two long-valued getters that read the thumbnail time and the update time
 * from the base class's property store.
 */
package com.belrazo.binder.model.entity;

import java.util.concurrent.atomic.AtomicReference;

public class ThumbnailItem extends Board2 {
    private static final String KEY_THUMBNAIL_TIME = "thumbnail";

    private AtomicReference<String> cachedPath =
            new AtomicReference<String>();

    public long getThumbnailTime() {
        return super.getLong(KEY_THUMBNAIL_TIME);
    }

    public long getUpdatedTime() {
        return super.getLong("updated_time");
    }
}

/*
 * Builds a string from the page's ids, its thumbnail and background sequences and its rotation,
 * and wraps it in an ObjectKey. A change to any of these produces a new cache entry.
 */
package com.belrazo.binder.ui.app;

import com.belrazo.binder.model.entity.Page;
import com.bumptech.glide.load.Key;
import com.bumptech.glide.signature.ObjectKey;

/**
 * The Glide cache signature of a page image: it changes when the page's thumbnail, background or
 * rotation changes, so a cached image of an older version is not shown.
 */
public final class PageKeyGenerator {

    private PageKeyGenerator() {
    }

    public static Key createKey(Page page) {
        // All null pages share one fixed key.
        if (page == null) {
            return new ObjectKey("page:null");
        }
        return new ObjectKey(keyString(page));
    }

    static String keyString(Page page) {
        // For example, objectId "p1", itemId "i1", sequences 3 and 0 and rotation 90 give
        // "page:p1/i1/t3/b0/r90".
        return "page:" + page.getObjectId() + "/" + page.getItemId()
                + "/t" + page.getThumbnailSequence()
                + "/b" + page.getBackgroundSequence()
                + "/r" + page.getRotate();
    }
}

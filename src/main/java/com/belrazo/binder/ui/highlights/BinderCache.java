/*
 * Looks up boards by id, with a cache that can be cleared.
 */
package com.belrazo.binder.ui.highlights;

import com.belrazo.binder.model.entity.Board;

public interface BinderCache {

    Board findBinder(String id);

    void clearCache();
}

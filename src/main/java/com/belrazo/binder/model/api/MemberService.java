/*
 * Declares member-feed operations: fetching Feed items and removing one item through an
 * AsyncCallback, plus registering a MemberListener on an entity to hear about items being loaded,
 * updated or removed.
 */
package com.belrazo.binder.model.api;

import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.entity.Feed;

import java.util.List;

public interface MemberService extends Callbacks {

    <T extends EntityBase> void addListener(T entity, MemberListener listener);
    void cleanup();
    void fetchItems(final AsyncCallback<List<Feed>> callback);
    void removeItem(final Feed item, final AsyncCallback<Void> callback);

    interface MemberListener {
        void onItemsLoaded(List<Feed> items);
        void onItemsUpdated(List<Feed> items);
        void onItemsRemoved(List<Feed> items);
    }
}

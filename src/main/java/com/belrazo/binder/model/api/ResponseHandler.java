/*
 * Base for a list of mention feeds tied to one entity. addListener has to come first; until then
 * fetchItems returns without sending anything or calling back. Each fetchItems call replaces the
 * single tracked request id. removeItem and cleanup trim the two caches that subclasses fill from
 * answers and pushes.
 */
package com.belrazo.binder.model.api;

import com.belrazo.binder.model.ClientProvider;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.entity.Feed;
import com.belrazo.isdk.IsdkClient;
import com.belrazo.isdk.protocol.ApiRequest;
import com.belrazo.isdk.protocol.ApiResponse;
import com.belrazo.util.Log;

import org.apache.commons.lang3.StringUtils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * The feeds that mention the current user, for the entity given to addListener. The list is read
 * with one RETRIEVE_LIST request whose listener stays registered, so later pushes for the same
 * request id reach handleFeedsEvent. Subclasses turn the answers into Feed objects, keeping them in
 * feedsById, and report pushed changes to callback.
 */
public abstract class ResponseHandler implements MemberService {
    private static final String TAG = ResponseHandler.class.getSimpleName();

    /**
     * One client obtained from ClientProvider.getInstance() carries both the request and the
     * listener registrations keyed by request id.
     */
    protected IsdkClient propertyStore = ClientProvider.getInstance();
    /**
     * Filled by subclasses. removeItem matches entries by object identity, not by key.
     */
    protected Map<String, Feed> feedsById = new HashMap<>();
    /**
     * Its values are feed item ids; removeItem deletes one value equal to the removed feed's item
     * id.
     */
    protected Map<String, String> feedIdsByName = new HashMap<>();

    protected EntityBase binder;
    protected MemberListener callback;

    /**
     * Null whenever no request is tracked; cancelPendingRequest relies on this to know whether
     * there is a listener to unregister.
     */
    private String pendingRequestId;

    @Override
    public <T extends EntityBase> void addListener(T entity, MemberListener listener) {
        // Only stores the entity and listener; nothing is fetched until fetchItems, and a later
        // call replaces both.
        this.binder = entity;
        this.callback = listener;
    }

    @Override
    public void fetchItems(final AsyncCallback<List<Feed>> callback) {
        // Like the favorites list, nothing is sent and the callback is not called without an
        // entity.
        if (binder == null) {
            Log.w(TAG, "fetchItems(), no entity!");
            return;
        }
        // Only one request is tracked; the listener of an earlier one is dropped.
        cancelPendingRequest();

        ApiRequest req = new ApiRequest("RETRIEVE_LIST");
        pendingRequestId = UUID.randomUUID().toString();
        // The listener is registered under the new id before the request goes out, so both the
        // first answer (onResponse) and later pushes (onUpdate) find it by that id.
        propertyStore.registerListener(pendingRequestId, new IsdkClient.ResponseListener() {
            @Override
            public void onResponse(ApiResponse response, String requestId) {
                handleFeedsResponse(response, callback);
            }

            @Override
            public void onUpdate(ApiResponse response, String requestId) {
                handleFeedsEvent(response);
            }
        });
        req.setRequestId(pendingRequestId);
        req.setObjectId(binder.getObjectId());
        // Subscribing keeps the registration alive for pushes after the first answer; those pushes
        // go to handleFeedsEvent, not to the callback.
        req.setSubscribe(true);
        req.addParam("property", "mentionmes");
        Log.i(TAG, "fetchItems(), req={}", req);
        propertyStore.sendRequest(req);
    }

    protected abstract void handleFeedsResponse(ApiResponse response, AsyncCallback<List<Feed>> callback);

    protected abstract void handleFeedsEvent(ApiResponse response);

    /**
     * Takes the feed off this list only; the feed itself stays in its binder.
     */
    @Override
    public void removeItem(Feed item, AsyncCallback<Void> callback) {
        if (item != null) {
            // Walks entries with an explicit iterator so matches can be removed during the loop;
            // every entry holding this exact instance goes, while an equal but distinct Feed
            // stays.
            Iterator<Map.Entry<String, Feed>> it = feedsById.entrySet().iterator();
            while (it.hasNext()) {
                if (it.next().getValue() == item) {
                    it.remove();
                }
            }
            feedIdsByName.values().remove(item.getItemId());
        }
        // Completes at once with null and sends no request, whether or not the item was found.
        if (callback != null) {
            callback.onCompleted(null);
        }
    }

    /**
     * Empties the caches and drops the listener, so replies to the old request are ignored.
     */
    @Override
    public void cleanup() {
        feedsById.clear();
        feedIdsByName.clear();
        cancelPendingRequest();
    }

    private void cancelPendingRequest() {
        // isEmpty also covers null, so calling this twice, or before any fetch, does nothing.
        if (!StringUtils.isEmpty(pendingRequestId)) {
            propertyStore.unregisterListener(pendingRequestId);
            pendingRequestId = null;
        }
    }
}

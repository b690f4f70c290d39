/*
 * Keeps a cache of favorite feeds, built from a server response and then kept current by
 * subscription events. Each favorite entry names a binder id, and its feed id is read from that
 * binder's "last_feed" property, or empty when the property is absent. The two are joined into the
 * key of feedsById, while feedIdsByName records binder id to feed id so that a later delete can
 * rebuild the key. handleFeedsResponse fills the cache and hands the full list to the callback
 * once, and handleFeedsEvent adds, reports or removes cached feeds and notifies callback with the
 * changed batches.
 */
package com.belrazo.binder.model.api;

import com.belrazo.binder.model.entity.Feed;
import com.belrazo.isdk.protocol.ApiResponse;
import com.belrazo.isdk.protocol.ApiResponse.ResponseCode;
import com.belrazo.isdk.protocol.JsonWrapper;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.List;

public class FavoriteFeeds extends AbstractFavoriteFeedsRepository {

    private static final String TAG = AbstractFavoriteFeedsRepository.class.getSimpleName();

    /**
     * Builds the feed list from the "favorites" entries of the initial response.
     */
    @Override
    protected void handleFeedsResponse(ApiResponse res, AsyncCallback<List<Feed>> callback) {
        // A null response returns without calling the callback, so the caller receives neither a
        // result nor an error.
        if (res == null) {
            Log.w(TAG, "no response");
            return;
        }

        ResponseCode code = res.getCode();
        if (code == ResponseCode.SUCCESS) {
            List<Feed> result = new ArrayList<>();

            JsonWrapper data = res.getData();
            if (data != null) {
                List<JsonWrapper> dataFavorites = data.getList("favorites");
                if (dataFavorites != null && !dataFavorites.isEmpty()) {
                    for (JsonWrapper c_ : dataFavorites) {
                        String innerBinderId = c_.getString("id");
                        // The key is a plain concatenation: binder "b1" with last_feed "f9" gives
                        // "b1f9", and with no last_feed it gives "b1".
                        String id = client.getStringProperty(innerBinderId, "", "last_feed");

                        // Reusing the cached Feed keeps one instance per key, so listeners and the
                        // returned list see the same objects; an entry repeated in the response is
                        // added to the result twice.
                        Feed feed = feedsById.get(innerBinderId + id);
                        if (feed == null) {
                            feed = new Feed();
                            feed.setObjectId(innerBinderId);
                            feed.setItemId(id);
                            feedsById.put(innerBinderId + id, feed);
                            feedIdsByName.put(innerBinderId, id);
                        }

                        result.add(feed);
                    }
                }
            }

            // An absent or empty favorites list still completes, with an empty list.
            if (callback != null) {
                callback.onCompleted(result);
            }

        } else {
            if (callback != null) {
                callback.onError(res.getErrorCode(), res.getErrorMessage());
            }
        }
    }

    /**
     * Applies ADD / UPDATE / DELETE operations from a subscription update and notifies the listener.
     */
    @Override
    protected void handleFeedsEvent(ApiResponse res) {
        if (res == null) {
            Log.w(TAG, "no response");
            return;
        }

        ResponseCode code = res.getCode();
        if (code == ResponseCode.SUCCESS) {
            JsonWrapper data = res.getData();

            List<Feed> addedArray = null;
            List<Feed> updatedArray = null;
            List<Feed> deletedArray = null;

            if (data != null) {
                List<JsonWrapper> feeds = data.getList("favorites");
                if (feeds != null && !feeds.isEmpty()) {
                    for (JsonWrapper item : feeds) {
                        String innerBinderId = item.getString("id");
                        String id = client.getStringProperty(innerBinderId, "", "last_feed");
                        // Items whose operation is not ADD, UPDATE or DELETE fall through every
                        // branch and are skipped.
                        String operation = item.getString("operation");
                        if ("ADD".equals(operation)) {
                            Feed feed = feedsById.get(innerBinderId + id);
                            if (feed == null) {
                                feed = new Feed();
                                feed.setObjectId(innerBinderId);
                                feed.setItemId(id);
                                feedsById.put(innerBinderId + id, feed);
                                feedIdsByName.put(innerBinderId, id);
                            }
                            if (addedArray == null) {
                                addedArray = new ArrayList<>();
                            }
                            addedArray.add(feed);
                        } else if ("UPDATE".equals(operation)) {
                            // UPDATE only reports feeds already in the cache; an update for an
                            // unknown key is dropped rather than creating a feed.
                            Feed feed = feedsById.get(innerBinderId + id);
                            if (feed != null) {
                                if (updatedArray == null) {
                                    updatedArray = new ArrayList<>();
                                }
                                updatedArray.add(feed);
                            }
                        } else if ("DELETE".equals(operation)) {
                            // The feed id comes from feedIdsByName rather than from the last_feed
                            // lookup above, so the rebuilt key matches the one used when the feed
                            // was cached even if last_feed now returns a different value.
                            String feedId = feedIdsByName.remove(innerBinderId);
                            if (feedId != null) {
                                // feeds are keyed by binder id + feed id
                                Feed feed = feedsById.remove(innerBinderId + feedId);
                                if (feed != null) {
                                    if (deletedArray == null) {
                                        deletedArray = new ArrayList<>();
                                    }
                                    deletedArray.add(feed);
                                }
                            }
                        }
                    }
                }
            }

            // Batches are sent in added, updated, deleted order and only when non-empty; a
            // non-success event is ignored without any notice.
            if (callback != null) {
                if (addedArray != null && !addedArray.isEmpty()) {
                    callback.onFeedsAdded(addedArray);
                }

                if (updatedArray != null && !updatedArray.isEmpty()) {
                    callback.onFeedsUpdated(updatedArray);
                }

                if (deletedArray != null && !deletedArray.isEmpty()) {
                    callback.onFeedsDeleted(deletedArray);
                }
            }
        }
    }
}

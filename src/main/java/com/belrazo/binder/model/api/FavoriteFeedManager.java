/*
 * Turns favorite-feed responses and pushed change events into Feed objects, using the inherited
 * feedsById cache so that each favorite id maps to one Feed instance across calls.
 * handleFeedsResponse builds the full favorites list and passes it to the request's callback.
 * handleFeedsEvent sorts each pushed change into added, updated or deleted lists and reports them
 * to the inherited listener. A new Feed takes its object id from the inherited entity and its item
 * id from the favorite's id.
 */
package com.belrazo.binder.model.api;

import com.belrazo.binder.model.entity.Feed;
import com.belrazo.isdk.protocol.ApiResponse;
import com.belrazo.isdk.protocol.JsonWrapper;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.List;

public class FavoriteFeedManager extends AbstractFavoriteFeedsRepository {

    private static final String TAG = FavoriteFeedManager.class.getSimpleName();

    @Override
    protected void handleFeedsResponse(ApiResponse response, AsyncCallback<List<Feed>> callback) {
        if (response == null) {
            Log.w(TAG, "no response");
            return;
        }

        ApiResponse.ResponseCode code = response.getCode();
        if (code == ApiResponse.ResponseCode.SUCCESS) {
            List<Feed> feeds = new ArrayList<>();
            JsonWrapper data = response.getData();
            if (data != null) {
                List<JsonWrapper> dataFavorites = data.getList("favorites");
                if (dataFavorites != null && !dataFavorites.isEmpty()) {
                    for (JsonWrapper favorite : dataFavorites) {
                        // parse feed
                        String id = favorite.getString("id");

                        // Reusing the cached Feed keeps the instance that earlier results and
                        // events handed out. A repeated id in one response puts the same object in
                        // the list twice.
                        Feed feed = feedsById.get(id);
                        if (feed == null) {
                            feed = new Feed();

                            feed.setObjectId(entity.getObjectId());
                            feed.setItemId(id);

                            feedsById.put(id, feed);
                        }

                        feeds.add(feed);
                    }
                }
            }

            if (callback != null) {
                callback.onCompleted(feeds);
            }

        } else if (callback != null) {
            callback.onError(response.getErrorCode(), response.getErrorMessage());
        }
    }

    @Override
    protected void handleFeedsEvent(ApiResponse response) {
        if (response == null) {
            Log.w(TAG, "no response");
            return;
        }

        final ApiResponse.ResponseCode code = response.getCode();
        if (code != ApiResponse.ResponseCode.SUCCESS) {
            return;
        }

        JsonWrapper data = response.getData();
        // Each list stays null until a change of its kind appears, so a kind with no changes
        // triggers no callback.
        List<Feed> addedArray = null;
        List<Feed> updatedArray = null;
        List<Feed> deletedArray = null;

        if (data != null) {
            List<JsonWrapper> feeds = data.getList("favorites");
            if (feeds != null && !feeds.isEmpty()) {
                for (JsonWrapper item : feeds) {
                    // parse feed
                    String id = item.getString("id");
                    // Operations other than ADD, UPDATE and DELETE are skipped.
                    String operation = item.getString("operation");

                    if ("ADD".equals(operation)) {
                        Feed feed = feedsById.get(id);
                        if (feed == null) {
                            feed = new Feed();
                            feed.setObjectId(entity.getObjectId());
                            feed.setItemId(id);

                            feedsById.put(id, feed);
                        }

                        if (addedArray == null) {
                            addedArray = new ArrayList<>();
                        }

                        addedArray.add(feed);
                    } else if ("UPDATE".equals(operation)) {
                        // An UPDATE for an id that is not in the cache is ignored; no Feed is
                        // created for it.
                        Feed feed = feedsById.get(id);

                        if (feed != null) {
                            if (updatedArray == null) {
                                updatedArray = new ArrayList<>();
                            }

                            updatedArray.add(feed);
                        }
                    } else if ("DELETE".equals(operation)) {
                        // Removing the entry means a later UPDATE for this id is ignored and a
                        // later ADD builds a new Feed.
                        Feed feed = feedsById.remove(id);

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

        // Callbacks run in the fixed order added, updated, deleted. Example: the events ADD a,
        // DELETE b (never cached), UPDATE a produce onFeedsAdded([a]) and onFeedsUpdated([a]), and
        // no onFeedsDeleted call.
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

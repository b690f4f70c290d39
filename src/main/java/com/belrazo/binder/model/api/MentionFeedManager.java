/*
 * Turns mention-list responses and live updates into Feed objects, using the feedsById and
 * feedIdsByName maps and the propertyStore that this class inherits from ResponseHandler. Each
 * entry of a "mentionmes" list carries a binder id, the feed id is that binder's "last_feed"
 * property, and the feed is cached under the two ids joined. handleFeedsResponse builds the list
 * for a load and hands it to the given callback, while handleFeedsEvent applies ADD, UPDATE and
 * DELETE operations to the same maps and reports them to the inherited callback.
 */
package com.belrazo.binder.model.api;

import com.belrazo.binder.model.entity.Feed;
import com.belrazo.isdk.protocol.ApiResponse;
import com.belrazo.isdk.protocol.JsonWrapper;
import com.belrazo.util.Log;

import org.apache.commons.lang3.StringUtils;

import java.util.ArrayList;
import java.util.List;

public class MentionFeedManager extends ResponseHandler {
    private static final String TAG = MentionFeedManager.class.getSimpleName();

    @Override
    protected void handleFeedsResponse(ApiResponse response, final AsyncCallback<List<Feed>> callback) {
        // A null response is only logged, so the callback is never called in that case.
        if(response == null) {
            Log.w(TAG, "no response");
        } else {
            ApiResponse.ResponseCode code = response.getCode();
            if(code == ApiResponse.ResponseCode.SUCCESS) {

                List<Feed> feeds = new ArrayList<>();
                JsonWrapper data = response.getData();
                if(data != null) {
                    List<JsonWrapper> dataMentions = data.getList("mentionmes");
                    if (dataMentions != null && !dataMentions.isEmpty()) {
                        for (JsonWrapper item : dataMentions) {
                            String innerBinderId = item.getString("id");
                            // The feed id comes from the property store, not from the response; an
                            // unset property is read as the empty default.
                            String id = propertyStore.getStringProperty(innerBinderId, "", "last_feed");

                            // The cache key is the binder id followed by the feed id, for example
                            // "B1" and "F9" give "B1F9".
                            Feed feed = feedsById.get(innerBinderId + id);
                            if (feed == null) {
                                feed = new Feed();
                                feed.setObjectId(innerBinderId);
                                feed.setItemId(id);
                                feedsById.put(innerBinderId + id, feed);
                                // feedIdsByName remembers which feed id was cached for the binder,
                                // so a later DELETE can find the key even if last_feed has changed
                                // since.
                                feedIdsByName.put(innerBinderId, id);
                            }
                            feeds.add(feed);
                        }
                    }
                }
                if(callback != null) {
                    // A success with no data or an empty list still completes, with an empty list.
                    callback.onCompleted(feeds);
                }
            } else {
                if(callback != null) {
                    callback.onError(response.getErrorCode(), response.getErrorMessage());
                }
            }
        }
    }

    @Override
    protected void handleFeedsEvent(ApiResponse response) {
        if(response == null) {
            Log.w(TAG, "no response");
        } else {
            ApiResponse.ResponseCode code = response.getCode();
            if(code == ApiResponse.ResponseCode.SUCCESS) {
                List<Feed> updatedArray = null;
                List<Feed> addedArray = null;
                List<Feed> deletedArray = null;

                JsonWrapper data = response.getData();
                if(data != null) {
                    List<JsonWrapper> feeds = data.getList("mentionmes");
                    if (feeds != null && !feeds.isEmpty()) {
                        for (JsonWrapper item : feeds) {
                            String innerBinderId = item.getString("id");
                            // The feed id is read again for every event, so an ADD after last_feed
                            // changed caches a new feed and points feedIdsByName at the new id.
                            String id = propertyStore.getStringProperty(innerBinderId, "", "last_feed");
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

                                if(addedArray == null) {
                                    addedArray = new ArrayList<>();
                                }
                                addedArray.add(feed);
                            } else if ("UPDATE".equals(operation)) {
                                // UPDATE only reports feeds already cached under the current key;
                                // unknown ones are skipped.
                                Feed feed = feedsById.get(innerBinderId + id);
                                if (feed != null) {
                                    if (updatedArray == null) {
                                        updatedArray = new ArrayList<>();
                                    }
                                    updatedArray.add(feed);
                                }
                            } else if ("DELETE".equals(operation)) {
                                // DELETE ignores the freshly read id and uses the remembered one,
                                // removing the binder's mapping even when no feed is found under
                                // it.
                                String feedId = feedIdsByName.remove(innerBinderId);
                                if(!StringUtils.isEmpty(feedId)) {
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
                // Each non-empty batch goes out in the order loaded, updated, removed, and a
                // failed event reaches no callback at all.
                if(callback != null) {
                    if (addedArray != null && !addedArray.isEmpty()) {
                        callback.onItemsLoaded(addedArray);
                    }

                    if (updatedArray != null && !updatedArray.isEmpty()) {
                        callback.onItemsUpdated(updatedArray);
                    }

                    if (deletedArray != null && !deletedArray.isEmpty()) {
                        callback.onItemsRemoved(deletedArray);
                    }
                }
            }
        }
    }
}

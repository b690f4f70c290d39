/*
 * Turns server responses that list mentions into Feed objects, reusing the inherited feedsById map
 * so a repeated item id yields the cached Feed rather than a new one. handleFeedsResponse answers
 * a one-off request by passing the matching Feeds, in response order, to the caller's callback.
 * handleFeedsEvent reads an operation per entry from a pushed update, adjusts the map and notifies
 * the inherited callback in batches. Both methods read ids from the "mentionmes" list in the
 * response data, and each new Feed takes its object id from the inherited binder.
 */
package com.belrazo.binder.model.api;

import com.belrazo.isdk.protocol.ApiResponse;
import com.belrazo.isdk.protocol.ApiResponse.ResponseCode;
import com.belrazo.isdk.protocol.JsonWrapper;
import com.belrazo.binder.model.entity.Feed;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.List;

public class MentionFeedFetcher extends ResponseHandler {
    private static final String logTag = MentionFeedFetcher.class.getSimpleName();

    @Override
    protected void handleFeedsResponse(ApiResponse rc, AsyncCallback<List<Feed>> cb) {
        // A null response is only logged, and cb gets no call in that case.
        if (rc == null) {
            Log.w(logTag, "no response");
            return;
        }
        ResponseCode code = rc.getCode();
        if (code == ResponseCode.SUCCESS) {
            // Starts empty, so a successful response with no data or an empty "mentionmes" list
            // still completes cb with an empty list rather than null.
            List<Feed> mentions = new ArrayList<Feed>();
            JsonWrapper data = rc.getData();
            if (data != null) {
                List<JsonWrapper> dataMentions = data.getList("mentionmes");
                if (dataMentions != null && !dataMentions.isEmpty()) {
                    for (JsonWrapper m : dataMentions) {
                        String fid = m.getString("id");
                        // A Feed created here is stored in feedsById, so later UPDATE or DELETE
                        // events for the same id in handleFeedsEvent can find it.
                        Feed mdl = feedsById.get(fid);
                        if (mdl == null) {
                            mdl = new Feed();
                            mdl.setObjectId(binder.getObjectId());
                            mdl.setItemId(fid);

                            feedsById.put(fid, mdl);
                        }
                        mentions.add(mdl);
                    }
                }
            }
            if (cb != null)
                cb.onCompleted(mentions);
        } else {
            if (cb != null)
                cb.onError(rc.getErrorCode(), rc.getErrorMessage());
        }
    }

    @Override
    protected void handleFeedsEvent(ApiResponse rc) {
        if (rc == null) {
            Log.w(logTag, "no response");
            return;
        }
        ResponseCode code = rc.getCode();
        // A non-success event is dropped with no error reported, unlike in handleFeedsResponse.
        if (code == ResponseCode.SUCCESS) {
            // Each batch list stays null until the first entry of its kind, and the checks before
            // notifying skip any batch that never filled.
            List<Feed> updatedArray = null;
            List<Feed> addedArray = null;
            List<Feed> deletedArray = null;

            JsonWrapper data = rc.getData();
            if (data != null) {
                List<JsonWrapper> mentions = data.getList("mentionmes");
                if (mentions != null && !mentions.isEmpty()) {
                    for (JsonWrapper o : mentions) {
                        String fid = o.getString("id");
                        String op = o.getString("operation");
                        if ("ADD".equals(op)) {
                            Feed f = feedsById.get(fid);
                            if (f == null) {
                                f = new Feed();
                                f.setObjectId(binder.getObjectId());
                                f.setItemId(fid);

                                feedsById.put(fid, f);
                            }
                            if (addedArray == null) {
                                addedArray = new ArrayList<Feed>();
                            }
                            addedArray.add(f);
                        } else if ("UPDATE".equals(op)) {
                            // UPDATE and DELETE report only ids already in the map, and unknown
                            // ids are dropped silently, whereas ADD creates the Feed when it is
                            // missing.
                            Feed feed = feedsById.get(fid);
                            if (feed != null) {
                                if (updatedArray == null) {
                                    updatedArray = new ArrayList<Feed>();
                                }
                                updatedArray.add(feed);
                            }
                        } else if ("DELETE".equals(op)) {
                            Feed f = feedsById.remove(fid);
                            if (f != null) {
                                if (deletedArray == null) {
                                    deletedArray = new ArrayList<Feed>();
                                }
                                deletedArray.add(f);
                            }
                        }
                    }
                }
            }
            // Batches go out in a fixed order: added, then updated, then removed. Example: ADD a,
            // DELETE b (cached) and UPDATE c (not cached) give onItemsLoaded([a]) and then
            // onItemsRemoved([b]), with no update call.
            if (callback != null) {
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

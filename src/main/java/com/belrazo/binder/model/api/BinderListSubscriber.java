/*
 * Keeps one organization's binder list in step with the server through a subscribed RETRIEVE_LIST
 * request on its "boards" property. initialize must run first, since it stores the org id, the
 * change listener and the client that later requests use. retrieveBinderList replaces any earlier
 * response listener. Its first reply rebuilds the id-to-binder map and hands a snapshot to the
 * caller's callback, while later pushed updates edit the same map and report added, updated and
 * deleted binders to the change listener. release only drops the registered listener.
 */
package com.belrazo.binder.model.api;

import com.belrazo.binder.model.ClientProvider;
import com.belrazo.binder.model.entity.BinderWithCover;
import com.belrazo.isdk.IsdkClient;
import com.belrazo.isdk.protocol.ApiRequest;
import com.belrazo.isdk.protocol.ApiResponse;
import com.belrazo.isdk.protocol.JsonWrapper;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class BinderListSubscriber implements BinderListSource {
    private static final String TAG = BinderListSubscriber.class.getSimpleName();
    private BinderListListener listListener;
    private String requestId;
    private String orgId;
    private IsdkClient sdk;
    /**
     * Binders by id, shared by the initial reply and the later updates; within one subscription an
     * id keeps the same object, which is what the listener receives.
     */
    private Map<String, BinderWithCover> binders = new HashMap<>();

    /**
     * Throws IllegalArgumentException for a null org id; a null listener is allowed, and change
     * reports are then skipped.
     */
    @Override
    public void initialize(String orgId, BinderListListener callback) {
        if (orgId == null) {
            throw new IllegalArgumentException("Org id cannot be null!");
        }
        this.orgId = orgId;
        listListener = callback;
        sdk = ClientProvider.getInstance();
    }

    @Override
    public void retrieveBinderList(Callbacks.AsyncCallback<List<BinderWithCover>> callback) {
        // Drops the previous listener first, so at most one registered listener feeds this map at
        // a time.
        cancelSubscription();
        ApiRequest req = new ApiRequest("RETRIEVE_LIST");
        requestId = UUID.randomUUID().toString();
        // The listener is registered before submitRequest so no response for this id arrives
        // unhandled. onResponse carries the initial list and onUpdate the later pushed changes.
        sdk.registerListener(requestId, new IsdkClient.ResponseListener() {
            @Override
            public void onResponse(ApiResponse response, String request) {
                handleRetrieveListResponse(response, callback);
            }

            @Override
            public void onUpdate(ApiResponse response, String request) {
                handleRetrieveListUpdates(response);
            }
        });
        req.setRequestId(requestId);

        String subId = orgId;
        req.setObjectId(subId);
        // Marks the request as a subscription, which is what the onUpdate handler above relies on
        // for pushed changes.
        req.setSubscribe(true);
        req.addParam("property", "boards");
        Log.i(TAG, "subscribe(), req={}", req);
        sdk.sendRequest(req);
    }

    @Override
    public void release() {
        cancelSubscription();
    }

    private void handleRetrieveListResponse(ApiResponse response, Callbacks.AsyncCallback<List<BinderWithCover>> callback) {
        // A null reply is only logged and the callback is not called, so the caller gets neither
        // result nor error.
        if (response == null) {
            Log.w(TAG, "handleRetrieveListResponse(), no response");

        } else if (response.getCode() == ApiResponse.ResponseCode.SUCCESS) {
            // The map is cleared before rebuilding, so the lookup only meets ids repeated within
            // this same list; boards [a, b, a] give two binders.
            binders.clear();
            List<JsonWrapper> boards = response.getData().getList("boards");
            if (boards != null) {
                for (JsonWrapper boardData : boards) {
                    String id = boardData.getString("id");
                    BinderWithCover binder = binders.get(id);
                    if (binder == null) {
                        BinderWithCover newBinder = new BinderWithCover(sdk, orgId, id);
                        binders.put(id, newBinder);
                    }
                }
            }

            if (callback != null) {
                // The caller gets a new list copied from the map's values, in hash order rather
                // than server order.
                callback.onCompleted(new ArrayList<BinderWithCover>(binders.values()));
            }
        } else {
            if (callback != null) {
                callback.onError(response.getErrorCode(), response.getErrorMessage());
            }

        }
    }

    /**
     * Non-success updates and null replies are ignored, apart from a log line for null.
     */
    private void handleRetrieveListUpdates(ApiResponse response) {
        if (response == null) {
            Log.w(TAG, "handleRetrieveListUpdates(), no response");

        } else if (response.getCode() == ApiResponse.ResponseCode.SUCCESS) {
            JsonWrapper data = response.getData();
            List<JsonWrapper> values;
            // Event payloads are handled per item, and only GROUP_BOARD_UPDATE is acted on. The
            // binder is looked up by "group_board_id" and passed on even when the id is unknown,
            // in which case it is null.
            if (data != null && data.has("event")) {
                values = data.getList("event");
                if (values != null) {
                    for (JsonWrapper item : values) {
                        String event = item.getString("name");
                        if ("GROUP_BOARD_UPDATE".equals(event)) {
                            String id = item.getString("group_board_id");
                            BinderWithCover binder = binders.get(id);
                            if (listListener != null) {
                                listListener.onBinderUpdated(binder);
                            }
                        }
                    }
                }

            } else {
                List<BinderWithCover> updatedArray = new ArrayList<>();
                List<BinderWithCover> addedArray = new ArrayList<>();
                List<BinderWithCover> deletedArray = new ArrayList<>();

                List<JsonWrapper> boards = data != null ? data.getList("boards") : null;
                if (boards != null) {
                    for (JsonWrapper item : boards) {
                        String id = item.getString("id");
                        String operation = item.getString("operation");
                        // ADD reuses a known binder, so a repeated add reports the same object;
                        // UPDATE of an unknown id is dropped; DELETE reports only a binder that
                        // was in the map. Other operations are ignored.
                        if ("ADD".equals(operation)) {
                            BinderWithCover binder = binders.get(id);
                            if (binder == null) {
                                binder = new BinderWithCover(sdk, orgId, id);
                                binders.put(id, binder);
                            }
                            addedArray.add(binder);

                        } else if ("UPDATE".equals(operation)) {
                            BinderWithCover binder = binders.get(id);
                            if (binder != null) {
                                updatedArray.add(binder);
                            }

                        } else if ("DELETE".equals(operation)) {
                            BinderWithCover binder = binders.remove(id);
                            if (binder != null) {
                                deletedArray.add(binder);
                            }
                        }
                    }
                }

                // At most three calls per update, always in the order added, updated, deleted, and
                // empty lists are skipped. Example: ADD x, DELETE known y, UPDATE unknown z give
                // onBindersAdded([x]) then onBindersDeleted([y]).
                if (listListener != null) {
                    if (!addedArray.isEmpty()) {
                        listListener.onBindersAdded(addedArray);
                    }

                    if (!updatedArray.isEmpty()) {
                        listListener.onBindersUpdated(updatedArray);
                    }

                    if (!deletedArray.isEmpty()) {
                        listListener.onBindersDeleted(deletedArray);
                    }
                }
            }
        }
    }

    /**
     * Only unregisters the local listener when an id is held; null or empty ids are skipped, no
     * request goes to the server, and the binder map is kept.
     */
    private void cancelSubscription() {
        if (!org.apache.commons.lang3.StringUtils.isEmpty((CharSequence) requestId)) {
            sdk.unregisterListener(requestId);
            requestId = null;
        }
    }

}

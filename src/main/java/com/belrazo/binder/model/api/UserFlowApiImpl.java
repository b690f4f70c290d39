/*
 * Keeps the current user's flows in sync with the server through one subscription, and lets a flow
 * be dismissed. subscribe registers a response listener under a fresh request id and sends a
 * subscribing RETRIEVE_LIST request for the user's "user_flows" property. The first response goes
 * to handleFlowList and the caller's callback, and later pushes go to handleFlowUpdates and the
 * listener set by setListener. Both handlers share flowCache, keyed by flow id, so a given id
 * always maps to the same UserFlow object. clear, or a new subscribe, unregisters the previous
 * request id.
 */
package com.belrazo.binder.model.api;

import com.belrazo.binder.model.ClientProvider;
import com.belrazo.binder.model.entity.UserFlow;
import com.belrazo.isdk.IsdkClient;
import com.belrazo.isdk.protocol.ApiRequest;
import com.belrazo.isdk.protocol.ApiResponse;
import com.belrazo.isdk.protocol.ApiResponse.ResponseCode;
import com.belrazo.isdk.protocol.JsonWrapper;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class UserFlowApiImpl implements UserFlowApi {

    private static final String TAG = UserFlowApiImpl.class.getSimpleName();

    /**
     * Id of the active subscription, or null when there is none; cancelSubscription uses it to
     * unregister.
     */
    private String requestId;
    private UserFlowListener listener;
    /**
     * Neither clear nor a new subscribe empties this map, so a resubscription returns the same
     * UserFlow instances for ids already seen.
     */
    private Map<String, UserFlow> flowCache = new HashMap<>();

    private final IsdkClient client;

    public UserFlowApiImpl() {
        client = ClientProvider.getInstance();
    }

    @Override
    public void setListener(UserFlowListener listener) {
        this.listener = listener;
    }

    

    
    @Override
    public void retrieveUserFlows(final AsyncCallback<List<UserFlow>> callback) {
        subscribe(false,callback);
    }
    /**
     * onlyTodo adds the "is_todo" filter, and retrieveUserFlows() always passes false.
     */
    public void subscribe(boolean onlyTodo, final AsyncCallback<List<UserFlow>> callback) {
        Log.i(TAG, "subscribe");
        // Dropping the old registration first keeps at most one subscription active; without it
        // the previous request id would stay registered with the client.
        cancelSubscription();

        ApiRequest req = new ApiRequest("RETRIEVE_LIST");
        requestId = UUID.randomUUID().toString();
        // The listener is registered before sendRequest so that a response arriving right away
        // still finds it.
        client.registerListener(requestId, new IsdkClient.ResponseListener() {

            @Override
            public void onResponse(ApiResponse response, String listener) {
                handleFlowList(response, callback);
            }

            @Override
            public void onUpdate(ApiResponse response, String listener) {
                // Updates go to the listener field as it stands when the push arrives, not the one
                // set at subscribe time.
                handleFlowUpdates(response);
            }
        });

        req.setRequestId(requestId);
        req.setObjectId(client.getUserId());
        req.setSubscribe(true);
        req.addParam("property", "user_flows");
        if (onlyTodo)
        {
            req.setFilter("is_todo");
        }
        Log.i(TAG, "subscribe(), req={}", req);
        client.sendRequest(req);
    }

    @Override
    public void dismissFlow(UserFlow launcherId, final AsyncCallback<Void> callback) {
        Log.i(TAG, "dismiss: flow={}", launcherId);

        // A null flow fails locally with code 404, and no request is sent.
        if (launcherId == null) {
            Log.w(TAG, "dismiss: <flow> must not be null!");
            if (callback != null) {
                callback.onError(404, "No flow object");
            }
            return;
        }

        ApiRequest req = new ApiRequest("DISMISS_USER_FLOW");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(client.getUserId());
        // Only the flow's item id is sent, and the cache is not changed here.
        req.addParam("flow_id", launcherId.getItemId());

        Log.i(TAG, "dismiss: req={}", req);
        client.sendRequest(req, new IsdkClient.RequestCallback() {
            @Override
            public void onResponse(ApiResponse res, String listenerTag) {
                ResponseCode code = res.getCode();
                if (code == ResponseCode.SUCCESS) {
                    if (callback != null) {
                        callback.onCompleted(null);
                    }
                } else {
                    if (callback != null) {
                        callback.onError(res.getErrorCode(), res.getErrorMessage());
                    }
                }
            }
        });
    }

    @Override
    public void clear() {
        cancelSubscription();
    }

    private void cancelSubscription() {
        // isEmpty treats null and "" alike, so calling clear twice, or before any subscribe, does
        // nothing.
        if (!org.apache.commons.lang3.StringUtils.isEmpty((CharSequence) requestId)) {
            client.unregisterListener(requestId);
            requestId = null;
        }
    }

    /**
     * Builds the flow list from the "user_flows" entries of the initial response.
     */
    private void handleFlowList(ApiResponse res, AsyncCallback<List<UserFlow>> callback) {
        // A null response returns without calling the callback.
        if (res == null) {
            Log.w(TAG, "no response");
            return;
        }

        ResponseCode code = res.getCode();
        if (code == ResponseCode.SUCCESS) {
            List<UserFlow> result = new ArrayList<>();

            JsonWrapper data = res.getData();
            if (data != null) {
                List<JsonWrapper> dataFlows = data.getList("user_flows");
                if (dataFlows != null && !dataFlows.isEmpty()) {
                    // Every entry is returned in server order; an id that repeats appears twice as
                    // the same object, and an absent or empty list completes with an empty list.
                    for (JsonWrapper c_ : dataFlows) {
                        String id = c_.getString("id");
                        UserFlow flow = flowCache.get(id);
                        if (flow == null) {
                            flow = new UserFlow();
                            // Each flow's object id is the current user's id, and its item id is
                            // the flow id.
                            flow.setObjectId(client.getUserId());
                            flow.setItemId(id);
                            flowCache.put(id, flow);
                        }
                        result.add(flow);
                    }
                }
            }

            if (callback != null) {
                callback.onCompleted(result);
            }

        } else {
            if (callback != null) {
                callback.onError(res.getErrorCode(), res.getErrorMessage());
            }
        }
    }

    private void handleFlowUpdates(ApiResponse res) {
        if (res == null) {
            Log.w(TAG, "no response");
            return;
        }

        ResponseCode code = res.getCode();
        if (code == ResponseCode.SUCCESS) {
            JsonWrapper data = res.getData();

            List<UserFlow> addedArray = null;
            List<UserFlow> updatedArray = null;
            List<UserFlow> deletedArray = null;

            if (data != null) {
                List<JsonWrapper> dataFlows = data.getList("user_flows");
                if (dataFlows != null && !dataFlows.isEmpty()) {
                    for (JsonWrapper item : dataFlows) {
                        String id = item.getString("id");
                        String operation = item.getString("operation");

                        // ADD reuses a cached flow when one exists, so a repeated ADD reports the
                        // existing object again instead of replacing it.
                        if ("ADD".equals(operation)) {
                            UserFlow flow = flowCache.get(id);
                            if (flow == null) {
                                flow = new UserFlow();
                                flow.setObjectId(client.getUserId());
                                flow.setItemId(id);
                                flowCache.put(id, flow);
                            }
                            if (addedArray == null) {
                                addedArray = new ArrayList<>();
                            }
                            addedArray.add(flow);

                        } else if ("UPDATE".equals(operation)) {
                            // An UPDATE for an id not in the cache is dropped.
                            UserFlow flow = flowCache.get(id);
                            if (flow != null) {
                                if (updatedArray == null) {
                                    updatedArray = new ArrayList<>();
                                }
                                updatedArray.add(flow);
                            }

                        } else if ("DELETE".equals(operation)) {
                            // DELETE removes the flow from the cache, so a later ADD for the same
                            // id creates a new object.
                            UserFlow flow = flowCache.remove(id);
                            if (flow != null) {
                                if (deletedArray == null) {
                                    deletedArray = new ArrayList<>();
                                }
                                deletedArray.add(flow);
                            }
                        }
                    }
                }
            }

            // Lists are built only when needed and sent in added, updated, deleted order when
            // non-empty; with no listener the cache still changes but nothing is reported, and a
            // non-success push is ignored.
            if (listener != null) {
                if (addedArray != null && !addedArray.isEmpty()) {
                    listener.onFlowsAdded(addedArray);
                }

                if (updatedArray != null && !updatedArray.isEmpty()) {
                    listener.onFlowsUpdated(updatedArray);
                }

                if (deletedArray != null && !deletedArray.isEmpty()) {
                    listener.onFlowsDeleted(deletedArray);
                }
            }
        }
    }
}

/*
 * Mirrors the "agents" list of a user object from the shared IsdkClient in agentsById.
 * subscribeAgents registers a response listener under a fresh request id, then sends a subscribing
 * RETRIEVE_LIST. The first answer rebuilds the map and goes to the callback. Later pushes are
 * folded in by readAgents and split into added, updated and removed lists for the AgentsListener.
 * init must come first because the request and every new Device use the user's object id. cleanup
 * unregisters the listener and empties the map.
 */
package com.belrazo.binder.model.api;

import com.belrazo.binder.model.ClientProvider;
import com.belrazo.binder.model.entity.Contact;
import com.belrazo.binder.model.entity.Device;
import com.belrazo.isdk.IsdkClient;
import com.belrazo.isdk.protocol.ApiRequest;
import com.belrazo.isdk.protocol.ApiResponse;
import com.belrazo.isdk.protocol.JsonWrapper;
import com.belrazo.util.Log;

import org.apache.commons.lang3.StringUtils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * The agents are the "agents" list of the user object; the link is the user's "agent_link"
 * property. One Device is kept per agent id.
 */
public class SubscribedAgentsLoaderImpl implements SubscribedAgentsLoader {
    private static final String TAG = SubscribedAgentsLoaderImpl.class.getSimpleName();

    private final IsdkClient client = ClientProvider.getInstance();
    /**
     * Insertion-ordered, so the lists handed out follow the order in which agents were first seen;
     * re-putting an existing id is never done, so that order holds.
     */
    private final Map<String, Device> agentsById = new LinkedHashMap<>();
    private Contact user;
    private AgentsListener listener;
    /**
     * Id of the live subscription, or null when there is none, so cancelSubscription unregisters
     * at most once.
     */
    private String requestId;

    @Override
    public void init(Contact user, AgentsListener listener) {
        this.user = user;
        this.listener = listener;
    }

    @Override
    public void subscribeAgents(final AsyncCallback<List<Device>> callback) {
        // Drops any earlier subscription first, so calling this twice never leaves two listeners
        // writing into agentsById.
        cancelSubscription();
        requestId = UUID.randomUUID().toString();
        // The listener is registered before sendRequest, so the answer to this request id has a
        // handler when it arrives.
        client.registerListener(requestId, new IsdkClient.ResponseListener() {
            @Override
            public void onResponse(ApiResponse response, String reqId) {
                if (response.getCode() == ApiResponse.ResponseCode.SUCCESS) {
                    // The first answer is the full list, so the map is rebuilt rather than merged.
                    // Passing null lists makes readAgents only fill the map.
                    agentsById.clear();
                    readAgents(response, null, null, null);
                    if (callback != null) {
                        callback.onCompleted(new ArrayList<>(agentsById.values()));
                    }
                } else if (callback != null) {
                    callback.onError(response.getErrorCode(), response.getErrorMessage());
                }
            }

            @Override
            public void onUpdate(ApiResponse response, String reqId) {
                if (response.getCode() == ApiResponse.ResponseCode.SUCCESS) {
                    // For a push listing a new id "a", a known id "b" and "c" with operation
                    // DELETE, readAgents yields added [a], updated [b] and removed [c].
                    List<Device> added = new ArrayList<>();
                    List<Device> updated = new ArrayList<>();
                    List<Device> removed = new ArrayList<>();
                    readAgents(response, added, updated, removed);
                    if (listener != null) {
                        listener.showAgents(added);
                        listener.showOnlineAgents(updated);
                        listener.showOfflineAgents(removed);
                    }
                }
            }
        });
        ApiRequest req = new ApiRequest("RETRIEVE_LIST");
        req.setRequestId(requestId);
        // user comes from init; called before init, this line fails on a null user.
        req.setObjectId(user.getObjectId());
        req.setSubscribe(true);
        req.addParam("property", "agents");
        Log.i(TAG, "subscribeAgents(), req={}", req);
        client.sendRequest(req);
    }

    /**
     * Applies a list answer or a pushed change: ADD and UPDATE keep the agent, DELETE drops it.
     * A change also lists the agents it added, updated and removed.
     */
    private void readAgents(ApiResponse response, List<Device> added, List<Device> updated, List<Device> removed) {
        JsonWrapper data = response.getData();
        // A missing data object or a missing "agents" list leaves the map and the three lists
        // untouched.
        List<JsonWrapper> agents = data == null ? null : data.getList("agents");
        if (agents == null) {
            return;
        }
        for (JsonWrapper agent : agents) {
            String id = agent.getString("id");
            // Only DELETE is checked by name. Any other operation, or none, counts as present: an
            // unknown id becomes a new Device and a known id is reported as updated.
            if ("DELETE".equals(agent.getString("operation"))) {
                Device device = agentsById.remove(id);
                // A DELETE for an id that is not in the map reports nothing.
                if (device != null && removed != null) {
                    removed.add(device);
                }
            } else if (!agentsById.containsKey(id)) {
                Device device = new Device();
                // Only the id is read from the JSON: the Device carries the user's object id and
                // the agent id as its item id.
                device.setObjectId(user.getObjectId());
                device.setItemId(id);
                agentsById.put(id, device);
                if (added != null) {
                    added.add(device);
                }
            } else if (updated != null) {
                updated.add(agentsById.get(id));
            }
        }
    }

    @Override
    public String getAgentLink() {
        // Sends no request of its own; returns null before init.
        return user == null ? null : client.getStringProperty(user.getObjectId(), "", "agent_link");
    }

    @Override
    public void cleanup() {
        cancelSubscription();
        agentsById.clear();
        // The listener is cleared as well, so a loader reused after cleanup needs init again
        // before changes reach anyone.
        listener = null;
    }

    private void cancelSubscription() {
        if (StringUtils.isNotEmpty(requestId)) {
            client.unregisterListener(requestId);
            requestId = null;
        }
    }
}

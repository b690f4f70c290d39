/*
 * Follows the join status of one meet by registering a listener and sending a
 * "SUBSCRIBE_MEET_JOIN_STATUS" request. attach stores the meet board and the listener. subscribe
 * uses one random id as both the request id and the key of the registered listener. Each update is
 * turned into roster-added or roster-removed calls followed by meet-event calls. unsubscribe sends
 * the matching unsubscribe request with the same id, drops the listener and clears the id.
 */
package com.belrazo.binder.model.api;

import com.belrazo.binder.model.ClientProvider;
import com.belrazo.binder.model.entity.Board;
import com.belrazo.binder.model.entity.SessionRoster;
import com.belrazo.isdk.IsdkClient;
import com.belrazo.isdk.protocol.ApiRequest;
import com.belrazo.isdk.protocol.ApiResponse;
import com.belrazo.isdk.protocol.JsonWrapper;
import com.belrazo.util.Log;

import java.util.List;
import java.util.UUID;

public class MeetSessionImpl2 implements MeetSession2 {
    private static final String TAG = MeetSessionImpl2.class.getSimpleName();
    private IsdkClient sdk = ClientProvider.getInstance();
    private Board meet;
    private MeetListener listener;
    /**
     * Not null only between subscribe and unsubscribe. unsubscribe uses it both as the request id
     * and as the key for unregistering.
     */
    private String subscriptionId;

    @Override
    public void attach(Board meetEntity, MeetListener listener) {
        this.meet = meetEntity;
        this.listener = listener;
    }

    @Override
    public void subscribe() {
        ApiRequest req = new ApiRequest("SUBSCRIBE_MEET_JOIN_STATUS");
        // The same id keys the listener and the request, which ties the update stream to this
        // subscription.
        subscriptionId = UUID.randomUUID().toString();
        req.setRequestId(subscriptionId);
        // meet is dereferenced here, so attach must already have run with a non-null board.
        req.addParam("meet_key", meet.getMeetSessionKey());
        Log.i(TAG, "subscribe(), req={}", req);
        // The listener is registered before the request goes out, so updates for this id already
        // have somewhere to go when the first one arrives.
        sdk.registerListener(subscriptionId, new IsdkClient.ResponseListener() {
            @Override
            public void onResponse(ApiResponse response, String reqId) {
            }

            // Only SUCCESS updates that carry data are read. Rosters are handled before events, so
            // within one update all roster callbacks fire before any event callback.
            @Override
            public void onUpdate(ApiResponse response, String reqId) {
                if (response.getCode() == ApiResponse.ResponseCode.SUCCESS) {
                    JsonWrapper data = response.getData();
                    if (data != null) {
                        List<JsonWrapper> dataRosters = data.getList("rosters");
                        if (dataRosters != null) {
                            for (JsonWrapper item : dataRosters) {
                                String id = item.getString("id");
                                String operation = item.getString("operation");
                                // A new SessionRoster is built for every item, from the meet's
                                // board id and the roster id. Operations other than "ADD" and
                                // "DELETE" are skipped.
                                SessionRoster roster =
                                        new SessionRoster(sdk, meet.getBoardId(), id);
                                if ("ADD".equals(operation)) {
                                    // The listener passed to attach may be null, in which case
                                    // updates are read but not reported.
                                    if (listener != null) {
                                        listener.onRosterAdded(roster);
                                    }
                                } else if ("DELETE".equals(operation)) {
                                    if (listener != null) {
                                        listener.onRosterRemoved(roster);
                                    }
                                }
                            }
                        }
                        List<JsonWrapper> dataEvents = data.getList("event");
                        if (dataEvents != null) {
                            for (JsonWrapper event : dataEvents) {
                                String eventName = event.getString("name");
                                // Only these three event names are mapped to listener calls; any
                                // other name is ignored.
                                if ("MEET_STATUS_USER_NOT_JOINED".equals(eventName)) {
                                    if (listener != null) {
                                        listener.onUserNotJoined();
                                    }
                                } else if ("MEET_ENDED".equals(eventName)) {
                                    if (listener != null) {
                                        listener.onMeetEnded();
                                    }
                                } else if ("MEET_STATUS_USER_DID_DECLINED".equals(eventName)) {
                                    if (listener != null) {
                                        listener.onUserDeclined();
                                    }
                                }
                            }
                        }
                    }
                }
            }
        });
        sdk.sendRequest(req);
    }

    @Override
    public void unsubscribe() {
        // Does nothing when there is no active subscription. Because the id is cleared below, a
        // second call is a no-op.
        if (!org.apache.commons.lang3.StringUtils.isEmpty((CharSequence) subscriptionId)) {
            ApiRequest req = new ApiRequest("UNSUBSCRIBE_MEET_JOIN_STATUS");
            req.setRequestId(subscriptionId);
            req.addParam("meet_key", meet.getMeetSessionKey());
            // No callback is passed for the unsubscribe reply, and the listener is unregistered
            // right after sending.
            sdk.sendRequest(req, null);
            sdk.unregisterListener(subscriptionId);
            subscriptionId = null;
        }
    }
}

/*
 * Tracks the signed-in user's meet boards and sends the meet requests (schedule, update, delete,
 * invite, accept, decline) through the shared isdk client. fetchMeetsInRange opens a "meets"
 * subscription whose first response fills meetsById through handleSubscribeResponse and whose
 * later updates go through applyMeetChanges to the BinderListener. The one-shot requests each
 * build an ApiRequest with a fresh UUID and map a SUCCESS code to onCompleted and any other code
 * to onError on the caller's callback. setListener should be called before subscribing, or the
 * changes from early updates reach no listener.
 */
package com.belrazo.binder.model.api;

import com.belrazo.binder.model.ClientProvider;
import com.belrazo.binder.model.entity.Board;
import com.belrazo.binder.model.vo.InviteesVO;
import com.belrazo.isdk.IsdkClient;
import com.belrazo.isdk.protocol.ApiRequest;
import com.belrazo.isdk.protocol.ApiResponse;
import com.belrazo.isdk.protocol.JsonWrapper;
import com.belrazo.util.Log;

import org.apache.commons.lang3.StringUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Keeps meet boards in meetsById, filled from the "meets" subscription and its ADD and DELETE
 * updates. pendingRequestIds holds one id per fetchMeetsInRange call, and clear() uses them to
 * unregister the subscribers.
 */
public class MeetManager implements BinderApi2 {
    private static final String TAG = MeetManager.class.getSimpleName();

    /**
     * One client from ClientProvider serves every request, and its user id becomes the object id
     * of each board built here.
     */
    private IsdkClient client = ClientProvider.getInstance();
    /**
     * Set by setListener and read only by applyMeetChanges; while it is null, updates still change
     * meetsById but nobody is notified.
     */
    private BinderApi2.BinderListener listener;
    /**
     * Keyed by the "id" of each meets item, which is also stored as the board's item id.
     */
    private Map<String, Board> meetsById = new HashMap<>();
    /**
     * Ids are added for each fetch and removed only in cancelRequests, which listMeets calls
     * first, so only its latest subscriber and the range fetches after it stay registered.
     */
    private List<String> pendingRequestIds = new ArrayList<>();

    @Override
    public void setListener(BinderApi2.BinderListener callback) {
        this.listener = callback;
    }

    @Override
    public void listMeets(final Callbacks.Callback<Collection<Board>> callback) {
        // Earlier subscriptions are dropped first, so a second listMeets call leaves one list
        // subscriber instead of two feeding the same map.
        cancelRequests();
        // Passing 0 for both times passes the range check and makes fetchMeetsInRange send no
        // timestamp params, so the whole list is requested.
        fetchMeetsInRange(0, 0, callback);
    }

    @Override
    public void fetchMeetsInRange(final long startTime, final long endTime,
                               final Callbacks.Callback<Collection<Board>> callback) {
        // Only an inverted range is rejected, and it throws before any listener is registered; (0,
        // 500) passes here but still sends no timestamps because both must be positive.
        if (startTime > endTime) {
            throw new IllegalArgumentException(
                    "subscribeMeets(), <startTime> is greater than <endTime>");
        }

        final String requestId = UUID.randomUUID().toString();
        pendingRequestIds.add(requestId);
        // The listener is registered under the same id before the request is sent, so both the
        // first response and every later update for that subscription reach it.
        client.registerListener(requestId, new IsdkClient.ResponseListener() {
            @Override
            public void onUpdate(ApiResponse response, String requestId) {
                applyMeetChanges(response);
            }

            @Override
            public void onResponse(ApiResponse response, String requestId) {
                handleSubscribeResponse(response, callback);
            }
        });

        ApiRequest req = new ApiRequest("RETRIEVE_LIST");
        req.setRequestId(requestId);
        req.setSubscribe(true);
        req.setObjectId(client.getUserId());
        req.addParam("property", "meets");
        // Example: (100, 200) sends from_timestamp 100 and to_timestamp 200, while (0, 200) or
        // (-5, 10) sends neither and asks for the full list.
        if (startTime > 0 && endTime > 0) {
            req.addParam("from_timestamp", startTime);
            req.addParam("to_timestamp", endTime);
        }

        Log.i(TAG, "subscribeMeets(), request={}", req);
        client.sendRequest(req);
    }

    @Override
    public void scheduleMeet(final String topic,
                             final long startTime,
                             final long endTime,
                             final String originalBinderId,
                             final String agenda,
                             final boolean enableAutoRecording,
                         final String rrule,
                         final Callbacks.Callback<Board> callback) {
        // sendScheduleMeetRequest may throw IllegalArgumentException before anything is sent, in
        // which case the callback is never called.
        sendScheduleMeetRequest(topic, startTime, endTime, originalBinderId, agenda, enableAutoRecording, rrule,
                new IsdkClient.RequestCallback() {
                    @Override
                    public void onResponse(ApiResponse response, String requestId) {
                        handleScheduleResponse(response, callback);
                    }
                });
    }

    @Override
    public void updateMeet(final Board meet,
                             final String topic,
                             final long startTime,
                             final long endTime,
                             final String agenda,
                             final boolean enableAutoRecord,
                         final String rrule,
                         final Callbacks.Callback<Board> callback) {
        // A null original board id ends up as an empty "original_board_id" string in
        // sendUpdateMeetRequest.
        updateMeet(meet, null, topic, startTime, endTime, agenda, enableAutoRecord, rrule, callback);
    }

    @Override
    public void updateMeet(final Board meet,
                                 final String originalBinderId,
                                 final String topic,
                                 final long startTime,
                                 final long endTime,
                                 final String agenda,
                                 final boolean enableAutoRecord,
                         final String rrule,
                         final Callbacks.Callback<Board> callback) {
        sendUpdateMeetRequest(meet, originalBinderId, topic, startTime, endTime, agenda, enableAutoRecord, rrule,
                new IsdkClient.RequestCallback() {
                    @Override
                    public void onResponse(ApiResponse response, String requestId) {
                        Log.i(TAG, "updateMeet(), response={}", response);
                        ApiResponse.ResponseCode code = response.getCode();
                        if (code == ApiResponse.ResponseCode.SUCCESS) {
                            if (callback != null) {
                                // The caller's own Board is returned unchanged; nothing from the
                                // response is copied into it and meetsById is not touched.
                                callback.onCompleted(meet);
                            }
                        } else {
                            if (callback != null) {
                                callback.onError(response.getErrorCode(), response.getErrorMessage());
                            }
                        }
                    }
                });
    }

    @Override
    public void deleteMeet(final Board meet, final Callbacks.Callback<Board> callback) {
        ApiRequest req = new ApiRequest("DELETE_USERBOARD");
        req.setRequestId(UUID.randomUUID().toString());
        // For boards built in this class the object id is the user id and the item id is the
        // userboard id sent as "userboard_id".
        req.setObjectId(meet.getObjectId());
        req.addParam("userboard_id", meet.getItemId());

        Log.i(TAG, "deleteMeet(), request={}", req);
        // A successful delete leaves meetsById unchanged; entries leave that map only when a
        // DELETE subscription update arrives.
        client.sendRequest(req, new IsdkClient.RequestCallback() {
            @Override
            public void onResponse(ApiResponse response, String requestId) {
                if (response.getCode() == ApiResponse.ResponseCode.SUCCESS) {
                    if (callback != null) {
                        callback.onCompleted(meet);
                    }
                } else {
                    if (callback != null) {
                        callback.onError(response.getErrorCode(), response.getErrorMessage());
                    }
                }
            }
        });
    }

    @Override
    public void inviteUsers(final Board meet,
                            String message,
                            final InviteesVO invitees,
                            final Callbacks.Callback<Void> callback) {
        ApiRequest req = new ApiRequest("MEET_INVITE");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(meet.getBoardId());
        // The board-loaded flag is only ever set to true here, never explicitly to false.
        if (client.isBoardLoaded(meet.getBoardId())) {
            req.setBoardLoaded(true);
        }

        List<String> emails = invitees.getEmails();
        List<String> userIds = invitees.getUserIds();
        List<String> teamIds = invitees.getTeamIds();
        // All three lists and the message are added as given, whether empty or not.
        req.addParam("emails", emails);
        req.addParam("user_ids", userIds);
        req.addParam("team_ids", teamIds);
        req.addParam("message", message);

        Log.i(TAG, "inviteToMeet(), request={}", req);
        client.sendRequest(req, new IsdkClient.RequestCallback() {
            @Override
            public void onResponse(ApiResponse response, String requestId) {
                if (response.getCode() == ApiResponse.ResponseCode.SUCCESS) {
                    if (callback != null) {
                        callback.onCompleted(null);
                    }
                } else {
                    if (callback != null) {
                        callback.onError(response.getErrorCode(), response.getErrorMessage());
                    }
                }
            }
        });
    }

    @Override
    public void acceptMeet(final Board meet, final Callbacks.Callback<Board> callback) {
        Log.i(TAG, "acceptMeet()");
        // sendRequest uses the board id both as the object id and as the "id" data item.
        sendRequest(meet, "ACCEPT_BOARD", new IsdkClient.RequestCallback() {
            @Override
            public void onResponse(ApiResponse response, String requestId) {
                Log.i(TAG, "acceptBinder(), response={}", response);
                if (response.getCode() == ApiResponse.ResponseCode.SUCCESS) {
                    if (callback != null) {
                        // The callback is typed for a Board but always completes with null.
                        callback.onCompleted(null);
                    }
                } else {
                    if (callback != null) {
                        callback.onError(response.getErrorCode(), response.getErrorMessage());
                    }
                }
            }
        });
    }

    @Override
    public void declineMeet(final Board meet, final Callbacks.Callback<Board> callback) {
        Log.i(TAG, "declineMeet()");
        sendRequest(meet, "DECLINE_BOARD", new IsdkClient.RequestCallback() {
            @Override
            public void onResponse(ApiResponse response, String requestId) {
                Log.i(TAG, "declineBinder(), response={}", response);
                if (response.getCode() == ApiResponse.ResponseCode.SUCCESS) {
                    if (callback != null) {
                        // Like acceptMeet, success is reported with a null Board.
                        callback.onCompleted(null);
                    }
                } else {
                    if (callback != null) {
                        callback.onError(response.getErrorCode(), response.getErrorMessage());
                    }
                }
            }
        });
    }

    @Override
    public void clear() {
        // Only the subscriptions are dropped; meetsById keeps its boards and the listener stays
        // set.
        cancelRequests();
    }

    /**
     * Unregisters every subscription started by fetchMeetsInRange and forgets their ids.
     * One-shot requests sent with sendRequest are not tracked here.
     */
    private void cancelRequests() {
        if (pendingRequestIds != null) {
            for (String requestId : pendingRequestIds) {
                client.unregisterListener(requestId);
            }
            pendingRequestIds.clear();
        }
    }

    private void handleSubscribeResponse(ApiResponse response,
                                         final Callbacks.Callback<Collection<Board>> callback) {
        if (response.getCode() == ApiResponse.ResponseCode.SUCCESS) {
            List<JsonWrapper> meets = response.getData().getList("meets");
            if (meets != null) {
                for (JsonWrapper item : meets) {
                    String id = item.getString("id");

                    // Each listed id gets a new Board that replaces any board already stored under
                    // that id, so references handed out earlier stop matching the map.
                    Board meet = new Board();
                    meet.setItemId(id);
                    meet.setObjectId(client.getUserId());
                    meetsById.put(id, meet);
                }
            }

            if (callback != null) {
                // The callback receives the map's live values view, which also holds boards from
                // earlier fetches and reflects later ADD and DELETE updates.
                callback.onCompleted(meetsById.values());
            }
        } else {
            if (callback != null) {
                // Failures report code 0 and the response text instead of the response's own error
                // code and message.
                callback.onError(0, response.toString());
            }
        }
    }

    // Applies the ADD, UPDATE and DELETE operations of a subscription update and notifies the listener
    private void applyMeetChanges(ApiResponse response) {
        // Failed updates are dropped without logging or notifying anyone.
        if (response.getCode() != ApiResponse.ResponseCode.SUCCESS) {
            return;
        }

        List<JsonWrapper> meets = response.getData().getList("meets");
        List<Board> updatedArray = null;
        List<Board> addedArray = null;
        List<Board> deletedArray = null;

        if (meets != null) {
            for (JsonWrapper item : meets) {
                String id = item.getString("id");
                String operation = item.getString("operation");
                // ADD reuses a board already in the map, so a repeated ADD for a known id is
                // reported again without creating a second board.
                if ("ADD".equals(operation)) {
                    Board meet = meetsById.get(id);
                    if (meet == null) { // if not exist
                        meet = new Board();
                        meet.setItemId(id);
                        meet.setObjectId(client.getUserId());
                        meetsById.put(id, meet);
                    }

                    if (addedArray == null) {
                        addedArray = new ArrayList<>();
                    }
                    addedArray.add(meet);
                } else if ("UPDATE".equals(operation)) {
                    Board meet = meetsById.get(id);
                    if(meet != null) {
                        if (updatedArray == null) {
                            updatedArray = new ArrayList<>();
                        }
                        updatedArray.add(meet);
                    }
                } else if ("DELETE".equals(operation)) {
                    // Removing before reporting means a DELETE for an id that is not in the map
                    // produces no notification.
                    Board meet = meetsById.remove(id);
                    if (meet != null) {
                        if (deletedArray == null) {
                            deletedArray = new ArrayList<>();
                        }
                        deletedArray.add(meet);
                    }
                }
            }

            // Example: items [ADD a, UPDATE x unknown, DELETE b known] give onBindersAdded([a])
            // and then onBindersRemoved([b]); the listener is always called in the order added,
            // updated, removed.
            if (listener != null) {
                if (addedArray != null && !addedArray.isEmpty()) {
                    listener.onBindersAdded(addedArray);
                }

                if (updatedArray != null && !updatedArray.isEmpty()) {
                    listener.onBindersUpdated(updatedArray);
                }

                if (deletedArray != null && !deletedArray.isEmpty()) {
                    listener.onBindersRemoved(deletedArray);
                }
            }
        }
    }

    private void sendScheduleMeetRequest(String topic, long startTime, long endTime,
                                          String originalBinderId, String agenda,
                                          boolean enableAutoRecord,
                                          String rrule,
                                      IsdkClient.RequestCallback listener) {
        // Only an exact 0 is rejected; a negative time passes this check but is then left out of
        // the request by the positive-value checks below.
        if (StringUtils.isEmpty(topic) || startTime == 0 || endTime == 0) {
            throw new IllegalArgumentException(
                    "<topic>, <startTime> or <endTime> must be specified");
        }
        ApiRequest req = new ApiRequest("SCHEDULE_MEET");
        req.setRequestId(UUID.randomUUID().toString());
        req.addParam("topic", topic);
        // A null or empty original board id and agenda are sent as empty strings, so both keys are
        // always present.
        req.addParam("original_board_id", StringUtils.isEmpty(originalBinderId) ? "" : originalBinderId);
        req.addParam("agenda", StringUtils.isEmpty(agenda) ? "" : agenda);
        req.addParam("is_flexible", true);
        if (startTime > 0) {
            req.addParam("scheduled_start_time", startTime);
        }
        if (endTime > 0) {
            req.addParam("scheduled_end_time", endTime);
        }
        // The flag is sent as the string "1" or "0" rather than as a boolean.
        req.addParam("auto_recording", enableAutoRecord ? "1" : "0");
        if (!StringUtils.isEmpty(rrule)) {
            req.addParam("rrule", rrule);
        }

        Log.i(TAG, "sendScheduleMeetRequest(), request={}", req);
        client.sendRequest(req, listener);
    }

    private void handleScheduleResponse(ApiResponse response, Callbacks.Callback<Board> callback) {
        Log.i(TAG, "scheduleMeet(), response={}", response);
        ApiResponse.ResponseCode code = response.getCode();
        if (code == ApiResponse.ResponseCode.SUCCESS) {
            // The new Board carries only the returned id and the user id, and it is not put into
            // meetsById; it appears there once an ADD update arrives.
            String id = response.getData().getString("id");

            Board meet = new Board();
            meet.setItemId(id);
            meet.setObjectId(client.getUserId());

            if (callback != null) {
                callback.onCompleted(meet);
            }
        } else {
            if (callback != null) {
                callback.onError(response.getErrorCode(), response.getErrorMessage());
            }
        }
    }

    private void sendUpdateMeetRequest(Board meet, String originalBinderId,
                                        String topic, long startTime, long endTime, String agenda,
                                        boolean enableAutoRecord,
                                        String rrule,
                                        IsdkClient.RequestCallback listener) {
        // Unlike scheduling, nothing is validated here, so an empty topic or zero times simply
        // leave those params out.
        ApiRequest req = new ApiRequest("UPDATE_MEET");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(meet.getBoardId());
        if (client.isBoardLoaded(meet.getBoardId())) {
            req.setBoardLoaded(true);
        }
        req.addParam("original_board_id", StringUtils.isEmpty(originalBinderId) ? "" : originalBinderId);
        if (!StringUtils.isEmpty(topic)) {
            req.addParam("topic", topic);
        }
        req.addParam("agenda", StringUtils.isEmpty(agenda) ? "" : agenda);

        if (startTime > 0) {
            req.addParam("scheduled_start_time", startTime);
        }
        // StringUtils.equals is null-safe, so the rule is sent only when it differs from the
        // board's current one; example: current "A" and new null sends rrule with the null value,
        // while both null sends nothing.
        if (!StringUtils.equals(meet.getRrule(), rrule)) {
            req.addParam("rrule", rrule);
        }

        if (endTime > 0) {
            req.addParam("scheduled_end_time", endTime);
        }

        // Unlike topic and times, the recording flag is always sent, so every update sets it.
        req.addParam("auto_recording", enableAutoRecord ? "1" : "0");

        Log.i(TAG, "sendUpdateMeetRequest(), request={}", req);
        client.sendRequest(req, listener);
    }

    private <T> void sendRequest(Board meet, final String type,
                                  IsdkClient.RequestCallback listener) {
        Log.i(TAG, "sendRequest(), type={}", type);

        // An empty type throws before a request id is generated or anything is sent.
        if (StringUtils.isEmpty(type)) {
            throw new IllegalArgumentException("<type> must not be empty");
        }

        String requestId = UUID.randomUUID().toString();

        ApiRequest req = new ApiRequest(type);
        req.setRequestId(requestId);
        req.setObjectId(meet.getBoardId());
        req.addParam("id", meet.getBoardId());

        Log.i(TAG, "sendRequest(), request={}", req);
        client.sendRequest(req, listener);
    }
}

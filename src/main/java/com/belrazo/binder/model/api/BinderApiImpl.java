/*
 * Wraps the IsdkClient request API to manage the current user's boards. Most public methods build
 * an ApiRequest with a fresh UUID request id, send it, and turn the ApiResponse into a Callbacks
 * result; every Board built here gets the returned id as item id and the current user's id as
 * object id. A shared map caches boards: subscribe and retrieveBinders fill it through
 * handleBindersResponse, live timeline pushes add to and remove from it in handleTimelineUpdate
 * and are forwarded to the BinderListener, and create calls reuse cached entries. A subscription
 * must be ended with unsubscribe or reset before another can start; reset also empties the cache
 * and detaches the connection listener set by observeConnectionState.
 */
package com.belrazo.binder.model.api;

import android.os.Build;

import com.belrazo.binder.model.ClientProvider;
import com.belrazo.binder.model.entity.Board;
import com.belrazo.binder.model.vo.InviteesVO;
import com.belrazo.isdk.IsdkClient;
import com.belrazo.isdk.IsdkClient.ConnectionListener;
import com.belrazo.isdk.IsdkClient.ConnectionState;
import com.belrazo.isdk.IsdkClient.ErrorReason;
import com.belrazo.isdk.IsdkClient.ErrorType;
import com.belrazo.isdk.IsdkClient.RequestCallback;
import com.belrazo.isdk.IsdkClient.ResponseListener;
import com.belrazo.isdk.protocol.ApiRequest;
import com.belrazo.isdk.protocol.ApiResponse;
import com.belrazo.isdk.protocol.ApiResponse.ResponseCode;
import com.belrazo.isdk.protocol.JsonWrapper;
import com.belrazo.util.JsonHelper;
import com.belrazo.util.Log;

import org.apache.commons.lang3.StringUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class BinderApiImpl implements BinderApi {

    private static final String TAG = BinderApiImpl.class.getSimpleName();

    private IsdkClient binderSdk;
    /**
     * Listener installed by observeConnectionState, kept so that a later null callback or reset()
     * can remove it from the client.
     */
    private ConnectionListener connectionListener;
    /**
     * Receives add, update and delete batches from handleTimelineUpdate; while null, timeline
     * pushes still change the cache but nobody is told.
     */
    private BinderListener listener;
    /**
     * Keyed by the board id found under "id" in responses. Filled by handleBindersResponse and by
     * ADD pushes, shrunk by DELETE pushes, emptied only by reset(), and read by
     * handleBinderResponse and by a repeated subscribe.
     */
    private Map<String, Board> binderCache;

    /**
     * Request id of the live timeline subscription. A value for which StringUtils.isEmpty does not hold means a
     * subscription is active.
     */
    private String subscriptionId;

    /**
     * The client is taken once here. subscribe and retrieveBinders throw IllegalStateException
     * when it is null.
     */
    public BinderApiImpl() {
        binderCache = new HashMap<>();
        binderSdk = ClientProvider.getInstance();
    }

    @Override
    public void setListener(BinderListener callback) {
        listener = callback;
    }

    @Override
    public void setFavorite(Board userBinder, boolean favorite, final Callbacks.Callback<Void> callback) {
        Log.i(TAG, "markBinderAsFavorite()");
        // A fresh random request id per call; only subscribe keeps its id, because it also serves
        // as the subscription key.
        String requestId = UUID.randomUUID().toString();
        // Only the request type differs between favoriting and unfavoriting; object id and item id
        // come straight from the given board.
        String type = favorite ? "FAVORITE_BOARD" : "UNFAVORITE_BOARD";
        ApiRequest req = new ApiRequest(type);
        req.setRequestId(requestId);
        req.setObjectId(userBinder.getObjectId());
        req.setItemId(userBinder.getItemId());
        Log.i(TAG, "markBinderAsFavorite(), request={}", req);
        // Any response code other than SUCCESS goes to onError with the server's error code and
        // message; a null callback silently drops both outcomes.
        binderSdk.sendRequest(req, new RequestCallback() {
            @Override
            public void onResponse(ApiResponse response, String rid) {
                Log.i(TAG, "markBinderAsFavorite(), response={}", response);
                if (response.getCode() == ResponseCode.SUCCESS) {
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
    public void markAsRead(Board userBinder, final Callbacks.Callback<Void> callback) {
        String requestId = UUID.randomUUID().toString();
        // The board's item id is sent as the "userboard_id" argument, not through setItemId as in
        // setFavorite.
        ApiRequest req = new ApiRequest("USER_CLEAR_USERBOARD_UNREAD_BADGE");
        req.setRequestId(requestId);
        req.setObjectId(userBinder.getObjectId());
        req.addParam("userboard_id", userBinder.getItemId());
        Log.i(TAG, "markBinderAsRead(), request={}", req);
        // Same success/error mapping as setFavorite: onCompleted(null) on SUCCESS, otherwise
        // onError with the response's code and message.
        binderSdk.sendRequest(req, new RequestCallback() {
            @Override
            public void onResponse(ApiResponse response, String rid) {
                if (response.getCode() == ResponseCode.SUCCESS) {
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
    public void setMute(Board userBinder, boolean off, Callbacks.Callback<Void> callback) {
        Log.i(TAG, "mute()");
        // Delegates to setNotificationLevel, so a null board ends in onError(404, ...) there and
        // no request is sent.
        setNotificationLevel(userBinder, off ? 20 : 0, callback);
    }

    /**
     * Accept a binder.
     *
     * @param binder The binder that you want to accept.
     */
    @Override
    public void acceptBinder(Board binder, final Callbacks.AsyncCallback<Void> callback) {
        Log.i(TAG, "acceptBinder()");
        // sendRequest2 builds the request and sends it; this anonymous callback only maps the
        // response to onCompleted or onError.
        sendRequest2(binder, "ACCEPT_BOARD", new RequestCallback() {
            @Override
            public void onResponse(ApiResponse response, String rid) {
                Log.i(TAG, "acceptBinder(), response={}", response);
                if (response.getCode() == ResponseCode.SUCCESS) {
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

    /**
     * Decline a binder.
     *
     * @param binder The binder that you want to decline.
     */
    @Override
    public void declineBinder(Board binder, final Callbacks.AsyncCallback<Void> callback) {
        Log.i(TAG, "declineBinder()");
        // Identical to acceptBinder apart from the request type, so both share sendRequest2.
        sendRequest2(binder, "DECLINE_BOARD", new RequestCallback() {
            @Override
            public void onResponse(ApiResponse response, String rid) {
                Log.i(TAG, "declineBinder(), response={}", response);
                if (response.getCode() == ResponseCode.SUCCESS) {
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

    /**
     * Delete a binder.
     *
     * @param binder The binder that you want to delete.
     */
    @Override
    public void deleteOrLeaveBinder(Board binder, final Callbacks.AsyncCallback<Void> callback) {
        Log.i(TAG, "deleteBinder()");
        String requestId = UUID.randomUUID().toString();
        // Unlike accept and decline, no object id is set on the request; the board id travels only
        // as the "object_id" parameter.
        ApiRequest req = new ApiRequest("DELETE_BOARD");
        req.setRequestId(requestId);
        req.addParam("object_id", binder.getBoardId());
        Log.i(TAG, "deleteBinder(), request={}", req);
        // The cache is not touched here; a removed board leaves the cache only when a DELETE
        // timeline push for it arrives.
        binderSdk.sendRequest(req, new RequestCallback() {
            @Override
            public void onResponse(ApiResponse response, String rid) {
                Log.i(TAG, "deleteBinder(), response={}", response);
                if (response.getCode() == ResponseCode.SUCCESS) {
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

    /**
     * Subscribe binder timeline. Once the subscription has established,
     * updates are delivered to the listener set with setListener(BinderListener).
     */
    @Override
    public void subscribe(boolean excludeMeets, final Callbacks.Callback<Collection<Board>> callback) {
        if (binderSdk == null) {
            throw new IllegalStateException("mBinderSdk must not be null");
        }

        // Only a call made while StringUtils.isEmpty(subscriptionId) holds starts a subscription. Any later call,
        // until unsubscribe() or reset(), sends nothing and answers at once with the cached
        // boards. excludeMeets is ignored in that case.
        if (StringUtils.isEmpty(subscriptionId)) {
            // The new id is stored before anything is sent, so a second subscribe during the wait
            // for the first reply already takes the else branch and gets the current cache.
            subscriptionId = UUID.randomUUID().toString();

            // onResponse receives the initial listing, which fills the cache and reaches the
            // callback; onUpdate receives later pushes, which go to handleTimelineUpdate and then
            // to the listener.
            ResponseListener responseListener = new ResponseListener() {
                @Override
                public void onUpdate(ApiResponse response, String rid) {
                    handleTimelineUpdate(response);
                }

                @Override
                public void onResponse(ApiResponse response, String rid) {
                    handleBindersResponse(response, callback);
                }
            };
            // The listener is registered under the same id the request carries, and before the
            // request is sent, so the reply and later pushes for that id find it already in place.
            binderSdk.registerListener(subscriptionId, responseListener);

            ApiRequest req = new ApiRequest("RETRIEVE_TIMELINE_V1");
            req.setRequestId(subscriptionId);
            req.setObjectId(binderSdk.getUserId());
            // This flag is the only difference from the request retrieveBinders builds.
            req.setSubscribe(true);
            if (excludeMeets) {
                req.setFilter("except_meet");
            }
            Log.v(TAG, "subscribe(), request={}", req);

            // Sent without its own RequestCallback; replies reach the listener registered under
            // subscriptionId.
            binderSdk.sendRequest(req);
        } else {
            Log.w(TAG, "subscribe(), it is already subscribed, please call unsubscribe() first!");
            if (callback != null) {
                // The callback gets the cache's live values view, not a copy, so later cache
                // changes show through it.
                callback.onCompleted(binderCache.values());
            }
        }
    }

    /**
     * Un-subscribe binder timeline. You will no longer receive binder
     * update notification after you call this.
     */
    @Override
    public void unsubscribe() {
        // Does nothing when no subscription is recorded. Clearing the id lets the next subscribe
        // start a fresh subscription. The cache is kept; only reset() clears it.
        if (!StringUtils.isEmpty(subscriptionId)) {
            // Removes the listener registered in subscribe; pushes for this id are no longer
            // handled after this.
            binderSdk.unregisterListener(subscriptionId);
            subscriptionId = null;
        }
    }

    /**
     * Retrieve all the binders that current user has joined.
     * Won't subscribe the binder timeline. So that you will
     * not receive the update via setListener(BinderListener).
     */
    @Override
    public void retrieveBinders(boolean excludeMeets, final Callbacks.Callback<Collection<Board>> callback) {
        if (binderSdk == null) {
            throw new IllegalStateException("mBinderSdk must not be null");
        }

        // Same timeline request as subscribe but with a one-shot callback and no listener
        // registration, so no later pushes arrive.
        ApiRequest req = new ApiRequest("RETRIEVE_TIMELINE_V1");
        String requestId = UUID.randomUUID().toString();
        req.setRequestId(requestId);
        req.setObjectId(binderSdk.getUserId());
        if (excludeMeets) {
            req.setFilter("except_meet");
        }
        Log.i(TAG, "retrieveBinders(), request={}", req);

        // The reply goes through handleBindersResponse, which merges into the cache; the callback
        // therefore receives every cached board, not only the ones in this reply. Example: cache
        // holds board a, reply lists b, callback gets both a and b.
        binderSdk.sendRequest(req, new RequestCallback() {
            @Override
            public void onResponse(ApiResponse response, String rid) {
                handleBindersResponse(response, callback);
            }
        });
    }

    @Override
    public void retrieveSimilarBinders(InviteesVO invitees, final Callbacks.Callback<List<Board>> callback) {
        if (invitees == null) {
            throw new IllegalArgumentException("<invitees> must not be null");
        }

        // A null InviteesVO throws above; empty or null lists inside it are left out of the
        // request.
        ApiRequest req = new ApiRequest("GET_SIMILAR_BOARD");
        String requestId = UUID.randomUUID().toString();
        req.setRequestId(requestId);
        req.setObjectId(binderSdk.getUserId());

        List<String> emails = invitees.getEmails();
        if (emails != null && !emails.isEmpty()) {
            // Here the email list is sent under the key "email".
            req.addParam("email", emails);
        }

        List<String> userIds = invitees.getUserIds();
        if (userIds != null && !userIds.isEmpty()) {
            req.addParam("user_ids", userIds);
        }

        List<String> teamIds = invitees.getTeamIds();
        if (teamIds != null && !teamIds.isEmpty()) {
            req.addParam("team_ids", teamIds);
        }

        Log.i(TAG, "retrieveSimilarBinders(), req={}", req);
        binderSdk.sendRequest(req, new RequestCallback() {
            @Override
            public void onResponse(ApiResponse response, String rid) {
                ResponseCode resCode = response.getCode();
                if (resCode == ResponseCode.SUCCESS) {
                    // Boards are built only from the "id" of each entry and are not added to the
                    // cache; a reply without "boards" yields an empty list.
                    List<Board> binders = new ArrayList<>();
                    final List<JsonWrapper> values = response.getData().getList("boards");
                    if (values != null) {
                        for (JsonWrapper jsonObject : values) {
                            String binderId = jsonObject.getString("id");
                            Board binder = new Board();
                            binder.setItemId(binderId);
                            binder.setObjectId(binderSdk.getUserId());
                            binders.add(binder);
                        }
                    }

                    if (callback != null) {
                        callback.onCompleted(binders);
                    }

                } else {
                    if (callback != null) {
                        callback.onError(response.getErrorCode(), response.getErrorMessage());
                    }
                }
            }
        });
    }

    /**
     * Query a user board by board id.
     *
     * @param binderId   The board id.
     * @param callback A success/error callback.
     */
    @Override
    public void getBinder(String binderId, final Callbacks.Callback<Board> callback) {
        // When StringUtils.isEmpty(binderId) holds, only a warning is logged and no request is sent.
        if (StringUtils.isEmpty(binderId)) {
            // The callback is never invoked on this path.
            Log.w(TAG, "queryBinder(), <binderId> cannot be empty!");
        } else {
            ApiRequest req = new ApiRequest("USER_QUERY_USERBOARD_BY_BOARD_ID");
            String requestId = UUID.randomUUID().toString();
            req.setRequestId(requestId);
            req.setObjectId(binderSdk.getUserId());
            req.addParam("id", binderId);
            Log.i(TAG, "queryBinder(), req={}", req);

            binderSdk.sendRequest(req, new RequestCallback() {
                @Override
                public void onResponse(ApiResponse response, String rid) {
                    ResponseCode resCode = response.getCode();
                    if (resCode == ResponseCode.SUCCESS) {
                        // A successful response can still yield null: when there is no data, or
                        // when StringUtils.isEmpty holds for the returned id.
                        Board binder = null;
                        JsonWrapper data = response.getData();
                        if (data != null) {
                            String id = data.getString("id");
                            if (!StringUtils.isEmpty(id)) {
                                binder = new Board();
                                binder.setItemId(id);
                                binder.setObjectId(binderSdk.getUserId());
                            }
                        }

                        if (callback != null) {
                            callback.onCompleted(binder);
                        }
                    } else {
                        if (callback != null) {
                            callback.onError(response.getErrorCode(), response.getErrorMessage());
                        }
                    }
                }
            });
        }
    }

    /**
     * Query a user board by meet key.
     *
     * @param meetId   The meet key.
     * @param callback A success/error callback.
     */
    @Override
    public void fetchBinderByMeetId(String meetId, final Callbacks.Callback<Board> callback) {
        // When StringUtils.isEmpty(meetId) holds, only a warning is logged and no request is sent.
        if (StringUtils.isEmpty(meetId)) {
            // The callback is never invoked on this path.
            Log.w(TAG, "queryMeet(), <meetId> cannot be empty!");
        } else {
            ApiRequest req = new ApiRequest("USER_QUERY_USERBOARD_BY_MEET_KEY");
            String requestId = UUID.randomUUID().toString();
            req.setRequestId(requestId);
            req.setObjectId(binderSdk.getUserId());
            req.addParam("meet_key", meetId);
            Log.i(TAG, "queryMeet(), req={}", req);

            binderSdk.sendRequest(req, new RequestCallback() {
                @Override
                public void onResponse(ApiResponse response, String rid) {
                    ResponseCode resCode = response.getCode();
                    if (resCode == ResponseCode.SUCCESS) {
                        Board binder = null;
                        JsonWrapper data = response.getData();
                        if (data != null) {
                            // Unlike getBinder, a Board is built whenever data is present, even
                            // when the "id" value is empty or null.
                            String id = data.getString("id");
                            binder = new Board();
                            binder.setItemId(id);
                            binder.setObjectId(binderSdk.getUserId());
                        }

                        if (callback != null) {
                            callback.onCompleted(binder);
                        }
                    } else {
                        if (callback != null) {
                            callback.onError(response.getErrorCode(), response.getErrorMessage());
                        }
                    }
                }
            });
        }
    }

    /**
     * Create a binder.
     *
     * @param name the binder name; null is sent as an empty String.
     * @param callback A success/error callback.
     */
    @Override
    public void createBinder(String name, final Callbacks.AsyncCallback<Board> callback) {
        // Same as createRestrictedBinder with restricted false, which leaves "is_restricted" out
        // of the request.
        createRestrictedBinder(name, false, callback);
    }

    /**
     * Create a binder.
     *
     * @param name the binder name; null is sent as an empty String.
     * @param callback A success/error callback
     */
    @Override
    public void createRestrictedBinder(String name, boolean restricted, final Callbacks.AsyncCallback<Board> callback) {
        ApiRequest req = new ApiRequest("CREATE_BOARD");
        String requestId = UUID.randomUUID().toString();
        req.setRequestId(requestId);
        if (name == null) {
            name = "";
        }
        req.addParam("name", name);
        // Only true is sent; false is expressed by omitting "is_restricted".
        if (restricted) {
            req.addParam("is_restricted", restricted);
        }
        Log.i(TAG, "createBinder(), request={}", req);

        binderSdk.sendRequest(req, new RequestCallback() {
            @Override
            public void onResponse(ApiResponse response, String rid) {
                // handleBinderResponse returns the cached board for the new id when one exists,
                // otherwise a fresh board that is not cached.
                handleBinderResponse(response, callback);
            }
        });
    }

    /**
     * @see #startConversation(InviteesVO, boolean, Callbacks.Callback)
     */
    @Override
    @Deprecated
    public void createConversation(InviteesVO invitees, final Callbacks.Callback<Board> callback) {
        // Same as startConversation with invite_directly set to false.
        startConversation(invitees, false, callback);
    }

    /**
     * Create a conversation with a group of users.
     *
     * @param invitees The emails, user IDs, unique IDs and cross-org unique IDs to invite.
     * @param directly Sent as the "invite_directly" flag.
     * @param callback A success/error callback.
     */
    @Override
    public void startConversation(InviteesVO invitees, boolean directly, final Callbacks.AsyncCallback<Board> callback) {
        // Unlike retrieveConversations, a null argument throws instead of only logging.
        if (invitees == null) {
            throw new IllegalArgumentException("invitees must not be null");
        }

        // No object id is set on this request; the invitees and the flag are the only parameters.
        ApiRequest req = new ApiRequest("CREATE_CONVERSATION");
        String requestId = UUID.randomUUID().toString();
        req.setRequestId(requestId);

        // Each list is added only when non-null and non-empty, so a request may carry none of
        // them.
        List<String> emails = invitees.getEmails();
        if (emails != null && !emails.isEmpty()) {
            req.addParam("emails", emails);
        }

        List<String> userIds = invitees.getUserIds();
        if (userIds != null && !userIds.isEmpty()) {
            req.addParam("user_ids", userIds);
        }

        List<String> uniqueIds = invitees.getUniqueIds();
        if (uniqueIds != null && !uniqueIds.isEmpty()) {
            req.addParam("unique_ids", uniqueIds);
        }

        Map<String, List<String>> cross_org_unique_ids = invitees.getOrgUniqueIds();
        if (cross_org_unique_ids != null && !cross_org_unique_ids.isEmpty()) {
            // Each org id becomes one entry. Example: {"o1": ["u1", "u2"]} turns into [{"org_id":
            // "o1", "unique_ids": ["u1", "u2"]}]. Entry order follows the map's key-set iteration
            // order.
            List<Map<String, Object>> results = new ArrayList<>();
            Set<String> orgIds = cross_org_unique_ids.keySet();
            for (String id : orgIds) {
                Map<String, Object> entry = new HashMap<>();
                entry.put("org_id", id);
                entry.put("unique_ids", cross_org_unique_ids.get(id));
                results.add(entry);
            }

            // For Android 4.3 or below, build objects from JSON String
            if (Build.VERSION.SDK_INT < 19) {
                // The same list, turned into a single JSON string by JsonHelper.stringify.
                req.addParam("cross_org_unique_ids", JsonHelper.stringify(results));
            } else {
                req.addParam("cross_org_unique_ids", results);
            }
        }

        // Always sent, whether true or false.
        req.addParam("invite_directly", directly);

        Log.i(TAG, "startConversation(), request={}", req);
        binderSdk.sendRequest(req, new RequestCallback() {
            @Override
            public void onResponse(ApiResponse response, String rid) {
                // Board creation and conversation creation share the same response handling.
                handleBinderResponse(response, callback);
            }
        });
    }

    @Override
    public void retrieveConversations(InviteesVO inviteesVO, final Callbacks.AsyncCallback<List<Board>> callback) {
        if (inviteesVO == null) {
            // The callback is never invoked on this path.
            Log.w(TAG, "retrieveConversations(), <inviteesVO> cannot be null!!");
        } else {
            // Same parameter building as startConversation, but with object id set to the current
            // user and no "invite_directly" flag.
            ApiRequest req = new ApiRequest("GET_CONVERSATION");
            String requestId = UUID.randomUUID().toString();
            req.setRequestId(requestId);
            req.setObjectId(binderSdk.getUserId());

            List<String> emails = inviteesVO.getEmails();
            if (emails != null && !emails.isEmpty()) {
                req.addParam("emails", emails);
            }

            List<String> userIds = inviteesVO.getUserIds();
            if (userIds != null && !userIds.isEmpty()) {
                req.addParam("user_ids", userIds);
            }

            List<String> uniqueIds = inviteesVO.getUniqueIds();
            if (uniqueIds != null && !uniqueIds.isEmpty()) {
                req.addParam("unique_ids", uniqueIds);
            }

            Map<String, List<String>> cross_org_unique_ids = inviteesVO.getOrgUniqueIds();
            if (cross_org_unique_ids != null && !cross_org_unique_ids.isEmpty()) {
                // Same org-id-to-entry transform as in startConversation.
                List<Map<String, Object>> results = new ArrayList<>();
                Set<String> orgIds = cross_org_unique_ids.keySet();
                for (String id : orgIds) {
                    Map<String, Object> entry = new HashMap<>();
                    entry.put("org_id", id);
                    entry.put("unique_ids", cross_org_unique_ids.get(id));
                    results.add(entry);
                }

                // For Android 4.3 or below, build objects from JSON String
                if (Build.VERSION.SDK_INT < 19) {
                    req.addParam("cross_org_unique_ids", JsonHelper.stringify(results));
                } else {
                    req.addParam("cross_org_unique_ids", results);
                }

            }

            Log.i(TAG, "retrieveConversations(), req={}", req);

            binderSdk.sendRequest(req, new RequestCallback() {
                @Override
                public void onResponse(ApiResponse response, String rid) {
                    ResponseCode resCode = response.getCode();
                    if (resCode == ResponseCode.SUCCESS) {
                        // Unlike retrieveSimilarBinders, null data is checked here too; either
                        // null yields an empty list rather than an error.
                        List<Board> binders = new ArrayList<>();
                        JsonWrapper data = response.getData();
                        if (data != null) {
                            List<JsonWrapper> dataBinders = data.getList("boards");
                            if (dataBinders != null) {
                                for (JsonWrapper wrapper : dataBinders) {
                                    String id = wrapper.getString("id");
                                    Board binder = new Board();
                                    binder.setItemId(id);
                                    binder.setObjectId(binderSdk.getUserId());
                                    binders.add(binder);
                                }
                            }
                        }

                        if (callback != null) {
                            callback.onCompleted(binders);
                        }
                    } else {
                        if (callback != null) {
                            callback.onError(response.getErrorCode(), response.getErrorMessage());
                        }
                    }
                }
            });
        }
    }

    /**
     * Clear and reset all the cache
     */
    @Override
    public void reset() {
        // The cache is cleared before unsubscribing, so a later subscribe starts from an empty
        // cache. The connection listener is also detached.
        binderCache.clear();
        // unsubscribe does nothing if no subscription is recorded, so reset is also valid without
        // a prior subscribe.
        unsubscribe();

        if (connectionListener != null) {
            binderSdk.removeConnectionListener(connectionListener);
            connectionListener = null;
        }
    }

    @Override
    public void observeConnectionState(final Callbacks.Callback<Integer> callback) {
        if (callback != null) {
            // A non-null callback always builds a new listener and overwrites the stored field.
            connectionListener = new ConnectionListener() {
                @Override
                public void onConnectionStateChanged(ConnectionState state, ErrorReason reason, ErrorType error) {
                    // 0: none, 1: connected, 2: disconnected, 3: connecting or reconnecting
                    switch (state) {
                        case NONE:
                            callback.onCompleted(0);
                            break;
                        case CONNECTING:
                            callback.onCompleted(3);
                            break;
                        case CONNECTED:
                            callback.onCompleted(1);
                            break;
                        case DISCONNECTED:
                            callback.onCompleted(2);
                            break;
                        case RECONNECTING:
                            callback.onCompleted(3);
                            break;
                    }
                }
            };
            // Registered with the client; callback invocations happen whenever the client reports
            // a state change.
            binderSdk.addConnectionListener(connectionListener);
        } else {
            // A null callback means stop observing: the listener stored by the last non-null call
            // is removed.
            if (connectionListener != null) {
                binderSdk.removeConnectionListener(connectionListener);
                connectionListener = null;
            }
        }
    }

    /**
     * Invite people to board.
     *
     * @param binder   The binder you want to add.
     * @param invitees The emails, user IDs, unique IDs, team IDs and cross-org unique IDs to invite.
     * @param accType  The access type.
     * @param message  The message that you want to send to the invitees.
     * @param emailNotificationOff Turn off the email notification
     * @param directly Sent as the "invite_directly" flag.
     * @param callback A success/error callback
     */
    @Override
    public void inviteMembers(Board binder, InviteesVO invitees, int accType,
                               String message, boolean emailNotificationOff,
                               boolean directly, final Callbacks.Callback<Void> callback) {
        // If either argument is null, only a warning is logged and the callback is never invoked.
        if (!(binder == null || invitees == null)) {
            ApiRequest req = new ApiRequest("BOARD_INVITE");
            String requestId = UUID.randomUUID().toString();
            req.setRequestId(requestId);
            // Unlike most requests here, the object id is the board id rather than the user's id.
            req.setObjectId(binder.getBoardId());
            // The board-loaded flag is set only when the client reports this board as loaded;
            // otherwise it is left at the request's default.
            if (binderSdk.isBoardLoaded(binder.getBoardId())) {
                req.setBoardLoaded(true);
            }
            // accType is passed through unchanged; its values are not checked here.
            req.addParam("access_type", accType);

            List<String> emails = invitees.getEmails();
            if (emails != null && !emails.isEmpty()) {
                req.addParam("emails", emails);
            }

            List<String> userIds = invitees.getUserIds();
            if (userIds != null && !userIds.isEmpty()) {
                req.addParam("user_ids", userIds);
            }

            List<String> uniqueIds = invitees.getUniqueIds();
            if (uniqueIds != null && !uniqueIds.isEmpty()) {
                req.addParam("unique_ids", uniqueIds);
            }

            List<String> teamIds = invitees.getTeamIds();
            if (teamIds != null && !teamIds.isEmpty()) {
                req.addParam("team_ids", teamIds);
            }

            Map<String, List<String>> cross_org_unique_ids = invitees.getOrgUniqueIds();
            if (cross_org_unique_ids != null && !cross_org_unique_ids.isEmpty()) {
                // Same org-id-to-entry transform as in startConversation.
                List<Map<String, Object>> results = new ArrayList<>();
                Set<String> orgIds = cross_org_unique_ids.keySet();
                for (String id : orgIds) {
                    Map<String, Object> entry = new HashMap<>();
                    entry.put("org_id", id);
                    entry.put("unique_ids", cross_org_unique_ids.get(id));
                    results.add(entry);
                }

                // For Android 4.3 or below, build objects from JSON String
                if (Build.VERSION.SDK_INT < 19) {
                    req.addParam("cross_org_unique_ids", JsonHelper.stringify(results));
                } else {
                    req.addParam("cross_org_unique_ids", results);
                }
            }

            // The message is left out whenever StringUtils.isEmpty(message) holds.
            if (!StringUtils.isEmpty(message)) {
                req.addParam("message", message);
            }
            // Both flags are always sent, true or false.
            req.addParam("email_off", emailNotificationOff);
            req.addParam("invite_directly", directly);
            Log.i(TAG, "inviteMembers(), request={}", req);

            // Success gives onCompleted(null); no board data is read from the reply.
            binderSdk.sendRequest(req, new RequestCallback() {
                @Override
                public void onResponse(ApiResponse response, String rid) {
                    ResponseCode resCode = response.getCode();
                    if (resCode == ResponseCode.SUCCESS) {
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
        } else {
            Log.w(TAG, "inviteMembers(), <binder> or <invitees> cannot be null!");
        }
    }

    @Override
    public void checkExternalMembers(InviteesVO inviteesVO, final ExternalMembersCallback callback) {
        if (inviteesVO == null) {
            Log.w(TAG, "checkIfExistExternalMembers(), <inviteesVO> cannot be null");
        } else {
            // Only emails, user ids and unique ids are checked; team ids and cross-org ids in the
            // InviteesVO are not sent.
            List<String> emails = inviteesVO.getEmails();
            List<String> user_ids = inviteesVO.getUserIds();
            List<String> unique_ids = inviteesVO.getUniqueIds();

            ApiRequest req = new ApiRequest("CONVERSATION_CHECK_USER_ISRESTRICT");
            req.setRequestId(UUID.randomUUID().toString());
            req.setObjectId(binderSdk.getUserId());

            final boolean hasEmails = (emails != null && emails.size() > 0);
            if (hasEmails) {
                req.addParam("emails", emails);
            }

            final boolean hasUserIds = (user_ids != null && user_ids.size() > 0);
            if (hasUserIds) {
                req.addParam("user_ids", user_ids);
            }

            final boolean hasUniqueIds = (unique_ids != null && unique_ids.size() > 0);
            if (hasUniqueIds) {
                req.addParam("unique_ids", unique_ids);
            }

            Log.i(TAG, "checkIfExistExternalMembers(), request={}", req);
            // With nothing to check and a callback present, answers false with no outsiders and
            // sends no request. With a null callback this shortcut is skipped and the request is
            // still sent.
            if (!hasEmails && !hasUserIds && !hasUniqueIds && callback != null) {
                callback.onResult(false, null);
                return;
            }
            binderSdk.sendRequest(req, new RequestCallback() {
                @Override
                public void onResponse(ApiResponse response, String rid) {
                    // A success reply maps to true with no outsiders. Any other reply maps to
                    // false with an InviteesVO listing whatever ids the server returned.
                    if (response.isSuccess()) {
                        if (callback != null) {
                            callback.onResult(true, null);
                        }
                    } else {
                        // The inner emails, userIds and uniqueIds shadow the outer request lists;
                        // only non-empty lists from the reply are copied into outsiders.
                        InviteesVO outsiders = new InviteesVO();
                        JsonWrapper data = response.getData();
                        if (data != null) {
                            List<String> emails = data.getStringList("emails");
                            List<String> userIds = data.getStringList("user_ids");
                            List<String> uniqueIds = data.getStringList("unique_ids");

                            if (emails != null && emails.size() > 0) {
                                outsiders.setEmails(emails);
                            }

                            if (userIds != null && userIds.size() > 0) {
                                outsiders.setUserIds(userIds);
                            }

                            if (uniqueIds != null && uniqueIds.size() > 0) {
                                outsiders.setUniqueIds(uniqueIds);
                            }
                        }

                        if (callback != null) {
                            callback.onResult(false, outsiders);
                        }
                    }
                }
            });
        }
    }

    @Override
    public void fetchBinder(String boardId, final Callbacks.AsyncCallback<Board> callback) {
        // An empty or null boardId sends nothing, logs nothing and never calls the callback.
        if (!StringUtils.isEmpty(boardId)) {
            ApiRequest req = new ApiRequest("GET_BOARD");
            req.setRequestId(UUID.randomUUID().toString());
            req.setObjectId(binderSdk.getUserId());
            req.addParam("id", boardId);

            Log.i(TAG, "fetchUserBinder: req={}", req);
            binderSdk.sendRequest(req, new RequestCallback() {
                @Override
                public void onResponse(ApiResponse response, String rid) {
                    if (response.getCode() == ResponseCode.SUCCESS) {
                        Board userBinder = null;
                        // Only the first entry of "boards" is used; an absent or empty list gives
                        // onCompleted(null).
                        List<JsonWrapper> boards = response.getData().getList("boards");
                        if (boards != null && !boards.isEmpty()) {
                            String id = boards.get(0).getString("id");
                            userBinder = new Board();
                            userBinder.setItemId(id);
                            userBinder.setObjectId(binderSdk.getUserId());
                        }

                        if (callback != null) {
                            callback.onCompleted(userBinder);
                        }
                    } else {
                        if (callback != null) {
                            callback.onError(response.getErrorCode(), response.getErrorMessage());
                        }
                    }
                }
            });
        }
    }

    @Override
    public void setNotificationLevel(Board board, int level, final Callbacks.AsyncCallback<Void> callback) {
        if (board == null) {
            // Reported at once, before any request, with a fixed code and message.
            if (callback != null) {
                callback.onError(404, "no user board.");
            }
        } else {
            ApiRequest req = new ApiRequest("UPDATE_NOTIFICATION_LEVEL");
            req.setRequestId(UUID.randomUUID().toString());
            // Object id is the current user and item id is the board's item id, the same pairing
            // setFavorite uses.
            req.setObjectId(binderSdk.getUserId());
            req.setItemId(board.getItemId());
            // The level is sent unchanged; setMute passes either 20 or 0.
            req.addParam("push_notification_level", level);

            Log.i(TAG, "setNotificationLevel: req={}", req);
            binderSdk.sendRequest(req, new RequestCallback() {
                @Override
                public void onResponse(ApiResponse response, String rid) {
                    ResponseCode resCode = response.getCode();
                    if (resCode == ResponseCode.SUCCESS) {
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
    }

    private void handleBindersResponse(ApiResponse response, Callbacks.Callback<Collection<Board>> callback) {
        // On success every listed board is put into the cache, replacing any earlier Board object
        // with the same id, and then the whole cache goes to the callback.
        if (response.getCode() == ResponseCode.SUCCESS) {
            final List<JsonWrapper> binders = response.getData().getList("boards");
            if (binders != null) {
                for (JsonWrapper element : binders) {
                    String binderId = element.getString("id");
                    Board binder = new Board();
                    binder.setItemId(binderId);
                    binder.setObjectId(binderSdk.getUserId());
                    binderCache.put(binderId, binder);
                }
            }

            if (callback != null) {
                // Passes the live values view of the cache, so the callback sees boards from
                // earlier calls as well.
                callback.onCompleted(binderCache.values());
            }
        } else {
            if (callback != null) {
                // Unlike the other handlers, errors report code 0 and the whole response's
                // toString() instead of the server's error code and message.
                callback.onError(0, response.toString());
            }
        }
    }

    private void handleTimelineUpdate(ApiResponse response) {
        // Non-success pushes are dropped without any notification.
        if (response.getCode() == ResponseCode.SUCCESS) {
            final List<JsonWrapper> timelineValues = response.getData().getList("boards");
            List<Board> updatedArray = null;
            List<Board> addedArray = null;
            List<Board> deletedArray = null;
            if (timelineValues != null) {
                // Each entry names one board and one operation; operations other than ADD, UPDATE
                // and DELETE are skipped. Example: [a ADD, b UPDATE with b not cached, c DELETE]
                // yields onBindersAdded([a]), no update call, and onBindersDeleted([c]).
                for (JsonWrapper element : timelineValues) {
                    String binderId = element.getString("id");
                    String operation = element.getString("operation");
                    if ("ADD".equals(operation)) {
                        // An ADD for a board already cached reuses that object; otherwise a new
                        // board is built and cached, so later UPDATE pushes for it are reported.
                        Board userBinder = binderCache.get(binderId);
                        if (userBinder == null) {
                            userBinder = new Board();
                            userBinder.setItemId(binderId);
                            userBinder.setObjectId(binderSdk.getUserId());
                            binderCache.put(binderId, userBinder);
                        }
                        if (addedArray == null) {
                            addedArray = new ArrayList<>();
                        }
                        addedArray.add(userBinder);
                        continue;
                    }
                    if ("UPDATE".equals(operation)) {
                        Board userBinder = binderCache.get(binderId);
                        // UPDATE is reported only for boards already in the cache; ids never seen
                        // before are silently dropped.
                        if (userBinder != null) {
                            if (updatedArray == null) {
                                updatedArray = new ArrayList<>();
                            }
                            updatedArray.add(userBinder);
                        }
                        continue;
                    }
                    if ("DELETE".equals(operation)) {
                        if (deletedArray == null) {
                            deletedArray = new ArrayList<>();
                        }
                        // DELETE removes the board from the cache; an uncached id still gets a
                        // placeholder board, so the listener hears about every delete.
                        Board userBinder = binderCache.remove(binderId);
                        if (userBinder == null) {
                            userBinder = new Board();
                            userBinder.setItemId(binderId);
                            userBinder.setObjectId(binderSdk.getUserId());
                        }
                        deletedArray.add(userBinder);
                    }
                }

                // Lists are created lazily, so a type with no entries causes no call; calls always
                // come in the order added, updated, deleted.
                if (listener != null) {
                    if (addedArray != null && !addedArray.isEmpty()) {
                        listener.onBindersAdded(addedArray);
                    }
                    if (updatedArray != null && !updatedArray.isEmpty()) {
                        listener.onBindersUpdated(updatedArray);
                    }
                    if (deletedArray != null && !deletedArray.isEmpty()) {
                        listener.onBindersDeleted(deletedArray);
                    }
                }
            }
        }
    }

    /**
     * Shared request builder for accept and decline. An empty type (per StringUtils.isEmpty) throws. The board id
     * is sent as "id" and the object id is taken from the board.
     */
    private <T> void sendRequest2(Board binder, String type, RequestCallback listener) {
        Log.i(TAG, "sendRequest(), type={}", type);
        // The type is logged before it is checked, so an empty type still appears in the log just
        // before the exception.
        if (StringUtils.isEmpty(type)) {
            throw new IllegalArgumentException("<type> must not be empty");
        }
        String requestId = UUID.randomUUID().toString();
        ApiRequest request = new ApiRequest(type);
        request.setRequestId(requestId);
        // The request's object id comes from the board itself, not from the current user as in the
        // query methods.
        request.setObjectId(binder.getObjectId());
        request.addParam("id", binder.getBoardId());
        Log.i(TAG, "sendRequest(), request={}", request);
        binderSdk.sendRequest(request, listener);
    }

    private void handleBinderResponse(ApiResponse response, Callbacks.AsyncCallback<Board> callback) {
        ResponseCode resCode = response.getCode();
        if (resCode == ResponseCode.SUCCESS) {
            JsonWrapper data = response.getData();
            String id = data.getString("id");
            // Reuses the cached Board when the id is known so callers share one object; a new
            // Board is returned but not put into the cache.
            Board binder = binderCache.get(id);
            if (binder == null) {
                binder = new Board();
                binder.setItemId(id);
                binder.setObjectId(binderSdk.getUserId());
            }
            if (callback != null) {
                callback.onCompleted(binder);
            }
        } else {
            if (callback != null) {
                // Same error mapping as the public methods: the server's error code and message.
                callback.onError(response.getErrorCode(), response.getErrorMessage());
            }
        }
    }
}

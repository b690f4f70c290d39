/*
 * Reads and writes the "call_logs" list of a user object through the shared IsdkClient. Every log
 * handed out comes from getLog, so one id maps to one CallLog in logsById across list answers,
 * pushes and createCallLog. subscribe registers a listener under its request id so pushes reach
 * handleLogsUpdate, while retrieve is a one-shot request. The write operations only send requests;
 * the map changes through the pushes that follow.
 */
package com.belrazo.binder.model.api;

import com.belrazo.binder.model.ClientProvider;
import com.belrazo.binder.model.entity.CallLog;
import com.belrazo.binder.model.entity.Contact;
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
 * Call logs are the "call_logs" list of the user object. One CallLog is kept per id, so the list
 * answers and the pushed changes hand back the same objects.
 */
public class UserCallLogsInteractorImpl implements UserCallLogsInteractor {
    private static final String TAG = UserCallLogsInteractorImpl.class.getSimpleName();

    private final IsdkClient client = ClientProvider.getInstance();
    /**
     * Shared by all paths. It is emptied only by refresh, so logs missing from a later list answer
     * stay cached.
     */
    private final Map<String, CallLog> logsById = new LinkedHashMap<>();
    private String userId;
    private Listener listener;
    private String requestId;

    @Override
    public void start(Contact user, Listener listener) {
        // user must not be null. start subscribes with no callback, so the first answer fills the
        // cache and only pushes reach the listener.
        this.userId = user.getObjectId();
        this.listener = listener;
        // changes after start reach the listener (see Listener)
        subscribe(null);
    }

    private String getUserObjectId() {
        // When no user was set, or its id is empty, requests go to the client's own user id.
        return StringUtils.isEmpty(userId) ? client.getUserId() : userId;
    }

    @Override
    public void subscribe(final AsyncCallback<List<CallLog>> callback) {
        unsubscribe();
        requestId = UUID.randomUUID().toString();
        client.registerListener(requestId, new IsdkClient.ResponseListener() {
            @Override
            public void onResponse(ApiResponse response, String reqId) {
                // Both the first subscribed answer and retrieve go through handleLogsResponse, so
                // they fill the same cache.
                handleLogsResponse(response, callback);
            }

            @Override
            public void onUpdate(ApiResponse response, String reqId) {
                handleLogsUpdate(response);
            }
        });
        ApiRequest req = newListRequest(requestId);
        // The only difference from retrieve's request is this flag and the listener registered
        // under the same id.
        req.setSubscribe(true);
        Log.i(TAG, "subscribe(), req={}", req);
        client.sendRequest(req);
    }

    @Override
    public void retrieve(final AsyncCallback<List<CallLog>> callback) {
        // No listener is registered under this id, so this read neither starts nor ends the
        // subscription.
        ApiRequest req = newListRequest(UUID.randomUUID().toString());
        Log.i(TAG, "retrieve(), req={}", req);
        client.sendRequest(req, new IsdkClient.RequestCallback() {
            @Override
            public void onResponse(ApiResponse response, String reqId) {
                handleLogsResponse(response, callback);
            }
        });
    }

    @Override
    public void refresh() {
        // Clearing first makes every log in the answer a new object. Logs handed out earlier are
        // no longer the cached ones, and later pushes refer to the new objects.
        logsById.clear();
        retrieve(new AsyncCallback<List<CallLog>>() {
            @Override
            public void onCompleted(List<CallLog> logs) {
                // An empty answer reports nothing, and a failed read is only logged, because no
                // caller waits on refresh.
                if (listener != null && !logs.isEmpty()) {
                    listener.onUserCallLogsCreated(logs);
                }
            }

            @Override
            public void onError(int errorCode, String errorMsg) {
                Log.e(TAG, "refresh(), errorCode={}, message={}", errorCode, errorMsg);
            }
        });
    }

    @Override
    public void unsubscribe() {
        if (StringUtils.isNotEmpty(requestId)) {
            client.unregisterListener(requestId);
            requestId = null;
        }
    }

    @Override
    public void createCallLog(CallLogParams params, final AsyncCallback<CallLog> callback) {
        ApiRequest req = newUserRequest("USER_CREATE_CALL_LOG");
        req.addParam("call_type", params.callType);
        req.addParam("category", params.category);
        req.addParam("media_type", params.mediaType);
        // Optional fields are sent only when not empty; a null and an empty string are treated
        // alike.
        if (!StringUtils.isEmpty(params.meetId)) {
            req.addParam("meet_id", params.meetId);
        }
        if (!StringUtils.isEmpty(params.binderId)) {
            req.addParam("board_id", params.binderId);
        }
        if (!StringUtils.isEmpty(params.sipAddress)) {
            req.addParam("peer_sip_address", params.sipAddress);
        }
        Log.i(TAG, "createCallLog(), req={}", req);
        client.sendRequest(req, new IsdkClient.RequestCallback() {
            @Override
            public void onResponse(ApiResponse response, String reqId) {
                if (response.getCode() == ApiResponse.ResponseCode.SUCCESS) {
                    JsonWrapper data = response.getData();
                    String id = data == null ? null : data.getString("id");
                    if (callback != null) {
                        // getLog caches the new id. A later ADD push for that id returns this same
                        // object in onUserCallLogsCreated.
                        callback.onCompleted(StringUtils.isEmpty(id) ? null : getLog(id));
                    }
                } else if (callback != null) {
                    callback.onError(response.getErrorCode(), response.getErrorMessage());
                }
            }
        });
    }

    @Override
    public void deleteCallLog(CallLog log, AsyncCallback<Void> callback) {
        ApiRequest req = newUserRequest("USER_DELETE_CALL_LOG");
        // log must not be null; only its item id is sent.
        req.addParam("call_log_id", log.getItemId());
        send(req, callback);
    }

    @Override
    public void updateStatus(CallLog log, int status, AsyncCallback<Void> callback) {
        updateStatusWithMeet(log, status, null, null, callback);
    }

    @Override
    public void updateStatusWithMeet(CallLog log, int status, String meetId, String meetBinderId,
                                     AsyncCallback<Void> callback) {
        ApiRequest req = newUserRequest("USER_UPDATE_CALL_LOG");
        req.addParam("call_log_id", log.getItemId());
        req.addParam("status", status);
        if (!StringUtils.isEmpty(meetId)) {
            req.addParam("meet_id", meetId);
        }
        if (!StringUtils.isEmpty(meetBinderId)) {
            req.addParam("board_id", meetBinderId);
        }
        send(req, callback);
    }

    /**
     * The caller supplies the request id so that subscribe can register its listener under that id
     * before sending.
     */
    private ApiRequest newListRequest(String id) {
        ApiRequest req = new ApiRequest("RETRIEVE_LIST");
        req.setRequestId(id);
        req.setObjectId(getUserObjectId());
        req.addParam("property", "call_logs");
        return req;
    }

    private ApiRequest newUserRequest(String type) {
        ApiRequest req = new ApiRequest(type);
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(getUserObjectId());
        return req;
    }

    /**
     * With a null callback the answer is dropped; success completes with null.
     */
    private void send(ApiRequest req, final AsyncCallback<Void> callback) {
        Log.i(TAG, "send(), req={}", req);
        client.sendRequest(req, new IsdkClient.RequestCallback() {
            @Override
            public void onResponse(ApiResponse response, String reqId) {
                if (callback == null) {
                    return;
                }
                if (response.getCode() == ApiResponse.ResponseCode.SUCCESS) {
                    callback.onCompleted(null);
                } else {
                    callback.onError(response.getErrorCode(), response.getErrorMessage());
                }
            }
        });
    }

    /**
     * Creates and caches a CallLog on first sight of an id and returns the cached one afterwards,
     * so identity holds across answers.
     */
    private CallLog getLog(String id) {
        CallLog log = logsById.get(id);
        if (log == null) {
            log = new CallLog();
            log.setObjectId(getUserObjectId());
            log.setItemId(id);
            logsById.put(id, log);
        }
        return log;
    }

    /**
     * A successful answer without data or "call_logs" completes with an empty list. Order follows
     * the server's list.
     */
    private void handleLogsResponse(ApiResponse response, AsyncCallback<List<CallLog>> callback) {
        if (response.getCode() != ApiResponse.ResponseCode.SUCCESS) {
            if (callback != null) {
                callback.onError(response.getErrorCode(), response.getErrorMessage());
            }
            return;
        }
        List<CallLog> logs = new ArrayList<>();
        JsonWrapper data = response.getData();
        List<JsonWrapper> items = data == null ? null : data.getList("call_logs");
        if (items != null) {
            for (JsonWrapper item : items) {
                logs.add(getLog(item.getString("id")));
            }
        }
        if (callback != null) {
            callback.onCompleted(logs);
        }
    }

    private void handleLogsUpdate(ApiResponse response) {
        if (response.getCode() != ApiResponse.ResponseCode.SUCCESS || response.getData() == null) {
            return;
        }
        List<JsonWrapper> items = response.getData().getList("call_logs");
        if (items == null) {
            return;
        }
        List<CallLog> created = new ArrayList<>();
        List<CallLog> updated = new ArrayList<>();
        List<CallLog> deleted = new ArrayList<>();
        for (JsonWrapper item : items) {
            String id = item.getString("id");
            String operation = item.getString("operation");
            // ADD goes through getLog, so an id already cached by createCallLog is reported as
            // created with the same object.
            if ("ADD".equals(operation)) {
                created.add(getLog(id));
            } else if ("UPDATE".equals(operation)) {
                // UPDATE and DELETE for ids not in the cache are skipped; other operations are
                // ignored.
                CallLog log = logsById.get(id);
                if (log != null) {
                    updated.add(log);
                }
            } else if ("DELETE".equals(operation)) {
                CallLog log = logsById.remove(id);
                if (log != null) {
                    deleted.add(log);
                }
            }
        }
        if (listener != null) {
            // Listeners get created, then updated, then deleted; empty groups are not reported.
            if (!created.isEmpty()) {
                listener.onUserCallLogsCreated(created);
            }
            if (!updated.isEmpty()) {
                listener.onUserCallLogsUpdated(updated);
            }
            if (!deleted.isEmpty()) {
                listener.onUserCallLogsDeleted(deleted);
            }
        }
    }
}

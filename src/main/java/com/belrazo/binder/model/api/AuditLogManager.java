/*
 * Keeps one audit-log subscription for the current user on the shared client and turns each pushed
 * audit-log record into an AuditLogEvent for a single registered callback. subscribe sends the
 * subscribe request under a fresh random id and registers a listener under that same id. Both the
 * first response and later updates go through parseAuditLog. unsubscribe reuses the stored id to
 * send the matching unsubscribe request and remove the listener, then clears the id so subscribe
 * can run again.
 */
package com.belrazo.binder.model.api;

import com.belrazo.binder.model.ClientProvider;
import com.belrazo.isdk.IsdkClient;
import com.belrazo.isdk.IsdkClient.ResponseListener;
import com.belrazo.isdk.protocol.ApiRequest;
import com.belrazo.isdk.protocol.ApiResponse;
import com.belrazo.isdk.protocol.JsonWrapper;
import com.belrazo.util.Log;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class AuditLogManager implements AuditLogListener {

    private static final String TAG = AuditLogManager.class.getSimpleName();
    /**
     * Created lazily by getInstance and shared by all callers.
     */
    private static AuditLogManager instance;

    /**
     * Client taken from ClientProvider when the instance is created; its user id is the object id
     * of both the subscribe and the unsubscribe request.
     */
    private IsdkClient sdk = ClientProvider.getInstance();
    /**
     * Non-empty while a subscription is open; it serves as both the request id and the listener
     * key.
     */
    private String subscriptionId;
    /**
     * May be null, in which case parsed events are dropped.
     */
    private AuditLogListener.AuditLogCallback callback;

    public static AuditLogManager getInstance() {
        // Checked again inside the lock so that two callers who both saw null still create only
        // one instance.
        if (instance == null) {
            synchronized (MyProfileInteractorImpl.class) {
                if (instance == null) {
                    instance = new AuditLogManager();
                }
            }
        }
        return instance;
    }

    public void setCallback(AuditLogCallback callback) {
        this.callback = callback;
    }

    public void subscribe() {
        // Does nothing while a subscription is open, so repeated calls send no duplicate requests.
        if (org.apache.commons.lang3.StringUtils.isEmpty(subscriptionId)) {
            subscriptionId = UUID.randomUUID().toString();
            ApiRequest req = new ApiRequest("SUBSCRIBE_USER_AUDIT_LOG");
            req.setRequestId(subscriptionId);
            req.setObjectId(sdk.getUserId());
            ResponseListener respL = new ResponseListener() {
                @Override
                public void onUpdate(ApiResponse response, String requestId) {
                    parseAuditLog(response);
                }

                @Override
                public void onResponse(ApiResponse response, String requestId) {
                    parseAuditLog(response);
                }
            };

            sdk.registerListener(subscriptionId, respL);
            Log.i(TAG, "subscribe: req={}", req);
            sdk.sendRequest(req);
        }
    }

    public void unsubscribe() {
        // With no open subscription there is no id to cancel, so nothing is sent.
        if (!org.apache.commons.lang3.StringUtils.isEmpty(subscriptionId)) {
            Log.i(TAG, "cleanup");

            ApiRequest req = new ApiRequest("UNSUBSCRIBE_USER_AUDIT_LOG");
            req.setRequestId(subscriptionId);
            req.setObjectId(sdk.getUserId());

            sdk.sendRequest(req, null);

            sdk.unregisterListener(subscriptionId);

            // Clearing the id lets subscribe open a new subscription.
            subscriptionId = null;
        }
    }

    /**
     * Ignores non-success responses and responses that lack data or an audit_log object, without
     * reporting anything.
     */
    private void parseAuditLog(ApiResponse response) {
        if (response.getCode() == ApiResponse.ResponseCode.SUCCESS) {
            JsonWrapper data = response.getData();
            if (data != null) {
                JsonWrapper dataLog = data.getObject("audit_log");
                if (dataLog != null){
                    Map<String, String> extraData = new HashMap<>();
                    int actionId = dataLog.getInt("action_id");
                    String binderId = dataLog.getString("board_id");
                    long feedId = dataLog.getLong("feed_id");
                    JsonWrapper extraLog = dataLog.getObject("extra_info");
                    if (extraLog != null) {
                        List<String> keys = extraLog.getKeys();
                        if (keys != null) {
                            // Only non-empty values are kept: extra_info {"a":"x","b":""} yields
                            // extraData {a=x}.
                            for (String key : keys) {
                                String value = extraLog.getString(key);
                                if (!org.apache.commons.lang3.StringUtils.isEmpty(value)) {
                                    extraData.put(key, value);
                                }
                            }
                        }
                    }
                    AuditLogEvent event = new AuditLogEvent();
                    event.actionId = actionId;
                    event.binderId = binderId;
                    event.feedId = feedId;
                    event.extraData = extraData;
                    if (callback != null) {
                        callback.onLogEvent(event);
                    }
                }
            }
        }
    }


}

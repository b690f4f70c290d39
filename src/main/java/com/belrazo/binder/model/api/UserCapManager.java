/*
 * Asks the server to refresh the current user's "user_cap" property through one shared instance.
 * fetchUserCap and checkUserCap both go through fetchCaps, which builds a RETRIEVE_PROPERTY
 * request and differs only in whether a session key is attached. The answer's data is never read
 * here; the optional callback learns only success or the server's error code and message.
 */
package com.belrazo.binder.model.api;

import com.belrazo.binder.model.ClientProvider;
import com.belrazo.isdk.IsdkClient;
import com.belrazo.isdk.protocol.ApiRequest;
import com.belrazo.isdk.protocol.ApiResponse;
import com.belrazo.util.Log;

import org.apache.commons.lang3.StringUtils;

import java.util.Arrays;
import java.util.UUID;

/**
 * Keeps the current user's caps up to date. The caps are the "user_cap" property of the user
 * object; a RETRIEVE_PROPERTY request brings the latest value into the client, where readers find
 * it. The callback only reports whether the refresh succeeded.
 */
public class UserCapManager implements UserCapInteractor {
    private static final String TAG = UserCapManager.class.getSimpleName();

    /**
     * Created on the first getInstance call and reused afterwards; the private constructor leaves
     * that as the only way to get one.
     */
    private static UserCapManager instance;

    private UserCapManager() {
    }

    public static UserCapManager getInstance() {
        if (instance == null) {
            // The second null check inside the class lock keeps two threads racing on the first
            // call from creating two instances.
            synchronized (UserCapManager.class) {
                if (instance == null) {
                    instance = new UserCapManager();
                }
            }
        }
        return instance;
    }

    /**
     * Refreshes the caps of the user's own plan. The callback may be null.
     */
    public void fetchUserCap(AsyncCallback<Void> callback) {
        fetchCaps(null, callback);
    }

    /**
     * Inside a meet the caps of the meet's host apply, so the session key goes with the request.
     */
    @Override
    public void checkUserCap(String sessionId, AsyncCallback<Void> callback) {
        fetchCaps(sessionId, callback);
    }

    private void fetchCaps(String sessionKey, final AsyncCallback<Void> callback) {
        // The client is fetched on each call, not kept in a field.
        IsdkClient client = ClientProvider.getInstance();
        ApiRequest req = new ApiRequest("RETRIEVE_PROPERTY");
        req.setRequestId(UUID.randomUUID().toString());
        // The object is always the signed-in user, even when a session key is attached.
        req.setObjectId(client.getUserId());
        req.addParam("properties", Arrays.asList("user_cap"));
        // A null or empty session key sends the plain request for the user's own plan.
        if (!StringUtils.isEmpty(sessionKey)) {
            req.setSessionKey(sessionKey);
        }
        Log.i(TAG, "fetchCaps(), req={}", req);
        client.sendRequest(req, new IsdkClient.RequestCallback() {
            @Override
            public void onResponse(ApiResponse response, String requestId) {
                // With a null callback the request still goes out and the answer is ignored.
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
}

/*
 * Sends login, registration, email-verification and password-rule requests through the client
 * taken from ClientProvider, and turns each reply into a callback. Every method follows the same
 * steps: it builds an ApiRequest with a command name, gives it a fresh random request id, adds the
 * parameters, and passes a RequestCallback to sendRequest. On a SUCCESS code the callback's
 * onCompleted runs; any other code goes to onError with the response's own error code and message.
 * The four login methods all send the command "LOGIN" and differ only in the "type" parameter and
 * the credential fields that go with it.
 */
package com.belrazo.binder.model.api;

import com.belrazo.binder.model.ClientProvider;
import com.belrazo.binder.model.api.Callbacks.AsyncCallback;
import com.belrazo.isdk.IsdkClient;
import com.belrazo.isdk.IsdkClient.RequestCallback;
import com.belrazo.isdk.protocol.ApiRequest;
import com.belrazo.isdk.protocol.ApiResponse;
import com.belrazo.isdk.protocol.JsonWrapper;
import com.belrazo.util.Log;

import java.util.UUID;

public class AuthService implements AuthApi {
    private static final String TAG = AuthService.class.getSimpleName();
    /**
     * Fetched once, when the service is built, and never refreshed. If ClientProvider had no
     * instance at that moment, every login, register and isSdkReady call throws
     * IllegalStateException instead of sending anything.
     */
    private IsdkClient sdk = ClientProvider.getInstance();


    /**
     * Sends type "email", with the account as "email" and the password as "password". Success
     * carries no payload, so onCompleted receives null.
     */
    @Override
    public void loginWithEmail(String account, String pass, final AsyncCallback<Void> callback) {
        if (sdk == null) {
            throw new IllegalStateException("The SDK must not be null");
        }
        ApiRequest req = new ApiRequest("LOGIN");
        // Each call draws a new UUID, so two requests in flight at the same time never share an
        // id.
        req.setRequestId(UUID.randomUUID().toString());
        req.addParam("type", "email");
        req.addParam("email", account);
        req.addParam("password", pass);
        // The reply arrives later through onResponse; this method returns as soon as the request
        // is handed to the client.
        sdk.sendRequest(req, new RequestCallback() {
            @Override
            public void onResponse(ApiResponse response, String reqId) {
                Log.i(TAG, "loginWithEmail(), response={}", response);
                // Any code other than SUCCESS is treated as a failure, and the server's error code
                // and message are passed on unchanged.
                if (response.getCode() == ApiResponse.ResponseCode.SUCCESS) {
                    // A null callback is allowed here, and the reply is then only logged; the same
                    // checks guard every login method and register.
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
     * Same flow as loginWithEmail but with type "user_id"; the second argument is sent as
     * "token".
     */
    @Override
    public void loginWithUserId(String username, String password,
                                 final AsyncCallback<Void> callback) {
        if (sdk == null) {
            throw new IllegalStateException("The SDK must not be null");
        }
        ApiRequest req = new ApiRequest("LOGIN");
        req.setRequestId(UUID.randomUUID().toString());
        req.addParam("type", "user_id");
        req.addParam("user_id", username);
        req.addParam("token", password);
        sdk.sendRequest(req, new RequestCallback() {
            @Override
            public void onResponse(ApiResponse response, String reqId) {
                Log.i(TAG, "loginWithUserId(), response={}", response);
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

    /**
     * Sends type "token" with the access token as its only credential. loginWithUserId also sends
     * a "token" field, so the "type" value is what separates the two requests.
     */
    @Override
    public void loginWithAccessToken(String accessToken, final AsyncCallback<Void> callback) {
        if (sdk == null) {
            throw new IllegalStateException("The SDK must not be null");
        }
        ApiRequest req = new ApiRequest("LOGIN");
        req.setRequestId(UUID.randomUUID().toString());
        req.addParam("type", "token");
        req.addParam("token", accessToken);
        sdk.sendRequest(req, new RequestCallback() {
            @Override
            public void onResponse(ApiResponse response, String reqId) {
                Log.i(TAG, "loginWithAccessToken(), response={}", response);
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

    /**
     * Sends type "client" with the client id, secret and unique id. The log line names only the
     * method, so the secret never reaches the log.
     */
    @Override
    public void loginWithOrgId(String clientId, String secret,String orgId,String uniqueId,  final AsyncCallback<Void> callback) {
        Log.i(TAG, "loginWithOrgId() called ");
        if (sdk == null) {
            throw new IllegalStateException("The SDK must not be null");
        }
        ApiRequest req = new ApiRequest("LOGIN");
        req.setRequestId(UUID.randomUUID().toString());

        req.addParam("type", "client");
        req.addParam("client_id", clientId);
        req.addParam("secret", secret);
        req.addParam("unique_id", uniqueId);
        // org_id is only sent when one is given
        if(!org.apache.commons.lang3.StringUtils.isEmpty((CharSequence)orgId)){
            req.addParam("org_id",orgId);
        }
        sdk.sendRequest(req, new RequestCallback() {
            @Override
            public void onResponse(ApiResponse response, String reqId) {
                Log.i(TAG, "loginWithOrgId(), response={}", response);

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

    /**
     * When the client is null this throws instead of returning false, so callers can't read a
     * missing client as merely not ready.
     */
    @Override
    public boolean isSdkReady() {
        if (sdk == null) {
            throw new IllegalStateException("SDK cannot be null");
        }
        return sdk.isReady();
    }

    /**
     * Delivers only the "rule" object nested inside the response data, not the whole data object.
     * Unlike the login methods, this does not check the client for null first.
     */
    @Override
    public void getPasswordRule(final AsyncCallback<JsonWrapper> callback) {
        ApiRequest req = new ApiRequest("GET_PASSWORD_RULE");
        req.setRequestId(UUID.randomUUID().toString());
        sdk.sendRequest(req, new RequestCallback() {
            @Override
            public void onResponse(ApiResponse jsonResponse, String reqId) {
                Log.i(TAG, "getPasswordRule(), response={}", jsonResponse);
                if (jsonResponse.getCode() == ApiResponse.ResponseCode.SUCCESS) {
                    JsonWrapper jsonResponseData = jsonResponse.getData();
                    if (jsonResponseData != null) {
                        JsonWrapper ruleData = jsonResponseData.getObject("rule");
                        if (callback != null) {
                            callback.onCompleted(ruleData);
                        }
                    }

                } else {
                    if (callback != null) {
                        callback.onError(jsonResponse.getErrorCode(), jsonResponse.getErrorMessage());
                    }
                }
            }
        });
    }

    /**
     * The callback is invoked without a null check on both success and failure, so it must be
     * supplied.
     */
    @Override
    public void verifyEmail(String email, final AsyncCallback<Void> callback) {
        ApiRequest req = new ApiRequest("VERIFY_EMAIL");
        req.setRequestId(UUID.randomUUID().toString());
        req.addParam("email", email);
        sdk.sendRequest(req, new RequestCallback() {
            @Override
            public void onResponse(ApiResponse jsonResponse, String reqId) {
                Log.i(TAG, "verifyEmail(), response={}", jsonResponse);
                if (jsonResponse.getCode() == ApiResponse.ResponseCode.SUCCESS) {
                    callback.onCompleted(null);
                } else {
                    callback.onError(jsonResponse.getErrorCode(), jsonResponse.getErrorMessage());
                }
            }
        });
    }

    /**
     * Sends the email with its verification code. The callback must be non-null, as in
     * verifyEmail.
     */
    @Override
    public void verifyEmailCode(String email, String verifyCode,
                                 final AsyncCallback<Void> callback) {
        ApiRequest req = new ApiRequest("VERIFY_EMAIL_CODE");
        req.setRequestId(UUID.randomUUID().toString());
        req.addParam("email", email);
        req.addParam("verification_code", verifyCode);
        sdk.sendRequest(req, new RequestCallback() {
            @Override
            public void onResponse(ApiResponse jsonResponse, String reqId) {
                Log.i(TAG, "verifyEmailCode(), response={}", jsonResponse);
                if (jsonResponse.getCode() == ApiResponse.ResponseCode.SUCCESS) {
                    callback.onCompleted(null);
                } else {
                    callback.onError(jsonResponse.getErrorCode(), jsonResponse.getErrorMessage());
                }
            }
        });
    }

    /**
     * Sends the email, first name, last name and time zone, and sends the password under the key
     * "passcode". The verification code is optional.
     */
    @Override
    public void register(String email, String verifyCode, String fn, String ln, String password,
                          String tz, final AsyncCallback<Void> callback) {

        if (sdk == null) {
            throw new IllegalStateException("The SDK must not be null");
        }

        ApiRequest req = new ApiRequest("REGISTER");
        req.setRequestId(UUID.randomUUID().toString());
        req.addParam("email", email);
        // A null or empty verification code leaves the field out, so a registration can be sent
        // without a code.
        if (!org.apache.commons.lang3.StringUtils.isEmpty((CharSequence) verifyCode)) {
            req.addParam("verification_code", verifyCode);
        }
        req.addParam("first_name", fn);
        req.addParam("last_name", ln);
        req.addParam("passcode", password);
        req.addParam("timezone", tz);
        // The log masks the verification code as "***" and leaves the password out. A null code is
        // logged as null, and any other code, even an empty one, is logged as "***".
        Log.i(TAG, "register(), email={},verifyCode={}, fn={}, ln={}, tz={}", email,
                verifyCode == null ? null : "***", fn,
                ln, tz);
        sdk.sendRequest(req, new RequestCallback() {
            @Override
            public void onResponse(ApiResponse response, String reqId) {
                Log.i(TAG, "loginWithEmail(), response={}", response);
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
}

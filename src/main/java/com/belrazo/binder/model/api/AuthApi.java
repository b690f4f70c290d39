package com.belrazo.binder.model.api;

import com.belrazo.isdk.protocol.JsonWrapper;

/**
 * Signing in and signing up: the log-in variants, the password rule, e-mail verification and
 * registration. Implemented by AuthService.
 */
public interface AuthApi extends Callbacks {

    void loginWithEmail2(String account, String pass, AsyncCallback<Void> callback);

    void loginWithUserId2(String username, String password, AsyncCallback<Void> callback);

    void loginWithAccessToken2(String accessToken, AsyncCallback<Void> callback);

    void loginWithOrgId2(String clientId, String secret, String orgId, String uniqueId, AsyncCallback<Void> callback);

    /**
     * Whether the client is ready, that is a user is logged in.
     */
    boolean isSdkReady();

    void getPasswordRule2(AsyncCallback<JsonWrapper> callback);

    void verifyEmail2(String email, AsyncCallback<Void> callback);

    void verifyEmailCode2(String email, String verifyCode, AsyncCallback<Void> callback);

    void register2(String email, String verifyCode, String fn, String ln, String password, String tz,
                   AsyncCallback<Void> callback);
}

/*
 * Declares every sign-in and sign-up call as asynchronous with an AsyncCallback, except
 * isSdkReady, which answers at once. Log-in comes in four forms by credential: e-mail, user id,
 * access token, or client credentials with an org and unique id. The e-mail goes through
 * verifyEmail and verifyEmailCode, and register takes the verify code as well.
 */
package com.belrazo.binder.model.api;

import com.belrazo.isdk.protocol.JsonWrapper;

/**
 * Signing in and signing up: the log-in variants, the password rule, e-mail verification and
 * registration. Implemented by AuthService.
 */
public interface AuthApi extends Callbacks {

    void loginWithEmail(String account, String pass, AsyncCallback<Void> callback);

    void loginWithUserId(String username, String password, AsyncCallback<Void> callback);

    void loginWithAccessToken(String accessToken, AsyncCallback<Void> callback);

    void loginWithOrgId(String clientId, String secret, String orgId, String uniqueId, AsyncCallback<Void> callback);

    /**
     * Whether the client is ready, that is a user is logged in.
     */
    boolean isSdkReady();

    void getPasswordRule(AsyncCallback<JsonWrapper> callback);

    void verifyEmail(String email, AsyncCallback<Void> callback);

    void verifyEmailCode(String email, String verifyCode, AsyncCallback<Void> callback);

    void register(String email, String verifyCode, String fn, String ln, String password, String tz,
                   AsyncCallback<Void> callback);
}

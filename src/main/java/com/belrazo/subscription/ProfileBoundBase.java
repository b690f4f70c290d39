/*
 * Every read starts from the current client and the id of the user it is logged in as, so values
 * follow whoever is logged in at the moment of the call. Nothing is cached between calls.
 * Subclasses build on currentUserId and isOrgFlagOn to read the user's organisation flags.
 */
package com.belrazo.subscription;

import com.belrazo.binder.model.ClientProvider;
import com.belrazo.isdk.IsdkClient;

/**
 * A part of the subscription features bound to the logged-in user. Web apps get the user's
 * credentials from it as their cookies (WebAppPresenter): the user's id from getUserId (c_user)
 * and the user's token from getToken (token); both are null when nobody is logged in.
 */
public class ProfileBoundBase {

    public String getUserId() {
        return currentUserId();
    }

    public String getToken() {
        // A non-null user id means the client was present when currentUserId ran, which the next
        // line relies on.
        String userId = currentUserId();
        return userId != null ? ClientProvider.getInstance().getStringProperty(userId, "", "current_user_token") : null;
    }

    String currentUserId() {
        IsdkClient client = ClientProvider.getInstance();
        return client != null ? client.getUserId() : null;
    }

    /**
     * A flag of the user's organisation; false when nobody is logged in.
     */
    boolean isOrgFlagOn(String flag) {
        IsdkClient client = ClientProvider.getInstance();
        String userId = currentUserId();
        if (userId == null) {
            return false;
        }
        // The flag is read from the organisation's properties, found through the org id stored on
        // the user; a missing org id gives false.
        String orgId = client.getStringProperty(userId, "", "org_id");
        return orgId != null && client.getBooleanProperty(orgId, "", flag);
    }
}

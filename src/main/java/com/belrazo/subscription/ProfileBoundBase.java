package com.belrazo.subscription;

import com.belrazo.binder.model.ClientProvider;
import com.belrazo.isdk.IsdkClient;

/**
 * A part of the subscription features bound to the logged-in user: it answers with that user's
 * id and name, or null when nobody is logged in.
 */
public class ProfileBoundBase {

    public String getUserId() {
        IsdkClient client = ClientProvider.getInstance();
        return client != null ? client.getUserId() : null;
    }

    public String getUserName() {
        IsdkClient client = ClientProvider.getInstance();
        String userId = getUserId();
        return userId != null ? client.getStringProperty(userId, "", "name") : null;
    }

    /**
     * A flag of the user's organisation; false when nobody is logged in.
     */
    boolean isOrgFlagOn(String flag) {
        IsdkClient client = ClientProvider.getInstance();
        String userId = getUserId();
        if (userId == null) {
            return false;
        }
        String orgId = client.getStringProperty(userId, "", "org_id");
        return orgId != null && client.getBooleanProperty(orgId, "", flag);
    }
}

/*
 * Pulls the SipDomain value out of the SIP configuration JSON into a holder that cannot be changed
 * and whose domain is never null.
 */
package com.belrazo.binder.ui.call.uc;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The user's SIP configuration, read from the JSON the profile keeps as its SIP configuration
 * (MyProfileInteractorImpl.getSipConfiguration()).
 */
public class SipConfig {
    private final String domain;

    private SipConfig(String domain) {
        this.domain = domain;
    }

    /**
     * Empty or unparsable JSON gives an empty domain.
     */
    public static SipConfig fromOwnerId(String sipConfigJson) {
        String domain = "";
        if (sipConfigJson != null && !sipConfigJson.isEmpty()) {
            try {
                // JSON without SipDomain also yields an empty domain, so callers see the same
                // value for a missing setting and an unreadable one.
                domain = new JSONObject(sipConfigJson).optString("SipDomain");
            } catch (JSONException e) {
                domain = "";
            }
        }
        return new SipConfig(domain);
    }

    public String getDomain() {
        return domain;
    }
}

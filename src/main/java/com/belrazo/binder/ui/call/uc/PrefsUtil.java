/*
 * Pulls the voice mail number out of the SIP configuration JSON into a small holder that cannot be
 * changed.
 */
package com.belrazo.binder.ui.call.uc;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The voice mail part of the user's SIP configuration.
 */
public class PrefsUtil {
    private final String number;

    private PrefsUtil(String number) {
        this.number = number;
    }

    /**
     * Reads the "SipVoicemail" number of the SIP configuration JSON; null when the JSON is empty or
     * cannot be read.
     */
    public static PrefsUtil getVoiceMailConfig(String sipConfigJson) {
        if (sipConfigJson == null || sipConfigJson.isEmpty()) {
            return null;
        }
        try {
            // A missing key does not fail here; only text that is not a JSON object lands in the
            // catch and gives null.
            return new PrefsUtil(new JSONObject(sipConfigJson).optString("SipVoicemail"));
        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * The number to dial for voice mail, or "" when none is set
     */
    public String getNumber() {
        return number;
    }
}

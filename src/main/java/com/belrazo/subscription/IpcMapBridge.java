/*
 * Native code collects channel-to-handler entries through addMapping. getMappings, the only method
 * exposed to JavaScript, then serves them all at once as one JSON string. getInterfaceName gives
 * the fixed name the object is exposed under.
 */
package com.belrazo.subscription;

import android.webkit.JavascriptInterface;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * JavaScript interface that tells a web app which native objects take its messages: each channel
 * name maps to the JavaScript path of the native handler, with optional settings.
 */
public class IpcMapBridge {
    private static final String INTERFACE_NAME = "android_object_ipc_map";

    /**
     * Insertion-ordered, so getMappings lists channels in the order they were first added.
     */
    private final Map<String, JSONObject> mappings = new LinkedHashMap<>();

    /**
     * Re-adding a channel keeps its first position, because LinkedHashMap keeps insertion order on
     * a repeated put, but it replaces the mapping. A null options leaves the "options" key out of
     * the entry.
     */
    public void addMapping(String channel, String handlerPath, JSONObject options) throws JSONException {
        JSONObject mapping = new JSONObject();
        mapping.put("handler", handlerPath);
        if (options != null) {
            mapping.put("options", options);
        }
        mappings.put(channel, mapping);
    }

    public String getInterfaceName() {
        return INTERFACE_NAME;
    }

    /**
     * The mapping of all channels as a JSON object, for the web app.
     */
    @JavascriptInterface
    public String getMappings() {
        JSONObject all = new JSONObject();
        try {
            for (Map.Entry<String, JSONObject> entry : mappings.entrySet()) {
                all.put(entry.getKey(), entry.getValue());
            }
        } catch (JSONException e) {
            // If any entry fails to copy, the web app gets an empty object rather than a partial
            // map.
            return "{}";
        }
        return all.toString();
    }
}

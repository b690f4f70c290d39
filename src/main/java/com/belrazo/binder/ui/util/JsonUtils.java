/*
 * Turns a JSON object's text into a map of its top-level members, with parse as an alias.
 * Malformed text, or text whose top level is an array, gives null rather than an exception, so
 * null means either no input or unreadable input.
 */
package com.belrazo.binder.ui.util;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Reading JSON objects kept in tags and properties.
 */
public class JsonUtils {

    private JsonUtils() {
    }

    /**
     * The top-level members of a JSON object; nested objects and arrays stay JSONObject and
     * JSONArray.
     *
     * @return the members, or null when the text is no JSON object
     */
    public static Map<String, Object> jsonToMap(String json) {
        if (json == null) {
            return null;
        }
        try {
            JSONObject object = new JSONObject(json);
            Map<String, Object> map = new HashMap<>();
            Iterator<String> keys = object.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                // A JSON null is stored as JSONObject.NULL, not as Java null.
                map.put(key, object.get(key));
            }
            return map;
        } catch (JSONException e) {
            return null;
        }
    }

    public static Map<String, Object> parse(String json) {
        return jsonToMap(json);
    }
}

/*
 * Converts nested maps and lists into org.json objects, but only on Android versions below 4.4;
 * from KitKat on, both methods throw UnsupportedOperationException. Maps become JSONObjects and
 * lists become JSONArrays, recursing into nested values.
 */
package com.belrazo.util;

import android.os.Build;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class JsonHelper {
    private JsonHelper() {
        // no instance
    }

    private static JSONObject stringify(Map<String, Object> data) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            throw new UnsupportedOperationException("Please use API for Android 4.4+");
        } else {
            Map<String, Object> tmp = new HashMap<>();

            for (String key : data.keySet()) {
                Object value = data.get(key);

                // Nested maps and lists are converted first so JSONObject receives org.json
                // values; other values are stored unchanged.
                if (value instanceof Map) {
                    value = stringify((Map)value);
                }

                if (value instanceof List) {
                    value = stringify((List)value);
                }

                tmp.put(key, value);
            }

            return new JSONObject(tmp);
        }
    }

    @SuppressWarnings("unchecked")
    public static JSONArray stringify(List value) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            throw new UnsupportedOperationException("Please use API for Android 4.4+");
        } else {
            JSONArray array = new JSONArray();

            // The first element sets the mode for the whole list: a leading Map makes every
            // element be cast and converted as a map, otherwise elements are put as they are. An
            // empty list yields an empty array.
            if (!value.isEmpty() && value.get(0) instanceof Map) {
                for (Object o : value) {
                    array.put(stringify((Map<String, Object>) o));
                }
            } else {
                for (Object o : value) {
                    array.put(o);
                }
            }

            return array;
        }
    }
}

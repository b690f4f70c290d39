// Stand-in for the maker's client SDK and its server (which cannot be had): read-only view of a JSON object
// (maps, lists, strings, numbers, booleans) in a response.
package com.belrazo.isdk.protocol;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class JsonWrapper {
    private final Map<String, Object> map;

    public JsonWrapper(Map<String, Object> map) {
        this.map = map != null ? map : Collections.<String, Object>emptyMap();
    }

    public boolean has(String key) {
        return map.containsKey(key);
    }

    public List<String> getKeys() {
        return new ArrayList<>(map.keySet());
    }

    /** A number or boolean is returned in its text form; a missing key gives null. */
    public String getString(String key) {
        Object v = map.get(key);
        return v == null ? null : v instanceof Map || v instanceof List ? ApiResponse.toJson(v) : String.valueOf(v);
    }

    public int getInt(String key) {
        return (int) getLong(key);
    }

    public long getLong(String key) {
        Object v = map.get(key);
        if (v instanceof Number) {
            return ((Number) v).longValue();
        }
        if (v instanceof String) {
            try {
                return (long) Double.parseDouble((String) v);
            } catch (NumberFormatException e) {
                return 0L;
            }
        }
        return v instanceof Boolean && (Boolean) v ? 1L : 0L;
    }

    public double getDouble(String key) {
        Object v = map.get(key);
        if (v instanceof Number) {
            return ((Number) v).doubleValue();
        }
        try {
            return v instanceof String ? Double.parseDouble((String) v) : 0d;
        } catch (NumberFormatException e) {
            return 0d;
        }
    }

    public boolean getBoolean(String key) {
        Object v = map.get(key);
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        if (v instanceof Number) {
            return ((Number) v).longValue() != 0;
        }
        return v instanceof String && ("true".equalsIgnoreCase((String) v) || "1".equals(v));
    }

    @SuppressWarnings("unchecked")
    public JsonWrapper getObject(String key) {
        Object v = map.get(key);
        return v instanceof Map ? new JsonWrapper((Map<String, Object>) v) : null;
    }

    /** The objects of a list; a list of plain values gives one {"id": value} object each. */
    @SuppressWarnings("unchecked")
    public List<JsonWrapper> getList(String key) {
        Object v = map.get(key);
        if (!(v instanceof List)) {
            return null;
        }
        List<JsonWrapper> out = new ArrayList<>();
        for (Object o : (List<Object>) v) {
            if (o instanceof Map) {
                out.add(new JsonWrapper((Map<String, Object>) o));
            } else {
                out.add(new JsonWrapper(Collections.<String, Object>singletonMap("id", o)));
            }
        }
        return out;
    }

    @SuppressWarnings("unchecked")
    public List<String> getStringList(String key) {
        Object v = map.get(key);
        if (!(v instanceof List)) {
            return null;
        }
        List<String> out = new ArrayList<>();
        for (Object o : (List<Object>) v) {
            out.add(o == null ? null : String.valueOf(o));
        }
        return out;
    }

    @Override
    public String toString() {
        return ApiResponse.toJson(map);
    }
}

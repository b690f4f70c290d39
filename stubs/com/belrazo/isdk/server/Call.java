// Stand-in for the maker's client SDK and its server (which cannot be had): one request being
// handled: typed access to its parameters, the signed-in user, and the answers it sends.
package com.belrazo.isdk.server;

import com.belrazo.isdk.IsdkClient;
import com.belrazo.isdk.protocol.ApiRequest;
import com.belrazo.isdk.protocol.ApiResponse;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class Call {
    static final class Fail extends RuntimeException {
        final int code;
        final Object data;

        Fail(int code, String message, Object data) {
            super(message);
            this.code = code;
            this.data = data;
        }
    }

    final Server s;
    final Store st;
    final ApiRequest req;
    final IsdkClient.RequestCallback cb;
    boolean answered;
    /** Answer in the caller's thread before sendRequest returns (requests the client answers itself). */
    boolean inline;
    ApiResponse ack = new ApiResponse(ApiResponse.ResponseCode.PENDING, 0, null, null, false);

    Call(Server s, ApiRequest req, IsdkClient.RequestCallback cb) {
        this.s = s;
        this.st = s.st;
        this.req = req;
        this.cb = cb;
    }

    // ---- parameters ----

    /** The addressed object; a favourite's or a mention's copy of a board addresses that board. */
    String obj() {
        Store.Item head = req.getObjectId() == null ? null : st.get(req.getObjectId(), "");
        return head != null && ("favorites".equals(head.list) || "mentionmes".equals(head.list))
                ? head.refObject : req.getObjectId();
    }

    String item() {
        return req.getItemId();
    }

    boolean has(String key) {
        return req.getParams().get(key) != null;
    }

    Object raw(String key) {
        return plain(req.getParams().get(key));
    }

    String str(String key) {
        Object v = raw(key);
        return v == null ? null : String.valueOf(v);
    }

    long num(String key) {
        Object v = raw(key);
        if (v instanceof Number) {
            return ((Number) v).longValue();
        }
        try {
            return v == null ? 0L : (long) Double.parseDouble(String.valueOf(v));
        } catch (NumberFormatException e) {
            return 0L;
        }
    }

    boolean bool(String key) {
        Object v = raw(key);
        return Boolean.TRUE.equals(v) || "1".equals(v) || "true".equals(v);
    }

    /** A list parameter as strings; one plain value counts as a list of one. */
    List<String> strs(String key) {
        List<String> out = new ArrayList<>();
        Object v = raw(key);
        if (v instanceof List) {
            for (Object o : (List<?>) v) {
                out.add(o instanceof Map ? String.valueOf(((Map<?, ?>) o).get("id")) : String.valueOf(o));
            }
        } else if (v != null && !String.valueOf(v).isEmpty()) {
            out.add(String.valueOf(v));
        }
        return out;
    }

    @SuppressWarnings("unchecked")
    List<Map<String, Object>> maps(String key) {
        List<Map<String, Object>> out = new ArrayList<>();
        Object v = raw(key);
        if (v instanceof List) {
            for (Object o : (List<?>) v) {
                o = plain(o);
                if (o instanceof Map) {
                    out.add((Map<String, Object>) o);
                }
            }
        }
        return out;
    }

    String need(String key) {
        String v = str(key);
        if (v == null || v.isEmpty()) {
            fail(400, "missing parameter " + key);
        }
        return v;
    }

    /** JSON values (also JSON text, as sent on old devices) as plain maps and lists. */
    static Object plain(Object v) {
        try {
            if (v instanceof String && (((String) v).startsWith("[") || ((String) v).startsWith("{"))) {
                String t = (String) v;
                return plain(t.startsWith("[") ? (Object) new JSONArray(t) : new JSONObject(t));
            }
            if (v instanceof JSONObject) {
                Map<String, Object> m = new LinkedHashMap<>();
                Iterator<String> keys = ((JSONObject) v).keys();
                while (keys.hasNext()) {
                    String k = keys.next();
                    m.put(k, plain(((JSONObject) v).get(k)));
                }
                return m;
            }
            if (v instanceof JSONArray) {
                List<Object> l = new ArrayList<>();
                for (int i = 0; i < ((JSONArray) v).length(); i++) {
                    l.add(plain(((JSONArray) v).get(i)));
                }
                return l;
            }
        } catch (Exception e) {
            return v;
        }
        return v;
    }

    // ---- the signed-in user and addressed objects ----

    String me() {
        String u = s.userId();
        if (u == null) {
            fail(401, "not logged in");
        }
        return u;
    }

    /** The board the request addresses (object id), which the signed-in user must belong to. */
    Store.Item board() {
        return board(obj());
    }

    Store.Item board(String boardId) {
        Store.Item b = boardId == null ? null : st.get(boardId, "");
        // a guest (not signed in) reaches a started meet only, which it joined by its key
        if (b == null || !b.flag("is_meet_started")) {
            me();
        }
        if (b == null || !"board".equals(b.list)) {
            fail(404, "board not found");
        }
        Store.Item m = s.views.memberOf(boardId, s.userId());
        if (m == null && !b.flag("is_meet")) {
            fail(3000, "no access to this board");
        }
        return b;
    }

    /** An item of the addressed object (by the given id, or the request's item id). */
    Store.Item itemIn(String objectId, String itemId) {
        Store.Item it = objectId == null || itemId == null ? null : st.get(objectId, itemId);
        if (it == null) {
            fail(404, "object not found");
        }
        return it;
    }

    Store.Item item(String list) {
        Store.Item it = itemIn(obj(), item());
        if (list != null && !list.equals(it.list)) {
            fail(404, list + " not found");
        }
        return it;
    }

    /** The signed-in user's member entry in a board. */
    Store.Item self(String boardId) {
        return s.views.memberOf(boardId, me());
    }

    // ---- answers ----

    void ok() {
        ok(null);
    }

    void ok(Object data) {
        answered = true;
        s.reply(this, ApiResponse.ResponseCode.SUCCESS, 0, null, data);
    }

    void progress(Object data) {
        s.reply(this, ApiResponse.ResponseCode.PENDING, 0, null, data);
    }

    void fail(int code, String message) {
        throw new Fail(code, message, null);
    }

    static Map<String, Object> data(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i + 1 < kv.length; i += 2) {
            if (kv[i + 1] != null) {
                m.put(String.valueOf(kv[i]), kv[i + 1]);
            }
        }
        return m;
    }

    /** A list element: the item's stored properties with its id (and an operation on pushes). */
    static Map<String, Object> entry(Store.Item it, String operation) {
        Map<String, Object> m = new LinkedHashMap<>(it.props);
        m.put("id", it.itemId);
        if (operation != null) {
            m.put("operation", operation);
        }
        return m;
    }

    static List<Object> entries(List<Store.Item> items) {
        List<Object> out = new ArrayList<>();
        for (Store.Item it : items) {
            out.add(entry(it, null));
        }
        return out;
    }

    static List<Object> ids(List<Store.Item> items) {
        List<Object> out = new ArrayList<>();
        for (Store.Item it : items) {
            out.add(it.itemId);
        }
        return out;
    }

    /** Answers with the list under key and, when the request subscribes, keeps following it. */
    void list(String objectId, String key, boolean idArray, Server.Query q) {
        List<Store.Item> items;
        if (req.getFlag("subscribe")) {
            items = s.subscribe(new Server.ListSub(this, objectId, key, q));
        } else {
            items = q.run();
        }
        ok(idArray ? ids(items) : data(key, entries(items)));
    }

    /** Subscribes to the events of an object (or one item) and answers with the given data. */
    void events(String objectId, String itemId, ApiResponse.ResponseCode pushCode, Object first) {
        s.subscribe(new Server.EventSub(this, objectId, itemId, pushCode));
        ok(first);
    }

    static List<Object> one(Object o) {
        return Collections.singletonList(o);
    }
}

// Stand-in for the maker's client SDK and its server (which cannot be had): the server's object
// store of (objectId, itemId, property) values, with list membership and change tracking.
package com.belrazo.isdk.server;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

final class Store {
    private static final AtomicLong IDS = new AtomicLong(1000);

    /** One stored object: a user, a board, or an item (feed, todo, file, ...) inside one. */
    static final class Item {
        final String objectId;
        final String itemId;
        final String list;
        String parent;
        final Map<String, Object> props = new HashMap<>();
        /** Where a property this item lacks is read from (e.g. a user board reads its board). */
        String refObject;
        String refItem = "";
        long version;
        long seq;
        boolean deleted;

        Item(String objectId, String itemId, String list) {
            this.objectId = objectId;
            this.itemId = itemId;
            this.list = list;
        }

        String str(String key) {
            Object v = props.get(key);
            return v == null ? null : String.valueOf(v);
        }

        long num(String key) {
            Object v = props.get(key);
            return v instanceof Number ? ((Number) v).longValue() : 0L;
        }

        boolean flag(String key) {
            return Boolean.TRUE.equals(props.get(key));
        }
    }

    /** A named change the subscribers of an object (or of one item in it) are told about. */
    static final class Event {
        final String objectId;
        final String itemId;
        final Map<String, Object> body;

        Event(String objectId, String itemId, Map<String, Object> body) {
            this.objectId = objectId;
            this.itemId = itemId;
            this.body = body;
        }
    }

    private final Map<String, LinkedHashMap<String, Item>> objects = new HashMap<>();
    private final Map<String, Long> objectTimes = new HashMap<>();
    final List<Event> events = new ArrayList<>();
    private long clock;
    private long lastTime;
    Views views;

    static String newId(String prefix) {
        return prefix + IDS.incrementAndGet();
    }

    /** Wall-clock milliseconds, strictly increasing so that orderings by time are stable. */
    long now() {
        long t = System.currentTimeMillis();
        lastTime = t > lastTime ? t : lastTime + 1;
        return lastTime;
    }

    Item get(String objectId, String itemId) {
        Map<String, Item> items = objects.get(objectId);
        Item it = items == null ? null : items.get(itemId == null ? "" : itemId);
        return it == null || it.deleted ? null : it;
    }

    Item create(String objectId, String itemId, String list, String parent) {
        LinkedHashMap<String, Item> items = objects.get(objectId);
        if (items == null) {
            items = new LinkedHashMap<>();
            objects.put(objectId, items);
        }
        Item it = new Item(objectId, itemId, list);
        it.parent = parent;
        it.seq = ++clock;
        long t = now();
        it.props.put("created_time", t);
        it.props.put("updated_time", t);
        if (!itemId.isEmpty()) {
            it.props.put("id", itemId);
            it.props.put("sequence", it.seq);
        }
        items.put(itemId, it);
        touch(it);
        return it;
    }

    /** A new item with a fresh id in the given list of an object. */
    Item add(String objectId, String list, String parent, String prefix) {
        return create(objectId, newId(prefix), list, parent);
    }

    void put(Item it, String key, Object value) {
        if (value == null) {
            it.props.remove(key);
        } else {
            it.props.put(key, value);
        }
        it.props.put("updated_time", now());
        touch(it);
    }

    void delete(Item it) {
        if (it != null && !it.deleted) {
            it.deleted = true;
            it.props.put("is_deleted", true);
            touch(it);
        }
    }

    void touch(Item it) {
        it.version = ++clock;
        objectTimes.put(it.objectId, clock);
        Item head = it.itemId.isEmpty() ? null : get(it.objectId, "");
        if (head != null) {
            head.props.put("updated_time", now());
        }
    }

    /** The last change of anything in an object, as a version number. */
    long objectVersion(String objectId) {
        Long v = objectTimes.get(objectId);
        return v == null ? 0L : v;
    }

    /** The version subscribers compare: a change of the item or of what it reads through. */
    long version(Item it) {
        long v = it.version;
        if (it.refObject != null) {
            v = Math.max(v, objectVersion(it.refObject));
        }
        return v;
    }

    /** The live items of one list of an object, oldest first; a null parent means any parent. */
    List<Item> list(String objectId, String list, String parent) {
        List<Item> out = new ArrayList<>();
        Map<String, Item> items = objects.get(objectId);
        if (items != null) {
            for (Item it : items.values()) {
                if (!it.deleted && list.equals(it.list) && (parent == null || parent.equals(it.parent))) {
                    out.add(it);
                }
            }
        }
        return out;
    }

    /** Every live item of a list across all objects (e.g. all boards, for search). */
    List<Item> all(String list) {
        List<Item> out = new ArrayList<>();
        for (Map<String, Item> items : objects.values()) {
            for (Item it : items.values()) {
                if (!it.deleted && list.equals(it.list)) {
                    out.add(it);
                }
            }
        }
        return out;
    }

    /** A property: stored, else computed from other data, else read through the item's ref. */
    Object read(String objectId, String itemId, String prop) {
        Item it = get(objectId, itemId);
        Item head = it == null ? get(objectId, "") : null;
        if (head != null && head.refObject != null && ("favorites".equals(head.list) || "mentionmes".equals(head.list))) {
            // a favourite's or a mention's copy of a board holds the board's items
            return read(head.refObject, itemId, prop);
        }
        if (it == null) {
            Map<String, Item> items = objects.get(objectId);
            Item gone = items == null ? null : items.get(itemId == null ? "" : itemId);
            // a deleted to-do keeps its data: the feeds about it still show its name
            return gone != null && "is_deleted".equals(prop) ? Boolean.TRUE
                    : gone != null && "todos".equals(gone.list) ? gone.props.get(prop) : null;
        }
        Object v = it.props.get(prop);
        if (v == null && views != null) {
            v = views.compute(it, prop);
        }
        if (it.refObject != null && !"id".equals(prop) && !"sequence".equals(prop)) {
            Object r = v == null || "updated_time".equals(prop) ? read(it.refObject, it.refItem, prop) : null;
            v = v == null ? r : r instanceof Long && (Long) r > (Long) v ? r : v;
        }
        return v;
    }

    void emit(String objectId, String itemId, Map<String, Object> body) {
        events.add(new Event(objectId, itemId, body));
    }
}

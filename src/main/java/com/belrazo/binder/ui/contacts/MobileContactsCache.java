/*
 * A synchronized singleton map from number to contact. A reader adds entries and then calls
 * setLoaded(true), and clear resets both the entries and the flag.
 */
package com.belrazo.binder.ui.contacts;

import com.belrazo.binder.ui.vo.ContactInfo;
import com.belrazo.binder.ui.vo.SortedContactItem;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The phone's address-book entries with a number, read once per session by the dialpad's
 * contact list: one entry per number (the latest read wins), in reading order. It counts as
 * loaded only after a complete pass, so an interrupted pass is read again next time.
 */
public class MobileContactsCache {

    private static MobileContactsCache instance;

    /**
     * Insertion order is kept; putting a number again replaces its contact but leaves it where it
     * was first added.
     */
    private final Map<String, ContactInfo> byNumber = new LinkedHashMap<>();
    private boolean loaded;

    public static synchronized MobileContactsCache getInstance() {
        if (instance == null) {
            instance = new MobileContactsCache();
        }
        return instance;
    }

    MobileContactsCache() {
    }

    public synchronized void addContact(String number, ContactInfo info) {
        // A null number or contact is ignored.
        if (number == null || info == null) return;
        byNumber.put(number, info);
    }

    /** The entries, each wrapped for the sorted contact list. */
    public synchronized List<SortedContactItem<ContactInfo>> getContacts() {
        // A new list on each call, built under the lock, so later changes to the cache do not
        // alter a list already returned.
        List<SortedContactItem<ContactInfo>> out = new ArrayList<>(byNumber.size());
        for (ContactInfo info : byNumber.values()) {
            out.add(SortedContactItem.wrapContactInfo(info));
        }
        return out;
    }

    public synchronized boolean isLoaded() {
        return loaded;
    }

    public synchronized void setLoaded(boolean loaded) {
        this.loaded = loaded;
    }

    /** Forgets every entry (e.g. on logout). */
    public synchronized void clear() {
        byNumber.clear();
        loaded = false;
    }
}

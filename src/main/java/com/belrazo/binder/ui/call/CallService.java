/*
 * Keeps one process-wide cache of contacts keyed by user id. start subscribes to the contacts
 * interactor, and its first result and its later add, update and remove notices all go through the
 * synchronized map; stop drops the subscription and empties the cache. Lookups read only that
 * cache. addContact falls back to a one-off fetch that also fills the cache, and searchMembers
 * asks the organization service instead.
 */
package com.belrazo.binder.ui.call;

import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;

import com.belrazo.binder.model.ClientProvider;
import com.belrazo.binder.model.api.Callbacks;
import com.belrazo.binder.model.api.OrgUnitServiceImpl;
import com.belrazo.binder.model.api.UserContactsInteractor;
import com.belrazo.binder.model.api.UserContactsInteractorImpl;
import com.belrazo.binder.model.entity.Contact;
import com.belrazo.binder.model.entity.Participant;
import com.belrazo.binder.model.entity.SimpleEntity;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The contacts calls are made to and come from. While started it follows the user's contacts,
 * so a caller can be found by user id or phone number; members of the organization are searched
 * on the server.
 */
public class CallService implements UserContactsInteractor.OnContactsChangedListener {

    /**
     * A member search returns at most this many results, counted from the first.
     */
    private static final int SEARCH_BATCH = 50;
    private static CallService instance;

    /**
     * Insertion order decides which contact getContactByNumber finds first when two share a
     * number; putting an existing user id again replaces the entry but keeps its place.
     */
    private final Map<String, SimpleEntity> contactsByUserId = new LinkedHashMap<>();
    private UserContactsInteractor contacts;

    /**
     * Created lazily under the class lock, so concurrent first calls get the same instance.
     */
    public static synchronized CallService getInstance() {
        if (instance == null) {
            instance = new CallService();
        }
        return instance;
    }

    CallService() {
    }

    /** Starts following the user's contacts (once). */
    public synchronized void start() {
        // A second start is ignored, so only one subscription exists until stop.
        if (contacts != null) return;
        contacts = new UserContactsInteractorImpl();
        contacts.init(ClientProvider.getInstance(), this);
        contacts.subscribe(new Callbacks.Callback<Collection<SimpleEntity>>() {
            @Override
            public void onCompleted(Collection<SimpleEntity> response) {
                // A null response leaves the cache unchanged, and errors are ignored.
                if (response != null) put(response);
            }

            @Override
            public void onError(int errorCode, String errorMsg) {
            }
        });
    }

    /** Stops following the contacts and forgets them. */
    public synchronized void stop() {
        if (contacts != null) {
            contacts.unsubscribe();
            contacts = null;
        }
        contactsByUserId.clear();
    }

    private synchronized void put(Collection<SimpleEntity> list) {
        for (SimpleEntity c : list) {
            // Entries without a user id cannot be keyed and are skipped.
            if (c != null && !TextUtils.isEmpty(c.getUserId())) contactsByUserId.put(c.getUserId(), c);
        }
    }

    public synchronized Contact getContactByUserId(String userId) {
        return userId == null ? null : contactsByUserId.get(userId);
    }

    /** The contact with this phone number (formatting ignored), or null. */
    public synchronized Contact getContactByNumber(String number) {
        if (TextUtils.isEmpty(number)) return null;
        // Scans every cached contact in turn, trying its personal number before its work number.
        for (SimpleEntity c : contactsByUserId.values()) {
            if (matches(number, c.getPhoneNumber()) || matches(number, c.getWorkPhoneNumber())) {
                return c;
            }
        }
        return null;
    }

    private static boolean matches(String number, String other) {
        // An empty number on the contact never matches; otherwise the platform's loose
        // phone-number comparison decides.
        return !TextUtils.isEmpty(other) && PhoneNumberUtils.compare(number, other);
    }

    /**
     * Gives the contact with this user id: a known one at once, otherwise after the contacts
     * list was refreshed; an error when the user is not among the contacts.
     */
    public void addContact(final String userId, final Callbacks.Callback<SimpleEntity> callback) {
        Contact known = getContactByUserId(userId);
        // The cache holds only SimpleEntity values, so this test fails only when the user id is
        // unknown or null.
        if (known instanceof SimpleEntity) {
            if (callback != null) callback.onCompleted((SimpleEntity) known);
            return;
        }
        UserContactsInteractor source = new UserContactsInteractorImpl();
        // Initialized with no change listener, so this interactor only answers the subscribe
        // below.
        source.init(ClientProvider.getInstance(), null);
        source.subscribe(new Callbacks.Callback<Collection<SimpleEntity>>() {
            @Override
            public void onCompleted(Collection<SimpleEntity> response) {
                if (response != null) put(response);
                // Looked up after the merge, so the answer reflects the freshly fetched list.
                Contact c = getContactByUserId(userId);
                if (callback == null) return;
                if (c instanceof SimpleEntity) {
                    callback.onCompleted((SimpleEntity) c);
                } else {
                    // The code 404 is set here, which tells a fetch that completed without the
                    // user apart from errors passed through from the fetch.
                    callback.onError(404, "not a contact: " + userId);
                }
            }

            @Override
            public void onError(int errorCode, String errorMsg) {
                if (callback != null) callback.onError(errorCode, errorMsg);
            }
        });
    }

    /** Searches the organization's members by name, email or number. */
    public void searchMembers(String keyword, Callbacks.AsyncCallback<List<Participant>> callback) {
        new OrgUnitServiceImpl().searchGroupMembers(null, keyword, 0, SEARCH_BATCH, callback);
    }

    // ---- contact changes ----

    @Override
    public void onContactsAdded(List<SimpleEntity> list) {
        put(list);
    }

    @Override
    public void onContactsUpdated(List<SimpleEntity> list) {
        put(list);
    }

    @Override
    public synchronized void onContactsRemoved(List<SimpleEntity> list) {
        for (SimpleEntity c : list) {
            // Removal goes by user id alone, and the map never holds a null id, so an entry with a
            // null id removes nothing.
            if (c != null) contactsByUserId.remove(c.getUserId());
        }
    }
}

package com.belrazo.sdk.common.impl;

import android.text.TextUtils;

import com.belrazo.binder.ui.util.UrlUtils;

import java.util.concurrent.ConcurrentHashMap;

/**
 * A Manager class to keep the action listener objects.
 */
public final class ActionListenerManager {
    /**
     * Per-process singleton. Entries stay until they are removed explicitly.
     */
    private static ActionListenerManager instance; // Make it singleton pattern.

    public static final String TAG_CHAT_CONTROLLER = "ChatController";
    public static final String TAG_CHAT_SEARCH_CONTROLLER = "ChatSearchController";
    public static final String TAG_CHAT_SETTINGS_CONTROLLER = "ChatSettingsController";
    /**
     * Same value as TAG_MEET_SESSION_CONTROLLER, so both tags read and write the same entries.
     */
    public static final String TAG_MEET_CONTROLLER = "MeetSessionController";
    public static final String TAG_MEET_RING_CONTROLLER = "MeetRingController";
    public static final String TAG_TODO_CONTROLLER = "TodoController";
    public static final String TAG_USER_PROFILE_CONTROLLER = "UserProfileController";
    public static final String TAG_MEET_SESSION_CONTROLLER = "MeetSessionController";
    public static final String TAG_MEET_SESSION = "MeetSession";
    public static final String TAG_MYFAVORITES_CONTROLLER = "MyFavoritesController";
    public static final String TAG_MENTIONS_CONTROLLER = "MentionsController";
    public static final String TAG_GLOBAL_SEARCH_CONTROLLER = "GlobalSearchController";
    public static final String TAG_MY_TODOS_CONTROLLER = "MyTodosController";
    public static final String TAG_CONTACT_CONTROLLER = "ContactController";

    private ConcurrentHashMap<String, Object> objects;

    /**
     * Synchronizes on every call, so the lazy creation runs only once across threads.
     */
    public static ActionListenerManager getInstance() {
        synchronized (ActionListenerManager.class) {
            if (instance == null) {
                instance = new ActionListenerManager();
            }
        }
        return instance;
    }

    private ActionListenerManager() {
        if (this.objects == null) {
            this.objects = new ConcurrentHashMap<String, Object>();
        }
    }

    /**
     * Get object to listen the action callbacks
     *
     * @param objectId  the object id related with the action
     * @param className The specific class name to avoid object confusing
     */
    public Object getObject(String objectId, String className) {
        // An unknown key gives null, the same result as a stored entry that was removed.
        String key = buildKey(objectId, className);
        if (objects.containsKey(key)) {
            return objects.get(key);
        }
        return null;
    }

    /**
     * Keep the object to listen the action callbacks
     *
     * @param objectId  the object id related with the action
     * @param className The specific class name to avoid object confusing
     */
    public void putObject(String objectId, String className, Object object) {
        String key = buildKey(objectId, className);
        // ConcurrentHashMap rejects null values, so a null object is dropped silently instead of
        // throwing. An existing entry under the same key is replaced.
        if (!TextUtils.isEmpty(key) && object != null) {
            objects.put(key, object);
        }
    }

    /**
     * Remove previous object when finish the action
     *
     * @param objectId  the object id related with the action
     * @param className The specific class name to avoid object confusing
     */
    public void removeObject(String objectId, String className) {
        String key = buildKey(objectId, className);
        // Removing a key that is absent does nothing.
        if (objects.containsKey(key)){
            objects.remove(key);
        }
    }

    /**
     * Builds the map key from the object id and the class name.
     */
    private String buildKey(String objectId, String className) {
        // The key has no separator. Id "ab" with class "c" and id "a" with class "bc" both give
        // "abc", so they address the same entry.
        return UrlUtils.nullToEmpty(objectId) + UrlUtils.nullToEmpty(className);
    }
}

package com.belrazo.binder.model.api;

import com.belrazo.binder.model.entity.Contact;
import com.belrazo.binder.model.entity.Group;
import com.belrazo.binder.ui.vo.BinderMemberVO;

import java.util.Collection;
import java.util.List;

/**
 * Operations on the group list. It extends Callbacks so that Callbacks.Callback is available to
 * the methods below.
 */
public interface BinderService2 extends Callbacks {
    /**
     * Each method receives a batch of groups rather than one group per call.
     */
    public interface ChangeListener {
        /**
         * Notifies when groups were added.
         */
        void onGroupsAdded(Collection<Group> binders);

        /**
         * Notifies when groups were updated.
         */
        void onGroupsUpdated(Collection<Group> binders);

        /**
         * Notifies when groups were removed.
         */
        void onGroupsRemoved(Collection<Group> binders);
    }

    /**
     * Get an entity by id
     *
     * @param id
     *            - the id
     * @return The entity
     */
    Contact getTeam(String id);

    /**
     * Stop following the group list and clear it
     */
    void cleanup();

    /**
     * Get a list of the group entity.
     *
     * @param callback
     *            - with the response. {@link Group}
     */
    void loadGroups(final Callbacks.Callback<Collection<Group>> callback);

    /**
     * Add the listener.
     */
    void addListener(BinderService2.ChangeListener listener);

    /**
     * Takes the same id argument and returns the same type as getTeam.
     */
    Contact findTeam(String id);

    /**
     * Load the group entity with the given group ID
     * @param groupId
     *            - the group ID
     * @param callback
     *            - the callback
     */
    void loadGroup(String groupId, Callbacks.Callback<Group> callback);

    /**
     * Fetch the group updates.
     *
     * @param callback
     *            - the callback
     */
    void fetchGroups(Callbacks.Callback<Collection<Group>> callback);

    /**
     * Fetch the group members.
     *
     * @param groupId
     *            - the group id
     * @param callback
     *            - the callback
     */
    void loadGroupMembers(String groupId, Callbacks.Callback<List<BinderMemberVO>> callback);
}

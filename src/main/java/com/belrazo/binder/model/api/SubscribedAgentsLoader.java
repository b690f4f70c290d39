/*
 * Declares access to a user's desktop agents. init sets the user and the change listener.
 * subscribeAgents then delivers the first list to its callback and later changes to the listener,
 * and cleanup ends that.
 */
package com.belrazo.binder.model.api;

import com.belrazo.binder.model.entity.Contact;
import com.belrazo.binder.model.entity.Device;

import java.util.List;

/**
 * The desktop agents (devices) of a user, and the link that sets up a new one.
 */
public interface SubscribedAgentsLoader extends Callbacks {

    /**
     * Receives the whole agent list again whenever it changes.
     */
    /**
     * Pushed changes after the first answer: agents added, updated and removed.
     */
    interface AgentsListener {
        /**
         * SubscribedAgentsLoaderImpl calls these three in order for each pushed change, with the
         * added, the updated and the removed agents, even when a list is empty.
         */
        void showAgents(List<Device> agents);

        void showOnlineAgents(List<Device> agents);

        void showOfflineAgents(List<Device> agents);
    }

    /**
     * Must come before subscribeAgents, since the request is addressed to this user's object id.
     */
    void init(Contact user, AgentsListener listener);

    /**
     * The callback gets the agents once; later changes go to the listener.
     */
    void subscribeAgents(AsyncCallback<List<Device>> callback);

    /**
     * The link to share for setting up a desktop agent, or null when the server gave none.
     */
    String getAgentLink();

    void cleanup();
}

package com.belrazo.binder.model.api;

import com.belrazo.binder.model.entity.UserFlow;

import java.util.List;

public interface UserFlowApi extends Callbacks {

    /**
     * In UserFlowApiImpl these methods are called only with non-empty lists. Within one update
     * they come in the order added, updated, deleted.
     */
    public interface UserFlowListener {
        public void onFlowsAdded(List<UserFlow> added);

        public void onFlowsUpdated(List<UserFlow> updated);

        public void onFlowsDeleted(List<UserFlow> deleted);
    }

   

    /**
     * Set the {@link UserFlowListener} to get notified of flow changes
     *
     * @param listener The {@link UserFlowListener} listener
     */
    public void setListener(UserFlowListener listener);

   

    /**
     * @param callback  the callback interface for the result
     */
    public void retrieveUserFlows(Callbacks.AsyncCallback<List<UserFlow>> callback);

    /**
     * Cancel any subscription
     */
    public void clear();

    /**
     * @param launcherId The {@link UserFlow} which need be dismissed
     * @param callback   callback to get the result
     */
    public void dismissFlow(UserFlow launcherId, AsyncCallback<Void> callback);
}

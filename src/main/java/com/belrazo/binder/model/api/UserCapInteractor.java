package com.belrazo.binder.model.api;

/**
 * Refreshes the limits of the current user's plan (for example how many users a binder or a meet
 * may have) before an action that is bound by them.
 */
public interface UserCapInteractor extends Callbacks {

    /**
     * Refreshes the caps that apply inside the given meet session.
     */
    void checkUserCap(String sessionId, AsyncCallback<Void> callback);
}

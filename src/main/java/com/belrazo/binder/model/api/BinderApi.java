/*
 * Declares the binder list operations with callbacks: Callback for list and settings calls,
 * AsyncCallback for accept, decline, leave, create and fetch. Subscribing pairs with setListener:
 * the subscribe callback gets a collection of binders, and the listener gets later additions,
 * updates and deletions until unsubscribe.
 */
package com.belrazo.binder.model.api;

import com.belrazo.binder.model.entity.Board;
import com.belrazo.binder.model.vo.InviteesVO;

import java.util.Collection;
import java.util.List;

/**
 * The current user's binders (user boards): the timeline, creating, joining, leaving and the
 * per-binder settings. Implemented by BinderApiImpl.
 */
public interface BinderApi {

    /**
     * Receives the timeline changes while subscribed with subscribe.
     */
    public interface BinderListener {
        void onBindersAdded(List<Board> binders);

        void onBindersUpdated(List<Board> binders);

        void onBindersDeleted(List<Board> binders);
    }

    /**
     * Answer of checkExternalMembers: whether everyone may be invited, and the invitees that may not.
     */
    public interface ExternalMembersCallback {
        void onResult(boolean allowed, InviteesVO outsiders);
    }

    void setListener(BinderListener listener);

    /**
     * setFavorite, markAsRead and setMute each act on one user binder and report through a
     * Callback of Void.
     */
    void setFavorite(Board userBinder, boolean favorite, Callbacks.Callback<Void> callback);

    void markAsRead(Board userBinder, Callbacks.Callback<Void> callback);

    void setMute(Board userBinder, boolean off, Callbacks.Callback<Void> callback);

    void acceptBinder(Board binder, Callbacks.AsyncCallback<Void> callback);

    void declineBinder(Board binder, Callbacks.AsyncCallback<Void> callback);

    void deleteOrLeaveBinder(Board binder, Callbacks.AsyncCallback<Void> callback);

    /**
     * excludeMeets leaves meet binders out of the collection.
     */
    void subscribe(boolean excludeMeets, Callbacks.Callback<Collection<Board>> callback);

    void unsubscribe();

    void retrieveBinders(boolean excludeMeets, Callbacks.Callback<Collection<Board>> callback);

    void retrieveSimilarBinders(InviteesVO invitees, Callbacks.Callback<List<Board>> callback);

    void getBinder(String binderId, Callbacks.Callback<Board> callback);

    void fetchBinderByMeetId(String meetId, Callbacks.Callback<Board> callback);

    void createBinder(String name, Callbacks.AsyncCallback<Board> callback);

    void createRestrictedBinder(String name, boolean restricted, Callbacks.AsyncCallback<Board> callback);

    /**
     * Deprecated; startConversation takes the same invitees plus directly and answers through an
     * AsyncCallback.
     */
    @Deprecated
    void createConversation(InviteesVO invitees, Callbacks.Callback<Board> callback);

    void startConversation(InviteesVO invitees, boolean directly, Callbacks.AsyncCallback<Board> callback);

    void retrieveConversations(InviteesVO invitees, Callbacks.AsyncCallback<List<Board>> callback);

    void reset();

    void observeConnectionState(Callbacks.Callback<Integer> callback);

    void inviteMembers(Board binder, InviteesVO invitees, int accType, String message,
                        boolean emailNotificationOff, boolean directly, Callbacks.Callback<Void> callback);

    /**
     * Answers through ExternalMembersCallback instead of a Callback, giving both the verdict and
     * the invitees that block it.
     */
    void checkExternalMembers(InviteesVO invitees, ExternalMembersCallback callback);

    /**
     * Like getBinder, takes an id and gives a Board, but through an AsyncCallback.
     */
    void fetchBinder(String boardId, Callbacks.AsyncCallback<Board> callback);

    void setNotificationLevel(Board board, int level, Callbacks.AsyncCallback<Void> callback);
}

/*
 * Serves the user's contacts and teams through two interactors created in the constructor.
 * Contacts arrive through a subscription and are wrapped as UserImpl, and teams come from
 * loadGroups and are wrapped as TeamImpl. Both lists go to the caller's ApiCallback in the order
 * the collections iterate, and errors are converted to SDK codes first. cleanup releases both
 * interactors.
 */
package com.belrazo.sdk.common.impl;

import com.belrazo.binder.model.ClientProvider;
import com.belrazo.binder.model.api.BinderService2;
import com.belrazo.binder.model.api.Callbacks;
import com.belrazo.binder.model.api.UserContactsInteractor;
import com.belrazo.binder.model.entity.Group;
import com.belrazo.binder.model.entity.SimpleEntity;
import com.belrazo.sdk.common.ApiCallback;
import com.belrazo.sdk.common.model.Team;
import com.belrazo.sdk.common.model.User;
import com.belrazo.sdk.common.repo.UserRepo;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class UserRepoImpl implements UserRepo {
    private final static String LOG_TAG = UserRepoImpl.class.getSimpleName();

    /**
     * These fields are not final because cleanup sets them to null.
     */
    private UserContactsInteractor contactsInteractor;
    private BinderService2 teamsInteractor;

    public UserRepoImpl() {
        this.contactsInteractor = InteractorFactory.getInstance().makeUserContactsInteractor();
        // The contacts interactor is initialised with the shared client provider and a null second
        // argument. The teams interactor gets no init call here.
        this.contactsInteractor.init(ClientProvider.getInstance(), null);
        this.teamsInteractor = InteractorFactory.getInstance().makeUserTeamsInteractor();
    }

    @Override
    public void getUserList(final ApiCallback<List<User>> apiCallback) {
        Log.i(LOG_TAG, "getUserList() called with: apiCallback = {}", apiCallback);
        // Each call subscribes again with a new callback object.
        contactsInteractor.subscribe(new Callbacks.Callback<Collection<SimpleEntity>>() {
            @Override
            public void onCompleted(Collection<SimpleEntity> result) {
                handleContacts(result);
            }

            public void handleContacts(Collection<SimpleEntity> userContacts) {
                // userContacts must not be null, because size() is called on it for the log line.
                Log.i(LOG_TAG, "getUserList: onCompleted with User size = {}", userContacts.size());
                List<User> users = new ArrayList<>();
                for (SimpleEntity contact : userContacts) {
                    // Each entry is passed to UserImpl's Contact constructor, so a SimpleEntity is
                    // used here as a Contact.
                    users.add(new UserImpl(contact));
                }
                apiCallback.onCompleted(users);
            }

            @Override
            public void onError(int errorCode, String message) {
                Log.e(LOG_TAG, "getUserList: onError() called with: errCode = {}, errMsg = {}", errorCode, message);
                // The message is looked up from the converted code, so the backend message reaches
                // only the log.
                errorCode = ErrorCodeUtils.convertToSDKErrorCode(errorCode);
                String errorMsg = ErrorCodeUtils.convertToSDKErrorMessage(errorCode);
                apiCallback.onError(errorCode, errorMsg);
            }
        });
    }

    @Override
    public void getTeamList(final ApiCallback<List<Team>> apiCallback) {
        Log.i(LOG_TAG, "getTeamList() called with: apiCallback = {}", apiCallback);
        teamsInteractor.loadGroups(new Callbacks.Callback<Collection<Group>>() {
            @Override
            public void onCompleted(Collection<Group> result) {
                handleTeams(result);
            }

            public void handleTeams(Collection<Group> userTeams) {
                // userTeams must not be null, because size() is called on it before the loop.
                Log.i(LOG_TAG, "getTeamList: onCompleted with User size = {}", userTeams.size());
                List<Team> teams = new ArrayList<>();
                for (Group userTeam : userTeams) {
                    // Each TeamImpl builds its member list and finds its owner in its constructor,
                    // so all of that work happens inside this callback.
                    teams.add(new TeamImpl(userTeam));
                }
                apiCallback.onCompleted(teams);
            }

            @Override
            public void onError(int errorCode, String message) {
                Log.e(LOG_TAG, "getUserList: onError() called with: errCode = {}, errMsg = {}", errorCode, message);
                errorCode = ErrorCodeUtils.convertToSDKErrorCode(errorCode);
                String errorMsg = ErrorCodeUtils.convertToSDKErrorMessage(errorCode);
                apiCallback.onError(errorCode, errorMsg);
            }
        });
    }

    /**
     * Contacts are reset and teams cleaned up, then both fields are nulled. After this the get
     * methods have no interactor to call, and a second cleanup does nothing.
     */
    @Override
    public void cleanup() {
        if (contactsInteractor != null) {
            // Contacts are released by ending their subscription, which matches how getUserList
            // started it.
            contactsInteractor.unsubscribe();
            contactsInteractor = null;
        }
        if (teamsInteractor != null) {
            teamsInteractor.cleanup();
            teamsInteractor = null;
        }
    }
}

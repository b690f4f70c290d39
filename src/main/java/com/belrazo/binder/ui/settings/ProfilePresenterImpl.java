/*
 * Feeds the profile screen with the current user from the shared profile interactor and keeps it
 * up to date through the BinderListener callbacks. initialize fetches the interactor, and
 * attachView shows the user and units once, then registers for changes. detachView clears the view
 * and unregisters. User updates redraw the whole user, while org changes refresh only the org
 * title.
 */
package com.belrazo.binder.ui.settings;

import com.belrazo.binder.model.api.BinderService;
import com.belrazo.binder.model.api.KeyValuePair;
import com.belrazo.binder.model.api.MyProfileInteractorImpl;
import com.belrazo.binder.model.entity.Board2;
import com.belrazo.binder.model.entity.Contact;

import java.util.List;

/**
 * Profile Presenter implementation
 */

public class ProfilePresenterImpl implements BinderService.BinderListener, MyProfileContract.MyProfilePresenter {
    private MyProfileContract.MyProfileView view;
    private BinderService interactor;

    @Override
    public void initialize(Void data) {
        interactor = MyProfileInteractorImpl.getInstance();
    }

    @Override
    public void release() {
        interactor = null;
    }

    /**
     * Requires initialize() first, since interactor is used without a check. The user (name,
     * picture, phones and title) is shown once here; later changes arrive through onUserUpdated once
     * the listener is registered.
     */
    @Override
    public void attachView(final MyProfileContract.MyProfileView view) {
        this.view = view;
        view.showUser(interactor.getCurrentUser());
        // register listener for this state change
        interactor.addBinderListener(this);

        showUserEmails();
    }

    @Override
    public void detachView() {
        // The null check lets this run after release has cleared interactor.
        this.view = null;
        if (interactor != null) {
            interactor.removeBinderListener(this);
        }
    }

    @Override
    public void onUserUpdated() {
        if (view != null) {
            view.showUser(interactor.getCurrentUser());
        }
    }

    @Override
    public void onEmailVerified() {

    }

    @Override
    public void onOrgChanged() {
        showUser();
    }

    @Override
    public void onUpgrading() {

    }

    @Override
    public void onUpgradeCompleted() {

    }

    @Override
    public void onOrgUpToDate() {
        showUser();
    }

    @Override
    public void onTagUpdated(KeyValuePair tag) {

    }

    @Override
    public void onMeetRoomUpdated(Board2 newRoom) {

    }

    private void showUserEmails() {
        Contact me = interactor.getCurrentUser();
        if (me != null) {
            if (view != null) {
                // The user's units are joined with a comma and a space, so ["a", "b"] becomes "a,
                // b".
                final List<String> emails = me.getUserAllUnits();
                final String emailsAsString = org.apache.commons.lang3.StringUtils.join(emails, ", ");
                view.showUnits(emailsAsString);
            }
        }
    }

    private void showUser() {
        if (view != null) {
            // Reads the user from the singleton instead of the interactor field, so this still
            // works after release. The user may be null and is passed on as is.
            final Contact me = MyProfileInteractorImpl.getInstance().getCurrentUser();
            view.showOrgTitle(me);
        }
    }

}

package com.belrazo.binder.ui.settings;

import com.belrazo.binder.model.api.BinderService;
import com.belrazo.binder.model.api.KeyValuePair;
import com.belrazo.binder.model.api.MyProfileInteractorImpl;
import com.belrazo.binder.model.entity.Board2;

/**
 * AvatarPresenterImpl
 */

public class AvatarPresenterImpl implements BinderService.BinderListener, AvatarPresenter {
    private AvatarView view;
    private BinderService interactor;

    /**
     * The listener stays registered from initialize() to release(), even while no view is attached;
     * onUserUpdated checks the view.
     */
    @Override
    public void initialize(Void data) {
        interactor = MyProfileInteractorImpl.getInstance();
        interactor.addBinderListener(this);
    }

    /**
     * Requires initialize() first. A null view throws, after view has already been set to null.
     */
    @Override
    public void attachView(AvatarView view) {
        this.view = view;
        if (this.view == null) {
            throw new IllegalStateException("mView must not be null");
        }
        this.view.showAvatar(interactor.getCurrentUser());
    }

    @Override
    public void detachView() {
        view = null;
    }

    /**
     * Requires initialize() first; interactor is not cleared here.
     */
    @Override
    public void release() {
        interactor.removeBinderListener(this);
    }


    @Override
    public void onUserUpdated() {
        if (view != null) {
            this.view.showAvatar(interactor.getCurrentUser());
        }
    }

    @Override
    public void onEmailVerified() {

    }

    @Override
    public void onOrgChanged() {

    }

    @Override
    public void onUpgrading() {

    }

    @Override
    public void onUpgradeCompleted() {

    }

    @Override
    public void onOrgUpToDate() {

    }

    @Override
    public void onTagUpdated(KeyValuePair tag) {

    }

    @Override
    public void onMeetRoomUpdated(Board2 newRoom) {

    }


    /**
     * Refreshes the view right away; onUserUpdated refreshes it again when the listener fires. A
     * missing view is tolerated here.
     */
    @Override
    public void uploadAvatar(String avatar1x, String avatar2x, String avatar4x) {
        if (interactor == null) {
            throw new IllegalStateException("mInteractor must not be null");
        }
        interactor.updateUserProfilePicture(avatar1x, avatar2x, avatar4x, null);
        if (view != null) {
            view.showAvatar(interactor.getCurrentUser());
        }
    }

    /**
     * Unlike uploadAvatar, this throws when no view is attached.
     */
    @Override
    public void deleteAvatar() {
        if (view == null) {
            throw new IllegalStateException("mView must not be null");
        }
        if (interactor == null) {
            throw new IllegalStateException("mInteractor must not be null");
        }
        interactor.clearUserProfilePicture(null);
        view.showInitials(interactor.getCurrentUser());
    }
}

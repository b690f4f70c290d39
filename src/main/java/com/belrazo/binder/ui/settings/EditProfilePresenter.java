/*
 * Saves edits to the current user's profile through the shared MyProfileInteractorImpl instance
 * and reports back to an EditProfileView. initialize must run first, because attachView,
 * updateProfile and saveAvatar throw IllegalStateException while the interactor is null.
 * attachView shows the current user. updateProfile compares the edit with the stored user: it
 * always sends names and phone, and sends email and title only when they changed. Every request
 * gets a null callback, so the view is told as soon as the requests are issued.
 */
package com.belrazo.binder.ui.settings;

import android.text.TextUtils;

import com.belrazo.binder.model.api.BinderService;
import com.belrazo.binder.model.api.Callbacks;
import com.belrazo.binder.model.api.MyProfileInteractorImpl;
import com.belrazo.binder.ui.vo.ContactVO;
import com.belrazo.util.Log;

/**
 * The presenter to control the user profile
 */
public class EditProfilePresenter implements ProfilePresenter {
    private static final String TAG = EditProfilePresenter.class.getSimpleName();

    private BinderService interactor;
    private EditProfileView view;

    @Override
    public void initialize(Void nouse) {
        interactor = MyProfileInteractorImpl.getInstance();
    }

    @Override
    public void attachView(EditProfileView view) {
        this.view = view;
        if (interactor == null) {
            throw new IllegalStateException("mInteractor must not be null");
        }

        if (view == null) {
            throw new IllegalStateException("mView must not be null");
        }

        view.showUser(interactor.getCurrentUser());
    }

    @Override
    public void detachView() {
        this.view = null;
    }

    @Override
    public void updateProfile(ContactVO user) {
        if (interactor == null) {
            throw new IllegalStateException("mInteractor must not be null");
        }
        //a changed email must not be empty
        String oldEmail = interactor.getCurrentUser().getEmail();
        // StringUtils.equals is null-safe. A stored email with an empty new one differs, so the
        // save is rejected and nothing is sent. A null stored email with an empty new one also
        // differs and is rejected.
        if (!org.apache.commons.lang3.StringUtils.equals(oldEmail, user.getEmail()) && TextUtils.isEmpty(user.getEmail())) {
            Log.w(TAG, "<email> must not be null!");
            return;
        }

        // Names and phone are sent on every save, even when unchanged.
        interactor.updateUserInfo(user.getFirstName(), user.getLastName(),
                user.getPhoneNum(), null);
        //email changed
        if (!org.apache.commons.lang3.StringUtils.equals(oldEmail, user.getEmail())) {
            interactor.updateUserEmail(user.getEmail(), null);
        }
        //position changed
        String oldPosition = interactor.getCurrentUser().getTitle();
        if (!org.apache.commons.lang3.StringUtils.equals(oldPosition, user.getPosition())) {
            // The new position is passed on whenever StringUtils.equals reports it differs from the stored title.
            interactor.updateJobTitle(user.getPosition(), null);
        }

        // onProfileSaved fires right after the requests are issued, without waiting for any
        // result.
        if (view != null) {
            view.onProfileSaved();
        }
    }

    @Override
    public void loadProfile() {
        // Clears the user's profile picture. On completion the view is refreshed with the current
        // user; on error it shows the server message. The view checks cover a detach before the
        // callback arrives.
        interactor.clearUserProfilePicture(new Callbacks.Callback<Void>() {
            @Override
            public void onCompleted(Void aVoid) {
                if (view != null) {
                    view.refreshUser(interactor.getCurrentUser());
                }
            }

            @Override
            public void onError(int errCode, String errMsg) {
                Log.e(TAG, "removeUserAvatar: onError() called with: errorCode = {}, message = {}", errCode, errMsg);
                if (view != null) {
                    view.showError(errMsg);
                }
            }
        });
    }

    @Override
    public void saveAvatar(final String thumbnailPath, final String thumbnail2xPath, final String thumbnail4xPath) {
        if (interactor == null) {
            throw new IllegalStateException("mInteractor must not be null");
        }
        // No callback is passed, so the refresh below uses whatever getCurrentUser returns at
        // once, without waiting for the upload.
        interactor.updateUserProfilePicture(thumbnailPath, thumbnail2xPath, thumbnail4xPath, null);

        if (view != null) {
            view.refreshUser(interactor.getCurrentUser());
        }
    }

    @Override
    public boolean isOrgMember() {
        // Reports false until initialize has set the interactor.
        return interactor != null ? interactor.isOrgMember() : false;
    }

    @Override
    public void release() {
    }

}

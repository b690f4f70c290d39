package com.belrazo.binder.ui.settings;

import android.text.TextUtils;

import com.belrazo.binder.model.api.BinderService;
import com.belrazo.binder.model.api.Callbacks;
import com.belrazo.binder.model.api.KeyValuePair;
import com.belrazo.binder.model.api.MyProfileInteractorImpl;
import com.belrazo.binder.model.entity.Board2;

/**
 * Drives the email verification screen with the shared MyProfileInteractorImpl instance set in
 * initialize, which must run before attachView. While a view is attached, the presenter is
 * registered as a BinderListener, so onEmailVerified from the service moves the view on.
 * detachView unregisters it and release drops the interactor. sendVerificationEmail resends the
 * confirmation to the stored address and changeEmail updates that address; both report through the
 * view only while it is still attached.
 */
public class EmailVerificationPresenterImpl implements BinderService.BinderListener, EmailVerificationPresenter {
    private static final String TAG = EmailVerificationPresenterImpl.class.getSimpleName();
    private BinderService interactor;
    private EmailVerificationView view;

    @Override
    public void initialize(Void aVoid) {
        // Same singleton the other settings presenters use, so they all read the same current
        // user.
        interactor = MyProfileInteractorImpl.getInstance();
    }

    @Override
    public void attachView(EmailVerificationView view) {
        this.view = view;
        if (view == null) {
            throw new IllegalStateException("mView must not be null");
        }
        // Registration here is undone in detachView, so each attachView needs a matching
        // detachView.
        interactor.addBinderListener(this);

        if (this.view != null) {
            this.view.showEmail(interactor.getCurrentUser().getEmail());
        }
    }

    @Override
    public void detachView() {
        view = null;
        interactor.removeBinderListener(this);
    }

    @Override
    public void release() {
        this.interactor = null;
    }

    @Override
    public void sendVerificationEmail(final boolean isShowResult) {
        // Both checks throw, so this may only be called after initialize and between attachView
        // and detachView.
        if (view == null) {
            throw new IllegalStateException("mView must not be null");
        }
        if (interactor == null) {
            throw new IllegalStateException("mInteractor must not be null");
        }
        String email = interactor.getCurrentUser().getEmail();
        // If StringUtils.isEmpty returns true for the stored email, nothing is sent and the view gets no feedback.
        if (!org.apache.commons.lang3.StringUtils.isEmpty(email)) {
            // With isShowResult false the email is sent silently: no progress and no result on
            // either outcome.
            if (this.view != null && isShowResult) {
                view.showProgress();
            }
            interactor.resendEmailConfirmation(new Callbacks.Callback<Void>() {
                @Override
                public void onCompleted(Void aVoid) {
                    // The view is rechecked because it may be detached before the request
                    // finishes.
                    if (view != null && isShowResult) {
                        view.hideProgress();
                        view.showSendSuccess();
                    }
                }

                @Override
                public void onError(int errCode, String errMsg) {
                    if (view != null && isShowResult) {
                        view.hideProgress();
                        view.showSendError();
                    }
                }
            });
        }
    }

    @Override
    public void onUserUpdated() {
    }

    /**
     * A verified email ends this screen through navigateNext.
     */
    @Override
    public void onEmailVerified() {
        if (view != null) {
            view.navigateNext();
        }
    }

    @Override
    public void onOrgChanged() {

    }

    @Override
    public void changeEmail(final String newEmail) {
        // Blank addresses are ignored, as is any call after release.
        if (!TextUtils.isEmpty(newEmail) && interactor != null) {
            interactor.updateUserEmail(newEmail, new Callbacks.Callback<Void>() {
                @Override
                public void onCompleted(Void aVoid) {
                    // The displayed address changes only after a successful update.
                    if (view != null) {
                        view.showEmail(newEmail);
                    }
                }

                @Override
                public void onError(int errCode, String errMsg) {

                }
            });
        }
    }

    @Override
    public void onTagUpdated(KeyValuePair property) {

    }

    @Override
    public void onMeetRoomUpdated(Board2 member) {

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
}

/*
 * Drives the profile settings page. attachView fills the view from the shared profile interactor
 * with the user, org type, auto-join audio preference, personal room alias and units, then
 * registers as a listener so later user and organization changes refresh it. detachView
 * unregisters. The email confirmation, email save, personal URL alias and logout actions call the
 * interactor and report back through the view while one is attached. initialize must run before
 * attachView, because attachView uses the interactor directly.
 */
package com.belrazo.binder.ui.settings;

import android.text.TextUtils;

import com.belrazo.binder.model.api.BinderService;
import com.belrazo.binder.model.api.Callbacks;
import com.belrazo.binder.model.api.KeyValuePair;
import com.belrazo.binder.model.api.MyProfileInteractorImpl;
import com.belrazo.binder.model.entity.Board2;
import com.belrazo.binder.model.entity.Contact;
import com.belrazo.binder.ui.common.PrefUtils;
import com.belrazo.binder.ui.meet.MeetManager;
import com.belrazo.util.Log;

import org.apache.commons.lang3.StringUtils;

public class ProfileSettingsPresenterImpl implements BinderService.BinderListener, SettingsPresenter {
    private static final String TAG = ProfileSettingsPresenterImpl.class.getSimpleName();

    /**
     * Non-null only between attachView and detachView; callbacks check it, so responses arriving
     * after a detach are dropped.
     */
    private ProfileSettingsView view;
    /**
     * Set by initialize and cleared by release; detachView calls it without a null check, so
     * detach comes before release.
     */
    private BinderService interactor;


    @Override
    public void initialize(Void data) {
        interactor = MyProfileInteractorImpl.getInstance();
    }

    @Override
    public void release() {
        interactor = null;
    }

    @Override
    public void attachView(ProfileSettingsView view) {
        this.view = view;
        if (this.view == null) {
            throw new IllegalStateException("mView must not be null");
        }
        // The first state is read straight from the interactor so the page shows current values
        // before any listener event; the auto-join flag defaults to false when the preference was
        // never stored.
        this.view.setUser(interactor.getCurrentUser());
        this.view.setOrgType(MyProfileInteractorImpl.getInstance().getOrgType());
        boolean autoJoin = PrefUtils.getBoolean("join_audio_auto", false);
        this.view.setAutoJoinAudio(autoJoin);
        // Registered here and removed in detachView, so updates arrive only while a view is
        // attached.
        interactor.addBinderListener(this);
        this.view.setAlias(MyProfileInteractorImpl.getInstance().getPersonalRoomUrl());
        showUnits();
    }

    private void showUnits() {
        Contact info = interactor.getCurrentUser();
        if (info != null && view != null) {
            // Units are joined with ", ", so units A and B give "A, B".
            String orgs = StringUtils.join(info.getUserAllUnits(), ", ");
            view.showUnits(orgs);
        }
    }

    @Override
    public void detachView() {
        view = null;
        interactor.removeBinderListener(this);
    }

    @Override
    public void onTagUpdated(KeyValuePair tag) {

    }

    @Override
    public void onMeetRoomUpdated(Board2 binder) {

    }

    /**
     * Only the user fields are refreshed here. Organization fields are refreshed on onOrgChanged and
     * onOrgUpToDate.
     */
    @Override
    public void onUserUpdated() {
        if (view != null) {
            view.setUser(interactor.getCurrentUser());
        }
    }

    /**
     * Only shows progress; no user data is reloaded here.
     */
    @Override
    public void onEmailVerified() {
        if (view != null) {
            view.showProgress();
        }
    }

    @Override
    public void onOrgChanged() {
        refreshOrganization();
    }

    @Override
    public void onUpgrading() {

    }

    @Override
    public void onOrgUpToDate() {
        refreshOrganization();
    }

    @Override
    public void onUpgradeCompleted() {

    }

    /**
     * Needs both view and interactor and throws IllegalStateException otherwise. With no stored
     * email the view is asked for one; otherwise a confirmation is requested, and the view is told
     * only on success, since errors are dropped.
     */
    @Override
    public void resendConfirmation() {
        if (view == null) {
            throw new IllegalStateException("mView must not be null");
        }

        if (interactor == null) {
            throw new IllegalStateException("mInteractor must not be null");
        }

        String emailAddr = interactor.getCurrentUser().getEmail();
        if (StringUtils.isEmpty(emailAddr)) {
            view.showEmailRequired();
        } else {
            interactor.resendEmailConfirmation(new Callbacks.Callback<Void>() {

                @Override
                public void onCompleted(Void response) {
                    if (view != null) {
                        view.showVerificationSent();
                    }
                }

                @Override
                public void onError(int errorCode, String message) {

                }
            });
        }
    }

    @Override
    public void saveEmail(String email) {
        // An empty email or a missing interactor does nothing and gives the view no feedback.
        if (interactor != null && !TextUtils.isEmpty(email)) {
            // Update the user's email in server
            interactor.updateUserEmail(email, new Callbacks.Callback<Void>() {
                @Override
                public void onCompleted(Void response) {
                    // Once the email update completes, a confirmation is sent by reusing
                    // resendConfirmation, which requires the view to still be attached.
                    resendConfirmation();
                }

                @Override
                public void onError(int errorCode, String message) {
                }
            });
        }
    }

    /**
     * Loading is shown first. Every path then ends with view.hideLoading(), including the path
     * where nothing is sent.
     */
    @Override
    public void createPersonalUrl(final String newAlias) {
        if (view != null) {
            view.showLoading();
        }

        // An alias equal to the current one sends nothing: setting "team" when the alias already
        // is "team" goes straight to the else branch, which just hides loading.
        if (interactor != null && !StringUtils.equals(newAlias, interactor.getOrgUserAlias())) {
            interactor.setOrgUserAlias(newAlias, new Callbacks.Callback<Void>() {
                @Override
                public void onCompleted(Void response) {
                    Log.i(TAG, "updateUserAlias() success");
                    if (view != null) {
                        // The view gets the full personal room URL read back after the change, not
                        // the raw alias passed in.
                        view.setAlias(interactor.getPersonalRoomUrl());
                        view.hideLoading();
                    }
                }

                @Override
                public void onError(int errorCode, String message) {
                    if (view != null) {
                        view.hideLoading();
                    }

                    Log.e(TAG, "updateUserAlias: errorCode={}, message={}", errorCode, message);
                }
            });
        } else {
            if (view != null) {
                view.hideLoading();
            }
        }
    }

    /**
     * Refused while a meeting is in progress. Otherwise loading is shown, logout is called, and
     * loading is hidden on both success and error.
     */
    @Override
    public void logout() {
        if (MeetManager.isMeetInProgress()) {
            if (view != null) {
                view.showMeetingInProgress();
            }
        } else {
            if (view == null) {
                throw new IllegalStateException("mView must not be null");
            }

            view.showLoading();

            if (interactor == null) {
                throw new IllegalStateException("mInteractor must not be null");
            }

            interactor.logout(new Callbacks.Callback<Void>() {
                @Override
                public void onCompleted(Void response) {
                    Log.i(TAG, "logout completed, mView = {}", view);
                    if (view != null) {
                        view.hideLoading();
                    }
                }

                @Override
                public void onError(int errorCode, String message) {
                    Log.e(TAG, "logout error with errorCode = {}, message = {}", errorCode, message);

                    if (view != null) {
                        view.hideLoading();
                    }
                }
            });
        }
    }

    /**
     * Reads the org type and current user from the shared instance rather than the interactor
     * field, so it still works after release has cleared that field.
     */
    private void refreshOrganization() {
        if (view != null) {
            view.setOrgType(MyProfileInteractorImpl.getInstance().getOrgType());
            view.setOrganization(MyProfileInteractorImpl.getInstance().getCurrentUser());
        }
    }
}

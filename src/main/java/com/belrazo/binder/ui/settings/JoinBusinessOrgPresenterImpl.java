/*
 * Handles the answer to an organization invitation through the shared MyProfileInteractorImpl
 * instance set in initialize. joinOrg accepts only when the current user's email is verified, and
 * otherwise sends the view to email verification; declineOrg declines without that check. In both,
 * an empty id is only logged, and a null interactor (before initialize or after release) makes the
 * call do nothing. The view is closed when the request ends, on success or error.
 */
package com.belrazo.binder.ui.settings;

import android.text.TextUtils;

import com.belrazo.binder.model.api.BinderService;
import com.belrazo.binder.model.api.Callbacks;
import com.belrazo.binder.model.api.MyProfileInteractorImpl;
import com.belrazo.util.Log;

/**
 * The presenter to control joining the business org
 */
public class JoinBusinessOrgPresenterImpl implements JoinBusinessOrgPresenter {
    private static final String TAG = JoinBusinessOrgPresenterImpl.class.getSimpleName();
    private BinderService interactor;
    private JoinBusinessOrgView view;

    @Override
    public void initialize(Void nouse) {
        interactor = MyProfileInteractorImpl.getInstance();
    }

    @Override
    public void attachView(JoinBusinessOrgView view) {
        this.view = view;

        if (this.view == null) {
            throw new IllegalStateException("mView must not be null");
        }
    }

    @Override
    public void detachView() {
        this.view = null;
    }

    @Override
    public void release() {
        // After release, joinOrg and declineOrg silently do nothing.
        interactor = null;
    }

    @Override
    public void joinOrg(String orgId) {
        if (TextUtils.isEmpty(orgId)) {
            Log.e(TAG, "org id is empty.");
        } else if (interactor != null) {
            // Verification is checked before any progress is shown, so an unverified user goes to
            // the verification screen with no request sent.
            if (interactor.getCurrentUser().isEmailVerified()) {
                if (view != null) {
                    view.showProgress();
                }
                interactor.acceptOrgInvitation(orgId, new Callbacks.Callback<Void>() {
                    // The view is rechecked in each callback because it may be detached before the
                    // request finishes. Errors also close the screen, without a message.
                    @Override
                    public void onCompleted(Void aVoid) {
                        if (view != null) {
                            view.hideProgress();
                            view.close();
                        }
                    }

                    @Override
                    public void onError(int errCode, String errMsg) {
                        if (view != null) {
                            view.hideProgress();
                            view.close();
                        }
                    }
                });
            } else if (view != null) {
                view.navigateToEmailVerification();
            }
        }
    }

    @Override
    public void declineOrg(String orgId) {
        if (TextUtils.isEmpty(orgId)) {
            Log.e(TAG, "org id is empty.");
        } else if (interactor != null) {
            if (view != null) {
                view.showProgress();
            }
            // Same flow as accepting, without the verification check.
            interactor.declineOrgInvitation(orgId, new Callbacks.Callback<Void>() {
                @Override
                public void onCompleted(Void aVoid) {
                    if (view != null) {
                        view.hideProgress();
                        view.close();
                    }
                }

                @Override
                public void onError(int errCode, String errMsg) {
                    if (view != null) {
                        view.hideProgress();
                        view.close();
                    }
                }
            });
        }
    }
}

/*
 * Passes the subject and message to the shared profile interactor's sendFeedback and reports the
 * outcome to whatever view is attached when the call ends. attachView and detachView set the
 * single view field. Every view call is guarded, so a reply that arrives after detachView is
 * dropped and never touches a screen that is gone.
 */
package com.belrazo.binder.ui.settings;

import com.belrazo.binder.model.api.Callbacks;
import com.belrazo.binder.model.api.MyProfileInteractorImpl;

/**
 * Sends the support request or feedback that ContactSupportFragment and FeedbackFragment compose;
 * the screen closes once the server took it.
 */
public class ContactSupportPresenterImpl implements ContactSupportPresenter {

    private ContactSupportView view;

    @Override
    public void attachView(ContactSupportView view) {
        this.view = view;
    }

    @Override
    public void detachView() {
        view = null;
    }

    @Override
    public void sendMessage(String subject, String message) {
        if (view != null) {
            // Progress shows only if a view is attached when sending starts.
            view.showProgress();
        }
        MyProfileInteractorImpl.getInstance().sendFeedback(subject, message, new Callbacks.Callback<Void>() {
            @Override
            public void onCompleted(Void response) {
                if (view != null) {
                    // Success hides progress and closes the screen, while failure hides progress
                    // and passes the code and message on.
                    view.hideProgress();
                    view.close();
                }
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                if (view != null) {
                    view.hideProgress();
                    view.showError(errorCode, errorMessage);
                }
            }
        });
    }
}

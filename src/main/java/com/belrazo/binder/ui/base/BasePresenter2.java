/*
 * Presenter base that holds the attached view in two fields and forwards progress, loading and
 * error display to it only while it is attached, so results that arrive after detachView show
 * nothing. release detaches the view. createCallback wraps a request so that loading is hidden on
 * both outcomes, and failures are logged and shown.
 */
package com.belrazo.binder.ui.base;

import com.belrazo.binder.model.api.Callbacks;
import com.belrazo.util.Log;

/**
 * Base of the presenters that keep their view: view is set between attachView and detachView.
 * D is the data the presenter is initialized with.
 */
public abstract class BasePresenter2<V extends BaseView, D> {

    protected V view;
    /**
     * The same view as view, for the presenters that read it under this name
     */
    protected V mView;

    public void initialize(D data) {
    }

    public void attachView(V view) {
        this.view = view;
        this.mView = view;
    }

    public void detachView() {
        this.view = null;
        // Both fields are cleared together, so a presenter reading either one sees null after
        // detaching.
        this.mView = null;
    }

    public void release() {
        detachView();
    }

    protected void showProgress() {
        if (view != null) {
            view.showProgress();
        }
    }

    protected void hideProgress() {
        if (view != null) {
            view.hideProgress();
        }
    }

    protected void showLoading() {
        if (view != null) {
            view.showLoading();
        }
    }

    protected void hideLoading() {
        if (view != null) {
            view.hideLoading();
        }
    }

    protected void showError(String message) {
        if (view != null) {
            view.showError(message);
        }
    }

    /**
     * Same as showError
     */
    protected void showErrorMessage(String message) {
        showError(message);
    }

    /**
     * Callback for a request started after showProgress or showLoading: it hides the progress
     * when the request ends, and on failure logs under tag and shows the error.
     */
    protected <T> Callbacks.Callback<T> createCallback(Class<T> resultType, final String tag) {
        // resultType only fixes T for the compiler; the response itself is never read.
        return new Callbacks.Callback<T>() {
            @Override
            public void onCompleted(T response) {
                // hideLoading rather than hideProgress: with the BaseView defaults it reaches
                // hideProgress, but a view that overrides hideLoading decides for itself.
                hideLoading();
            }

            @Override
            public void onError(int errorCode, String errorMsg) {
                // Logged before the view check, so failures are recorded even when no view is
                // attached.
                Log.e(tag, "onError(), errorCode={}, message={}", errorCode, errorMsg);
                hideLoading();
                if (view != null) {
                    view.showError(errorMsg);
                }
            }
        };
    }
}

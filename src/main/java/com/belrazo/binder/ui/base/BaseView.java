/*
 * View contract whose methods all default to no-ops, except the loading pair, which forwards to
 * the progress pair.
 */
package com.belrazo.binder.ui.base;

/**
 * View side of a presenter. The base fragments supply these for the screens; other views
 * override what they show.
 */
public interface BaseView {

    default void showProgress() {
    }

    default void hideProgress() {
    }

    default void showLoading() {
        // A view that overrides only showProgress therefore also covers showLoading.
        showProgress();
    }

    default void hideLoading() {
        hideProgress();
    }

    default void showError(String message) {
    }

    default void showToast(String message) {
    }
}

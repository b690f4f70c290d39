/*
 * Lifecycle contract for presenters in which every step is a no-op by default, so each presenter
 * overrides only what it uses. The alternate names forward to initialize, attachView or release; a
 * presenter that overrides an alias instead of its target is reached only through that alias.
 */
package com.belrazo.binder.ui.base;

/**
 * Presenter of a screen: V is the view it drives, D the data it starts from. The screen calls
 * initialize and attachView when its view is ready, detachView when the view goes and release
 * when the screen ends; a presenter overrides the steps it needs. The screens call the steps
 * under the other names below as well, which lead to the same four.
 */
public interface BasePresenter<V, D> {

    default void initialize(D data) {
    }

    default void attachView(V view) {
    }

    default void detachView() {
    }

    default void release() {
    }

    default void init(D data) {
        initialize(data);
    }

    default void start(D data) {
        initialize(data);
    }

    default void onViewCreate(V view) {
        attachView(view);
    }

    /**
     * Three names lead to release; none of them calls detachView, which stays a separate step.
     */
    default void cleanup() {
        release();
    }

    default void destroy() {
        release();
    }

    default void stop() {
        release();
    }
}

package com.belrazo.binder.ui.base;

/**
 * Interface for the Activity which provides ViewStubListener
 */
public interface ViewStubListenerProvider {
    /**
     * The implementing Activity decides what autoReset does with the returned listener.
     */
    ViewStubListener getViewStubListener(boolean autoReset);
}

package com.belrazo.binder.ui.base;

import android.view.ViewStub;

/**
 * Interface to listen to ViewStub inflation state change.
 */
public interface ViewStubListener {

    /**
     * Notify when the ViewStub is inflated.
     * Subclass should not cache the view which will be recycled when screen rotation.
     * Get the view through the parameter
     *
     * @param viewStub the inflated view
     */
    void onViewStubInflated(ViewStub viewStub);
}

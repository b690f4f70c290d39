/*
 * Generic over the model type, so every repo shares one listener shape.
 */
package com.belrazo.sdk.common;

import java.util.List;

/**
 * A repository keeps a list of models and reports its changes to one listener.
 */
public interface BaseRepo<T> {

    interface OnRepoChangedListener<T> {

        /**
         * Each callback receives a list, so one change may report several items.
         */
        void onCreated(List<T> items);

        void onUpdated(List<T> items);

        void onDeleted(List<T> items);
    }

    /**
     * Passing null stops the change reports.
     */
    void setOnChangedListener(OnRepoChangedListener<T> listener);

    List<T> getList();

    void cleanup();
}

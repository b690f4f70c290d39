/*
 * Contract for a live binder list of one org: the initial list arrives through
 * retrieveBinderList's callback and later changes through BinderListListener, until release.
 */
package com.belrazo.binder.model.api;

import com.belrazo.binder.model.entity.BinderWithCover;

import java.util.List;

public interface BinderListSource {
    public interface BinderListListener {

        void onBindersAdded(List<BinderWithCover> list);

        void onBinderUpdated(BinderWithCover binder);

        void onBindersUpdated(List<BinderWithCover> list);

        void onBindersDeleted(List<BinderWithCover> list);
    }

    void initialize(String orgId, BinderListListener listListener);

    void retrieveBinderList(Callbacks.AsyncCallback<List<BinderWithCover>> callback);
    void release();
}

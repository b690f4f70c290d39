/*
 * Contract between a pager screen and its presenter: initialize with PagerParams, attach and
 * detach a PagerView, reload pages through an asynchronous callback, release in cleanup.
 */
package com.belrazo.binder.ui.pager;

import com.belrazo.binder.model.api.Callbacks.AsyncCallback;
import com.belrazo.binder.model.entity.EntityBase;

import java.util.List;

public interface PagerPresenter {

    void initialize(PagerParams value);

    void cleanup();

    void attachView(PagerView view);

    void detachView();

    void reload(AsyncCallback<List<EntityBase>> callback);

    void disableReload();
}

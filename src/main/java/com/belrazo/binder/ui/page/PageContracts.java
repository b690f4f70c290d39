/*
 * Pairs a page view that reacts to added or deleted feed items with a presenter that binds a page,
 * attaches that view, detaches it and tears down.
 */
package com.belrazo.binder.ui.page;

import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.entity.Feed;

import java.util.List;

public interface PageContracts {
    interface PageContentView {
        void onItemsAdded(List<Feed> addedArray);

        void onItemsDeleted(List<Feed> deletedArray);
    }

    interface PagePresenter {
        void start();

        void attachView(PageContentView view);

        void bindPage(EntityBase entity);

        void detachView();
    }
}

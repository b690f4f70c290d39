package com.belrazo.binder.ui.search;

import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.entity.Feed;
import com.belrazo.binder.ui.base.BasePresenter;

/**
 * Presenter for the favorites list: removeFeed deletes a favorite from the source, and jumpToFeed
 * opens one.
 */
public interface FavoritesPresenter extends BasePresenter<FavoritesView, EntityBase> {

    void removeFeed(Feed feed);

    void jumpToFeed(Feed feed);
}

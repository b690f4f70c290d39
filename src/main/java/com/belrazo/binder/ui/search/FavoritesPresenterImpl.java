/*
 * Presenter for the favorites list that also serves as the adapter's feed source. initialize picks
 * the source by scope: a Board2 gets a per-binder source, anything else a global one, and it
 * subscribes to changes. attachView shows progress and retrieves the favorites into the view.
 * removeFeed unfavorites a feed, jumpToFeed opens one, and release tears the source down.
 */
package com.belrazo.binder.ui.search;

import android.content.Context;
import android.text.format.DateUtils;

import com.belrazo.binder.model.api.Callbacks;
import com.belrazo.binder.model.api.FavoriteFeedManager;
import com.belrazo.binder.model.api.FavoriteFeeds;
import com.belrazo.binder.model.api.FolderService;
import com.belrazo.binder.model.entity.Board2;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.entity.Feed;
import com.belrazo.binder.ui.event.BusEvent;
import com.belrazo.binder.ui.event.EventBus;
import com.belrazo.binder.ui.util.BinderUtils;
import com.belrazo.binder.ui.util.FeedHelper;
import com.belrazo.binder.ui.util.KeyboardUtils;
import com.belrazo.binder.ui.vo.DecoratedFeed;
import com.belrazo.util.Log;

import java.util.List;

/**
 * The presenter for My Favorites and all favorites in the binder
 */
public class FavoritesPresenterImpl implements FavoritesPresenter,
        FavoritesAdapter.FeedSource {

    private static final String TAG = FavoritesPresenterImpl.class.getSimpleName();

    private FolderService feedSource;
    private FavoritesView view;
    /**
     * True for the non-binder scope. It selects both the title format and how jumpToFeed opens a
     * feed.
     */
    private boolean isGlobalMode;

    @Override
    public void initialize(EntityBase data) {
        if (data instanceof Board2) {
            isGlobalMode = false;
            feedSource = new FavoriteFeedManager();
        } else {
            isGlobalMode = true;
            feedSource = new FavoriteFeeds();
        }
        // attachView retrieves only when a source exists, so initialize has to run before it.
        feedSource.subscribeChanges(data, null);
    }

    @Override
    public void release() {
        if (feedSource != null) {
            feedSource.cleanup();
            feedSource = null;
        }
    }

    @Override
    public void attachView(FavoritesView view) {
        this.view = view;

        if (this.view != null) {
            this.view.showProgress();
        }

        if (feedSource != null) {
            feedSource.retrieveFavorites(new Callbacks.AsyncCallback<List<Feed>>() {

                @Override
                public void onCompleted(List<Feed> response) {
                    // The view may be detached while the request runs, so the field is re-read and
                    // checked on completion.
                    if (FavoritesPresenterImpl.this.view != null) {
                        FavoritesPresenterImpl.this.view.showFeeds(response);
                        FavoritesPresenterImpl.this.view.hideProgress();
                    }
                }

                @Override
                public void onError(int errorCode, String message) {
                    // An error only stops the progress indicator; nothing is shown in the list.
                    if (FavoritesPresenterImpl.this.view != null) {
                        FavoritesPresenterImpl.this.view.hideProgress();
                    }
                }
            });
        }
    }

    @Override
    public void detachView() {
        this.view = null;
    }

    @Override
    public String formatFeedTitle(Context context, DecoratedFeed feed) {
        Feed originalFeed = feed.getFeed();
        return isGlobalMode ? String.format("%s  \u2022  %s", FeedHelper.getActorName
                (originalFeed), BinderUtils.getFeedTitle(originalFeed)) :
                String.format("%s  \u2022  %s", FeedHelper.getActorName(originalFeed),
                        DateUtils.formatDateTime(context, originalFeed.getFavoriteTimestamp(),
                                KeyboardUtils.getDateFlags(context) | 0x115));

    }

    @Override
    public boolean isFeedSelectable(DecoratedFeed feed) {
        // Favorite rows are never selectable.
        return false;
    }

    @Override
    public void removeFeed(Feed feed) {
        if (feedSource != null) {
            // Both outcomes are ignored; FavoritesFragment.updateFeed has already updated the row
            // before calling here.
            feedSource.unfavoriteFeed(feed, new Callbacks.AsyncCallback<Void>() {
                @Override
                public void onCompleted(Void response) {

                }

                @Override
                public void onError(int errorCode, String message) {

                }
            });
        }
    }

    @Override
    public void jumpToFeed(Feed feed) {
        // With no view attached, the call only logs a warning and returns.
        if (view == null) {
            Log.w(TAG, "jumpToFeed(), <mView> cannot be null!");
            return;
        }

        if (this.isGlobalMode) {
            view.showFeed(feed);
        } else {
            // Binder mode closes the search screen, then posts the feed on the event bus with a
            // fixed action code for subscribers.
            view.closeSearch();
            final int action = 128;
            BusEvent evt = new BusEvent(feed, action);
            EventBus.getInstance().post(evt);
        }
    }
}

/*
 * Drives the bookmark list screen. initialize creates a FavoriteFeeds folder service subscribed
 * for the current user, and attachView then loads the favorites, drops any already marked removed
 * or whose board is deleted, and hands the rest to the BookmarkListView. Change notifications from
 * the folder service are forwarded to the view. Opening a binder or flow first subscribes a
 * BinderManager to the feed's board; once it reports the board loaded or up to date, either the
 * binder is shown or the board's feeds are searched for the matching feed sequence. Failures call
 * hideFeed, which shows a deleted dialog and records the feed in removedFeeds so later loads skip
 * it.
 */
package com.belrazo.binder.ui.feed;

import com.belrazo.binder.model.ModelEnums;
import com.belrazo.binder.model.api.BinderService;
import com.belrazo.binder.model.api.BinderService3;
import com.belrazo.binder.model.api.BinderManager;
import com.belrazo.binder.model.api.Callbacks.Callback;
import com.belrazo.binder.model.api.FavoriteFeeds;
import com.belrazo.binder.model.api.FeedService;
import com.belrazo.binder.model.api.FeedServiceImpl;
import com.belrazo.binder.model.api.FolderService;
import com.belrazo.binder.model.api.MyProfileInteractorImpl;
import com.belrazo.binder.model.entity.Member;
import com.belrazo.binder.model.entity.Board;
import com.belrazo.binder.model.entity.Board2;
import com.belrazo.binder.model.entity.Feed;
import com.belrazo.binder.model.entity.Flow;
import com.belrazo.binder.ui.base.BasePresenter2;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

public class BookmarkListPresenter extends BasePresenter2<BookmarkListView, Void> implements FolderService.ChangeListener,
        HighlightsPresenter {
    private static final String TAG = BookmarkListPresenter.class.getSimpleName();
    /**
     * Created in initialize and cleared in release; every use checks for null, so calls before
     * initialize or after release do nothing with it.
     */
    private FolderService interactor;
    /**
     * Holds at most one BinderManager; loadBinder releases the previous one through stopRefreshing
     * before creating a new one.
     */
    private BinderService3 binderInteractor;
    /**
     * Feeds that failed to open, filtered out of later loads; release sets it to null, hence the
     * null checks.
     */
    private List<Feed> removedFeeds = new ArrayList<>();

    @Override
    public void initialize(Void data) {
        BinderService binderService = MyProfileInteractorImpl.getInstance();
        interactor = new FavoriteFeeds();
        interactor.subscribeChanges(binderService.getCurrentUser(), this);
    }

    @Override
    public void release() {
        super.release();
        if (interactor != null) {
            interactor.cleanup();
            interactor = null;
        }
        if (removedFeeds != null) {
            removedFeeds.clear();
            removedFeeds = null;
        }
        stopRefreshing();
    }
    
    @Override
    public void stopRefreshing() {
        if (binderInteractor != null) {
            binderInteractor.release();
            binderInteractor = null;
        }
    }

    @Override
    public void attachView(BookmarkListView view) {
        super.attachView(view);
        // Needs initialize to have run first, or loadFeeds finds no interactor and only shows
        // progress.
        loadFeeds();
    }

    @Override
    public void loadFeeds() {
        if (view != null) {
            view.showProgress();
        }
        if (interactor != null) {
            interactor.retrieveFavorites(new Callback<List<Feed>>() {
                @Override
                public void onCompleted(List<Feed> response) {
                    filterFeeds(response);
                }

                @Override
                public void onError(int errorCode, String message) {
                    if (view != null) {
                        view.hideProgress();
                    }
                }

                // Removal is matched with List.contains, so it depends on Feed's equals, and every
                // feed is assumed to have a userboard. Example: favorites [A, B, C], where B
                // failed to open earlier and C's board is deleted, gives [A].
                public void filterFeeds(List<Feed> response) {
                    List<Feed> newFeedList = new ArrayList<>();
                    for (Feed feed : response) {
                        if (removedFeeds != null && removedFeeds.contains(feed)) {
                            Log.i(TAG, "feed {} is delete.", feed);
                            continue;
                        }
                        if (feed.getUserboard().isDeleted()) {
                            Log.i(TAG, "feed's binder {} is delete.", feed);
                            continue;
                        }
                        newFeedList.add(feed);
                    }
                    if (view != null) {
                        view.onAdded(newFeedList);
                        view.stopRefreshing();
                        view.hideProgress();
                    }
                }
            });
        }
    }

    @Override
    public void detachView() {
        super.detachView();
    }

    @Override
    public void onFeedsUpdated(List<Feed> feedList) {
        if (view != null) {
            view.onUpdated(feedList);
        }
    }

    @Override
    public void onFeedsDeleted(List<Feed> deleted) {
        if (view != null) {
            view.onDeleted(deleted);
        }
    }

    @Override
    public void onFeedsAdded(List<Feed> feeds) {
        if (view != null) {
            view.showBookmarksWithFlag(feeds, false);
        }
    }

    @Override
    public void openBinder(final Feed feed) {
        Log.i(TAG, "preOpenBinder feed = {}", feed);
        loadBinder(feed, new Callback<String>() {
            @Override
            public void onCompleted(String response) {
                onBinderIdLoaded(response);
            }

            @Override
            public void onError(int errorCode, String message) {
                stopRefreshing();
            }

            public void onBinderIdLoaded(String binderId) {
                Board2 binder = new Board2();
                binder.setObjectId(binderId);
                Board userBinder = binder.getUserBoard();
                // When getUserBoard returns null nothing is shown, but the subscription is still
                // released below.
                if (userBinder != null) {
                    if (view != null) {
                        view.showBinder(userBinder, feed);
                    } else {
                        Log.e(TAG, "Open binder from bookmark list: userBinder is null");
                    }
                }
                stopRefreshing();
            }
        });
    }

    @Override
    public void removeBookmark(Feed feed) {
        if (interactor != null) {
            interactor.unfavoriteFeed(feed, new Callback<Void>() {

                @Override
                public void onCompleted(Void response) {
                    onRemoveCompleted(response);
                }

                @Override
                public void onError(int errorCode, String message) {
                    Log.e(TAG, "errorCode={}, message={}", errorCode, message);
                }

                public void onRemoveCompleted(Void response) {
                    
                }
            });
        }
        if (view != null) {
            view.showBookmarksWithFlag(Arrays.asList(feed), true);
        }
    }

    @Override
    public void openFlow(final Feed feed) {
        Log.i(TAG, "preOpenFlow feed = {}", feed);
        loadBinder(feed, new Callback<String>() {
            @Override
            public void onCompleted(String response) {
                onFlowBinderIdLoaded(response);
            }

            @Override
            public void onError(int errorCode, String message) {
                stopRefreshing();
            }

            public void onFlowBinderIdLoaded(String binderId) {
                loadBinderFeeds(feed, binderId);
            }
        });
    }
    
    /**
     * Shows progress and releases any earlier subscription before creating a BinderManager for
     * feed.getBoardId(). The listener is set before subscribeBinderById so load events reach it;
     * the callback then receives the board id when the manager reports the board loaded with
     * isInvolved true, or up to date.
     */
    private void loadBinder(final Feed feed, final Callback<String> callback) {
        Log.i(TAG, "loadBinder feed = {}", feed);
        showProgress();
        stopRefreshing();
        final String binderId = feed.getBoardId();
        binderInteractor = new BinderManager();
        binderInteractor.setBinderChangeListener(new BinderService3.BinderChangeListener() {
            @Override
            public void onBinderLoaded(boolean isInvolved) {
                // When isInvolved is false nothing happens, and progress stays shown.
                if (isInvolved) {
                    if (callback != null) {
                        callback.onCompleted(binderId);
                    }
                    hideProgress();
                }
            }

            @Override
            public void onBinderUpToDate() {
                if (callback != null) {
                    callback.onCompleted(binderId);
                }
                hideProgress();
            }

            @Override
            public void onBinderLoadFailed(int errorCode, String errorMessage) {
                // hideFeed then calls stopRefreshing, which also clears the field.
                binderInteractor.release();
                hideProgress();
                hideFeed(feed);
            }

            @Override
            public void onBinderAccessFailed(int errorCode, String errorMessage) {
                binderInteractor.release();
                hideProgress();
                hideFeed(feed);
            }

            @Override
            public void onBinderDeleted() {}

            @Override
            public void onMembersAdded(List<Member> members) {}

            @Override
            public void onMembersUpdated(List<Member> members) {}

            @Override
            public void onMembersDeleted(List<Member> members) {}

            @Override
            public void onBinderThumbnailUpdated() {}

            @Override
            public void onBinderUpdated() {}

            @Override
            public void onMemberTyping(Member member, long timestamp) {}

            @Override
            public void onMemberEnterBinder(BinderService3.BinderRef status) {}
        });
        // A subscription error hides the feed as well; success does nothing here because load
        // results arrive through the listener above.
        binderInteractor.subscribeBinderById(binderId, new Callback<ModelEnums.SyncState>() {
            @Override
            public void onCompleted(ModelEnums.SyncState response) {
            }

            @Override
            public void onError(int eCode, String eMessage) {
                hideFeed(feed);
            }
        });
    }
    
    /**
     * Subscribes to all feeds of the board and matches by feed sequence; the feed service is
     * cleaned up after both the result and the error.
     */
    private void loadBinderFeeds(final Feed feed, String binderId) {
        Log.i(TAG, "loadFeeds feed = {} binderId = {}", feed, binderId);
        final FeedService feedService = new FeedServiceImpl();
        Board2 binder = new Board2();
        binder.setObjectId(binderId);
        feedService.init(binder, null);
        feedService.subscribeAllFeeds(new Callback<Collection<Feed>>() {
            @Override
            public void onCompleted(Collection<Feed> response) {
                findMatchingFeed(response);
            }

            @Override
            public void onError(int errorCode, String message) {
                hideProgress();
                feedService.cleanup();
                stopRefreshing();
            }

            public void findMatchingFeed(Collection<Feed> feedList) {
                Feed findFeed = null;
                for (Feed binderFeed : feedList) {
                    // The first feed with the same sequence wins. Example: bookmarked sequence 42
                    // opens the board feed with sequence 42, and if no board feed has 42 the
                    // bookmark is hidden.
                    if (binderFeed.getFeedSequence() == feed.getFeedSequence()) {
                        findFeed = binderFeed;
                        break;
                    }
                }

                if (findFeed != null) {
                    Flow flow = findFeed.getFlow();
                    if (flow != null) {
                        if (view != null) {
                            view.showFlow(flow);
                        }
                    } else if (findFeed.isTodoFeed()) {
                        if (view != null) {
                            view.showFeedItem(findFeed.getTodo());
                        }
                    } else {
                        Log.e(TAG, "Flow is null when open flow in bookmark list");
                        hideFeed(feed);
                    }
                } else {
                    hideFeed(feed);
                }
                // Progress is hidden and the feed service cleaned up on every path of a completed
                // lookup.
                hideProgress();
                feedService.cleanup();
            }
        });
    }

    /**
     * Asks the view for the deleted dialog with needRemove true, remembers the feed so filterFeeds
     * skips it on the next load, and releases the binder subscription.
     */
    private void hideFeed(final Feed feed) {
        if (view != null) {
            view.showDeletedDialog(feed, true);
        }
        if (removedFeeds != null) {
            removedFeeds.add(feed);
        }
        stopRefreshing();
    }
}

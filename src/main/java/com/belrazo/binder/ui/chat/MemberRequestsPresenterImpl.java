/*
 * Drives the member-requests screen from a FeedService, turning the binder in a UserBinderVO into
 * a Board2 that the service is initialized with. attachView subscribes to pending invites and
 * pushes the result to the view. The service's feed listener callbacks forward added and updated
 * feeds, and approve and deny set a feed's status to 20 or 30. A bus subscription closes the view
 * when an event with id 153 carries a Member that has neither the owner-delegate flag nor the
 * view-access flag. initialize must run before attachView, because the subscription is made only
 * when the model exists.
 */
package com.belrazo.binder.ui.chat;

import com.belrazo.binder.model.api.Callbacks;
import com.belrazo.binder.model.api.FeedService;
import com.belrazo.binder.model.api.FeedServiceImpl;
import com.belrazo.binder.model.entity.Board;
import com.belrazo.binder.model.entity.Board2;
import com.belrazo.binder.model.entity.Feed;
import com.belrazo.binder.model.entity.Member;
import com.belrazo.binder.ui.event.BusEvent;
import com.belrazo.binder.ui.event.EventBus;
import com.belrazo.binder.ui.vo.UserBinderVO;
import com.belrazo.util.Log;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Implementation for the member requests screen
 */
public class MemberRequestsPresenterImpl implements FeedService.FeedListener,
        MemberRequestsPresenter {

    private static final String TAG = MemberRequestsPresenterImpl.class.getSimpleName();

    /**
     * Created in initialize and set to null in release; every use is guarded, so after release the
     * actions do nothing.
     */
    private FeedService model;
    private MemberRequestsView view;

    private Board2 binder;

    @Override
    public void initialize(UserBinderVO data) {
        model = new FeedServiceImpl();
        Board userBinder = data.toEntity();
        // Only the object id taken from the VO's board is set here, on the Board2 that getBinder
        // later returns.
        binder = new Board2();
        binder.setObjectId(userBinder.getBoardId());
        model.init(binder, this);
        // Registering lets subscribeEvents receive bus events; release unregisters it.
        EventBus.getInstance().register(this);
    }

    @Override
    public void release() {
        Log.i(TAG, "release()");
        if (model != null) {
            model.cleanup();
            model = null;
        }
        EventBus.getInstance().unregister(this);
    }

    @Subscribe
    public void subscribeEvents(BusEvent event) {
        if (event.getId() == 153) {
            Member me = (Member) event.getData();
            // A null Member, or one with either flag set, keeps the screen open.
            if (me != null && !me.isOwnerDelegate() && !me.isViewAccess()) {
                if (view != null) {
                    view.close();
                }
            }
        }
    }

    @Override
    public void attachView(MemberRequestsView view) {
        this.view = view;

        if (model != null) {
            model.subscribePendingInvites(new Callbacks.Callback<Collection<Feed>>() {
                @Override
                public void onCompleted(Collection<Feed> response) {
                    Log.i(TAG, "subscribePendingInvites(), completed");
                    if (MemberRequestsPresenterImpl.this.view != null) {
                        if (response != null) {
                            // The collection is copied into a new ArrayList because the view takes
                            // a List; a null response shows nothing and leaves the current rows.
                            MemberRequestsPresenterImpl.this.view.showPendingRequests(new ArrayList<Feed>(response));
                        }
                    }
                }

                @Override
                public void onError(int errorCode, String message) {
                    Log.e(TAG, "subscribePendingInvites(), errorCode={}, message={}", errorCode, message);
                }
            });
        }
    }

    @Override
    public void detachView() {
        // Only the view reference is dropped; the model and the bus registration are kept until
        // release.
        this.view = null;
    }

    @Override
    public Board2 getBinder() {
        return binder;
    }

    @Override
    public void deny(Feed binderFeed) {
        if (model != null) {
            // Both outcomes are only logged, and the view is not updated from here.
            model.setFeedStatus(binderFeed, 30, new Callbacks.Callback<Void>() {
                @Override
                public void onCompleted(Void response) {
                    Log.i(TAG, "denyInviteRequest(), completed.");
                }

                @Override
                public void onError(int errorCode, String message) {
                    Log.i(TAG, "denyInviteRequest(), errorCode={}, message={}", errorCode, message);

                }
            });
        }
    }

    @Override
    public void approve(Feed binderFeed) {
        if (model != null) {
            model.setFeedStatus(binderFeed, 20, new Callbacks.Callback<Void>() {
                @Override
                public void onCompleted(Void response) {
                    Log.i(TAG, "approveInviteRequest(), completed.");
                }

                @Override
                public void onError(int errorCode, String message) {
                    Log.i(TAG, "approveInviteRequest(), errorCode={}, message={}", errorCode, message);
                }
            });
        }
    }

    @Override
    public void denyAll(List<Feed> binderFeeds) {
        Log.i(TAG, "denyAllRequests()");
        if (binderFeeds != null) {
            for (Feed feed : binderFeeds) {
                deny(feed);
            }
        }
    }

    @Override
    public void approveAll(List<Feed> binderFeeds) {
        Log.i(TAG, "approveAllRequests()");
        if (binderFeeds != null) {
            for (Feed feed : binderFeeds) {
                approve(feed);
            }
        }
    }

    @Override
    public void onFeedsAdded(List<Feed> feeds) {
        if (view != null) {
            view.addFeeds(feeds);
        }
    }

    @Override
    public void onFeedsUpdated(List<Feed> feeds) {
        if (view != null) {
            view.refreshFeeds(feeds);
        }
    }

    @Override
    public void onFeedsDeleted(List<Feed> feeds) {

    }
}

/*
 * Drives the feed detail screen, keeping the Feed being shown in currentFeed and calling back into
 * FeedView. currentFeed is set by the fragment from its arguments, or found by subscribeFeeds by
 * matching each feed's comment against baseObject, and release clears it. User actions go out
 * through commentInteractor for the web app token and comment deletion, through a BotPostbackTask
 * for postbacks, and, for forwarding, through a bus event that sends the text to another binder.
 * Feed update and delete notifications toggle the view's empty state only for feeds whose item id
 * equals currentFeed's.
 */
package com.belrazo.binder.ui.flow.feed;

import android.os.Bundle;
import android.text.TextUtils;

import com.belrazo.binder.model.api.BinderManager;
import com.belrazo.binder.model.api.BinderService3;
import com.belrazo.binder.model.api.Callbacks;
import com.belrazo.binder.model.api.FeedService;
import com.belrazo.binder.model.api.FeedServiceImpl;
import com.belrazo.binder.model.entity.Board;
import com.belrazo.binder.model.entity.Board2;
import com.belrazo.binder.model.entity.Feed;
import com.belrazo.binder.model.entity.Message2;
import com.belrazo.binder.ui.chat.BotPostbackTask;
import com.belrazo.binder.ui.event.BusEvent;
import com.belrazo.binder.ui.flow.FlowPresenter2;
import com.belrazo.util.Log;
import com.squareup.otto.Subscribe;

import java.util.Collection;
import java.util.List;

public class FeedPresenter extends FlowPresenter2<FeedView, Message2> {

    static final String TAG10 = FeedPresenter.class.getSimpleName();
    /**
     * Feed for the shown comment; null until set, and while null the feed update and delete
     * callbacks do nothing.
     */
    private Feed currentFeed;

    protected void setCurrentFeed(Feed feed) {
        this.currentFeed = feed;
    }

    @Override
    public void onBinderLoaded(boolean finished) {
        super.onBinderLoaded(finished);
    }

    public void subscribeFeeds() {
        if (commentInteractor != null) {
            // Errors are ignored, so a failed fetch leaves currentFeed as it was.
            commentInteractor.fetchFeeds(new Callbacks.AsyncCallback<Collection<Feed>>() {

                @Override
                public void onCompleted(Collection<Feed> feeds) {
                    handleFeeds(feeds);
                }

                @Override
                public void onError(int errorCode, String message) {
                }

                private void handleFeeds(Collection<Feed> response) {
                    // A feed already set, for example from the fragment arguments, is never
                    // replaced; a null or empty response changes nothing.
                    if (null == currentFeed &&
                            null != response &&
                            !response.isEmpty()) {
                        for (Feed feed : response) {
                            Message2 comment = feed.getComment();
                            // A feed matches when its comment is the same object as baseObject or
                            // has the same item id; the first match is kept, the loop stops, and
                            // the view receives it through setFeed so fragment and presenter hold
                            // the same feed.
                            if (null != comment &&
                                    null != baseObject &&
                                    (comment == baseObject ||
                                            TextUtils.equals(comment.getItemId(),
                                                    ((Message2) baseObject).getItemId()))) {
                                currentFeed = feed;
                                if (view != null) {
                                    ((FeedView) view).setFeed(currentFeed);
                                }
                                break;
                            }
                        }
                    }
                }

            });
        }
        else {
            Log.w(TAG10, "subscribeFeeds: no base object!");
        }
    }

    @Override
    public void release() {
        super.release();
        // Cleared after the superclass release so a reused presenter starts with no feed and
        // subscribeFeeds can look it up again.
        currentFeed = null;
    }

    /**
     * Sends the feed and opens the returned url.
     */
    public void sendFeed(final Feed feed) {
        // Progress stays up until the token request completes or fails; on success the view opens
        // the returned string as a URL.
        showProgress();
        if (commentInteractor != null) {
            commentInteractor.createWebappToken(feed, new Callbacks.Callback<String>() {

                @Override
                public void onCompleted(final String response) {
                    handleSendResponse(response);
                }

                private void handleSendResponse(final String response) {
                    hideProgress();

                    if (view != null) {
                        ((FeedView) view).openUrl(response);
                    }
                }

                @Override
                public void onError(int errorCode, String message) {
                    hideProgress();
                }
            });
        }
    }

    public void sendBotPostback(Feed feed, String title, String payload, String accountId, String domain) {
        // Progress is shown, then a new BotPostbackTask is created with the view and executed for
        // each call.
        showProgress();
        BotPostbackTask botPostbackTask = new BotPostbackTask(feed, title, payload, accountId, domain, view);
        botPostbackTask.execute();
    }


    @Override
    public void onFeedsAdded(List<Feed> feeds) {

    }

    @Override
    public void onFeedsUpdated(List<Feed> feeds) {
        // The empty state shows whenever the current feed is among the changed feeds;
        // onFeedsDeleted hides it again for the same feed.
        if (feeds != null && currentFeed != null) {
            for (Feed feed : feeds) {
                if (TextUtils.equals(feed.getItemId(), currentFeed.getItemId())) {
                    if (view != null) {
                        view.showEmptyState();
                    }
                }
            }
        }
    }

    @Override
    public void onFeedsDeleted(List<Feed> feeds) {
        // Each deleted feed is compared by item id with currentFeed; nothing happens for a null
        // list or when no feed is set.
        if (feeds != null && currentFeed != null) {
            for (Feed feed : feeds) {
                if (TextUtils.equals(feed.getItemId(), currentFeed.getItemId())) {
                    if (view != null) {
                        view.hideEmptyState();
                    }
                }
            }
        }
    }

    @Subscribe
    public void onSubscribeEvent(BusEvent event) {
        int what = event.getId();
        switch (what) {
            // Event 179 uses the same id and data key that the fragment passes when forwarding;
            // the event data is the chosen Board and the bundle holds the text.
            case 179:
                Board targetUserBinder = (Board) event.getData();
                Bundle data = (Bundle) event.getBundle();
                String textMessage = null;
                if (data != null) {
                    textMessage = data.getString("data");
                }
                // Empty text skips the whole send and shows no progress.
                if (!TextUtils.isEmpty(textMessage)) {
                    Log.d(TAG10, "chat copy \"{}\" to binder {}:", textMessage, targetUserBinder.getName());
                    //get the share binder
                    Board2 binder = new Board2();
                    // The target binder is described by a Board2 holding only its board id, and it
                    // is subscribed by id through a new BinderManager with no change listener
                    // before the message is sent.
                    binder.setObjectId(targetUserBinder.getBoardId());
                    BinderService3 binderService = new BinderManager();
                    binderService.setBinderChangeListener((BinderService3.BinderChangeListener) null);
                    binderService.subscribeBinderById(targetUserBinder.getBoardId(), null);
                    FeedService binderFeedsInteractor = new FeedServiceImpl();
                    binderFeedsInteractor.init(binder, null);

                    showProgress();
                    // Progress is hidden on success and on error; the error code and message are
                    // only logged.
                    binderFeedsInteractor.sendTextMessage(textMessage, null, null, new Callbacks.AsyncCallback<Void>() {

                        @Override
                        public void onCompleted(final Void response) {
                            handleForwardResponse(response);
                        }

                        private void handleForwardResponse(final Void response) {
                            hideProgress();
                        }

                        @Override
                        public void onError(int errorCode, String message) {
                            Log.e(TAG10, "forwardTextMessage errorCode = {}, message = {}", errorCode, message);
                            hideProgress();
                        }
                    });
                    // The BinderManager is released right after the send is started, without
                    // waiting for the callback.
                    binderService.release();
                }
                break;
                default:
                    break;
        }

    }

    /**
     * Deletes the current comment. The result is only logged, and nothing happens without a base
     * object or commentInteractor.
     */
    public void deleteComment() {
        if (baseObject != null && commentInteractor != null) {
            commentInteractor.deleteComment(baseObject, new Callbacks.Callback<Void>() {

                @Override
                public void onCompleted(final Void obj) {
                    handleDeleteResponse(obj);
                }

                private void handleDeleteResponse(final Void obj) {
                    Log.i(TAG10, "deleteComment: success");
                }

                @Override
                public void onError(int errorCode, String message) {
                    Log.e(TAG10, "deleteComment: errorCode = {}, message = {}",
                            errorCode, message);
                }
            });
        }
    }
}

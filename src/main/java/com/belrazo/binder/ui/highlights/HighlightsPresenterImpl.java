package com.belrazo.binder.ui.highlights;

import com.belrazo.binder.model.api.BinderService;
import com.belrazo.binder.model.api.Callbacks;
import com.belrazo.binder.model.api.KeyValuePair;
import com.belrazo.binder.model.api.MemberService;
import com.belrazo.binder.model.api.MentionFeedManager;
import com.belrazo.binder.model.api.MyProfileInteractorImpl;
import com.belrazo.binder.model.entity.Board2;
import com.belrazo.binder.model.entity.Contact;
import com.belrazo.binder.model.entity.Feed;
import com.belrazo.binder.ui.base.BasePresenter2;
import com.belrazo.binder.ui.event.BusEvent;
import com.belrazo.binder.ui.event.EventBus;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Keeps mention feeds sorted newest first and posts a badge event based on the newest feed and the
 * saved highlights access timestamp.
 */
public class HighlightsPresenterImpl extends BasePresenter2<HighlightsView, Void> implements MemberService.MemberListener, BinderService.BinderListener, HighlightsPresenter {
    private static final String TAG = HighlightsPresenterImpl.class.getSimpleName();
    private HighlightsView view;
    private MemberService feedLoader;
    private List<Feed> feeds = new ArrayList<>();

    // sorts feeds by updated time, newest first
    private Comparator<Feed> feedComparator = new Comparator() {

        @Override
        public int compare(Object o1, Object o2) {
            return compareFeeds((Feed) o1, (Feed) o2);
        }

        // Compares rather than subtracts, so the result never overflows. For example, updated
        // times 5 and 9 give 1, which puts the 9 feed first.
        public int compareFeeds(Feed arg1, Feed arg2) {
            long timestamp1 = arg1.getUpdatedTime();
            long timestamp2 = arg2.getUpdatedTime();
            return (timestamp1 < timestamp2 ? 1 : (timestamp1 > timestamp2) ? -1 : 0);
        }
    };

    @Override
    public void initialize(Void data) {
        EventBus.getInstance().register(this);
        feedLoader = new MentionFeedManager();
        Contact currentUser = MyProfileInteractorImpl.getInstance().getCurrentUser();
        feedLoader.addListener(currentUser, this);

        // A null or empty first response leaves feeds unchanged and posts no badge event.
        feedLoader.fetchItems(new Callbacks.AsyncCallback() {
            @Override
            public void onCompleted(Object o1) {
                handleResponse((List) o1);
            }

            public void handleResponse(List<Feed> response) {
                if (response != null && !response.isEmpty()) {
                    Collections.sort(response, feedComparator);
                    feeds = response;
                    updateHighlightsBadge();
                }
            }

            @Override
            public void onError(int errorCode, String message) {
            }

        });
    }

    @Override
    public void attachView(HighlightsView view) {
        this.view = view;
        MyProfileInteractorImpl.getInstance().addBinderListener(this);
    }

    @Override
    public void detachView() {
        view = null;
    }

    @Override
    public void release() {
        if (feedLoader != null) {
            feedLoader.cleanup();
            feedLoader = null;
        }
        MyProfileInteractorImpl.getInstance().removeBinderListener(this);
        EventBus.getInstance().unregister(this);
    }

    @Override
    public void onItemsLoaded(List<Feed> feeds) {
        if (feeds != null && !feeds.isEmpty()) {
            for (Feed feed : feeds) {
                this.feeds.remove(feed);
            }
            Collections.sort(this.feeds, feedComparator);
            updateHighlightsBadge();
        }
    }

    @Override
    public void onItemsUpdated(List<Feed> feeds) {
        Collections.sort(this.feeds, feedComparator);
        updateHighlightsBadge();
    }

    @Override
    public void onItemsRemoved(List<Feed> feeds) {
        if (feeds != null && !feeds.isEmpty()) {
            this.feeds.addAll(feeds);
            Collections.sort(this.feeds, feedComparator);
            updateHighlightsBadge();
        }
    }

    /**
     * The badge shows only when there is a newest feed and the timestamp property is missing or
     * older. For example, stored 1000 and newest 1500 shows it; with no feeds the event carries
     * false. The stored value must parse as a long, or Long.valueOf throws.
     */
    private void updateHighlightsBadge() {
        boolean show = false;
        if (feeds != null && feeds.size() > 0) {
            Feed binderFeed = feeds.get(0);
            KeyValuePair tag = findHighlightsTag();
            if (tag == null) {
                show = true;
            } else if (Long.valueOf(tag.getValue()) < binderFeed.getUpdatedTime()) {
                show = true;
            } else {
                show = false;
            }
        }
        BusEvent event = new BusEvent(show, 195);
        EventBus.getInstance().post(event);
    }

    /**
     * Returns the first property with this key, or null if none has it.
     */
    private KeyValuePair findHighlightsTag() {
        List<KeyValuePair> tags = MyProfileInteractorImpl.getInstance().getTags();
        KeyValuePair highLightsTag = null;
        for (KeyValuePair tag : tags) {
            if ("highlights_access_timestamp".equals(tag.getKey())) {
                highLightsTag = tag;
                break;
            }
        }
        return highLightsTag;
    }

    @Override
    public void onUserUpdated() {
    }

    @Override
    public void onEmailVerified() {
    }

    @Override
    public void onOrgChanged() {
    }

    /**
     * Any property change re-evaluates the badge, not only the timestamp property.
     */
    @Override
    public void onTagUpdated(KeyValuePair tag) {
        updateHighlightsBadge();
    }

    @Override
    public void onMeetRoomUpdated(Board2 newRoom) {

    }

    @Override
    public void onUpgrading() {

    }

    @Override
    public void onUpgradeCompleted() {

    }

    @Override
    public void onOrgUpToDate() {

    }
}

/*
 * Keeps the full feed list of a chat, treated as ordered oldest to newest, and shows only a window
 * of its newest entries through the superclass's items. rebuild fills the window with at most the
 * last 30 feeds, and loadMore and isLastInGroup prepend older ones. processedCount records how
 * many feeds from the newest end have been examined, so later loads continue where earlier ones
 * stopped. Feeds that isFilteredOut rejects are skipped, and feeds older than the history limit
 * fire the history-beyond-permission callbacks instead of being shown. A shared loadingFeed
 * sentinel, placed by timestamp in setFeeds, marks the access point and renders as its own row
 * kind.
 */
package com.belrazo.binder.ui.chat;

import android.content.Context;
import android.text.TextUtils;

import com.belrazo.binder.R;
import com.belrazo.binder.feature.AppSession;
import com.belrazo.binder.model.entity.TodoItem2;
import com.belrazo.binder.model.entity.Feed;
import com.belrazo.binder.model.entity.Flow;
import com.belrazo.binder.model.vo.MemberPrivileges;
import com.belrazo.binder.ui.config.FeatureFlags;
import com.belrazo.binder.ui.util.FeedUtils;
import com.belrazo.binder.ui.vo.DecoratedFeed;
import com.belrazo.sdk.chat.controller.ChatConfig;

import java.util.ArrayList;
import java.util.List;

public class FeedAdapter extends FeedAdapter2 {
    /**
     * Page size: rebuild shows at most this many feeds and each loadMore examines up to this many
     * older ones.
     */
    private static final int LOAD_MORE_CNT = 30;
    private List<Feed> feeds = null;
    /**
     * Counts feeds examined, whether shown or not; once it reaches feeds.size(), loadMore only
     * reports the history limit and returns.
     */
    private long processedCount = 0;
    /**
     * Set by rebuild the first time it meets a limited feed and never cleared here, so rebuild
     * fires the history callbacks at most once per adapter.
     */
    private boolean limitedShown = false;
    private MemberPrivileges memberPrivileges;
    /**
     * Sentinel matched by reference and shared by every adapter instance.
     */
    public static Feed loadingFeed = new Feed();

    public FeedAdapter(Context c, FeedDataProvider dataProvider) {
        super(c, dataProvider);
        feeds = new ArrayList<>();
    }

    public void setFeeds(List<Feed> feeds, long accessTime) {
        if (feeds == null) {
            return;
        }
        // Runs before the assignment, so it clears the previous list rather than the new one; the
        // new list is then held by reference and gets the marker inserted into it.
        applyChatConfig();
        this.feeds = feeds;
        if (accessTime > 0) {
            insertLoadingMarker(accessTime);
        }
        rebuild();
    }

    /**
     * Skips filtered feeds and ones already in feeds. The overriding addItem appends
     * each accepted feed to feeds, and processedCount moves with it.
     */
    public void addFeeds(List<Feed> fs) {
        if (fs == null) {
            return;
        }
        for (Feed f : fs) {
            if (isFilteredOut(f) || containsFeed(f)) {
                continue;
            }
            DecoratedFeed df = DecoratedFeed.wrapFeed(f);
            addItem(df);
            processedCount++;
        }
    }

    public void removeFeed(Feed f) {
        if (f == null) {
            return;
        }
        // Removes the first equal entry, then rebuild resets the window to the newest feeds,
        // dropping rows added by loadMore.
        this.feeds.remove(f);
        rebuild();
    }

    public void applyChatConfig() {
        processedCount = 0;
        if (this.feeds != null) {
            this.feeds.clear();
        }
        super.clearItems();
        super.refreshItems();
    }

    public boolean containsFeed(Feed obj) {
        if (this.feeds != null) {
            return this.feeds.contains(obj);
        }
        return false;
    }

    /**
     * Returns the position counted from the newest end, 1 for the last feed; e.g. 50 feeds with a
     * match at index 47 give 3. The count includes the marker and filtered feeds, and the scan
     * stops with -1 at the first null entry.
     */
    public int findFeedPosition(String feedId) {
        if (feeds != null) {
            for (int i = 0; i < feeds.size(); i++) {
                Feed feed = feeds.get(i);
                if (feed == null) {
                    return -1;
                }
                if (feed != null && TextUtils.equals(feed.getItemId(), feedId)) {
                    return feeds.size() - i;
                }
            }
        }
        return -1;
    }

    public int findTodoPosition(TodoItem2 todo) {
        if (feeds == null) return -1;

        for (int i = 0; i < feeds.size(); i++) {
            Feed feed = feeds.get(i);
            if (feed == null) {
                return -1;
            }

            TodoItem2 t = feed.getTodo();
            if (t != null && TextUtils.equals(t.getItemId(), todo.getItemId())) {
                return feeds.size() - i;
            }
        }

        return -1;
    }

    public int findFlowPosition(Flow flow) {
        if (feeds == null) return -1;

        for (int i = 0; i < feeds.size(); i++) {
            Feed feed = feeds.get(i);
            if (feed == null) {
                return -1;
            }

            Flow f = feed.getFlow();
            if (f != null && TextUtils.equals(f.getItemId(), flow.getItemId())) {
                return feeds.size() - i;
            }
        }

        return -1;
    }

    /**
     * Unlike the find methods above, this returns an index into the displayed rows, counted from
     * the top.
     */
    public int findItemPosition(String itemId) {
        for (int i = 0; i < this.getCount(); i++) {
            DecoratedFeed feed = (DecoratedFeed) this.getItem(i);
            Feed f = feed.getFeed();
            if (f != null && TextUtils.equals(f.getItemId(), itemId)) {
                return i;
            }
        }

        return -1;
    }

    /**
     * Returns the display index of the row wrapping loadingFeed, or -1 when that row is not shown.
     */
    public int isReadReceiptEnabled() {
        for (int i = 0; i < this.getCount(); i++) {
            DecoratedFeed feed = (DecoratedFeed) this.getItem(i);
            if (feed.getFeed() == loadingFeed) {
                return i;
            }
        }

        return -1;
    }

    public int ensureLoadingPosition() {
        int pos = isReadReceiptEnabled();
        if (pos == -1) {
            int loadSize = feeds.size();
            for (int i = 0; i < loadSize; i++) {
                Feed feed = feeds.get(i);
                if (feed == loadingFeed) {
                    pos = i;
                }
            }

            int curShowing = super.getCount();
            // Pages needed to reach the marker; e.g. 100 feeds, 30 shown and the marker at index
            // 20 give ceil(50 / 30) = 2 loadMore calls. If the marker is not in feeds, pos stays
            // -1, the count covers every remaining feed, and the lookup below still returns -1.
            int cnt = (int) Math.ceil((double) (loadSize - curShowing - pos) / LOAD_MORE_CNT);
            while (cnt > 0) {
                loadMore();
                cnt--;
            }

            notifyDataSetChanged();
            pos = isReadReceiptEnabled();
        }

        return pos;
    }

    public void loadMore() {
        int curShowing = super.getCount();

        int loadSize = feeds.size();
        long limitedTime = FeedUtils.getHistoryLimitTime();
        boolean limited = false;

        // Everything is examined; what remains is to report the history limit when the oldest feed
        // predates it, which needs at least two feeds.
        if (loadSize <= processedCount) {
            boolean firstLimited = false;
            if (loadSize > 1 && isOutsideHistory(feeds.get(0), limitedTime)) {
                firstLimited = true;
            }
            long curHistoryTime = FeedUtils.getBoardHistoryMax();
            if (firstLimited) {
                if (chatController != null && chatController.getOnMessageHistoryBeyondPermissionEventListener() != null) {
                    // The chat listener gets the history value divided by 86400 while AppSession's
                    // callback gets it unchanged; the same pair of calls recurs below.
                    chatController.getOnMessageHistoryBeyondPermissionEventListener().onEvent(curHistoryTime / 86400);
                }
                if (AppSession.getHistoryCallback() != null) {
                    AppSession.getHistoryCallback().onHistoryBeyondPermission(curHistoryTime);
                }
            }
            return;
        } else if (loadSize < curShowing + LOAD_MORE_CNT) {
            int index = 0;
            for (int i = 0; i < loadSize - curShowing; i++) {
                processedCount++;
                Feed feed = feeds.get(i);
                if (isFilteredOut(feed)) {
                    continue;
                }
                if (isLimitedFeed(feed, limitedTime)) {
                    if (!limited) {
                        long curHistoryTime = FeedUtils.getBoardHistoryMax();
                        if (chatController != null && chatController.getOnMessageHistoryBeyondPermissionEventListener() != null) {
                            chatController.getOnMessageHistoryBeyondPermissionEventListener().onEvent(curHistoryTime / 86400);
                        }
                        if (AppSession.getHistoryCallback() != null) {
                            AppSession.getHistoryCallback().onHistoryBeyondPermission(curHistoryTime);
                        }
                        limited = true;
                    }
                } else {
                    DecoratedFeed df = decorate(feed);
                    // Increasing insert index keeps the older feeds in order above the rows
                    // already shown.
                    super.insertItem(df, index);
                    index++;
                }
            }
        } else {

            int index = 0;
            //check limited for the load-more cnt feeds
            for (int i = 0; i < LOAD_MORE_CNT; i++) {
                processedCount++;
                // Takes the page just above the window: 100 feeds with 30 shown read indices 40 to
                // 69.
                Feed feed = feeds.get(loadSize - curShowing - LOAD_MORE_CNT + i);
                if (isFilteredOut(feed)) {
                    continue;
                }
                if (isLimitedFeed(feed, limitedTime)) {
                    long curHistoryTime = FeedUtils.getBoardHistoryMax();
                    if (!limited) {
                        if (chatController != null && chatController.getOnMessageHistoryBeyondPermissionEventListener() != null) {
                            chatController.getOnMessageHistoryBeyondPermissionEventListener().onEvent(curHistoryTime / 86400);
                        }
                        if (AppSession.getHistoryCallback() != null) {
                            AppSession.getHistoryCallback().onHistoryBeyondPermission(curHistoryTime);
                        }
                        limited = true;
                    }
                } else {
                    DecoratedFeed df = decorate(feed);
                    super.insertItem(df, index);
                    index++;
                }
            }
        }

        //check limited
        if (limited && processedCount < loadSize) {
            Feed feed = this.feeds.get(0);
            if (feed.getType() == 100) {
                DecoratedFeed df = decorate(feed);
                super.insertItem(df, 0);
            }
            processedCount = feeds.size();
        }

        super.refreshItems();
    }

    private DecoratedFeed decorate(Feed feed) {
        if (feed == loadingFeed) {
            // The marker gets the fixed type 16 so it renders as its own row kind.
            return DecoratedFeed.wrapFeedWithType(loadingFeed, 16);
        }
        return DecoratedFeed.wrapFeed(feed);
    }

    /**
     * Loads older feeds until the display holds position rows: loadCnt = position - curShowing,
     * taken from just above the window, e.g. position 50, 30 shown and 100 feeds read indices 50
     * to 69. A position at or below the shown count loads nothing but still refreshes.
     */
    public void isLastInGroup(int position) {
        if (position != -1) {
            int curShowing = super.getCount();
            int loadSize = feeds.size();
            boolean limited = false;
            long limitedTime = FeedUtils.getHistoryLimitTime();
            int loadCnt = position - curShowing;
            int index = 0;

            for (int i = 0; i < loadCnt; i++) {
                processedCount++;
                DecoratedFeed feed = decorate(feeds.get(loadSize - curShowing - loadCnt + i));
                if (isFilteredOut(feed.getFeed())) {
                    continue;
                }
                if (isLimitedFeed(feed.getFeed(), limitedTime)) {
                    long curHistoryTime = FeedUtils.getBoardHistoryMax();
                    if (!limited) {
                        if (chatController != null && chatController.getOnMessageHistoryBeyondPermissionEventListener() != null) {
                            chatController.getOnMessageHistoryBeyondPermissionEventListener().onEvent(curHistoryTime / 86400);
                        }
                        if (AppSession.getHistoryCallback() != null) {
                            AppSession.getHistoryCallback().onHistoryBeyondPermission(curHistoryTime);
                        }
                        limited = true;
                    }
                } else {
                    super.insertItem(feed, index);
                    index++;
                }
            }

            //check limited
            if (limited && processedCount < loadSize) {
                Feed feed = this.feeds.get(0);
                if (feed.getType() == 100) {
                    DecoratedFeed df = decorate(feed);
                    super.insertItem(df, 0);
                }
                processedCount = feeds.size();
            }

            super.refreshItems();
        }
    }

    private void rebuild() { //add all feeds, if items size > 30, then just add the last 30 feeds.
        super.clearItems();
        processedCount = 0;

        super.refreshItems();

        int loadSize = feeds.size();
        long limitedTime = FeedUtils.getHistoryLimitTime();
        boolean limited = false;

        // One to 30 feeds are all examined, more than 30 only the last 30, and an empty list adds
        // nothing.
        if (loadSize > 0 && loadSize < LOAD_MORE_CNT + 1) {
            for (Feed f : feeds) {
                processedCount++;
                if (isFilteredOut(f)) {
                    continue;
                }
                if (isLimitedFeed(f, limitedTime)) {
                    long curHistoryTime = FeedUtils.getBoardHistoryMax();
                    limited = true;
                    if (!limitedShown) {
                        if (chatController != null && chatController.getOnMessageHistoryBeyondPermissionEventListener() != null) {
                            chatController.getOnMessageHistoryBeyondPermissionEventListener().onEvent(curHistoryTime / 86400);
                        }
                        if (AppSession.getHistoryCallback() != null) {
                            AppSession.getHistoryCallback().onHistoryBeyondPermission(curHistoryTime);
                        }
                        limitedShown = true;
                    }
                } else {
                    DecoratedFeed df = decorate(f);
                    // Calls super's addItem, not this class's override, so the feed is
                    // not appended to feeds a second time.
                    super.addItem(df);
                }
            }
        } else if (loadSize > LOAD_MORE_CNT) {
            for (int i = loadSize - LOAD_MORE_CNT; i < loadSize; i++) {
                processedCount++;
                Feed f = feeds.get(i);
                if (isFilteredOut(f)) {
                    continue;
                }
                if (isLimitedFeed(f, limitedTime)) {
                    long curHistoryTime = FeedUtils.getBoardHistoryMax();
                    limited = true;
                    if (!limitedShown) {
                        if (chatController != null && chatController.getOnMessageHistoryBeyondPermissionEventListener() != null) {
                            chatController.getOnMessageHistoryBeyondPermissionEventListener().onEvent(curHistoryTime / 86400);
                        }
                        if (AppSession.getHistoryCallback() != null) {
                            AppSession.getHistoryCallback().onHistoryBeyondPermission(curHistoryTime);
                        }
                        limitedShown = true;
                    }
                } else {
                    DecoratedFeed df = decorate(f);
                    super.addItem(df);
                }
            }
        }

        //check limited
        if (limited && processedCount < loadSize) {
            Feed feed = this.feeds.get(0);
            if (feed.getType() == 100) {
                DecoratedFeed df = decorate(feed);
                super.insertItem(df, 0);
            }
            processedCount = feeds.size();
        }

        super.refreshItems();
    }

    private boolean isFilteredOut(Feed feed) {
        if (feed == null) {
            return true;
        }

        int feedType = feed.getType();
        // 100: chat creation feed, 804: meet recording feed, 800-806: meet feeds
        if (feedType == 100 ||
                feedType == 804 ||
                (feedType >= 800 &&
                        feedType <= 806)) {

            // Defaults to shown when there is no controller or chat config.
            boolean isChatCreationFeedEnable = true;
            if (chatController != null) {
                ChatConfig chatconf = chatController.getChatConfig();
                if (chatconf != null) {
                    isChatCreationFeedEnable = chatconf.isChatCreationFeedEnabled();
                }
            }
            if (!isChatCreationFeedEnable && feedType == 100) {
                return true;
            }
            if (!FeatureFlags.getInstance().isEnabled(R.bool.enable_meet_recording_feed) && feedType == 804) {
                return true;
            }
            // Since 804 lies in 800-806, turning off enable_other_meet_feeds hides recording feeds
            // even when enable_meet_recording_feed is on; missed calls in that range stay visible.
            if (!FeatureFlags.getInstance().isEnabled(R.bool.enable_other_meet_feeds) &&
                    ((feedType >= 800 &&
                            feedType <= 806) && !DecoratedFeed.isMissedCall(feed))) {
                return true;
            }
        }
        return false;
    }

    /**
     * The loading marker and a zero or negative timestamp never count as outside history.
     */
    private boolean isOutsideHistory(Feed feed, long limitedHistoryValue) {
        boolean isLimited = false;
        if (feed != null && feed != loadingFeed && feed.getTimestamp() > 0 &&
                feed.getTimestamp() < limitedHistoryValue) {
            isLimited = true;
        }
        return isLimited;
    }

    private boolean isLimitedFeed(Feed feed, long limitedHistoryValue) {
        boolean isLimited = isOutsideHistory(feed, limitedHistoryValue);
        // Type 100 is exempt, so an old chat creation feed can still be shown.
        return isLimited && feed.getType() != 100;
    }

    @Override
    public void addItem(DecoratedFeed feed) {
        // Keeps feeds in step with rows added from outside this class; a null item is still handed
        // to the superclass.
        if (feed != null) {
            feeds.add(feed.getFeed());
        }
        super.addItem(feed);
        super.refreshItems();
    }

    private void insertLoadingMarker(long accessTime) {
        if (accessTime == 0) {
            return;
        }

        long limitedTime = FeedUtils.getHistoryLimitTime();
        // The marker never sits earlier than the history limit.
        if (limitedTime > accessTime) {
            accessTime = limitedTime;
        }

        int insertAt;
        // Scans back from the newest feed to the first one older than accessTime or a null entry.
        // Timestamps 10, 20, 30, 40 with accessTime 25 stop at index 1, so the marker goes to
        // index 2; accessTime 50 stops at the last index and nothing is inserted; if every feed is
        // newer, the marker goes first.
        for (insertAt = feeds.size() - 1; insertAt >= 0; insertAt--) {
            Feed feed = feeds.get(insertAt);
            if (feed == null || feed.getTimestamp() < accessTime) {
                break;
            }
        }

        if (insertAt < feeds.size() - 1) {
            // insert loading flag
            feeds.add(insertAt + 1, loadingFeed);
        }
    }

    /**
     * Offset of the marker from the newest end, e.g. index 2 among 5 feeds gives 2; -1 when
     * absent.
     */
    public int reverseLoadingIndex() {
        int index = feeds.indexOf(loadingFeed);
        if (index >= 0) {
            index = feeds.size() - feeds.indexOf(loadingFeed) - 1;
        }
        return index;
    }

    public List<Feed> getFeeds() {
        // Returns a copy, so the marker is removed only from the result and callers can change it
        // without touching the adapter.
        List<Feed> result = new ArrayList<>();
        result.addAll(feeds);
        if (result.contains(loadingFeed)) {
            result.remove(loadingFeed);
        }
        return result;
    }

    public void hideItem(DecoratedFeed df) {
        // Removes the row from the display only; feeds keeps the entry, so a rebuild shows it
        // again.
        removeItem(df);
        notifyDataSetChanged();
    }


    public void refreshFeed(Feed editFeed) {
        int itemposition = feeds.indexOf(editFeed);
        if (itemposition >= 0) {
            DecoratedFeed df = decorate(editFeed);
            // Maps a feeds index to a display index: 100 feeds, 30 shown and the feed at index 80
            // give 80 - 69 = 11, where a freshly decorated row is inserted.
            insertItem(df, itemposition - (feeds.size() - (getCount() + 1)));
            super.refreshItems();
        }
    }


    public void setMemberPrivileges(MemberPrivileges privileges) {
        memberPrivileges = privileges;
        if (memberPrivileges != null && privileges.canInteract()) {
        }
    }
}

/*
 * Backs the mention list. It keeps the feeds sorted by update time, newest first, and keeps a
 * separate index of feeds by item id. When the list is non-empty and hasFooter is set, it adds one
 * footer row after the feeds. Rows of view type 100 get an EmptyStateHolder footer; all other rows
 * get a MentionFeedViewHolder wired to the listener. Only indexFeeds fills the id index, and
 * containsFeed reads it. removeFeed updates both the index and the list, while setFeeds and
 * clearFeeds touch only the list.
 */
package com.belrazo.binder.ui.feed.list;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.belrazo.binder.R;
import com.belrazo.binder.model.entity.Feed;
import com.belrazo.binder.ui.highlights.BinderCache;
import com.belrazo.binder.ui.highlights.BinderCacheImpl;
import com.belrazo.binder.ui.highlights.EmptyStateHolder;
import com.belrazo.binder.ui.widget.ItemViewHolder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class FeedListAdapter extends RecyclerView.Adapter {

    /**
     * The listener is handed to each holder when that holder is created, so setListener affects
     * only holders created afterwards.
     */
    private MentionFeedViewHolder.FeedActionListener listener;
    private List<Feed> feeds = new ArrayList();
    private Map<String, Feed> feedsById = new HashMap();
    private boolean hasFooter = true;
    /**
     * Orders feeds by descending update time. For times 200 and 100, compare returns -1, so 200
     * comes first. Equal times return 0, and since Collections.sort is stable, those feeds keep
     * their relative order.
     */
    private Comparator<Feed> feedComparator = new Comparator<Feed>() {
        @Override
        public int compare(Feed o1, Feed o2) {
            return compareByTimestamp(o1, o2);
        }

        public int compareByTimestamp(Feed lhs, Feed rhs) {
            long lhsUpdatedTime = (lhs).getUpdatedTime();
            long rhsUpdatedTime = (rhs).getUpdatedTime();

            return lhsUpdatedTime < rhsUpdatedTime ? 1 : (lhsUpdatedTime > rhsUpdatedTime ? -1 : 0);
        }
    };
    private final BinderCache selection;


    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder vh, int position) {
        // The cast holds because createItemViewHolder only ever returns ItemViewHolder instances.
        this.bindViewHolder((ItemViewHolder) vh, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        return createItemViewHolder(viewGroup, i);
    }

    public FeedListAdapter() {
        selection = new BinderCacheImpl();
    }

    public BinderCache getSelection() {
        return this.selection;
    }


    public ItemViewHolder createItemViewHolder(ViewGroup parent, int viewType) {
        ItemViewHolder vh = null;
        // View type 100 is the footer. Every other type is inflated as a mention row.
        if (viewType == 100) {
            vh = createFooterHolder(parent);
        } else {
            View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.mx_list_item_mention_me, parent, false);
            vh = new MentionFeedViewHolder(itemView, this);
            ((MentionFeedViewHolder) vh).setListener(listener);
        }

        return vh;
    }

    public void bindViewHolder(ItemViewHolder h, int position) {
        // The footer row is bound through EmptyStateHolder's own bind method.
        if (getItemViewType(position) == 100) {
            ((EmptyStateHolder) h).bind(position);
        } else {
            h.bind(position);
        }

    }

    @Override
    public int getItemCount() {
        // With 3 feeds and a footer, the count is 4. With no feeds the count is 0, so a footer
        // never appears on its own.
        int count = this.feeds.size();
        if (count == 0) {
            return 0;
        } else {
            if (this.hasFooter) {
                ++count;

            }

            return count;

        }
    }

    // 100 is the footer row, 101 a mention item
    @Override
    public int getItemViewType(int position) {
        if (!this.hasFooter) {
            return 101;
        }
        // The last position is the footer. With 3 feeds the count is 4, so position 3 gets type
        // 100 and positions 0 to 2 get type 101.
        if (position == this.getItemCount() - 1) {
            return 100;
        }
        return 101;
    }


    public void setFeeds(List<Feed> data) {
        // The caller's list is stored as is. Sorting therefore reorders that same list, and a
        // later clearFeeds empties it too.
        this.feeds = data;
        this.sortAndRefresh();
    }


    public void clearFeeds() {
        // Only the list is cleared. The id index keeps its entries.
        this.feeds.clear();
        super.notifyDataSetChanged();
    }

    public Feed getFeed(int position) {
        // The footer position yields null. Every other position indexes straight into the sorted
        // feeds.
        return this.hasFooter && position == this.getItemCount() - 1 ? null : (Feed) this.feeds.get(position);
    }

    public void setListener(MentionFeedViewHolder.FeedActionListener listener) {
        this.listener = listener;
    }

    /**
     * Drops the item from both the id index and the list, but does not notify the adapter.
     * addFeeds calls sortAndRefresh after its removals.
     */
    public void removeFeed(Feed item) {
        if (item != null && feedsById != null) {
            feedsById.remove(item.getItemId());
        }

        if (this.feeds == null) {
            this.feeds = new ArrayList();
        }

        if (this.feeds != null && !this.feeds.isEmpty() && item != null) {
            Iterator iterator = this.feeds.iterator();

            while (iterator.hasNext()) {
                Feed savedItem = (Feed) iterator.next();
                if (savedItem == item || savedItem.getItemId().equals(item.getItemId())) {
                    iterator.remove();
                    // Stops at the first entry that is the same object or has the same id, so at
                    // most one entry is removed per call.
                    break;
                }
            }
        }

    }

    public void sortAndRefresh() {
        // Sorting must happen before the full refresh so that rebound rows read the feeds in their
        // newest-first order.
        Collections.sort(this.feeds, feedComparator);
        super.notifyDataSetChanged();
    }

    public void indexFeeds(List<Feed> feeds) {
        if (feeds != null) {
            Iterator iterator = feeds.iterator();

            while (iterator.hasNext()) {
                Feed feed = (Feed) iterator.next();
                if (feed != null) {
                    // A later feed with the same id replaces the earlier entry. Null feeds in the
                    // list are skipped.
                    this.feedsById.put(feed.getItemId(), feed);
                }
            }
        }

    }

    public boolean containsFeed(Feed item) {
        // A null item returns false. Otherwise the check uses only the id index, not the displayed
        // list.
        return item != null ? this.feedsById.containsKey(item.getItemId()) : false;
    }

    protected ItemViewHolder createFooterHolder(ViewGroup parent) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_highlights_footer, parent, false);
        EmptyStateHolder rv = new EmptyStateHolder(view, null, 1);
        return rv;
    }
}

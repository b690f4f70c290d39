/*
 * Shows a list of wrapped feeds, sorted with the newest favorite timestamp first, plus a trailing
 * footer row whenever the list is non-empty. Each feed's numeric type code is mapped to a view
 * type, and that view type picks which holder is built over the shared cell layout. A second map,
 * keyed by item id, records feeds passed to cacheFeeds; the fragment treats those as deleted.
 * getItemCount, getItemViewType and getItem all assume the footer sits at the last position, so
 * changes to footer handling must keep the three in step. setItems, sortItems and clearItems
 * refresh the RecyclerView; removeFeed and cacheFeeds do not, so a sortItems call must follow
 * removals.
 */
package com.belrazo.binder.ui.feed;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.belrazo.binder.R;
import com.belrazo.binder.model.entity.Feed;
import com.belrazo.binder.ui.highlights.EmptyStateHolder;
import com.belrazo.binder.ui.vo.DecoratedFeed;
import com.belrazo.binder.ui.widget.ItemViewHolder;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class HighlightsAdapter extends RecyclerView.Adapter {

    private static final String TAG = HighlightsAdapter.class.getSimpleName();

    /**
     * setItems stores the caller's list itself, so sorting and clearing change that same list.
     */
    private List<DecoratedFeed> items = new ArrayList<>();
    private BaseFeedViewHolder.FeedItemListener listener;
    /**
     * Starts true, and nothing in this class changes it, so the footer appears whenever items is
     * non-empty.
     */
    private boolean showFooter = true;
    private Context context;

    /**
     * Feeds reported through cacheFeeds, keyed by getItemId; a later feed with the same id
     * replaces the earlier entry.
     */
    private Map<String, Feed> feedMap = new HashMap<>();

    public HighlightsAdapter(Context activity) {
        this.context = activity;
    }

    // view types: 7 footer, -1 invalid, 0 comment, 1 page, 3 todo, 4 session, 5 signature
    public ItemViewHolder createItemViewHolder(ViewGroup parent, int viewType) {
        // Type 7 gets the footer holder and no listener. Every other type inflates the common cell
        // first, even -1, whose holder is then given a blank View, so unrecognised feeds draw
        // nothing. The default case only covers codes that getItemViewType never returns, such as
        // 2.
        final ItemViewHolder itemViewHolder;
        if (viewType == 7) {
            itemViewHolder = createFooterHolder(parent);
        } else {
            final View cell = LayoutInflater.from(parent.getContext()).inflate(R.layout.mx_bookmark_list_item_common, parent, false);
            switch (viewType) {
                case 1:
                    Log.i(TAG, "onCreateViewHolder: ITEM_VIEW_TYPE_PAGE");
                    itemViewHolder = new FileViewHolder(context, cell, this);
                    break;
                case 0:
                    Log.i(TAG, "onCreateViewHolder: ITEM_VIEW_TYPE_COMMENT");
                    itemViewHolder = new TextMessageViewHolder(context, cell, this);
                    break;
                case 3:
                    Log.i(TAG, "onCreateViewHolder: ITEM_VIEW_TYPE_TODO");
                    itemViewHolder = new TodoHolder(context, cell, this);
                    break;
                case 4:
                    Log.i(TAG, "onCreateViewHolder: ITEM_VIEW_TYPE_SESSION");
                    itemViewHolder = new MeetViewHolder(context, cell, this);
                    break;
                case 5:
                    Log.i(TAG, "onCreateViewHolder: ITEM_VIEW_TYPE_SIGNATURE");
                    itemViewHolder = new SignatureHolder(context, cell, this);
                    break;
                case -1:
                    Log.i(TAG, "onCreateViewHolder: ITEM_VIEW_TYPE_INVALID");
                    itemViewHolder = new BaseFeedViewHolder(context, new View(context), this);
                    break;
                default:
                    itemViewHolder = new BaseFeedViewHolder(context, cell, this);
                    break;
            }
            ((BaseFeedViewHolder) itemViewHolder).setListener(listener);
        }

        return itemViewHolder;
    }

    public void bindItem(ItemViewHolder itemViewHolder, int position) {
        // The footer binds through EmptyStateHolder, and invalid rows are not bound at all, since
        // their blank view has nothing to fill.
        if (getItemViewType(position) == 7) {
            ((EmptyStateHolder) itemViewHolder).bind(position);
        } else if (getItemViewType(position) != -1) {
            itemViewHolder.bind(position);
        }
    }

    @Override
    public int getItemCount() {
        // An empty list reports 0 even with the footer on, so a footer never shows alone. For
        // example, 3 items give 4 rows, and the footer is position 3.
        int count = items.size();
        if (count == 0) {
            return 0;
        } else if (showFooter) {
            count++;
        }
        return count;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindItem((ItemViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createItemViewHolder(parent, viewType);
    }

    @Override
    public int getItemViewType(int position) {
        int viewType;

        // footer view
        if (showFooter && position == getItemCount() - 1) {
            viewType = 7;
        } else {
            // map the feed type code to a view type
            Feed r = getItem(position).getFeed();
            int type = r.getType();
            // Feed codes map to view types: for example 605 maps to 0 (comment), 230 to 1 (page),
            // 1200 to 5 (signature), and an unlisted code such as 100 falls to -1.
            switch (type) {
                case 102:
                case 260:
                case 605:
                    viewType = 0;
                    break;
                case 200:
                case 201:
                case 230:
                case 240:
                case 300:
                    viewType = 1;
                    break;
                case 600:
                case 601:
                case 602:
                case 604:
                case 606:
                case 608:
                case 609:
                case 610:
                    viewType = 3;
                    break;
                case 800:
                case 801:
                case 802:
                case 803:
                case 804:
                case 805:
                case 806:
                    viewType = 4;
                    break;
                case 1200:
                    viewType = 5;
                    break;
                default:
                    viewType = -1;
                    break;
            }
        }
        return viewType;
    }

    public int indexOf(DecoratedFeed feed) {
        // This locks whichever list is current, because setItems swaps the object. Matching is by
        // identity, not equals, so a newly wrapped DecoratedFeed for the same Feed returns -1, as
        // does a null argument.
        synchronized (items) {
            for (int i = 0; i < items.size(); i++) {
                if (feed != null && feed == items.get(i)) {
                    return i;
                }
            }
            return -1;
        }
    }

    /**
     * Sorting happens in place on the given list and ends with a full refresh.
     */
    public void setItems(List<DecoratedFeed> items) {
        this.items = items;
        sortItems();
    }

    public void removeFeed(Feed feed) {
        if (feed != null && feedMap != null) {
            feedMap.remove(feed.getItemId());
        }

        if (items == null) {
            items = new ArrayList<>();
        }
        // A feed matches by the same instance or by an equal item id, and only the first match is
        // removed. There is no refresh here; the fragment calls sortItems after a batch of
        // removals.
        if (items != null && !items.isEmpty() && feed != null) {
            for (Iterator<DecoratedFeed> iter = items.iterator(); iter.hasNext(); ) {
                DecoratedFeed decoratedFeed = iter.next();
                if (decoratedFeed.getFeed() == feed || decoratedFeed.getFeed().getItemId().equals(feed.getItemId())) {
                    iter.remove();
                    break;
                }
            }
        }
    }

    public void cacheFeeds(List<Feed> feeds) {
        // A null list and null entries are skipped. The rows stay visible; only isCached changes.
        if (feeds != null) {
            for (Feed r : feeds) {
                if (r != null) {
                    feedMap.put(r.getItemId(), r);
                }
            }
        }
    }

    public void clearItems() {
        // Clearing empties the current list in place, which drops the footer too, because
        // getItemCount becomes 0.
        items.clear();
        super.notifyDataSetChanged();
    }

    public boolean isCached(Feed feed) {
        // A null feed is never cached.
        return feed != null ? feedMap.containsKey(feed.getItemId()) : false;
    }

    public DecoratedFeed getItem(int position) {
        // Returns null for the footer position, so callers must rule out the footer before using
        // the result.
        return showFooter && position == getItemCount() - 1 ? null : items.get(position);
    }

    public void setListener(BaseFeedViewHolder.FeedItemListener listener) {
        this.listener = listener;
    }

    /**
     * Orders items by favorite timestamp, newest first: timestamps 5 and 9 sort as 9, then 5. It
     * compares the values instead of subtracting them, so large long gaps cannot overflow an int.
     * Ties return 0, and Collections.sort is stable, so tied items keep their order.
     */
    private Comparator<DecoratedFeed> comparator = new Comparator<DecoratedFeed>() {
        @Override
        public int compare(DecoratedFeed arg1, DecoratedFeed arg2) {
            long time1 = arg1.getFeed().getFavoriteTimestamp();
            long time2 = arg2.getFeed().getFavoriteTimestamp();
            if (time1 < time2) {
                return 1;
            } else if (time1 > time2) {
                return -1;
            } else {
                return 0;
            }
        }
    };

    public void sortItems() {
        Collections.sort(items, comparator);
        super.notifyDataSetChanged();
    }

    protected ItemViewHolder createFooterHolder(ViewGroup parent) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_highlights_footer, parent, false);
        // Type 3 makes the footer show the bookmark icon and text; no adapter is passed.
        return new EmptyStateHolder(view, null, 3);
    }

}

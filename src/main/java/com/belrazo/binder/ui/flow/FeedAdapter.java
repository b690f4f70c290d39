/*
 * Binds a list of DecoratedFeed rows to a RecyclerView, with an optional header row that is
 * supplied ready-made as a holder and placed first. Every feed at list index i appears at adapter
 * position i + headerCount. getItemViewType turns each feed's type into a layout code,
 * createFeedViewHolder inflates that layout into a FeedItemViewHolder, and the adapter passes
 * itself as the holder's listener so that attachment and play clicks reach the FeedActionListener
 * along with the object given to setFlow. The list can be replaced as a whole (setFeeds, then
 * refresh) or changed one feed at a time through addFeeds, updateFeed and removeFeed, each of
 * which sends a position-level notification.
 */
package com.belrazo.binder.ui.flow;

import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.belrazo.binder.R;
import com.belrazo.binder.model.entity.Feed;
import com.belrazo.binder.model.entity.Message2;
import com.belrazo.binder.ui.util.FeedHelper;
import com.belrazo.binder.ui.vo.DecoratedFeed;
import com.belrazo.binder.ui.widget.ItemViewHolder;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.List;

public class FeedAdapter extends RecyclerView.Adapter implements FeedItemViewHolder.OnFeedActionListener {
    protected static final String TAG = FeedAdapter.class.getSimpleName();
    /**
     * Null until setFeeds is called or one of the add, update or remove methods creates an empty
     * list.
     */
    private List<DecoratedFeed> feeds;
    /**
     * Returned as-is for the header view type, so the same holder instance serves the header every
     * time.
     */
    private ItemViewHolder headerHolder;
    private final boolean embedded;
    private boolean hasHeader = false;
    /**
     * Either 0 or 1, kept in step with hasHeader by setHeaderHolder, and added to every list index
     * to get an adapter position.
     */
    private int headerCount = 0;
    private boolean showBackground = true;

    private FeedActionListener callback;

    /**
     * 0 means no line limit has been configured, and the holder's own setting is left alone.
     */
    private int lines;
    private TextUtils.TruncateAt ellipsize;

    /**
     * Never read by the adapter; it is only handed back with each FeedActionListener call.
     */
    private Object flow;

    public FeedAdapter(FeedActionListener callback, boolean embedded) {
        super();
        // Stable ids are off, so rows are identified by position alone, which the notify calls
        // below rely on.
        super.setHasStableIds(false);
        this.callback = callback;
        this.embedded = embedded;
    }

    public FeedAdapter(FeedActionListener callback) {
        this(callback, false);
    }

    public <T> void setFlow(T feed) {
        flow = feed;
    }

    public void setHeaderHolder(TodoViewHolder holder) {
        // A null holder removes the header. With a holder set, headerCount becomes 1 and the first
        // feed moves to position 1.
        hasHeader = null != holder ? true : false;
        headerCount = hasHeader ? 1 : 0;
        headerHolder = holder;
    }

    public void setShowBackground(boolean showBackground) {
        this.showBackground = showBackground;
    }

    // view types: 101 header, 102/107 text, 103 audio, 104 attachment, 105 operation, 106 clip
    public ItemViewHolder createFeedViewHolder(ViewGroup parent, int viewType) {
        // The header type reuses the stored holder without inflating anything; every other type
        // gets a new FeedItemViewHolder built around the inflated layout.
        ItemViewHolder holder = null;
        if (viewType == 101) {
            holder = headerHolder;
        } else {
            View itemView = null;
            switch (viewType) {
                case 105:
                    itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.mx_item_flow_operation, parent, false);
                    break;
                case 102:
                case 107:
                    itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.mx_item_flow_text_message, parent, false);
                    break;
                case 103:
                    itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.mx_item_flow_audio_message, parent, false);
                    break;
                case 104:
                    itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.mx_item_flow_attachment, parent, false);
                    break;
                case 106:
                    itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.mx_item_flow_clip, parent, false);
                    break;
            }
            holder = new FeedItemViewHolder(itemView, this, this, viewType, showBackground ? headerCount : 0, embedded);

        }
        return holder;
    }

    @Override
    public void onAttachmentClick(View view, DecoratedFeed feed) {
        // Clicks are dropped when no callback was given.
        if (callback != null) {
            callback.onFeedAction(FeedAction.ATTACHMENT, feed, view, flow);
        }
    }

    @Override
    public void onPlayClick(View view, DecoratedFeed feed) {
        if (callback != null) {
            callback.onFeedAction(FeedAction.AUDIO, feed, view, flow);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createFeedViewHolder(parent, viewType);
    }

    public void bindFeedHolder(ItemViewHolder holder, int position) {
        // A line count of 0 or a null ellipsize means that setting was never configured, and it is
        // not applied to the holder.
        if (lines != 0) {
            ((FeedItemViewHolder) holder).setMaxLines(lines);
        }
        if (ellipsize != null) {
            ((FeedItemViewHolder) holder).setEllipsize(ellipsize);
        }
        // The holder receives the adapter position, which still includes the header offset.
        holder.bind(position);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindFeedHolder((ItemViewHolder) holder, position);
    }

    @Override
    public int getItemCount() {
        // A null feed list still counts the header row, so a header-only list reports 1.
        return getFeedItemCount();
    }

    @Override
    public int getItemViewType(int position) {
        int type;
        // Position 0 is the header only when one is set. A position that has no feed behind it
        // falls back to 102.
        if (hasHeader && position == 0) {
            type = 101;
        } else {
            DecoratedFeed feed = getFeedAt(position);
            type = feed != null ? getDataViewType(getFeedAt(position).getFeed()) : 102;
        }
        return type;
    }

    protected DecoratedFeed getFeedAt(int position) {
        // Valid positions lie between headerCount and feeds.size() + headerCount. With a header
        // and three feeds, positions 1 to 3 map to indexes 0 to 2, while positions 0 and 4 give
        // null.
        return null != feeds && !feeds.isEmpty() && position >= headerCount && position < feeds.size() + headerCount ? feeds.get(position - headerCount) : null;
    }

    /**
     * Any feed type not listed below yields 102. Several cases choose 103 instead of 102 when
     * their comment message has media, and 105 instead of 104 when their attachment has been
     * deleted.
     */
    public static int getDataViewType(Feed feed) {
        int type = 102;
        int feedType = feed.getType();
        Log.i(TAG, "getDataViewType: feedType = " + feedType);
        switch (feedType) {
            case 102: {
                Message2 comment = feed.getComment();
                if (isCommentPresent(comment)) {
                    type = 103;
                } else {
                    type = 102;
                }
                break;
            }

            // Every type in this group maps straight to 105 without looking at the feed's content.
            case 104:
            case 230:
            case 240:
            case 250:
            case 262:
            case 270:
            case 271:
            case 272:
            case 600:
            case 601:
            case 602:
            case 603:
            case 604:
            case 607:
            case 608:
            case 609:
            case 610:
            case 622:
            case 623:
            case 624:
            case 625:
            case 626:
            case 627:
            case 628:
            case 638:
            case 650:
            case 651:
            case 652:
            case 656:
            case 657:
            case 660:
            case 661:
            case 662:
            case 666:
            case 667:
            case 670:
            case 671:
            case 672:
            case 676:
            case 677:
            case 680:
            case 681:
            case 682:
            case 684:
            case 687:
            case 690:
            case 691:
            case 692:
            case 694:
            case 697:
            case 710:
            case 711:
            case 712:
            case 714:
            case 717:
            case 780:
            case 781:
            case 800:
            case 801:
            case 802:
            case 803:
            case 804:
            case 805:
            case 806:
            case 1200:
            case 1201:
            case 1202:
                type = 105;
                break;
            case 260: {
                Message2 comment = feed.getPageComment();
                if (isCommentPresent(comment)) {
                    type = 103;
                } else {
                    type = 102;
                }
                break;
            }
            case 605: {
                Message2 todoComment = feed.getTodoComment();
                if (isCommentPresent(todoComment)) {
                    type = 103;
                } else {
                    type = 102;
                }
                break;
            }
            case 606: {
                if (feed.isTodoAttachmentDeleted()) {
                    type = 105;
                } else {
                    type = 104;
                }
                break;
            }
            case 630:
            case 632:
            case 635:
            case 636:
            case 637: {
                Message2 comment = feed.getFlowComment();
                if (isCommentPresent(comment)) {
                    type = 103;
                } else {
                    type = 102;
                }
                break;
            }
            case 640:
            case 641:
            case 642:
            case 645:
            case 646:
            case 647: {
                if (feed.isFlowAttachmentDeleted()) {
                    type = 105;
                } else {
                    type = 104;
                }
                break;
            }
            case 720:
            case 721:
            case 722:
            case 724:
            case 726:
                type = 106;
                break;
            // 107 inflates the same text layout as 102, but stays a separate view type.
            case 1222:
            case 1225:
            case 1227:
                type = 107;
                break;
        }

        return type;
    }

    protected int getFeedItemCount() {
        // The header is counted even when no feed list exists.
        return null == feeds ? headerCount : feeds.size() + headerCount;
    }

    public void setFeeds(List<DecoratedFeed> data) {
        // Only the reference is stored, without any notification, so refresh must be called
        // afterwards for the rows to redraw.
        this.feeds = data;
    }

    /**
     * Redraws every row after the feed list has been replaced.
     */
    public void refresh() {
        notifyDataSetChanged();
    }

    public void addFeeds(List<Feed> data) {
        if (feeds == null) {
            feeds = new ArrayList<>();
        }

        if (data != null) {
            Feed first = null;
            // first is the first element of this batch, even when that element is itself skipped
            // below; FeedHelper compares every feed against it.
            if (null != data && !data.isEmpty()) {
                first = data.get(0);
            }

            for (Feed feed : data) {
                if (!FeedHelper.isFeedTypeDisplayable(feed)) {
                    Log.w(TAG, "addAll: not supported feed type: {}", feed.getType());
                    continue;
                }

                if (FeedHelper.isFirstSignFeed(first, feed)) {
                    Log.w(TAG, "addAll: signature created feed is not supported!");
                    continue;
                }
                // Feeds are appended one at a time with a single insert notification each. With a
                // header and two existing feeds, the first new one goes to index 2 and is
                // announced at position 3.
                int pos = feeds.size();
                feeds.add(pos, DecoratedFeed.wrapFeed(feed));
                notifyItemInserted(pos + headerCount);
            }
        }
    }

    /**
     * Rows are matched by item id, and only the first match is notified. The stored DecoratedFeed
     * itself is not replaced, so the row is rebound from the existing entry.
     */
    public void updateFeed(Feed feed) {
        if (feeds == null) {
            feeds = new ArrayList<DecoratedFeed>();
        }
        if (feed != null) {
            for (int i = 0; i < feeds.size(); i++) {
                DecoratedFeed f = feeds.get(i);
                if (f.getFeed().getItemId().equals(feed.getItemId())) {
                    notifyItemChanged(i + headerCount);
                    break;
                }
            }
        }
    }

    /**
     * Removes only the first entry with a matching item id, and sends the notification at that
     * entry's adapter position.
     */
    public void removeFeed(Feed feed) {
        if (feeds == null) {
            feeds = new ArrayList<DecoratedFeed>();
        }
        if (feed != null) {
            for (int i = 0; i < feeds.size(); i++) {
                DecoratedFeed f = feeds.get(i);
                if (f.getFeed().getItemId().equals(feed.getItemId())) {
                    feeds.remove(f);
                    notifyItemRemoved(i + headerCount);
                    break;
                }
            }
        }
    }

    private static boolean isCommentPresent(Message2 comment) {
        // A comment counts as present only when it is non-null and has media; a comment without
        // media keeps the text layout.
        return comment != null && comment.hasMedia();
    }

    /**
     * Looks up the feed by reference, not by id. The result is null when the feed is the last one
     * or is not in the list.
     */
    public DecoratedFeed getNextFeed(DecoratedFeed feed) {
        DecoratedFeed nextFeed = null;
        if (feeds != null && feeds.size() != 0 && feed != null) {
            int size = feeds.size();
            for (int i = 0; i < size; i++) {
                if (feed == feeds.get(i)) {
                    if (i != size - 1) {
                        nextFeed = feeds.get(i + 1);
                    }
                    break;
                }
            }
        }

        return nextFeed;
    }

    /**
     * Matches by reference or by item id, and returns the adapter position including the header
     * offset, or -1 when nothing matches.
     */
    public int indexOfFeed(DecoratedFeed feed) {
        if (feed == null || feeds == null) {
            return -1;
        }
        for (int i = 0; i < feeds.size(); i++) {
            if (feeds.get(i) == feed
                    || TextUtils.equals(feeds.get(i).getFeed().getItemId(), feed.getFeed().getItemId())) {
                return i + headerCount;
            }
        }
        return -1;
    }

    public void setMaxLines(int lines) {
        this.lines = lines;
    }

    public void setEllipsize(TextUtils.TruncateAt ellipsize) {
        this.ellipsize = ellipsize;
    }

    /**
     * Receives every row action along with the object stored by setFlow; the adapter itself sends
     * only ATTACHMENT and AUDIO.
     */
    public interface FeedActionListener {
        void onFeedAction(FeedAdapter.FeedAction action, DecoratedFeed decoratedFeed, View actionView, Object flow);
    }

    public enum FeedAction {
        AUDIO,
        MXBUTTON,
        ATTACHMENT,
        DECLINE_SIGN,
        SIGN
    }

}

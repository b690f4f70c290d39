/*
 * Backs a list of favorite feeds with two row types: a feed row inflated from row_mentioned_me,
 * and a progress spinner shown while loading with no feeds yet. setFeeds, setLoading and
 * updateFeed only change state; refresh must be called to redraw. getItem returns null past the
 * end of the feed list. That null then decides the enabled state, the view type and which row
 * getView builds. The feed source supplies the title text.
 */
package com.belrazo.binder.ui.search;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.belrazo.binder.R;
import com.belrazo.binder.model.entity.Feed;
import com.belrazo.binder.model.entity.Message2;
import com.belrazo.binder.model.entity.Member;
import com.belrazo.binder.ui.util.FeedHelper;
import com.belrazo.binder.ui.util.NameUtils;
import com.belrazo.binder.ui.vo.DecoratedFeed;
import com.belrazo.binder.ui.widget.MXAvatarImageView;

import java.util.ArrayList;
import java.util.List;

/**
 * The favorite (bookmarked) messages: each row shows the author's avatar, the title the feed
 * source formats and the message text. While loading, a single progress row is shown.
 */
public class FavoritesAdapter extends BaseAdapter {

    /**
     * Hears of a feed whose row changed.
     */
    public interface OnFeedChangeListener {
        void onFeedChanged(DecoratedFeed feed);
    }

    /**
     * Formats the rows and tells which can be selected.
     */
    public interface FeedSource {
        String formatFeedTitle(Context context, DecoratedFeed feed);

        boolean isFeedSelectable(DecoratedFeed feed);
    }

    private final Activity activity;
    private final int mode;
    private final OnFeedChangeListener listener;
    private final FeedSource source;
    /**
     * The adapter's own list; setFeeds copies into it rather than keeping the caller's list.
     */
    private final List<DecoratedFeed> feeds = new ArrayList<>();
    private boolean loading;

    /**
     * @param mode how the list was opened (1 for the favorites list)
     */
    public FavoritesAdapter(Activity activity, int mode, OnFeedChangeListener listener, FeedSource source) {
        this.activity = activity;
        this.mode = mode;
        this.listener = listener;
        this.source = source;
    }

    /**
     * A null list clears the rows. The list is not redrawn until refresh is called.
     */
    public void setFeeds(List<DecoratedFeed> list) {
        feeds.clear();
        if (list != null) {
            feeds.addAll(list);
        }
    }

    public void setLoading(boolean loading) {
        this.loading = loading;
    }

    public void refresh() {
        notifyDataSetChanged();
    }

    /**
     * Replaces the row of the same feed with this one.
     */
    public void updateFeed(DecoratedFeed feed) {
        // The row is found with the feed's equals. A feed not already listed is ignored, not
        // appended.
        int index = feeds.indexOf(feed);
        if (index >= 0) {
            feeds.set(index, feed);
        }
    }

    @Override
    public int getCount() {
        // Loading with no feeds gives 1, the spinner row. Loading with 3 feeds gives 3 and no
        // spinner. Not loading and empty gives 0.
        return loading && feeds.isEmpty() ? 1 : feeds.size();
    }

    @Override
    public Object getItem(int position) {
        // With no feeds, position 0 gives null, which marks the spinner row.
        return position < feeds.size() ? feeds.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public boolean isEnabled(int position) {
        Object item = getItem(position);
        // The spinner row cannot be tapped.
        return item != null;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        // Type 1 is the spinner and type 0 a feed row. Keeping them apart stops the list from
        // recycling a spinner as convertView for a feed row.
        return getItem(position) == null ? 1 : 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        DecoratedFeed feed = (DecoratedFeed) getItem(position);
        if (feed == null) {
            // A new spinner is built on every call and convertView is not reused.
            ProgressBar progress = new ProgressBar(activity);
            progress.setIndeterminate(true);
            return progress;
        }
        View view = convertView;
        if (view == null) {
            view = LayoutInflater.from(activity).inflate(R.layout.row_mentioned_me, parent, false);
        }
        // Each sub-view is looked up and null-checked, so a layout without one of them still binds
        // the rest.
        MXAvatarImageView avatar = (MXAvatarImageView) view.findViewById(R.id.avatar);
        TextView title = (TextView) view.findViewById(R.id.title);
        TextView content = (TextView) view.findViewById(R.id.content);
        Feed f = feed.getFeed();
        if (avatar != null) {
            Member actor = f != null ? f.getActor() : null;
            // With no feed or actor, the avatar gets a null picture path and the initials
            // NameUtils gives for a null member.
            avatar.setAvatarFromPath(actor != null ? actor.getPicture() : null, NameUtils.getInitials(actor));
        }
        if (title != null) {
            title.setText(source != null ? source.formatFeedTitle(activity, feed) : "");
        }
        if (content != null) {
            Message2 comment = f != null ? FeedHelper.getFeedComment(f) : null;
            // With no comment, or no comment text, the content is blank.
            content.setText(comment != null && comment.getText() != null ? comment.getText() : "");
        }
        return view;
    }
}

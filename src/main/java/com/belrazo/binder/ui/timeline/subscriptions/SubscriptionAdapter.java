/*
 * Shows subscription apps, one row each, with a cover, the name, an unread badge, the latest
 * article title and a relative time. The owner replaces the list through setSubscriptionApps and
 * must then call notifyDataSetChanged. When an app has no local cover and is active, getView
 * starts a cover download, and the shared callback redraws the list once it finishes. On large
 * screens the row whose id matches the selected id gets a highlight background.
 */
package com.belrazo.binder.ui.timeline.subscriptions;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.belrazo.binder.R;
import com.belrazo.binder.ui.resource.ResourceUri;
import com.belrazo.binder.ui.util.DateTimeUtils;
import com.belrazo.binder.ui.util.KeyboardUtils;
import com.belrazo.binder.ui.widget.BinderCoverContainer;
import com.belrazo.binder.ui.widget.EmojiocnEllipsizedMultilineTextView;
import com.belrazo.subscription.Article;
import com.belrazo.subscription.SubscriptionApp;
import com.belrazo.subscription.SubscriptionAppManager;

import java.util.ArrayList;
import java.util.List;

public class SubscriptionAdapter extends BaseAdapter {
    private final LayoutInflater inflater;
    private final Context context;
    /**
     * Starts empty so getCount is 0 before any data arrives; setSubscriptionApps replaces it by
     * reference.
     */
    private List<SubscriptionApp> subscriptionApps = new ArrayList<>();
    /**
     * Compared with each app id in highlightItem; while null, no row matches.
     */
    private String selectedSubscriptionId;

    /**
     * When any cover download finishes, the whole list is redrawn so rows pick up the new
     * getCover path.
     */
    private final SubscriptionApp.CoverDownloadCallback dataListener = new SubscriptionApp.CoverDownloadCallback() {
        @Override
        public void onProgress(long received, long total) {

        }

        @Override
        public void onDownloaded() {
            notifyDataSetChanged();
        }

        @Override
        public void onFailed(int error) {

        }
    };

    /**
     * Package-private; the fragment in this package creates the adapter.
     */
    SubscriptionAdapter(Context context) {
        this.context = context;
        inflater = LayoutInflater.from(context);
    }


    @Override
    public int getCount() {
        return subscriptionApps.size();
    }

    @Override
    public Object getItem(int position) {
        return subscriptionApps.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids change whenever the list changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // Child views are looked up only for newly inflated rows; recycled rows reuse the holder
        // stored in their tag.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.timeline_item_subscriptions, null);

            holder = new ViewHolder();

            holder.cover = (BinderCoverContainer) convertView.findViewById(R.id.subscriptions_cover);
            holder.title = (TextView) convertView.findViewById(R.id.subscriptions_title);
            holder.badge = (TextView) convertView.findViewById(R.id.subscriptions_badge);
            holder.info = (EmojiocnEllipsizedMultilineTextView) convertView.findViewById(R.id.info);
            holder.time = (TextView) convertView.findViewById(R.id.time);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        SubscriptionApp subscriptionApp = subscriptionApps.get(position);
        Article article = subscriptionApp.getLatestFeed();

        String coverUri = subscriptionApp.getCover();
        if (!TextUtils.isEmpty(coverUri)) {
            // A non-empty cover is treated as a local file path and turned into a file URI.
            holder.cover.loadCoverUri(Uri.parse(ResourceUri.FILE.toUri(coverUri)), false);
        } else {
            // Show the bundled cover until the app's own cover is downloaded
            Uri defaultCover = Uri.parse(ResourceUri.ANDROID_RESOURCE.toUri(context.getPackageName() + "/"
                    + R.raw.binder_cover_subscriptions));
            // Only active apps start a download; inactive ones keep the bundled cover.
            if (subscriptionApp.isActive()) {
                subscriptionApp.downloadCover(dataListener);
            }
            holder.cover.loadCoverUri(defaultCover, false);
        }

        holder.title.setText(subscriptionApp.getName());
        holder.badge.setVisibility(subscriptionApp.hasUnreadFeed() ? View.VISIBLE : View.GONE);

        // Cleared explicitly so a recycled row does not keep the previous app's article title.
        if(article != null) {
            holder.info.setText(article.getTitle());
        } else {
            holder.info.setText("");
        }
        holder.time.setText(DateTimeUtils.formatRelativeDateNoTime(SubscriptionAppManager.getTimeStamp(subscriptionApp)));

        highlightItem(convertView, subscriptionApp.getId());

        return convertView;
    }

    /**
     * Does not notify; the caller must call notifyDataSetChanged.
     */
    void setSubscriptionApps(List<SubscriptionApp> subscriptionApps) {
        this.subscriptionApps = subscriptionApps;
    }

    void setSelectedSubscriptionId(String subscriptionAppId) {
        this.selectedSubscriptionId = subscriptionAppId;
    }

    private void highlightItem(View view, String id) {
        // On smaller screens the background is left untouched.
        if (KeyboardUtils.isLargeScreen(context)) {
            if (id.equals(selectedSubscriptionId)) {
                view.setBackgroundColor(context.getResources().getColor(R.color.list_cell_selected));
            } else {
                view.setBackgroundResource(R.drawable.time_line_list_selector);
            }

        }
    }

    private static class ViewHolder {
        private BinderCoverContainer cover;
        private TextView title;
        private TextView badge;
        private EmojiocnEllipsizedMultilineTextView info;
        private TextView time;
    }

}

/*
 * Feeds the timeline list with four kinds of board rows: meets, binders, invitations and one
 * subscription row. newView picks a layout for each kind and bindView fills it in. The filter
 * snapshots the full list once, narrows it by search text or by a filter type and user category,
 * and publishes the result sorted by the comparator. Buttons carry an ActionTag with an action and
 * a board. onClick sends accepts and rejects to the presenter, and join, start and return to the
 * optional listener. The subscription row comes from the presenter and is recognised by identity
 * throughout.
 */
package com.belrazo.binder.ui.timeline;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.TextView;

import com.belrazo.binder.R;
import com.belrazo.binder.model.entity.BoardCategory;
import com.belrazo.binder.model.entity.Board;
import com.belrazo.binder.model.entity.Contact;
import com.belrazo.binder.model.entity.Member;
import com.belrazo.binder.ui.app.BinderAppDelegate;
import com.belrazo.binder.ui.base.BaseBinderListAdapter;
import com.belrazo.binder.ui.branding.BrandingManager;
import com.belrazo.binder.ui.branding.widget.base.BrandableTextView;
import com.belrazo.binder.ui.meet.MeetManager;
import com.belrazo.binder.ui.resource.ResourceUri;
import com.belrazo.binder.ui.util.UserCategoryUtils;
import com.belrazo.binder.ui.util.ActivityUtils;
import com.belrazo.binder.ui.util.DateTimeUtils;
import com.belrazo.binder.ui.util.KeyboardUtils;
import com.belrazo.binder.ui.util.MeetUtils;
import com.belrazo.binder.ui.util.NameUtils;
import com.belrazo.binder.ui.util.ViewInjector;
import com.belrazo.binder.ui.widget.BinderCoverContainer;
import com.belrazo.binder.ui.widget.ColorLabelRelativeLayout;
import com.belrazo.util.Log;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

public class TimelineListAdapter extends BaseBinderListAdapter<Board>
        implements View.OnClickListener {
    private static final String TAG = TimelineListAdapter.class.getSimpleName();
    /**
     * When there is no search text, 0 shows all rows plus the subscription row, 1 favorites, 2
     * rows with unread feeds, and 3 rows matching userCategory. Any other value gives an empty
     * list.
     */
    private int filterType = 0;
    /**
     * Read only when filtering with type 3. Setting it does not refilter, so call setUserCategory
     * before setFilterType(3).
     */
    private BoardCategory userCategory;
    /**
     * Board id of the highlighted row, matched against getBoardId in highlightSelection and looked
     * up by getSelectedBinder.
     */
    private String selectedBinderId;

    private TimelineBinderFormatter provider;
    private TimelinePresenter presenter;
    /**
     * The single subscription pseudo-row, obtained once from the presenter. The comparator,
     * getItemViewType and the filter all recognise it by reference equality, not by id.
     */
    private final SubscriptionItem subscriptionItem;
    /**
     * Optional; while it is null, join, start, return and already-started events from onClick are
     * dropped.
     */
    private OnTimelineActionListener listener = null;

    public TimelineListAdapter(Context context, TimelineBinderFormatter formatter, TimelinePresenter presenter) {
        super(context);
        this.provider = formatter;
        this.presenter = presenter;
        // The presenter must be non-null here, and the same SubscriptionItem instance is used for
        // the adapter's whole life.
        this.subscriptionItem = presenter.getSubscriptionItem();
    }

    public void setListener(OnTimelineActionListener listener) {
        this.listener = listener;
    }

    /**
     * Orders rows by rank and then by recency. Meets rank as 10, and every other row ranks by its
     * status.
     */
    private final Comparator<Board> comparator = new Comparator<Board>() {
        public int compareBinders(Board ub1, Board ub2) {
            // A meet is ranked 10 whatever its status, so it ties with invitations (status 10) and
            // is then ordered by time against them.
            int status1 = ub1.isMeet() ? 10 : ub1.getStatus();
            int status2 = ub2.isMeet() ? 10 : ub2.getStatus();
            if (status1 != status2) {
                // Higher rank first: a meet (10) against a status-0 binder gives 0 - 10 = -10, so
                // the meet comes first.
                return status2 - status1;
            } else {
                long t1 = getSortTimestamp(ub1);
                long t2 = getSortTimestamp(ub2);
                // Equal ranks put the newer timestamp first, for example 2000 before 1000, and
                // equal times compare as 0.
                return (t1 < t2) ? 1 : ((t1 > t2) ? -1 : 0);
            }
        }

        private long getSortTimestamp(Board ub) {
            long lastUpdated = 0;
            // A started meet sorts by its start time and an unstarted one by its creation time.
            if (ub.isMeet()) {
                if (ub.isMeetStarted()) {
                    lastUpdated = ub.getStartTime();
                } else {
                    lastUpdated = ub.getCreatedTime();
                }
            } else if (ub == TimelineListAdapter.this.subscriptionItem) {
                // The subscription row sorts by its first app's timestamp, or 0 when there are no
                // apps, which places it last among status-0 rows.
                lastUpdated = TimelineListAdapter.this.subscriptionItem.getInnerBoardId();
            } else {
                lastUpdated = ub.getLastFeedTimestamp();
                // Boards without a positive last-feed time fall back to the binder's updated time.
                if (lastUpdated <= 0) {
                    lastUpdated = ub.getBinder().getUpdatedTime();
                }
            }
            return lastUpdated;
        }

        @Override
        final public int compare(final Board lhs, final Board rhs) {
            return this.compareBinders(lhs, rhs);
        }
    };

    /**
     * Reorders the current items with the comparator above; publishResults calls this after every
     * filter run.
     */
    public void sort() {
        super.sort(comparator);
    }

    public int getFilterType() {
        return filterType;
    }

    public void setFilterType(int type) {
        // Storing the type first matters, since the filter pass reads filterType when it runs.
        filterType = type;
        super.applyFilter();
    }

    @Override
    protected void bindView(View view, Context context, int position) {
        // A null item leaves the row unbound.
        Board ub = super.getItem(position);
        if (ub == null) {
            return;
        }

        // The holder was attached as the view tag by newView for the same view type.
        ViewHolder holder = (ViewHolder)view.getTag();
        int viewType = getItemViewType(position);

        // 设置名称
        String name = provider.getBinderName(ub);
        if (holder.title != null) {
            holder.title.setText(TextUtils.isEmpty(name) ? "" : name);
        }

        // 设置时间
        if (holder.time != null && viewType != TYPE_SUBSCRIPTION) {
            long innerboard_id = this.provider.getBinderTimestamp(ub);
            holder.time.setText(DateTimeUtils.formatRelativeDateTime(innerboard_id, true));
        }

        switch (viewType) {
            case TYPE_MEET:
                // A meet with no formatted name falls back to the formatter's meet name.
                if (TextUtils.isEmpty(name) && holder.title != null) {
                    holder.title.setText(this.provider.getMeetBinderName(ub));
                }

                // 先隐藏Accept和Reject按钮
                if (holder.acceptButton != null) {
                    holder.acceptButton.setVisibility(View.GONE);
                }

                if (holder.rejectButton != null) {
                    holder.rejectButton.setVisibility(View.GONE);
                }

                // 判断是否有Join按钮
                if (MeetUtils.canJoinMeet(ub, false)) {
                    if (holder.acceptButton != null) {
                        holder.acceptButton.setVisibility(View.VISIBLE);
                        GradientDrawable bgShape = (GradientDrawable) holder.acceptButton.getBackground();
                        if(bgShape != null){
                            bgShape.setColor(BrandingManager.getInstance().getMeetColor());
                        }
                        // If this meet's session is the one in progress, the same button reads
                        // Return and carries ACTION_RETURN instead of ACTION_JOIN.
                        if (MeetManager.isCurrentMeet(ub.getMeetSessionKey())) {
                            holder.acceptButton.setText(R.string.RETURN);
                            holder.acceptButton.setTag(new ActionTag(TimelineListAdapter.ACTION_RETURN, ub));
                        } else {
                            holder.acceptButton.setText(R.string.Join);
                            holder.acceptButton.setTag(new ActionTag(TimelineListAdapter.ACTION_JOIN, ub));
                        }
                    }
                }
                // 判断是否是作为参会者还是创建者
                else if (MeetUtils.hasPendingInvitation(ub)) {
                    // 判断是否有Accept按钮
                    if (holder.acceptButton != null) {
                        holder.acceptButton.setVisibility(View.VISIBLE);
                        holder.acceptButton.setTag(new ActionTag(ACTION_ACCEPT, ub));
                        GradientDrawable bgShape = (GradientDrawable) holder.acceptButton.getBackground();
                        if(bgShape != null){
                            bgShape.setColor(BrandingManager.getInstance().getMeetColor());
                        }
                        holder.acceptButton.setText(R.string.Accept);
                    }

                    // 判断是否有Reject按钮
                    if (holder.rejectButton != null) {
                        holder.rejectButton.setVisibility(View.VISIBLE);
                        // The reject button is drawn as a white shape with a 1 dp outline, while
                        // accept takes the meet color.
                        GradientDrawable bgShape = (GradientDrawable) holder.rejectButton.getBackground();
                        if(bgShape != null){
                            bgShape.setColor(BinderAppDelegate.getColor(R.color.white));
                            bgShape.setStroke(ActivityUtils.dpToPx(context, 1.0F), BinderAppDelegate.getColor(R.color.mxCommon6));
                        }
                        holder.rejectButton.setTag(new ActionTag(ACTION_REJECT, ub));
                    }
                }
                // 否则，判断是否有Start按钮
                else if (MeetUtils.canStartMeet(ub)) {
                    if (holder.acceptButton != null) {
                        holder.acceptButton.setVisibility(View.VISIBLE);
                        GradientDrawable bgShape = (GradientDrawable) holder.acceptButton.getBackground();
                        if(bgShape != null){
                            bgShape.setColor(BrandingManager.getInstance().getMeetColor());
                        }
                        holder.acceptButton.setText(R.string.Start);
                        holder.acceptButton.setTag(new ActionTag(ACTION_START, ub));
                    }
                }

                // 设置Host
                if (holder.host != null) {
                    holder.host.setVisibility(View.VISIBLE);
                    // The host line names the binder owner, cast to Contact for display, and is
                    // blanked when there is no owner.
                    Member mem = ub.getBinder().getOwner();
                    if (mem != null) {
                        String hostName = NameUtils.getDisplayName((Contact) mem);
                        holder.host.setText(BinderAppDelegate.getFormattedString(R.string.Hosted_by, hostName));
                    } else {
                        holder.host.setText("");
                    }
                }

                // 设置时间
                if (holder.info != null) {
                    long startTime = ub.getScheduledStartTime();
                    long endTime = ub.getScheduledEndTime();
                    // In Progress wins over the schedule. Otherwise the scheduled start date and
                    // time are shown in short locale formats, but only when both start and end are
                    // nonzero. The end time is never displayed.
                    if (ub.isMeetStarted()) {
                        holder.info.setText(BinderAppDelegate.getBrandedString(R.string.In_Progress));
                    } else if (startTime != 0 && endTime != 0) {
                        Date startDate = new Date(startTime);
                        String time = String.format("%s %s", DateFormat.getDateInstance(DateFormat.SHORT).format(startDate),
                                DateFormat.getTimeInstance(DateFormat.SHORT).format(startDate));
                        holder.info.setText(time);
                    } else {
                        holder.info.setText("");
                    }
                    holder.info.setVisibility(View.VISIBLE);
                }
                break;
            // Regular binders get detail text, favorite and indicator icons, a cover and an unread
            // badge.
            case TYPE_BINDER:
                // 设置Info信息
                bindBinderInfo(holder, ub);
                // 设置封面
                bindCover(holder, ub);
                // 设置Unread Feed
                bindBadge(holder, ub);
                break;
            case TYPE_INVITATION:
                // 设置Accept按钮
                if (holder.acceptButton != null) {
                    // Invitation buttons are tinted with the branding color rather than the meet
                    // color used in meet rows.
                    holder.acceptButton.setTag(new ActionTag(ACTION_ACCEPT, ub));
                    holder.acceptButton.setVisibility(View.VISIBLE);
                    GradientDrawable bgShape = (GradientDrawable) holder.acceptButton.getBackground();
                    if(bgShape != null){
                        bgShape.setColor(BrandingManager.getInstance().getBrandingColor());
                    }
                }

                // 设置Reject按钮
                if (holder.rejectButton != null) {
                    holder.rejectButton.setTag(new ActionTag(ACTION_REJECT, ub));
                    holder.rejectButton.setVisibility(View.VISIBLE);
                    GradientDrawable bgShape = (GradientDrawable) holder.rejectButton.getBackground();
                    if(bgShape != null){
                        bgShape.setColor(BinderAppDelegate.getColor(R.color.white));
                        bgShape.setStroke(ActivityUtils.dpToPx(context, 1.0F), BinderAppDelegate.getColor(R.color.mxCommon6));
                    }
                }
                // 设置External Indicator
                if (holder.externalIndicator != null) {
                    holder.externalIndicator.setVisibility(ub.isExternal() ? View.VISIBLE : View.GONE);
                }

                // 设置描述信息
                if (holder.info != null) {
                    holder.info.setText(this.provider.getBinderDetail(ub));
                }
                // 设置封面
                bindCover(holder, ub);
                break;
            case TYPE_SUBSCRIPTION: {
                // The cast holds because getItemViewType returns TYPE_SUBSCRIPTION only for the
                // subscription item itself.
                final SubscriptionItem sub = (SubscriptionItem) ub;
                if (holder.info != null) {
                    holder.info.setText(sub.getSubscriptionNames());
                }
                if (holder.badge != null) {
                    // The badge here is a bare dot-style toggle with no count.
                    holder.badge.setVisibility(sub.hasUpdates() ? View.VISIBLE : View.GONE);
                }
                if (holder.cover != null) {
                    // The cover is a raw resource from this app's package, built as an
                    // android.resource style URI.
                    holder.cover.setCoverUri(Uri.parse(ResourceUri.ANDROID_RESOURCE.toUri(context.getPackageName() + "/" + R.raw.binder_cover_subscriptions)));
                }
                if (holder.time != null) {
                    holder.time.setText(DateTimeUtils.formatRelativeDateTime(sub.getInnerBoardId(), true));
                }
                break;
            }
        }

        // Highlight the selected binder
        highlightSelection(context, view, ub);
    }

    @Override
    protected View newView(Context context, int position, ViewGroup parent, int resource) {
        // Layouts are inflated without a parent. Each type fills only the holder fields its layout
        // has, and bindView null-checks the rest.
        View view = null;
        ViewHolder holder = new ViewHolder();
        int viewType = getItemViewType(position);
        switch (viewType) {
            case TYPE_MEET:
                view = LayoutInflater.from(context).inflate(R.layout.timeline_item_meet, null);
                holder.title = (TextView) view.findViewById(R.id.text2);
                holder.host = (TextView) view.findViewById(R.id.text);
                holder.info = (TextView) view.findViewById(R.id.info);
                holder.acceptButton = (BrandableTextView) view.findViewById(R.id.btn_accept);
                // The adapter itself receives accept and reject taps. The row's ActionTag, set
                // later in bindView, tells onClick what to do.
                holder.acceptButton.setOnClickListener(this);
                holder.rejectButton = (TextView) view.findViewById(R.id.btn_reject);
                holder.rejectButton.setOnClickListener(this);
                ((ColorLabelRelativeLayout)view).setLeftColor(BrandingManager.getInstance().getMeetColor());
                break;

            case TYPE_BINDER:
                view = LayoutInflater.from(context).inflate(R.layout.timeline_item_binder, null);
                holder.badge = (TextView) view.findViewById(R.id.tv_badge);
                holder.cover = (BinderCoverContainer) view.findViewById(R.id.layout_cover);
                holder.time = (TextView) view.findViewById(R.id.time);
                holder.title = (TextView) view.findViewById(R.id.text2);
                holder.info = (TextView) view.findViewById(R.id.info);
                holder.favoriteIcon = (ImageView) view.findViewById(R.id.iv_favorate);
                // The favorite icon also gets this adapter as its click listener, and
                // bindBinderInfo stores the board as its tag.
                holder.favoriteIcon.setOnClickListener(this);
                holder.favoriteIcon.setColorFilter(BrandingManager.getInstance().getFavoriteColorFilter());
                holder.notificationOffIcon = (ImageView) view.findViewById(R.id.iv_notification_off);
                holder.lockIcon = (ImageView) view.findViewById(R.id.icon_lock);
                holder.externalIndicator = (ImageView) view.findViewById(R.id.indicator_external);
                break;

            case TYPE_INVITATION:
                view = LayoutInflater.from(context).inflate(R.layout.timeline_item_binder_invitation, null);
                holder.externalIndicator = (ImageView) view.findViewById(R.id.indicator_external);
                holder.cover = (BinderCoverContainer) view.findViewById(R.id.layout_cover);
                holder.title = (TextView) view.findViewById(R.id.text2);
                holder.info = (TextView) view.findViewById(R.id.info);
                holder.acceptButton = (BrandableTextView) view.findViewById(R.id.btn_accept);
                holder.acceptButton.setOnClickListener(this);
                holder.rejectButton = (TextView) view.findViewById(R.id.btn_reject);
                holder.rejectButton.setOnClickListener(this);
                ((ColorLabelRelativeLayout)view).setLeftColor(BrandingManager.getInstance().getBrandingColor());
                break;

            case TYPE_SUBSCRIPTION:
                view = LayoutInflater.from(context).inflate(R.layout.timeline_item_subscriptions, null);
                holder.badge = (TextView) view.findViewById(R.id.subscriptions_badge);
                holder.cover = (BinderCoverContainer) view.findViewById(R.id.subscriptions_cover);
                holder.time = (TextView) view.findViewById(R.id.time);
                holder.title = (TextView) view.findViewById(R.id.subscriptions_title);
                holder.info = (TextView) view.findViewById(R.id.info);
                break;
        }

        // Titles are forced to a single line with an end ellipsis for every row type.
        if (holder.title != null) {
            holder.title.setEllipsize(TextUtils.TruncateAt.END);
            holder.title.setHorizontallyScrolling(true);
            holder.title.setLines(1);
        }

        if (view != null) {
            view.setTag(holder);
        }
        ViewInjector.inject(this, view);
        return view;
    }

    @Override
    public Filter getFilter() {
        // The filter is created once and reused.
        if (filter == null) {
            filter = new Filter() {
                @Override
                protected FilterResults performFiltering(CharSequence prefix) {
                    // Initiate our results object
                    FilterResults results = new FilterResults();

                    // Keep a copy of the original items before the first filtering
                    if (originalValues == null) {
                        synchronized (lock) {
                            // The first run copies the current items under the shared lock. Later
                            // runs always start from that snapshot, so narrowing never compounds.
                            originalValues = new ArrayList<Board>(items);
                        }
                    }

                    // The subscription item is only added back to the unfiltered list
                    ArrayList<Board> copyOriginals = new ArrayList<Board>(originalValues);
                    // The subscription row is removed from every candidate list. Only type 0 with
                    // no search text adds it back, and only when the presenter allows it.
                    copyOriginals.remove(subscriptionItem);
                    final ArrayList<Board> values = new ArrayList<>();
                    if (prefix == null || prefix.length() == 0) {
                        if (filterType == 0) {
                            values.addAll(copyOriginals);
                            if (presenter.canShowSubscriptions()) {
                                values.add(subscriptionItem);
                            }
                        } else if (filterType == 1) {
                            for (Board ub : copyOriginals) {
                                if (ub.isFavorite()) {
                                    values.add(ub);
                                }
                            }
                        } else if (filterType == 2) {
                            //Unread Filter
                            for (Board ub : copyOriginals) {
                                if (ub.getFeedUnreadCount() > 0)
                                    values.add(ub);
                            }
                        } else if (filterType == 3 && userCategory != null) {
                            //用户定义的categories Filter
                            for (Board ub : copyOriginals) {
                                if (ub != null) {
                                    // A meet category admits meets that are joinable or scheduled
                                    // under the category's meet option. Any other board must share
                                    // the category.
                                    if (userCategory.isMeetCategory() && MeetUtils.canJoinMeet(ub, userCategory.getMeetFilterOption())) {
                                        values.add(ub);
                                    } else if (userCategory.isMeetCategory() && MeetUtils.isMeetScheduled(ub, userCategory.getMeetFilterOption())) {
                                        values.add(ub);
                                    } else if (UserCategoryUtils.isSameCategory(ub.getCategory(), userCategory)) {
                                        values.add(ub);
                                    }
                                }
                            }
                        }
                    } else {
                        // Any search text ignores filterType and keeps the boards that
                        // matchesFilter accepts.
                        for (Board ub : copyOriginals) {
                            if (matchesFilter(ub)) {
                                values.add(ub);
                            }
                        }
                    }

                    // Set the Filtered values
                    results.values = values;
                    results.count = values.size();

                    return results;
                }

                @Override
                protected void publishResults(CharSequence constraint, FilterResults results) {
                    // Now we have to inform the adapter about the new list
                    if (results != null) {
                        // The published list replaces items and is sorted again, so filtered
                        // rows always follow the comparator order.
                        items = (List<Board>) results.values;
                        // Replaces the displayed items without touching originalValues, so later
                        // filters still see every board.
                        sort();
                        notifyDataSetChanged();
                    } else {
                        // A null result marks the list invalid instead of changed.
                        notifyDataSetInvalidated();
                    }
                }
            };
        }

        return filter;
    }

    /**
     * Actions stored in a button's ActionTag and dispatched by onClick.
     */
    public static final int ACTION_ACCEPT = 0;
    public static final int ACTION_JOIN = 1;
    public static final int ACTION_REJECT = 2;
    public static final int ACTION_START = 3;
    public static final int ACTION_RETURN = 4;

    /**
     * Row view types. getViewTypeCount must stay above the largest of them.
     */
    public static final int TYPE_MEET = 0;
    public static final int TYPE_BINDER = 1;
    public static final int TYPE_INVITATION = 2;
    public static final int TYPE_SUBSCRIPTION = 5;

    @Override
    public void onClick(View view) {
        int id = view.getId();
        // The tag's action decides the handler, so one accept button serves Accept, Join, Start
        // and Return.
        if (id == R.id.btn_accept) {
            Object obj = view.getTag();
            if (obj != null) {
                ActionTag tag = (ActionTag) obj;
                if (tag.action == ACTION_ACCEPT) {
                    presenter.onAcceptInvitation(tag.binder);
                } else if (tag.action == ACTION_JOIN) {
                    // 判断是否已经进入Meet
                    if (MeetManager.isMeetInProgress()) {
                        Log.w(TAG, "startScheduledMeet(), meet already started!");
                        if (listener != null) {
                            listener.onMeetAlreadyStarted(true);
                        }
                        return;
                    }
                    if (listener != null) {
                        listener.onJoinMeet(tag.binder);
                    }
                } else if (tag.action == ACTION_START) {
                    // 判断是否已经进入Meet
                    if (MeetManager.isMeetInProgress()) {
                        Log.w(TAG, "startScheduledMeet(), meet already started!");
                        if (listener != null) {
                            listener.onMeetAlreadyStarted(false);
                        }
                        return;
                    }

                    if (listener != null) {
                        listener.onBinderStart(tag.binder);
                    }
                } else if (tag.action == ACTION_RETURN) {
                    if (listener != null) {
                        listener.onReturnToMeet(tag.binder);
                    }
                }
            }
        } else if (id == R.id.btn_reject) {
            Object obj = view.getTag();
            if (obj != null) {
                ActionTag tag = (ActionTag) obj;
                if (tag.action == ACTION_REJECT) {
                    presenter.onRejectInvitation(tag.binder);
                }
            }
        }
    }

    /**
     * Views found once in newView and reused on every bind. A field stays null when the row's
     * layout lacks that view.
     */
    public static class ViewHolder {
        public BinderCoverContainer cover;
        public TextView time;
        public TextView title;
        public TextView host;
        public TextView info;
        public ImageView favoriteIcon;
        public TextView badge;
        public TextView rejectButton;
        public BrandableTextView acceptButton;
        public ImageView notificationOffIcon;
        public ImageView lockIcon;
        public ImageView externalIndicator;
        public View statusView;
    }

    /**
     * Ties a tapped button to the action and board chosen at bind time, so onClick needs no list
     * position.
     */
    private static class ActionTag {
        int action;
        Board binder;

        ActionTag(int action, Board binder) {
            this.action = action;
            this.binder = binder;
        }
    }

    @Override
    public int getViewTypeCount() {
        // Android expects view types from 0 to count - 1. TYPE_SUBSCRIPTION is 5, so the count
        // must be at least 6, even though types 3 and 4 are never returned.
        return 6;
    }

    @Override
    public int getItemViewType(int position) {
        // A null item falls back to the binder type.
        int type = TYPE_BINDER;
        Board binder = super.getItem(position);
        if (binder != null) {
            // Meets are checked first, so a meet with status 10 is still a meet row. Status 10
            // otherwise marks an invitation.
            if (binder.isMeet()) {
                type = TYPE_MEET;
            } else if (binder.getStatus() == 10) {
                type = TYPE_INVITATION;
            } else if (binder == subscriptionItem) {
                type = TYPE_SUBSCRIPTION;
            }
        }

        return type;
    }

    @Override
    public boolean isEmpty() {
        return super.isEmpty();
    }

    private void bindBinderInfo(ViewHolder holder, Board binder) {
        // 收藏
        if (holder.favoriteIcon != null) {
            holder.favoriteIcon.setTag(binder);
            // INVISIBLE keeps the icon's space, so row text stays aligned whether or not the board
            // is a favorite.
            holder.favoriteIcon.setVisibility(binder.isFavorite() ? View.VISIBLE : View.INVISIBLE);
        }

        // 信息
        if (holder.info != null) {
            holder.info.setText(this.provider.getBinderDetail(binder));
            if (holder.info.getVisibility() != View.VISIBLE) {
                holder.info.setVisibility(View.VISIBLE);
            }
        }

        if (holder.statusView != null) {
            holder.statusView.setVisibility(View.GONE);
        }

        // 显示时间
        if (holder.time != null) {
            holder.time.setVisibility(View.VISIBLE);
        }

        // 设置Indicator
        bindIndicators(holder, binder);
    }

    private void bindCover(ViewHolder holder, Board binder) {
        if (binder == null) {
            return;
        }

        if (holder.cover != null) {
            holder.cover.setBinderCover(binder);
        }
    }

    /**
     * A null holder or board leaves the indicators unchanged.
     */
    private void bindIndicators(ViewHolder holder, Board binder) {
        if (holder == null || binder == null) {
            return;
        }
        if (holder.notificationOffIcon != null) {
            // Muted and restricted icons keep their space when hidden, while the external
            // indicator collapses.
            holder.notificationOffIcon.setVisibility(binder.isNotificationOff() ? View.VISIBLE : View.INVISIBLE);
        }
        if (holder.lockIcon != null) {
            holder.lockIcon.setVisibility(binder.isRestricted() ? View.VISIBLE : View.INVISIBLE);
        }
        if (holder.externalIndicator != null) {
            holder.externalIndicator.setVisibility(binder.isExternal() ? View.VISIBLE : View.GONE);
        }
    }

    private void bindBadge(ViewHolder holder, Board binder) {
        // The count is read before the null checks, so the board must be non-null even when no
        // badge view exists.
        int badge = binder.getFeedUnreadCount();
        if (holder == null || holder.badge == null) {
            return;
        }
        holder.badge.setVisibility(badge > 0 ? View.VISIBLE : View.INVISIBLE);
        // Counts above 999 show "...", so 1200 reads "...", while 0 hides the badge but still sets
        // the text "0".
        if (badge > 999) {
            holder.badge.setText("...");//Too much to display.
        } else {
            holder.badge.setText(String.valueOf(badge));
        }
    }

    public void setUserCategory(BoardCategory category) {
        userCategory = category;
    }

    /**
     * The currently displayed, filtered and sorted list.
     */
    public List<Board> getFilteredBinders() {
        return items;
    }

    public List<Board> getAllBinders() {
        // The unfiltered snapshot. It is null until the filter has run once.
        return originalValues;
    }

    public Board getFirstSelectableBinder() {
        // Walks rows in display order and skips meet and subscription rows.
        for (int pos = 0; pos < getCount(); pos++) {
            int itemType = getItemViewType(pos);
            if (itemType == TYPE_MEET || itemType == TYPE_SUBSCRIPTION) {
                //会议条目不能直接点击
                continue;
            }
            Board binder = getItem(pos);
            // A row is returned when its status is 0 or it is a business library. If no row
            // qualifies, the result is null.
            boolean selectable = !(binder.getStatus() == 0 || binder.isBusinessLibrary());
            if (!selectable) {
                return binder;
            }
        }

        return null;
    }

    public Board findBinder(String boardId) {
        List<Board> boards = null;
        // Prefers the unfiltered snapshot, so a board hidden by the current filter is still found.
        // The match is by exact getBoardId equality.
        if (originalValues != null) {
            boards = originalValues;
        } else {
            boards = items;
        }

        if (boards != null) {
            for (Board board : boards) {
                if (board.getBoardId().equals(boardId)) {
                    return board;
                }
            }
        }
        return null;
    }

    public void setSelectedBinderId(String binderId) {
        this.selectedBinderId = binderId;
    }

    /**
     * The binder set by setSelectedBinderId, or null when none is selected or it is not listed.
     */
    public Board getSelectedBinder() {
        return selectedBinderId == null ? null : findBinder(selectedBinderId);
    }

    private void highlightSelection(Context context, View root, Board ub) {
        // Selection highlighting is applied only when a hardware keyboard is present. Otherwise
        // the row background is left as it is.
        if (!KeyboardUtils.hasHardwareKeyboard(context)) {
            return;
        }

        // The selected row gets a solid color, and every other row is reset to the selector
        // drawable so a recycled view loses an old highlight.
        if (ub.getBoardId().equals(selectedBinderId)) {
            root.setBackgroundColor(context.getResources().getColor(R.color.list_cell_selected));
        } else {
            root.setBackgroundResource(R.drawable.time_line_list_selector);
        }
    }

    /**
     * Callbacks for meet actions. Invitation accept and reject go to the presenter instead.
     */
    public interface OnTimelineActionListener {
        void onMeetAlreadyStarted(boolean isJoin);

        void onReturnToMeet(Board binder);

        void onJoinMeet(Board binder);

        void onBinderStart(Board binder);
    }
}

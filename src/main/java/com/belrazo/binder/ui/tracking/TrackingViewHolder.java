package com.belrazo.binder.ui.tracking;

import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.belrazo.binder.R;
import com.belrazo.binder.model.entity.Board;
import com.belrazo.binder.model.entity.Feed;
import com.belrazo.binder.model.entity.Flow;
import com.belrazo.binder.model.entity.ThumbnailItem;
import com.belrazo.binder.model.entity.UserFlow;
import com.belrazo.binder.ui.app.BinderAppDelegate;
import com.belrazo.binder.ui.branding.BrandingManager;
import com.belrazo.binder.ui.branding.widget.BrandingTextView;
import com.belrazo.binder.ui.config.FeatureFlags;
import com.belrazo.binder.ui.flow.FeedAdapter;
import com.belrazo.binder.ui.flow.TodoViewHolder;
import com.belrazo.binder.ui.util.BinderUtils;
import com.belrazo.binder.ui.util.DateTimeUtils;
import com.belrazo.binder.ui.util.FeedHelper;
import com.belrazo.binder.ui.util.KeyboardUtils;
import com.belrazo.binder.ui.vo.DecoratedFeed;
import com.belrazo.binder.ui.widget.ItemViewHolder;
import com.belrazo.binder.ui.widget.MXAdapterLinearLayout;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * T is the presenter type. bind calls its updateWritable only when both a presenter and a user
 * binder are present.
 */
class TrackingViewHolder<T extends TodoViewHolder> extends ItemViewHolder
        implements
            View.OnClickListener {

    private static final String TAG = TrackingViewHolder.class.getSimpleName();

    private final ViewGroup layoutItem;
    private final TextView binderNameView;
    private final BrandingTextView replyButton;
    private final TextView dismissButton;
    protected final ViewStub detailStub;
    /**
     * Null when the holder was built with a detail layout id of 0.
     */
    protected View detailView;
    /**
     * Uses the FeedAdapter passed to the constructor, so feeds that bindActivities sets on
     * detailsAdapter appear here.
     */
    protected MXAdapterLinearLayout activitiesLayout;
    private final ProgressBar progressBar;

    private final LinearLayout todoLayout;
    private final CheckBox todoCheckBox;
    private final TextView todoNameView;
    private final TextView todoDueDateView;

    private final ImageView bookmarkIcon;

    protected T presenter;
    protected TrackingListAdapter trackingListAdapter;
    protected FeedAdapter detailsAdapter;
    /**
     * Set through setUserBinder. When non-null, its chat title replaces the flow's binder title in
     * bind.
     */
    private Board userBinder;

    private DismissClickListener dismissListener;
    private ReplyClickListener replyListener;
    protected BinderNameClickListener binderNameClickListener;
    protected StatusListener statusListener;
    protected ActivityListener activityListener;
    private BookmarkClickListener bookmarkListener;

    TrackingViewHolder(TrackingListAdapter adapter, final View itemView, int detailLayoutId, FeedAdapter feedAdapter) {
        super(itemView);
        this.trackingListAdapter = adapter;
        this.detailsAdapter = feedAdapter;

        // Each activity renders on one line and is cut with an ellipsis at the end.
        this.detailsAdapter.setMaxLines(1);
        this.detailsAdapter.setEllipsize(TextUtils.TruncateAt.END);

        // Content starts hidden and the progress bar starts visible. bind calls setLoading(false)
        // to swap them.
        layoutItem = (ViewGroup)itemView.findViewById(R.id.layout_tracking_list_item);
        if (layoutItem != null) {
            layoutItem.setVisibility(View.GONE);
        }

        binderNameView = (TextView) itemView.findViewById(R.id.tv_binder_name);
        binderNameView.setOnClickListener(this);

        dismissButton = (TextView) itemView.findViewById(R.id.btn_dismiss);
        dismissButton.setOnClickListener(this);
        dismissButton.setVisibility(View.GONE);

        replyButton = (BrandingTextView) itemView.findViewById(R.id.btn_reply);
        replyButton.setOnClickListener(this);
        replyButton.setVisibility(View.GONE);

        detailStub = (ViewStub) itemView.findViewById(R.id.stub_flow_details);
        // Must follow the detailStub lookup, because inflateDetailLayout reads that field.
        detailView = inflateDetailLayout(detailLayoutId);

        activitiesLayout = (MXAdapterLinearLayout) itemView.findViewById(R.id.layout_flow_activities);
        activitiesLayout.setAdapter(feedAdapter);

        if (detailView != null) {
            detailView.setBackgroundDrawable(null);
        }

        progressBar = (ProgressBar) itemView.findViewById(R.id.progress);
        if (progressBar != null) {
            progressBar.setVisibility(View.VISIBLE);
        }

        bookmarkIcon = (ImageView)itemView.findViewById(R.id.iv_bookmark);

        todoLayout = (LinearLayout) itemView.findViewById(R.id.layout_flow_todo_item);
        if(todoLayout != null) {
            todoLayout.setVisibility(View.GONE);
        }
        todoCheckBox = (CheckBox) itemView.findViewById(R.id.chk_task_completed);
        // The checkbox only displays completion; this class handles no taps on it.
        todoCheckBox.setClickable(false);
        todoNameView = (TextView) itemView.findViewById(R.id.tv_flow_todo_name);
        todoDueDateView = (TextView) itemView.findViewById(R.id.tv_flow_todo_due_date);
    }

    private View inflateDetailLayout(int detailLayoutId) {
        View detailView = null;
        // An id of 0 means no detail layout: the stub is left uninflated and null is returned. A
        // ViewStub can be inflated only once, and this method runs only from the constructor.
        if (detailLayoutId != 0) {
            detailStub.setLayoutResource(detailLayoutId);
            detailView = detailStub.inflate();
        }
        return detailView;
    }

    public void setDismissListener(DismissClickListener dismissListener) {
        this.dismissListener = dismissListener;
    }

    public void setReplyListener(ReplyClickListener replyListener) {
        this.replyListener = replyListener;
    }

    public void setBinderNameClickListener(BinderNameClickListener binderNameClickListener) {
        this.binderNameClickListener = binderNameClickListener;
    }

    public void setBookmarkClickListener(BookmarkClickListener bookmarkListener) {
        this.bookmarkListener = bookmarkListener;
    }

    public void setStatusListener(StatusListener listener) {
        this.statusListener = listener;
    }

    public void setActivityListener(ActivityListener listener) {
        this.activityListener = listener;
    }

    @Override
    public void onClick(View v) {
        // Each branch casts the view's tag to UserFlow; bind stores that tag on the dismiss, reply
        // and binder-name views. If the matching listener is unset, the tap does nothing.
        int id = v.getId();
        if (id == R.id.btn_dismiss) {
            if (dismissListener != null) {
                dismissListener.onDismissClick(v, (UserFlow) v.getTag());
            }

        } else if (id == R.id.btn_reply) {
            if (replyListener != null) {
                // true asks for the keyboard; onItemClick passes false for a tap on the row
                // itself.
                replyListener.onReplyClick(v, (UserFlow) v.getTag(), true);
            }

        } else if (id == R.id.iv_flow_book_mark) {
            if (bookmarkListener != null) {
                bookmarkListener.onBookmarkClick(v, (UserFlow) v.getTag());
            }

        } else if (id == R.id.tv_binder_name) {
            if (binderNameClickListener != null) {
                binderNameClickListener.onBinderNameClick(v, (UserFlow) v.getTag());
            }

        }
    }

    @Override
    public void bind(int position) {
        Log.i(TAG, "onBindViewHolder: position={}", position);
        // Reveals the row content and hides the progress bar before anything is filled.
        setLoading(false);

        if(todoLayout != null) {
            todoLayout.setVisibility(View.GONE);
        }

        // A null item leaves the buttons, name and tags as they were; only the presenter update
        // below can still run.
        UserFlow userFlow = trackingListAdapter.getItem(position);
        if (userFlow != null) {
            if (detailsAdapter != null) {
                detailsAdapter.setFlow(userFlow);
            }

            // The tags let onClick and onItemClick recover this UserFlow without a lookup by
            // position.
            dismissButton.setVisibility(View.VISIBLE);
            dismissButton.setTag(userFlow);
            replyButton.setVisibility(View.VISIBLE);
            replyButton.setTag(userFlow);
            binderNameView.setTag(userFlow);

            Flow flow = userFlow.getFlow();
            String binderName;
            // A binder set through setUserBinder takes precedence over the flow's own binder when
            // choosing the title.
            if (userBinder != null) {
                binderName = BinderUtils.getChatDisplayTitle(userBinder);
            } else {
                ThumbnailItem binder = userFlow.getFlowBinder();
                binderName = BinderUtils.getBinderTitle(binder);
            }
            binderNameView.setText(binderName);
            Log.i(TAG, "onBindViewHolder: binderName={}", binderName);

            bindActivities(flow);
            bindTodo(flow);

            // With a null flow the icon keeps its previous visibility.
            if (bookmarkIcon != null && flow != null) {
                if (flow.isBookmarked()) {
                    bookmarkIcon.setVisibility(View.VISIBLE);
                } else {
                    bookmarkIcon.setVisibility(View.GONE);
                }
            }
        }

        // Tells the presenter whether the binder is shared. Skipped when either the presenter or
        // the binder is missing.
        if (presenter != null && userBinder != null) {
            presenter.updateWritable(userBinder.isShared());
        }
    }

    private void bindTodo(Flow f) {
        if(todoLayout != null && f != null) {
            // The todo row shows when todos are enabled or the flow has no base object type.
            if ((FeatureFlags.getInstance().isEnabled(R.bool.enable_todo_option) || f.getBaseObjectType() == 0) && f.isFlowTodo()) {
                todoLayout.setVisibility(View.VISIBLE);

                todoCheckBox.setChecked(f.isCompleted());

                // The inactive checkbox background is tinted with the branding color on every
                // bind.
                final Drawable drawable = BinderAppDelegate.getDrawable(R.drawable.ic_cb_inactive);
                KeyboardUtils.tintDrawable(drawable, BrandingManager.getInstance().getBrandingColor());
                todoCheckBox.setBackgroundDrawable(drawable);

                todoNameView.setText(f.getName());
                long dueDate = f.getDueDate();
                // A due date of 0 or less counts as none and clears the text. A date today or
                // earlier uses the danger color: a due date yesterday is shown in that color,
                // while tomorrow uses the normal flow date color.
                if (dueDate > 0) {
                    todoDueDateView.setText(KeyboardUtils.formatDueDate(dueDate));
                    if (DateUtils.isToday(dueDate) || DateTimeUtils.isBeforeToday(dueDate)) {
                        todoDueDateView.setTextColor(BinderAppDelegate.getColor(R.color.mxColorDanger));
                    } else {
                        todoDueDateView.setTextColor(BinderAppDelegate.getColor(R.color.flow_date_color));
                    }
                } else {
                    todoDueDateView.setText("");
                }
            } else {
                todoLayout.setVisibility(View.GONE);
            }
        }
    }

    private void bindActivities(Flow flow) {
        if (flow != null) {
            // Stays empty when activities is null, so the adapter is cleared instead of keeping an
            // older row's feed.
            List<DecoratedFeed> decoratedFeeds = new ArrayList<>();
            List<Feed> activities = flow.getActivities();
            if (activities != null) {
                Feed firstFeed = null;
                if (!activities.isEmpty()) {
                    // Captured before filtering, so isFirstSignFeed always compares against the
                    // original first entry, even if that entry is removed in the loop.
                    firstFeed = activities.get(0);
                }
                // Removal goes through the iterator, so entries are deleted from the list that
                // getActivities returned. The continue skips the sign check for a feed that was
                // already removed.
                for (Iterator<Feed> feedIterator = activities.iterator(); feedIterator.hasNext();) {
                    Feed feed = feedIterator.next();
                    if (!FeedHelper.isFeedTypeDisplayable(feed)) {
                        Log.w(TAG, "setActivities: not supported feed type: {}", feed.getType());
                        feedIterator.remove();
                        continue;
                    }

                    if (FeedHelper.isFirstSignFeed(firstFeed, feed)) {
                        Log.w(TAG, "setActivities: signature created feed is not supported!");
                        feedIterator.remove();
                    }
                }
                // Only the last feed left after filtering is shown. For example, with activities
                // A, B, C where C is not displayable, C is removed and only B reaches the adapter.
                Feed lastFeed = null;
                int count = activities.size();
                if (count > 0) {
                    lastFeed = activities.get(count - 1);
                }
                if (lastFeed != null) {
                    DecoratedFeed decoratedFeed = DecoratedFeed.wrapFeed(lastFeed);
                    decoratedFeeds.add(decoratedFeed);
                }
            }
            // With a null flow this whole block is skipped and the adapter keeps its previous
            // feeds.
            if (detailsAdapter != null) {
                detailsAdapter.setFeeds(decoratedFeeds);
                detailsAdapter.refresh();
            }
        }
    }

    @Override
    public void onItemClick(View v, int pos) {
        // The flow comes from the reply button's tag, which bind sets. Before any bind with an
        // item, the tag is null and the tap is ignored.
        UserFlow userFlow = (UserFlow) replyButton.getTag();
        if (replyListener != null && replyButton != null && userFlow != null) {
            replyListener.onReplyClick(v, userFlow, false);
        }
    }

    /**
     * Takes effect on the next bind.
     */
    public void setUserBinder(Board binder) {
        this.userBinder = binder;
    }

    /**
     * Shows either the progress bar or the content, never both. Either view may be missing from
     * the layout.
     */
    public void setLoading(boolean isLoading) {
        if (isLoading) {
            if (progressBar != null) {
                progressBar.setVisibility(View.VISIBLE);
            }
            if (layoutItem != null) {
                layoutItem.setVisibility(View.GONE);
            }

        } else {
            if (progressBar != null) {
                progressBar.setVisibility(View.GONE);
            }
            if (layoutItem != null) {
                layoutItem.setVisibility(View.VISIBLE);
            }
        }
    }

    public interface DismissClickListener {
        void onDismissClick(View v, UserFlow flow);
    }

    public interface ReplyClickListener {
        /**
         * isShowKeyboard is true from the reply button and false from a tap on the row.
         */
        void onReplyClick(View v, UserFlow flow, boolean isShowKeyboard);
    }

    public interface BinderNameClickListener {
        void onBinderNameClick(View v, UserFlow flow);
    }

    public interface StatusListener {}

    public interface ActivityListener {}

    public interface BookmarkClickListener {
        void onBookmarkClick(View v, UserFlow flow);
    }
}

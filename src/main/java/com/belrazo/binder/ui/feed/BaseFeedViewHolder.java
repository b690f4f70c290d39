/*
 * Binds one bookmarked feed to a list row. The constructor looks up the row's shared widgets, can
 * inflate a per-type detail layout into a ViewStub, and starts the row in a loading state with the
 * progress bar shown. bind(position) reads the Feed from the HighlightsAdapter, hides the progress
 * bar, shows the remove and reply areas, and fills the title and the actor name with the favorite
 * time. Clicks on the remove area, reply area and binder name go through onClick to the
 * FeedItemListener, using the Feed that bind stored as each view's tag. Subclasses call super.bind
 * first and then fill their own detail views.
 */
package com.belrazo.binder.ui.feed;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.belrazo.binder.R;
import com.belrazo.binder.model.entity.Feed;
import com.belrazo.binder.ui.flow.FeedItemHolder;
import com.belrazo.binder.ui.util.BinderUtils;
import com.belrazo.binder.ui.util.DateTimeUtils;
import com.belrazo.binder.ui.util.NameUtils;
import com.belrazo.binder.ui.vo.DecoratedFeed;
import com.belrazo.binder.ui.widget.ItemViewHolder;
import com.belrazo.binder.ui.widget.NameAndTimeTextView;

public class BaseFeedViewHolder extends ItemViewHolder implements View.OnClickListener {
    private ViewGroup listItemLayout;
    private TextView binderNameView;
    private TextView dismissButton;
    private LinearLayout dismissLayout;
    private LinearLayout replyLayout;
    private ImageView bookmarkIcon;
    /**
     * Looked up inside the inflated detail view, so it is null when no detail layout was given or
     * the layout lacks tv_name_and_time; bind checks for that.
     */
    protected NameAndTimeTextView nameAndTimeView;
    protected ViewStub detailStub;
    protected View detailView;
    /**
     * Created only when a detail layout was inflated and stays null for the constructor without a
     * layout id, so subclasses check it before use.
     */
    public FeedItemHolder flowDetails;
    protected HighlightsAdapter adapter;
    /**
     * May be null; every call site in these holders checks it before calling.
     */
    protected FeedItemListener listener;
    protected Context context;
    private ProgressBar progressBar;
    
    /**
     * Callbacks a screen supplies through setListener. This class calls onDismiss, onReply with
     * isReply true, onBinderNameClick, and, from onItemClick, onReplyClick with isBinder false;
     * TextMessageViewHolder calls onPlay.
     */
    public interface FeedItemListener {
        void onDismiss(View v, Feed feed);

        void onReply(View v, Feed feed, boolean isReply);

        void onPlay(View v, DecoratedFeed decoratedFeed);

        void onReplyClick(View v, Feed feed, boolean isBinder);

        void onBinderNameClick(View v, Feed feed);
    }

    public void setListener(FeedItemListener listener) {
        this.listener = listener;
    }

    public BaseFeedViewHolder(Context context, View itemView, int detailLayoutId, HighlightsAdapter adapter) {
        super(itemView);

        this.adapter = adapter;
        this.context = context;
        initViews(detailLayoutId);
    }
    
    /**
     * Passes layout id 0, which makes inflateDetails skip the stub, so detailView, nameAndTimeView
     * and flowDetails stay null.
     */
    public BaseFeedViewHolder(Context context, View itemView, HighlightsAdapter adapter) {
        super(itemView);

        this.adapter = adapter;
        this.context = context;
        initViews(0);
    }
    
    /**
     * Every lookup is null-checked because a row layout may omit a widget. The list item area and
     * the dismiss and reply areas start hidden until bind or showLoading shows them, while the
     * bookmark icon is forced visible.
     */
    private void initViews(int detailLayoutId) {
        // List item
        listItemLayout = (ViewGroup) itemView.findViewById(R.id.layout_bookmark_list_item);
        if (listItemLayout != null) {
            listItemLayout.setVisibility(View.GONE);
        }
        binderNameView = (TextView) itemView.findViewById(R.id.tv_binder_name);
        if (binderNameView != null) {
            binderNameView.setOnClickListener(this);
        }
        dismissButton = (TextView) itemView.findViewById(R.id.btn_dismiss);
        dismissLayout = (LinearLayout) itemView.findViewById(R.id.layout_dismiss);
        if (dismissLayout != null) {
            dismissLayout.setOnClickListener(this);
            dismissLayout.setVisibility(View.GONE);
        }
        replyLayout = (LinearLayout) itemView.findViewById(R.id.layout_reply);
        if (replyLayout != null) {
            replyLayout.setOnClickListener(this);
            replyLayout.setVisibility(View.GONE);
        }
        bookmarkIcon = (ImageView) itemView.findViewById(R.id.iv_bookmark);
        if (bookmarkIcon != null) {
            bookmarkIcon.setVisibility(View.VISIBLE);
        }
        
        // Details 
        detailStub = (ViewStub) itemView.findViewById(R.id.stub_flow_details);
        // The stub has to be found before this call, because inflateDetails calls
        // setLayoutResource on it when the id is nonzero.
        detailView = inflateDetails(detailLayoutId);
        
        // The progress bar starts visible, so a freshly created row shows as loading until bind
        // calls showLoading(false).
        progressBar = (ProgressBar) itemView.findViewById(R.id.progress);
        if(progressBar != null) {
            progressBar.setVisibility(View.VISIBLE);
        }
        
        if (detailView != null) {
            nameAndTimeView = (NameAndTimeTextView) detailView.findViewById(R.id.tv_name_and_time);
            flowDetails = new FeedItemHolder(detailView);
        }
    }

    /**
     * Returns null for layout id 0; otherwise it replaces the stub with the given layout and
     * returns the inflated root. A ViewStub can be inflated only once, which is why this runs only
     * from initViews.
     */
    private View inflateDetails(int layoutId) {
        View inflatedView = null;

        if (layoutId != 0) {
            detailStub.setLayoutResource(layoutId);
            inflatedView = detailStub.inflate();
        }
        
        return inflatedView;
    }
    
    @Override
    public void bind(int position) {
        // Takes the row out of the loading state before anything else, even if the feed turns out
        // to be null.
        showLoading(false);
        // Assumes getItem returns a non-null item for the position; subclasses check it, this line
        // does not.
        Feed hf = adapter.getItem(position).getFeed();
        if (hf != null) {
            // Title
            dismissLayout.setVisibility(View.VISIBLE);
            // Each clickable view keeps the Feed as its tag, so onClick can hand it to the
            // listener without knowing the adapter position.
            dismissLayout.setTag(hf);
            replyLayout.setVisibility(View.VISIBLE);
            replyLayout.setTag(hf);
            dismissButton.setText(context.getString(R.string.Remove));
            Drawable drawable = context.getResources().getDrawable(R.drawable.ic_remove_bookmark);
            // setCompoundDrawables draws with the drawable's current bounds, unlike the
            // WithIntrinsicBounds variant, so the bounds are set to the drawable's minimum width
            // and height first.
            drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
            dismissButton.setCompoundDrawables(drawable, null, null, null);
            
            binderNameView.setTag(hf);
            String binderName = BinderUtils.getFeedTitle(hf);
            binderNameView.setText(binderName);

            // Name
            String userName = NameUtils.getDisplayName(hf.getActor());
            if (nameAndTimeView != null) {
                // The time shown comes from the feed's favorite timestamp, which DateTimeUtils
                // renders as either a time or a date.
                nameAndTimeView.updateText(userName, DateTimeUtils.formatTimeOrDate(hf.getFavoriteTimestamp()));
            }
        }
    }

    /**
     * A whole-row click reports the item's Feed through onReplyClick with isBinder false and does
     * nothing when there is no listener.
     */
    @Override
    public void onItemClick(View v, int position) {
        if (listener != null) {
            listener.onReplyClick(v, adapter.getItem(position).getFeed(), false);
        }
    }

    /**
     * Dispatches by view id and passes the Feed from the tag that bind set, so a click before bind
     * passes null.
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.layout_dismiss) {
            if (listener != null) {
                listener.onDismiss(v, (Feed) v.getTag());
            }
        } else if (id == R.id.layout_reply) {
            if (listener != null) {
                listener.onReply(v, (Feed) v.getTag(), true);
            }
        } else if (id == R.id.tv_binder_name && listener != null) {
            listener.onBinderNameClick(v, (Feed) v.getTag());
        }
    }

    /**
     * Swaps between the progress bar and the list item area, each only if the layout has it: true
     * shows the spinner and hides the content, and false does the reverse.
     */
    public void showLoading(boolean loading) {
        if (!loading) {
            if (progressBar != null) {
                progressBar.setVisibility(View.GONE);
            }
            if (listItemLayout != null) {
                listItemLayout.setVisibility(View.VISIBLE);
            }
        } else {
            if (progressBar != null) {
                progressBar.setVisibility(View.VISIBLE);
            }
            if (listItemLayout != null) {
                listItemLayout.setVisibility(View.GONE);
            }
        }
    }
}

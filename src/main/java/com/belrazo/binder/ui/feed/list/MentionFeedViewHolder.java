/*
 * Binds one mention row: the binder title, the actor name and time, and the mention comment as
 * rich text. The constructor finds the child views and registers this holder as their click
 * listener. bind looks up the feed by position through the adapter and stores it as the tag on
 * each clickable view. onClick and the rich-text callback read that tag to forward the tapped feed
 * to FeedActionListener. Until setListener is called, clicks do nothing.
 */
package com.belrazo.binder.ui.feed.list;

import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.belrazo.binder.R;
import com.belrazo.binder.model.entity.Board;
import com.belrazo.binder.model.entity.Feed;
import com.belrazo.binder.model.entity.Message2;
import com.belrazo.binder.ui.app.BinderAppDelegate;
import com.belrazo.binder.ui.bbcode.BBCodeAttachment;
import com.belrazo.binder.ui.bbcode.FlexibleRichTextView;
import com.belrazo.binder.ui.branding.widget.BrandingStateImageView;
import com.belrazo.binder.ui.util.ActivityUtils;
import com.belrazo.binder.ui.util.BinderUtils;
import com.belrazo.binder.ui.util.CommentUtils;
import com.belrazo.binder.ui.util.DateTimeUtils;
import com.belrazo.binder.ui.util.FeedHelper;
import com.belrazo.binder.ui.widget.ItemViewHolder;
import com.belrazo.binder.ui.widget.NameAndTimeTextView;

public class MentionFeedViewHolder extends ItemViewHolder implements View.OnClickListener {
    private final LinearLayout mentionCommentLayout;
    private final TextView binderName;
    private final NameAndTimeTextView nameAndTime;
    private final FlexibleRichTextView commentText;
    private final LinearLayout dismissLayout;
    private final LinearLayout replyLayout;
    private final ProgressBar progress;
    private BrandingStateImageView mentionIcon;
    /**
     * May be null; every forwarding site checks it first.
     */
    private FeedActionListener listener;
    private FeedListAdapter adapter;

    public MentionFeedViewHolder(View itemView, FeedListAdapter adapter) {
        super(itemView);
        this.adapter = adapter;
        mentionCommentLayout = (LinearLayout)itemView.findViewById(R.id.layout_mention_comment);
        mentionCommentLayout.setOnClickListener(this);

        nameAndTime = (NameAndTimeTextView)itemView.findViewById(R.id.tv_name_and_time);
        binderName = (TextView)itemView.findViewById(R.id.tv_binder_name);
        binderName.setOnClickListener(this);
        commentText = (FlexibleRichTextView)itemView.findViewById(R.id.tv_comment);
        // Image taps open the image viewer. Text taps count as a comment tap (replyAll false)
        // using the feed tagged on commentText by bind. Long clicks are consumed by returning true
        // without any action.
        FlexibleRichTextView.ViewClickListener listener = new FlexibleRichTextView.ViewClickListener() {
            @Override
            public void onViewClick(View message) {
            }

            @Override
            public void onImageClick(ImageView image) {
                ActivityUtils.openImage(BinderAppDelegate.getContext(), image);
            }

            @Override
            public void onTextClick(View message) {
                if (MentionFeedViewHolder.this.listener != null) {
                    MentionFeedViewHolder.this.listener.onReplyOrComment(message, (Feed) commentText.getTag(), false);
                }
            }

            @Override
            public void onAttachmentClick(BBCodeAttachment attachment) {

            }

            @Override
            public boolean onViewLongClick(View message) {
                return true;
            }
        };
        commentText.setOnViewClickListener(listener);
        commentText.setImgClickable(true);

        dismissLayout = (LinearLayout)itemView.findViewById(R.id.layout_dismiss);
        dismissLayout.setOnClickListener(this);

        replyLayout = (LinearLayout)itemView.findViewById(R.id.layout_reply);
        replyLayout.setOnClickListener(this);

        // The progress bar and mention icon may be absent from the layout, hence the null checks.
        // The spinner stays visible from construction until the first bind hides it.
        progress = (ProgressBar)itemView.findViewById(R.id.progress);
        if (progress != null) {
            progress.setVisibility(View.VISIBLE);
        }

        mentionIcon = (BrandingStateImageView)itemView.findViewById(R.id.iv_mention);
        if (mentionIcon != null) {
            mentionIcon.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void bind(int position) {
        // The spinner is hidden even when no feed exists at the position. With a null feed the
        // other views keep whatever the previous binding set.
        if (progress != null) {
            progress.setVisibility(View.GONE);
        }
        Feed feed = adapter.getFeed(position);
        if (feed != null) {
            if (mentionIcon != null) {
                mentionIcon.setActivated(true);
            }
            Board userBinder = null;
            // The chat display title of the user's binder, found in the adapter's selection, is
            // preferred. When that title is empty, the feed's own title is used.
            if (adapter.getSelection() != null) {
                userBinder = adapter.getSelection().findBinder(feed.getBoardId());
            }
            String title = BinderUtils.getChatDisplayTitle(userBinder);
            if (TextUtils.isEmpty(title)) {
                title = BinderUtils.getFeedTitle(feed);
            }
            binderName.setText(title);
            String name = FeedHelper.getActorDisplayName(feed);
            commentText.setTextColor(BinderAppDelegate.getColor(R.color.flow_text_color_1));
            commentText.setLinkTextColor(BinderAppDelegate.getColor(R.color.mxColorPrimary));
            commentText.setButtonStyle(FlexibleRichTextView.BUTTON_STYLE_TEXT);
            Message2 comment = FeedHelper.getFeedComment(feed);
            if (comment != null) {
                String message = CommentUtils.getCommentText(comment);
                // A fixed marker string is appended to edited comments before setText.
                if (comment.isModified()) {
                    message += "~!@#_EDIT_TAG_~!@#";
                }
                commentText.setText(message);
                // Name and time are written only when the feed has a comment, and the time comes
                // from the comment's updated time.
                nameAndTime.updateText(name, DateTimeUtils.formatTimeOrDate(comment.getUpdatedTime()));
            }
            // Each click target carries the feed so onClick can cast v.getTag() back to Feed.
            replyLayout.setTag(feed);
            dismissLayout.setTag(feed);
            binderName.setTag(feed);
            commentText.setTag(feed);
            mentionCommentLayout.setTag(feed);
        }
    }

    @Override
    public void onItemClick(View view, int position) {

    }

    public void setListener(FeedActionListener l) {
        listener = l;
    }

    /**
     * Dispatches by view id. Dismiss calls onDismiss and reply calls onReplyOrComment with
     * replyAll true. The comment text or comment layout calls onReplyOrComment with replyAll
     * false, and the binder name calls onBinderNameClick. Other ids are ignored.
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
                listener.onReplyOrComment(v, (Feed) v.getTag(), true);
            }
        } else if (id == R.id.tv_comment || id == R.id.layout_mention_comment) {
            if (listener != null) {
                listener.onReplyOrComment(v, (Feed) v.getTag(), false);
            }
        } else if (id == R.id.tv_binder_name) {
            if (listener != null) {
                listener.onBinderNameClick(v, (Feed) v.getTag());
            }
        }
    }

    /**
     * Row actions; replyAll is true for the reply button and false for taps on the comment.
     */
    public interface FeedActionListener {
        void onDismiss(View v, Feed feed);

        void onReplyOrComment(View v, Feed feed, boolean replyAll);

        void onBinderNameClick(View v, Feed feed);
    }
}

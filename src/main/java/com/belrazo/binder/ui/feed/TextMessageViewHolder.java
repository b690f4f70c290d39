/*
 * Renders a bookmarked comment feed. The constructor inflates the text-message detail layout and
 * wires the rich text view: image taps open the image, text taps act as a row click, and long
 * presses go to the row. bind picks the comment by feed type, then either shows the audio layout
 * and lets the shared FeedItemHolder bind the media, or shows the comment text. Play-button clicks
 * reach the listener through onPlay, and all other clicks go to the base class.
 */
package com.belrazo.binder.ui.feed;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.belrazo.binder.R;
import com.belrazo.binder.model.entity.Feed;
import com.belrazo.binder.model.entity.Message2;
import com.belrazo.binder.ui.app.BinderAppDelegate;
import com.belrazo.binder.ui.bbcode.BBCodeAttachment;
import com.belrazo.binder.ui.bbcode.FlexibleRichTextView;
import com.belrazo.binder.ui.util.ActivityUtils;
import com.belrazo.binder.ui.util.CommentUtils;
import com.belrazo.binder.ui.vo.DecoratedFeed;

class TextMessageViewHolder extends BaseFeedViewHolder {
    private FlexibleRichTextView commentView;
    private LinearLayout audioLayout;
    
    /**
     * tv_comment, iv_play_btn and layout_audio are used without checks, so the detail layout must
     * contain all three.
     */
    TextMessageViewHolder(Context context, View itemView, HighlightsAdapter adapter) {
        super(context, itemView, R.layout.partial_text_message_details, adapter);

        commentView = (FlexibleRichTextView) itemView.findViewById(R.id.tv_comment);
        commentView.setImgClickable(true);
        commentView.setTextColor(BinderAppDelegate.getColor(R.color.flow_text_color_1));
        commentView.setLinkTextColor(BinderAppDelegate.getColor(R.color.mxColorPrimary));
        commentView.setButtonStyle(FlexibleRichTextView.DEFAULT_BUTTON_STYLE);
        
        FlexibleRichTextView.ViewClickListener mClickListener = new FlexibleRichTextView.ViewClickListener() {
            @Override
            public void onAttachmentClick(BBCodeAttachment attachment) {
                
            }

            @Override
            public void onImageClick(ImageView imageView) {
                ActivityUtils.openImage(context, imageView);
            }

            @Override
            public void onViewClick(View view) {
                
            }

            @Override
            public void onTextClick(View v) {
                // Uses the holder's current adapter position, so a text tap behaves like a row tap
                // and reaches onReplyClick through the base onItemClick.
                TextMessageViewHolder.this.onItemClick(v, getAdapterPosition());
            }

            @Override
            public boolean onViewLongClick(View v) {
                // Raises the long press again on the row view so the row's own long-click handling
                // runs; returning true consumes the event.
                itemView.performLongClick();
                return true;
            }
        };
        commentView.setOnViewClickListener(mClickListener);
        // Applies the same forwarding to long presses on the view itself, outside the rich-text
        // callback.
        commentView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                itemView.performLongClick();
                return true;
            }
        });
        itemView.findViewById(R.id.iv_play_btn).setOnClickListener(this);
        audioLayout = (LinearLayout) itemView.findViewById(R.id.layout_audio);
    }

    @Override
    public void bind(int position) {
        super.bind(position);
        final DecoratedFeed decoratedFeed = adapter.getItem(position);

        if (decoratedFeed != null) {
            Feed feed = decoratedFeed.getFeed();
            if (feed != null) {
                int type = feed.getType();
                Message2 cmt = null;
                // Types 102, 260 and 605 each read the comment from a different getter; any other
                // type leaves cmt null, and the detail views keep their previous state.
                switch (type) {
                case 102:
                    cmt = feed.getComment();
                    break;
                case 260:
                    cmt = feed.getPageComment();
                    break;
                case 605:
                    cmt = feed.getTodoComment();
                    break;
                }
                if (cmt != null) {
                    // A comment with media shows the audio layout instead of the text, and
                    // flowDetails binds the whole item; flowDetails is null only when no detail
                    // layout was inflated.
                    if (cmt.hasMedia()) {
                        audioLayout.setVisibility(View.VISIBLE);
                        commentView.setVisibility(View.GONE);
                        if(flowDetails != null) {
                            flowDetails.bind(decoratedFeed);
                        }
                    } else {
                        audioLayout.setVisibility(View.GONE);
                        commentView.setVisibility(View.VISIBLE);
                        String content = CommentUtils.getCommentText(cmt);
                        // An edited comment gets a fixed marker appended before the text is set on
                        // the rich text view.
                        if (cmt.isModified()) {
                            content += "~!@#_EDIT_TAG_~!@#";
                        }
                        commentView.setText(content);
                    }
                }
            }
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.iv_play_btn) {
            // onPlay receives the button's tag only when it is a DecoratedFeed, otherwise null.
            Object tag = v.getTag();
            DecoratedFeed decoratedFeed = null;
            if(tag instanceof DecoratedFeed) {
                decoratedFeed = (DecoratedFeed)tag;
            }
            if(listener != null){
                listener.onPlay(v, decoratedFeed);
            }
        } else {
            super.onClick(v);
        }
    }
}

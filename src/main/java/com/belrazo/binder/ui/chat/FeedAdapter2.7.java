package com.belrazo.binder.ui.chat;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Space;
import android.widget.TextView;

import com.belrazo.binder.R;
import com.belrazo.binder.model.entity.BinderObject;
import com.belrazo.binder.ui.app.BinderAppDelegate;
import com.belrazo.binder.ui.annotation.pageview.widget.PositionCommentPreview;
import com.belrazo.binder.ui.base.BaseListAdapter;
import com.belrazo.binder.ui.bbcode.BBCodeAttachment;
import com.belrazo.binder.ui.bbcode.FlexibleRichTextView;
import com.belrazo.binder.ui.branding.widget.BrandingStateButton;
import com.belrazo.binder.ui.branding.widget.BrandingStateImageView;
import com.belrazo.binder.ui.branding.widget.BrandingTextView;
import com.belrazo.binder.ui.flow.FeedItemHolder;
import com.belrazo.binder.ui.util.ActivityUtils;
import com.belrazo.binder.ui.util.KeyboardUtils;
import com.belrazo.binder.ui.util.ViewInjector;
import com.belrazo.binder.ui.vo.DecoratedFeed;
import com.belrazo.binder.ui.widget.MXAvatarImageView;
import com.belrazo.binder.ui.widget.TransactionStatusView;
import com.belrazo.sdk.chat.controller.ChatConfig;

/**
 * Adapter that turns each DecoratedFeed into one chat row. It registers itself as the click and
 * long-click listener on many different parts of a row, so its onClick and onLongClick have to
 * tell the source views apart. User actions leave through OnFeedActionListener.
 */
public class FeedAdapter2 extends BaseListAdapter<DecoratedFeed> implements View.OnClickListener, View.OnLongClickListener {
    private static final String TAG = FeedAdapter2.class.getSimpleName();
    /**
     * This field is static, so one span is created when the class loads and every adapter instance
     * shares it. The mxCommon3 color is read once at that moment, and a later change to that color
     * is not picked up.
     */
    private static final ForegroundColorSpan commonColorSpan = new ForegroundColorSpan(BinderAppDelegate.getColor2(R.color.mxCommon3));
    private ColorFilter mineColorFilter;
    private ColorFilter otherColorFilter;
    private BinderObject binderObject;
    private int mineReplyColor;
    private int bgColor;
    private int attachmentColor;
    private int customBgColor;
    private int leftInset;
    private int bottomInset;
    private int dividerHeight;
    private int captionWidth;
    private int captionHeight;
    private int iconSize;
    private int bodyColor;
    private int otherTextColor;
    private int deletedNameColor;
    private int actionWidth;
    private int incomingFileColor;
    private int actorNameColor;
    private BitmapDrawable leftIconDrawable;
    private BitmapDrawable fileDrawable;
    private BitmapDrawable placeholderDrawable;
    private BitmapDrawable fallbackDrawable;
    private OnFeedActionListener listener;
    private Bitmap avatarBitmap;
    private Bitmap placeholderBitmap;
    private Bitmap cachedBitmap2;
    private Bitmap cachedBitmap3;
    private ChatConfig chatConfig;
    private Context context;
    private ChatDelegate chatDelegate;

    enum ReferenceType {
        QUOTE,
        FILE,
        MEET,
        TODO,
        TRANSACTION
    }

    /**
     * Receives user actions from rows. In the calls made here, extra is either null or the boxed
     * integer 0.
     */
    public interface OnFeedActionListener {
        void onAction2(ActionType type, DecoratedFeed feed, View view, Object extra);
    }

    @Override
    protected View getView(Context context, int pos, ViewGroup container, int layoutResId) {
        DecoratedFeed feed = this.getItem(pos);
        FeedViewHolder holder = new FeedViewHolder();
        // This stays null for rows without a bubble background: info, loading, beginning, unread
        // line, pin and missed call rows. It is still stored as a tag, so anything reading
        // tag_key_1 must accept null.
        GradientDrawable divider = null;
        View view;
        switch (feed.getViewType()) {
            case 0: {
                if (feed.isMyFeed()) {
                    // Because the root is null, the layout_ attributes on the root element of the
                    // inflated XML are ignored. The row gets its layout params from the list when
                    // it is attached.
                    view = View.inflate(container.getContext(), R.layout.row_chat_audio_to, null);
                } else {
                    view = View.inflate(container.getContext(), R.layout.row_chat_audio_from, null);
                }
                view.findViewById(R.id.iv_play_btn).setOnClickListener(this);
                holder.attachContainer = (LinearLayout) view.findViewById(R.id.layout_audio_content);
                holder.attachContainer.setOnClickListener(this);
                holder.attachContainer.setOnLongClickListener(this);
                holder.attachmentView = new FeedItemHolder(view);
                // The bubble background must be a GradientDrawable, which is a shape drawable in
                // XML. Any other drawable type makes this cast throw ClassCastException. The same
                // rule applies everywhere divider is read below.
                divider = (GradientDrawable) view.findViewById(R.id.layout_audio_content).getBackground();
                this.bindBaseViews(holder, view);
                this.bindFeedViews(feed, holder, view);
                setAudioLengthColor(feed, holder.attachmentView);
            } break;
            case 1: {
                if (feed.isMyFeed()) {
                    view = View.inflate(container.getContext(), R.layout.row_chat_talk_to, null);
                } else {
                    view = View.inflate(container.getContext(), R.layout.row_chat_talk_from, null);
                }
                holder.progressBar = (ProgressBar) view.findViewById(R.id.pb_sending);
                holder.contentText = (FlexibleRichTextView) view.findViewById(R.id.tv_talk_content_flex);
                // Caps the bubble width at chat_message_max_width. The dimension is converted to
                // whole pixels for the current screen density.
                holder.contentText.setMaxWidth(this.context.getResources().getDimensionPixelSize(R.dimen.chat_message_max_width));
                this.bindBaseViews(holder, view);
                holder.attachContainer = (LinearLayout) view.findViewById(R.id.layout_talk_content);
                holder.attachContainer.setOnClickListener(this);
                holder.attachContainer.setOnLongClickListener(this);

                divider = (GradientDrawable) holder.attachContainer.getBackground();
                holder.contentText.setTextColor(this.context.getResources().getColor(R.color.chat_text_color));
                holder.contentText.setLinkTextColor(this.context.getResources().getColor(R.color.mxColorPrimary));
                holder.contentText.setButtonStyle(FlexibleRichTextView.DEFAULT_BUTTON_STYLE);
                FlexibleRichTextView.ViewClickListener listener = new FlexibleRichTextView.ViewClickListener() {
                    @Override
                    public void onImageClick(ImageView view) {
                        ActivityUtils.openImage(FeedAdapter2.this.getAdapterContext(), view);
                    }

                    @Override
                    public void onAttachmentClick(BBCodeAttachment attachment) {

                    }

                    @Override
                    public void onButtonClick(View view) {
                        // The feed is read from the text view's tag at click time, not taken from
                        // the feed this row was built with. Nothing happens when the tag is unset
                        // or no listener is registered.
                        DecoratedFeed feed = (DecoratedFeed) holder.contentText.getTag();
                        if (FeedAdapter2.this.listener != null && feed != null)
                            FeedAdapter2.this.listener.onAction2(ActionType.MXBUTTON, feed, view, 0);

                    }

                    @Override
                    public void onFlowClick(View view) {

                    }

                    @Override
                    public boolean onViewLongClick(View view) {
                        if (FeedAdapter2.this.listener != null)
                            FeedAdapter2.this.listener.onAction2(ActionType.CONTAINER_LONG, feed, holder.contentText, null);

                        return true;
                    }
                };
                // Mention highlighting for the current user is turned off for this text. Links and
                // images inside the message stay tappable.
                holder.contentText.setNeedHighLightMentionMe(false);
                holder.contentText.setLinkClickable(true);
                holder.contentText.setOnViewClickListener(listener);
                holder.contentText.setOnLongClickListener(this);
                holder.contentText.setImgClickable(true);
                this.applyRichTextColors(feed, holder.contentText);
                bindFeedViews(feed, holder, view);
            } break;
            // These four view types share the reply layout and all of its wiring. Only
            // feed.isMyFeed decides between the "to" and "from" variants.
            case 2:
            case 24:
            case 25:
            case 31:
           if (feed.isMyFeed()) {
               view = View.inflate(container.getContext(), R.layout.row_chat_flow_reply_to, null);
           } else {
               view = View.inflate(container.getContext(), R.layout.row_chat_flow_reply_from, null);
           }
                holder.secondaryProgress = (ProgressBar) view.findViewById(R.id.pb_sending1);
                holder.imageView = (ImageView) view.findViewById(R.id.iv_reply_base_object_pic_src);
                holder.imageView.setOnClickListener(this);
                holder.imageView.setOnLongClickListener(this);
                holder.replyText = (TextView) view.findViewById(R.id.tv_reply_title);
                holder.replyText.setOnClickListener(this);
                holder.replyText.setOnLongClickListener(this);
                holder.replyCount = (TextView) view.findViewById(R.id.tv_re);
                holder.meetText = (TextView) view.findViewById(R.id.tv_comment);
                holder.ownerText = (TextView) view.findViewById(R.id.tv_base_object_owner);
                holder.actionLayout = (LinearLayout) view.findViewById(R.id.layout_audio);
                // The play button is looked up directly and not kept in the holder. Its clicks
                // reach onClick with the button itself as the source view.
                view.findViewById(R.id.iv_play_btn).setOnClickListener(this);
                holder.itemContainer = (LinearLayout) view.findViewById(R.id.layout_flow_attachment);
                holder.itemContainer.setOnClickListener(this);
                holder.itemContainer.setOnLongClickListener(this);
                holder.todoText = (TextView) view.findViewById(R.id.tv_attachment_name);
                holder.roleText = (TextView) view.findViewById(R.id.tv_delete_info);
                holder.transactionBrandIcon = (BrandingStateImageView) view.findViewById(R.id.iv_attachment_indicator);
                holder.contentContainer = (ViewGroup) view.findViewById(R.id.layout_reply_container);
                holder.contentContainer.setOnClickListener(this);
                holder.contentContainer.setOnLongClickListener(this);
                holder.attachmentView = new FeedItemHolder(view);
                holder.mediaContainer = (ViewGroup) view.findViewById(R.id.pic_container);
                holder.commentPreview = (PositionCommentPreview) view.findViewById(R.id.iv_position_reply);
                holder.commentPreview.setOnClickListener(this);
                holder.commentPreview.setOnLongClickListener(this);
                bindBaseViews(holder, view);
                setActionColors(feed, holder);
                // This is the same view as contentContainer, so the divider is that container's
                // background.
                divider = (GradientDrawable) view.findViewById(R.id.layout_reply_container).getBackground();

            break;
            case 3:
            case 20:
            case 21:
            case 23:
                // Info rows look the same for both senders and have no bubble, so divider stays
                // null for these types.
                view = View.inflate(container.getContext(), R.layout.row_chat_info, null);
                holder.messageText = (TextView) view.findViewById(R.id.tv_text_info);
                holder.nameLabel = (TextView) view.findViewById(R.id.tv_timer_stamp);
                this.setDefaultTextColor(feed, holder);
                break;
            case 5:
            case 8:
            case 12: {
                if (feed.isMyFeed()) {
                    view = View.inflate(container.getContext(), R.layout.row_chat_pic_to, null);
                } else {
                    view = View.inflate(container.getContext(), R.layout.row_chat_pic_from, null);
                }
                holder.progressBar = (ProgressBar) view.findViewById(R.id.pb_sending);
                holder.uploadBar = (ProgressBar) view.findViewById(R.id.pb_uploading);
                holder.imageView = (ImageView) view.findViewById(R.id.iv_pic_src);
                holder.imageView.setOnClickListener(this);
                holder.imageView.setOnLongClickListener(this);
                holder.iconView = (ImageView) view.findViewById(R.id.iv_video_play_btn);
                holder.iconView.setOnClickListener(this);
                holder.statusIcon = (ImageView) view.findViewById(R.id.iv_cancel);
                // The cancel icon may be missing from the inflated layout. findViewById returns
                // null in that case, so the listener is only attached when the icon exists.
                if (holder.statusIcon != null) {
                    holder.statusIcon.setOnClickListener(this);
                }

                holder.contentContainer = (ViewGroup) view.findViewById(R.id.layout_info_container);
                holder.contentContainer.setOnClickListener(this);
                holder.contentContainer.setOnLongClickListener(this);
                holder.senderText = (TextView) view.findViewById(R.id.tv_title);
                holder.nameText = (TextView) view.findViewById(R.id.tv_page_count);
                // Draws the page count at 60% opacity.
                holder.nameText.setAlpha(0.6F);
                holder.mediaContainer = (ViewGroup) view.findViewById(R.id.l_pic_container);
                bindBaseViews(holder, view);
                divider = (GradientDrawable) view.findViewById(R.id.layout_info_container).getBackground();
                bindFeedViews(feed, holder, view);
                this.setTitleColors(feed, holder);
            } break;
            case 6:
                if (feed.isMyFeed()) {
                    view = View.inflate(container.getContext(), R.layout.row_chat_annotation_to, null);
                } else {
                    view = View.inflate(container.getContext(), R.layout.row_chat_annotation_from, null);
                }
                holder.imageView = (ImageView) view.findViewById(R.id.iv_pic_src);
                holder.senderText = (TextView) view.findViewById(R.id.tv_annotation_title);
                holder.senderText.setOnClickListener(this);
                holder.mediaContainer = (ViewGroup) view.findViewById(R.id.pic_container);
                holder.contentContainer = (ViewGroup) view.findViewById(R.id.layout_annotation_container);
                holder.contentContainer.setOnClickListener(this);
                holder.contentContainer.setOnLongClickListener(this);
                bindBaseViews(holder, view);
                this.applyTextColors(feed, holder.senderText);
                divider = (GradientDrawable) view.findViewById(R.id.layout_annotation_container).getBackground();

                break;
            case 7:
                if (feed.isMyFeed()) {
                    view = View.inflate(container.getContext(), R.layout.row_chat_book_mark_to, null);
                } else {
                    view = View.inflate(container.getContext(), R.layout.row_chat_book_mark_from, null);
                }
                holder.imageView = (ImageView) view.findViewById(R.id.iv_pic_src);
                holder.imageView.setOnClickListener(this);
                holder.imageView.setOnLongClickListener(this);
                holder.mediaContainer = (ViewGroup) view.findViewById(R.id.l_pic_container);
                holder.senderText = (TextView) view.findViewById(R.id.tv_weblink_title);
                holder.emailText = (TextView) view.findViewById(R.id.tv_weblink_abstract);
                holder.countText = (TextView) view.findViewById(R.id.tv_weblink_url);
                holder.contentContainer = (ViewGroup) view.findViewById(R.id.layout_info_container);
                holder.contentContainer.setOnClickListener(this);
                holder.contentContainer.setOnLongClickListener(this);

                this.bindBaseViews(holder, view);
                this.bindFeedViews(feed, holder, view);
                this.setTextColors(feed, holder);
                divider = (GradientDrawable) view.findViewById(R.id.layout_info_container).getBackground();
            break;
            case 9: {
                if (feed.isMyFeed()) {
                    view = View.inflate(container.getContext(), R.layout.row_chat_meet_to, null);
                } else {
                    view = View.inflate(container.getContext(), R.layout.row_chat_meet_from, null);
                }
                holder.contentContainer = (ViewGroup) view.findViewById(R.id.layout_meet_container);
                holder.contentContainer.setOnClickListener(this);
                holder.contentContainer.setOnLongClickListener(this);
                holder.messageText = (TextView) view.findViewById(R.id.tv_text_info);
                holder.senderText = (TextView) view.findViewById(R.id.tv_meet_topic);
                holder.emailText = (TextView) view.findViewById(R.id.tv_operation_info);
                holder.brandingButton = (BrandingStateButton) view.findViewById(R.id.btn_action);
                holder.brandingButton.setOnClickListener(this);
                holder.hintText = (TextView) view.findViewById(R.id.tv_repeat);
                holder.dateLabel = (TextView) view.findViewById(R.id.tv_scheduled_time);
                holder.pageContainer = (ViewGroup) view.findViewById(R.id.layout_meet_info);
                holder.actionContainer = (ViewGroup) view.findViewById(R.id.layout_join_meet);
                holder.thumbnail = (ImageView) view.findViewById(R.id.miv_indicator);
                holder.attachContainerTwo = (LinearLayout) view.findViewById(R.id.btn_play_layout);
                holder.attachContainerTwo.setOnClickListener(this);
                holder.bubble = (ViewGroup) view.findViewById(R.id.layout_meet_sub_info);
                holder.linkText = (TextView) view.findViewById(R.id.tv_record_title);
                holder.editText = (TextView) view.findViewById(R.id.tv_meet_cancel_info);
                holder.spacer = (Space) view.findViewById(R.id.space);
                this.bindBaseViews(holder, view);
                this.bindFeedViews(feed, holder, view);
                divider = (GradientDrawable) view.findViewById(R.id.layout_meet_container).getBackground();
                break;
            }
            case 10: {
                if (feed.isMyFeed()) {
                    view = View.inflate(container.getContext(), R.layout.row_chat_email_to, null);
                } else {
                    view = View.inflate(container.getContext(), R.layout.row_chat_email_from, null);
                }
                holder.messageText = (TextView) view.findViewById(R.id.tv_email);
                holder.imageView = (ImageView) view.findViewById(R.id.iv_pic_src);
                holder.imageView.setOnClickListener(this);
                holder.imageView.setOnLongClickListener(this);
                holder.brandingIcon = (BrandingStateImageView) view.findViewById(R.id.email_indicator);
                holder.contentContainer = (ViewGroup) view.findViewById(R.id.layout_info_container);
                holder.contentContainer.setOnClickListener(this);
                holder.contentContainer.setOnLongClickListener(this);
                // There is one slot because only the attachment divider is tracked for email rows.
                holder.separators = new View[1];
                holder.separators[0] = view.findViewById(R.id.attachment_divider);
                holder.itemContainer = (LinearLayout) view.findViewById(R.id.layout_attachment_container);
                holder.mediaContainer = (ViewGroup) view.findViewById(R.id.l_pic_container);
                this.bindBaseViews(holder, view);
                this.bindFeedViews(feed, holder, view);
                divider = (GradientDrawable) view.findViewById(R.id.layout_info_container).getBackground();
            break;
            }
            case 11:
            case 27: {
                if (feed.isMyFeed()) {
                    view = View.inflate(container.getContext(), R.layout.row_chat_todo_to, null);
                } else {
                    view = View.inflate(container.getContext(), R.layout.row_chat_todo_from, null);
                }
                holder.timestampText = (TextView) view.findViewById(R.id.tv_todo_title);
                holder.statusBadge = (BrandingStateImageView) view.findViewById(R.id.iv_todo_checkbox);
                holder.timestampLayout = (LinearLayout) view.findViewById(R.id.layout_todo_container);
                if (holder.timestampLayout != null) {
                    holder.timestampLayout.setOnClickListener(this);
                    holder.timestampLayout.setOnLongClickListener(this);
                }
                this.bindBaseViews(holder, view);
                this.bindFeedViews(feed, holder, view);
                divider = (GradientDrawable) view.findViewById(R.id.layout_todo_container).getBackground();

            break;
            }
            case 13: {
                // Loading row. It is a bare ProgressBar built from the context argument rather
                // than the container's context. No holder field is set and divider stays null.
                view = new ProgressBar(context);
                break;
            }
            case 14: {
                // The beginning-of-chat row uses one layout whatever the sender. Only the
                // add-members text reacts to clicks.
                view = View.inflate(container.getContext(), R.layout.row_chat_beginning, null);
                holder.subtitleOne = (TextView) view.findViewById(R.id.tv_binder_topic);
                holder.statusLabel = (TextView) view.findViewById(R.id.tv_description);
                holder.subtitleTwo = (TextView) view.findViewById(R.id.tv_add_members);
                holder.dateText = (TextView) view.findViewById(R.id.tv_member_count);
                holder.subtitleTwo.setOnClickListener(this);
                holder.separatorView = view.findViewById(R.id.separator);
                holder.footerContainer = (ViewGroup) view.findViewById(R.id.rootView);
                break;
            }
            case 15: {
                if (feed.isMyFeed()) {
                    view = View.inflate(container.getContext(), R.layout.row_chat_position_comment_to, null);
                } else {
                    view = View.inflate(container.getContext(), R.layout.row_chat_position_comment_from, null);
                }
                holder.progressBar = (ProgressBar) view.findViewById(R.id.pb_sending);
                holder.meetText = (TextView) view.findViewById(R.id.tv_comment);
                holder.commentPreview = (PositionCommentPreview) view.findViewById(R.id.iv_position_base);
                holder.commentPreview.setOnClickListener(this);
                holder.commentPreview.setOnLongClickListener(this);
                holder.contentLayout = (LinearLayout) view.findViewById(R.id.layout_reply_avatar_container);
                holder.frameContainer = (FrameLayout) view.findViewById(R.id.layout_feed_avatar_container);
                holder.fileText = (TextView) view.findViewById(R.id.tv_feed_reply_count);
                holder.contentContainer = (ViewGroup) view.findViewById(R.id.layout_reply_container);
                holder.contentContainer.setOnClickListener(this);
                holder.contentContainer.setOnLongClickListener(this);
                this.bindBaseViews(holder, view);
                this.bindFeedViews(feed, holder, view);
                this.setCommentColor(feed, holder);
                divider = (GradientDrawable) view.findViewById(R.id.layout_reply_container).getBackground();

                break;
            }
            case 16: {
                // The unread-messages line has no bound fields and no bubble.
                view = View.inflate(container.getContext(), R.layout.row_chat_unread_message_line, null);
                break;
            }
            case 17: {
                if (feed.isMyFeed()) {
                    view = View.inflate(container.getContext(), R.layout.row_chat_pin_to, null);
                } else {
                    view = View.inflate(container.getContext(), R.layout.row_chat_pin_from, null);
                }
                // Pin rows have no bubble background, so divider stays null even though this is a
                // "to"/"from" layout.
                holder.labelTwo = (TextView) view.findViewById(R.id.tv_all_pinned_items);
                holder.labelTwo.setOnClickListener(this);
                holder.infoText = (TextView) view.findViewById(R.id.tv_pin_title);
                holder.detailText = (TextView) view.findViewById(R.id.tv_pin_subtitle);
                holder.extraText = (TextView) view.findViewById(R.id.tv_pin_content);
                holder.infoLayout = (LinearLayout) view.findViewById(R.id.layout_pin_container);
                holder.infoLayout.setOnClickListener(this);
                holder.leftContainer = (ViewGroup) view.findViewById(R.id.layout_audio_content);
                holder.rightContainer = (ViewGroup) view.findViewById(R.id.pic_container);
                holder.imageView = (ImageView) view.findViewById(R.id.iv_pic_src);
                holder.playButton = (ImageView) view.findViewById(R.id.iv_play_btn);
                holder.playButton.setOnClickListener(this);
                holder.messageText = (TextView) view.findViewById(R.id.tv_timer_conter);
                holder.spinner = (ProgressBar) view.findViewById(R.id.pb_audio_progressing);
                holder.attachmentView = new FeedItemHolder(view);

                this.bindBaseViews(holder, view);
                break;
            }
            case 18:
                if (feed.isMyFeed()) {
                    view = View.inflate(container.getContext(), R.layout.row_chat_info_to, null);
                } else {
                    view = View.inflate(container.getContext(), R.layout.row_chat_info_from, null);
                }
                holder.contentContainer = (ViewGroup) view.findViewById(R.id.layout_info_container);
                holder.contentContainer.setOnClickListener(this);
                holder.contentContainer.setOnLongClickListener(this);

                holder.messageText = (TextView) view.findViewById(R.id.tv_text_info);
                this.bindBaseViews(holder, view);
                this.applyTextColors(feed, holder.messageText);
                divider = (GradientDrawable) view.findViewById(R.id.layout_info_container).getBackground();

                break;
            case 19: {
                if (feed.isMyFeed()) {
                    view = View.inflate(container.getContext(), R.layout.row_uc_call_to, null);
                } else {
                    view = View.inflate(container.getContext(), R.layout.row_uc_call_from, null);
                }
                holder.messageText = (TextView) view.findViewById(R.id.tv_text_info);
                bindBaseViews(holder, view);
                // Call rows take their text from bindCallInfo instead of bindFeedViews.
                bindCallInfo(feed, holder);
                divider = (GradientDrawable) view.findViewById(R.id.layout_call_info_container).getBackground();
                break;
            }
            case 22:
            case 26: {
                view = feed.isMyFeed() ?
                        View.inflate(container.getContext(), R.layout.row_chat_sign_to, null) :
                        View.inflate(container.getContext(), R.layout.row_chat_sign_from, null);
                holder.senderText = (TextView) view.findViewById(R.id.tv_title);
                holder.contentContainer = (ViewGroup) view.findViewById(R.id.layout_sign_container);
                holder.contentContainer.setOnClickListener(this);
                holder.contentContainer.setOnLongClickListener(this);
                this.bindBaseViews(holder, view);
                this.bindFeedViews(feed, holder, view);
                this.applyTextColors(feed, holder.senderText);
                divider = (GradientDrawable) view.findViewById(R.id.layout_sign_container).getBackground();
            } break;
            case 28: {
                if (feed.isMyFeed()) {
                    view = View.inflate(container.getContext(), R.layout.row_chat_vcf_to, null);
                } else {
                    view = View.inflate(container.getContext(), R.layout.row_chat_vcf_from, null);
                }
                holder.contentContainer = (ViewGroup) view.findViewById(R.id.layout_info_container);
                holder.contentContainer.setOnClickListener(this);
                holder.contentContainer.setOnLongClickListener(this);
                holder.vcfAvatar = (MXAvatarImageView) view.findViewById(R.id.vcf_avatar);
                holder.vcfName = (TextView) view.findViewById(R.id.vcf_name);
                holder.saveText = (TextView) view.findViewById(R.id.tv_save);
                // The save action may be missing from the inflated layout, so its listener is
                // attached only when the view is found.
                if (holder.saveText != null) {
                    holder.saveText.setOnClickListener(this);
                }
                holder.mediaContainer = (ViewGroup) view.findViewById(R.id.l_pic_container);
                holder.vcfProgress = (ProgressBar) view.findViewById(R.id.progress);
                this.bindBaseViews(holder, view);
                // The divider is taken before bindFeedViews runs. Here it is read through the
                // layout id rather than through contentContainer, but both point to the same view.
                divider = (GradientDrawable) view.findViewById(R.id.layout_info_container).getBackground();
                this.bindFeedViews(feed, holder, view);
                break;
            }
            case 29: {
                if (feed.isMyFeed()) {
                    view = View.inflate(container.getContext(), R.layout.row_chat_transaction_to, null);
                } else {
                    view = View.inflate(container.getContext(), R.layout.row_chat_transaction_from, null);
                }

                holder.transactionStatus = (TransactionStatusView) view.findViewById(R.id.tran_status);
                holder.buttonLayout = (LinearLayout) view.findViewById(R.id.layout_expiry_date);
                holder.actionText = (TextView) view.findViewById(R.id.tv_expiry_date);
                holder.bannerLayout = (RelativeLayout) view.findViewById(R.id.layout_attachment);
                holder.bannerText = (TextView) view.findViewById(R.id.tv_attachment_count);
                holder.contentContainer = (ViewGroup) view.findViewById(R.id.layout_info_container);
                holder.contentContainer.setOnClickListener(this);
                holder.contentContainer.setOnLongClickListener(this);
                holder.contentText = (FlexibleRichTextView) view.findViewById(R.id.tv_talk_content_flex);
                holder.contentText.setMaxWidth(this.context.getResources().getDimensionPixelSize(R.dimen.chat_message_max_width));
                holder.contentText.setTextColor(this.context.getResources().getColor(R.color.chat_text_color));
                holder.contentText.setLinkTextColor(this.context.getResources().getColor(R.color.mxColorPrimary));
                holder.contentText.setButtonStyle(FlexibleRichTextView.DEFAULT_BUTTON_STYLE);
                FlexibleRichTextView.ViewClickListener listener = new FlexibleRichTextView.ViewClickListener() {
                    @Override
                    public void onImageClick(ImageView view) {
                        ActivityUtils.openImage(FeedAdapter2.this.getAdapterContext(), view);
                    }

                    @Override
                    public void onAttachmentClick(BBCodeAttachment attachment) {

                    }

                    @Override
                    public void onButtonClick(View view) {
                        DecoratedFeed feed = (DecoratedFeed) holder.contentText.getTag();
                        if (FeedAdapter2.this.listener != null && feed != null)
                            FeedAdapter2.this.listener.onAction2(ActionType.MXBUTTON, feed, view, 0);

                    }

                    @Override
                    public void onFlowClick(View view) {
                        // Like the button callback, this reads the feed from the tag at click
                        // time.
                        DecoratedFeed feed = (DecoratedFeed) holder.contentText.getTag();
                        // The listener fires only when the tag holds a feed and that feed reports
                        // an available flow. A null feed gets past this first test but is stopped
                        // by the feed != null check below.
                        if (feed == null || feed.isFlowAvailable()) {
                            ActionType type = ActionType.FLOW;
                            if (FeedAdapter2.this.listener != null && feed != null && type != null)
                                FeedAdapter2.this.listener.onAction2(type, feed, view, null);
                        }
                    }

                    @Override
                    public boolean onViewLongClick(View view) {
                        if (FeedAdapter2.this.listener != null)
                            FeedAdapter2.this.listener.onAction2(ActionType.CONTAINER_LONG, feed, holder.contentText, null);

                        return true;
                    }
                };
                holder.contentText.setNeedHighLightMentionMe(false);
                holder.contentText.setLinkClickable(true);
                holder.contentText.setOnViewClickListener(listener);
                holder.contentText.setOnLongClickListener(this);
                holder.contentText.setImgClickable(true);
                this.applyRichTextColors(feed, holder.contentText);

                holder.senderText = (TextView) view.findViewById(R.id.tv_title);
                holder.metaLayout = (LinearLayout) view.findViewById(R.id.layout_assign);
                // This reads contentContainer's background, so it must stay after contentContainer
                // is looked up above.
                divider = (GradientDrawable) holder.contentContainer.getBackground();
                this.bindBaseViews(holder, view);
                this.bindFeedViews(feed, holder, view);

                break;
            }
            case 30: {
                // Missed-call rows choose their layout from checkFeedFlag rather than from who
                // sent the feed. They have no bubble, so divider stays null.
                if (checkFeedFlag(feed)) {
                    view = View.inflate(container.getContext(), R.layout.row_chat_missed_call, null);
                } else {
                    view = View.inflate(container.getContext(), R.layout.row_chat_missed_meet, null);
                }
                holder.bottomDivider = view.findViewById(R.id.layout_missed_call);
                holder.transactionLabel = (TextView) view.findViewById(R.id.tv_missed_call);
                this.bindBaseViews(holder, view);
                break;
            }

            default: {
                if (feed.isMyFeed()) {
                    view = View.inflate(container.getContext(), R.layout.row_chat_other_to, null);
                } else {
                    view = View.inflate(container.getContext(), R.layout.row_chat_other_from, null);
                }
                holder.contentText = (FlexibleRichTextView) view.findViewById(R.id.tv_talk_content_flex);
                // Uses the same width cap and text color as plain text rows. Link color, button
                // style and click callbacks are not set for this type.
                holder.contentText.setMaxWidth(this.context.getResources().getDimensionPixelSize(R.dimen.chat_message_max_width));
                holder.contentText.setTextColor(this.context.getResources().getColor(R.color.chat_text_color));
                bindBaseViews(holder, view);
                holder.brandingText = (BrandingTextView) view.findViewById(R.id.tv_update_version_content);
                // The update-version link exists only in some layouts, so it is wired only when
                // found.
                if (holder.brandingText != null){
                    // setFlags replaces every paint flag, including anti-aliasing. That is why
                    // anti-aliasing is turned back on in the next line. Swapping the two lines
                    // would leave the underlined text without anti-aliasing.
                    holder.brandingText.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
                    holder.brandingText.getPaint().setAntiAlias(true);
                    holder.brandingText.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Opens the app market page for this app's own package name. This row
                            // never goes through OnFeedActionListener.
                            KeyboardUtils.openAppMarket(BinderAppDelegate.getContext(), BinderAppDelegate.getPackageName());
                        }
                    });
                }
                holder.attachContainer = (LinearLayout) view.findViewById(R.id.layout_other_content);
                holder.attachContainer.setOnClickListener(this);
                holder.attachContainer.setOnLongClickListener(this);
                divider = (GradientDrawable) holder.attachContainer.getBackground();
                bindBaseViews(holder, view);
            } break;
        }
        // The bubble background and the holder are stored under separate tag keys. tag_key_1 may
        // hold null for the row types noted above.
        view.setTag(R.id.tag_key_1, divider);
        view.setTag(R.id.tag_key_2, holder);
        ViewInjector.inject(this, view);
        return view;
    }


}

package com.belrazo.binder.ui.chat;

import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Space;
import android.widget.TextView;

import com.belrazo.binder.ui.annotation.pageview.widget.PositionCommentPreview;
import com.belrazo.binder.ui.bbcode.FlexibleRichTextView;
import com.belrazo.binder.ui.base.BaseListAdapter;
import com.belrazo.binder.ui.branding.widget.BrandingStateButton;
import com.belrazo.binder.ui.branding.widget.BrandingStateImageView;
import com.belrazo.binder.ui.branding.widget.BrandingTextView;
import com.belrazo.binder.ui.flow.FeedItemHolder;
import com.belrazo.binder.ui.vo.DecoratedFeed;
import com.belrazo.binder.ui.widget.MXAvatarImageView;
import com.belrazo.binder.ui.widget.NameAndTimeTextView;
import com.belrazo.binder.ui.widget.TransactionStatusView;

/**
 * The adapter implements both click and long-click listeners, so one instance can be attached to
 * many row views. Handlers must tell rows apart by the view they receive.
 */
public class FeedAdapter2 extends BaseListAdapter<DecoratedFeed> implements View.OnClickListener, View.OnLongClickListener {
    /**
     * Taken from the class name, so it reads "FeedAdapter2" and follows any rename.
     */
    private static final String TAG = FeedAdapter2.class.getSimpleName();
    /**
     * Starts at 0 until assigned.
     */
    private int bottomInset;

    /**
     * Package-private, unlike ActionType, so only classes in this package can use it.
     */
    enum FeedType {
        QUOTE,
        FILE,
        MEET,
        TODO,
        TRANSACTION
    }

    /**
     * Public so callers outside the package can react to row actions. The *_LONG values are
     * separate from their tap counterparts, so a long press is never reported as a plain tap.
     */
    public enum ActionType {
        AUDIO,
        AVATAR,
        AVATAR_LONG,
        VIDEO,
        PAGE,
        EDIT_PAGE,
        EMAIL_RESOURCE,
        EMAIL_RESOURCE_SHARE,
        TODO,
        TODO_ACTIVITIES,
        NOTE,
        TODO_LONG,
        CONTAINER_LONG,
        BEGINNING_EDIT,
        BEGINNING_ADD_MEMBERS,
        BEGINNING_ADD_SERVICE,
        BEGINNING_EMAIL_TO_BINDER,
        PLAY_MEET_RECORDING,
        JOIN_MEET,
        ALL_PINNED_ITEMS,
        CANCEL_UPLOADING,
        MXBUTTON,
        SIGN,
        FLOW,
        FLOW_ATTACHMENT,
        TODO_ATTACHMENT,
        FLOW_BASE_OBJECT_PAGE,
        SAVE_CONTACT,
        SHOW_CONTACT_DETAILS,
        INITIATE_AUDIO_CALL
    }

    /**
     * Static nested class, so a holder keeps no hidden reference to the adapter and can be created
     * without one. The one holder type spans every feed layout. Any field a layout never assigns
     * stays null, so code must null-check fields before use.
     */
    public static class FeedViewHolder {
        public TextView senderText;
        public TextView messageText;
        public TextView emailText;
        public View bottomDivider;
        public BrandingStateButton actionButton;
        public BrandingStateImageView statusImageIcon;
        public TextView fileText;
        public LinearLayout contentLayout;
        public TextView extraText;
        public TextView infoText;
        public TextView todoText;
        public ViewGroup bubble;
        public ViewGroup rightContainer;
        public ImageView attachIcon;
        public ViewGroup pageContainer;
        public TextView meetText;
        public TextView dateText;
        public TextView statusText;
        public TextView dateLabel;
        public TextView bannerText;
        public TextView linkText;
        public BrandingStateImageView statusBadgeIcon;
        public LinearLayout metaLayout;
        public LinearLayout infoLayout;
        public FrameLayout frameContainer;
        public ImageView fileIcon;
        public ProgressBar progressBar;
        public TransactionStatusView transactionStatus;
        public LinearLayout actionLayout;
        public TextView transLabel;
        public RelativeLayout bannerLayout;
        public TextView typeText;
        public BrandingTextView avatarInitial;
        public ImageView thumbOne;
        public ImageView thumbTwo;
        public ImageView thumbThree;
        public ViewGroup actionContainer;
        public ViewGroup attachContainer;
        public FeedItemHolder attachmentView;
        public TextView hintText;
        public TextView replyText;
        public ViewGroup footerContainer;
        public ViewGroup linkContainer;
        public ViewGroup contentContainer;
        public PositionCommentPreview commentPreview;
        public BrandingStateImageView transBadge;
        public TextView countText;
        public ImageView thumbnail;
        public Space spacer;
        public NameAndTimeTextView nameAndTime;
        public MXAvatarImageView avatar;
        public TextView senderLabel;
        public TextView todoStatus;
        public ProgressBar uploadBar;
        public ImageView statusIcon;
        public LinearLayout timestampLayout;
        /**
         * Null until assigned. Its length is set wherever it is created, not here, so index within
         * separators.length.
         */
        public View[] separators;
        public View topDivider;
        public TextView hintLabel;
        public ProgressBar spinner;
        public ProgressBar secondaryProgress;
        public FlexibleRichTextView contentText;
        public TextView replyCount;
        public TextView linkHint;
        public TextView labelOne;
        public TextView labelTwo;
        public TextView subtitleOne;
        public TextView subtitleTwo;
        public ViewGroup itemContainer;
        public TextView meetStatus;
        public ImageView iconView;
        public ImageView playButton;
        public ImageView playIcon;
        public ViewGroup mediaContainer;
        public MXAvatarImageView userAvatar;
        public TextView timeText;
        public ProgressBar loadingBar;
        public ImageView brandingIcon;
        public ImageView statusBadge;
        public ViewGroup leftContainer;
        public LinearLayout buttonLayout;
        public TextView nameLabel;
        public BrandingStateImageView actionIcon;
        public TextView roleLabel;
    }

    public enum ChatScope {
        NONE,
        CHAT,
    }

}

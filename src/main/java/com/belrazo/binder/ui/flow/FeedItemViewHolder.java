/*
 * Binds one row of a feed list to its child views, any of which may be missing from a given row
 * layout. The constructor looks up those views, wires click and long-click handlers, and stores
 * the position to highlight. bind(position) takes the DecoratedFeed from the adapter, sets the
 * highlight background, the date and the actor header, and then uses the adapter's view type to
 * pick one show method. That method fills the avatar, comment text, attachment name, info text or
 * operation icon. Clicks read the DecoratedFeed stored in the clicked view's tag and either go to
 * OnFeedActionListener or open a meeting recording URL.
 */
package com.belrazo.binder.ui.flow;

import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.belrazo.binder.R;
import com.belrazo.binder.model.entity.Board;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.entity.Feed;
import com.belrazo.binder.model.entity.Member;
import com.belrazo.binder.model.entity.Message2;
import com.belrazo.binder.model.entity.ReferenceFileList;
import com.belrazo.binder.model.entity.Resource;
import com.belrazo.binder.model.entity.SignRequest;
import com.belrazo.binder.model.entity.SignatureFile;
import com.belrazo.binder.ui.app.BinderAppDelegate;
import com.belrazo.binder.ui.bbcode.BBCodeAttachment;
import com.belrazo.binder.ui.bbcode.FlexibleRichTextView;
import com.belrazo.binder.ui.branding.BrandingManager;
import com.belrazo.binder.ui.util.ActivityUtils;
import com.belrazo.binder.ui.util.CommentUtils;
import com.belrazo.binder.ui.util.DateTimeUtils;
import com.belrazo.binder.ui.util.FeedHelper;
import com.belrazo.binder.ui.util.FeedUtils2;
import com.belrazo.binder.ui.util.NameUtils;
import com.belrazo.binder.ui.util.ReferenceNames;
import com.belrazo.binder.ui.util.ReferenceUtils;
import com.belrazo.binder.ui.vo.DecoratedFeed;
import com.belrazo.binder.ui.widget.ItemViewHolder;
import com.belrazo.binder.ui.widget.MXAvatarImageView;
import com.belrazo.binder.ui.widget.NameAndTimeTextView;
import com.belrazo.util.Log;

import java.net.MalformedURLException;
import java.net.URL;

public class FeedItemViewHolder extends ItemViewHolder implements View.OnClickListener {
    private static final String TAG = FeedItemViewHolder.class.getSimpleName();

    /**
     * Set from the constructor's position argument and compared in bind; for example, built with
     * 5, bind(5) gets the highlight background and bind(4) clears it, while position 0 can never
     * be highlighted.
     */
    private int highlightPosition = 0; // 0 disables highlighting.
    private OnFeedActionListener listener;
    private FeedAdapter adapter;

    private NameAndTimeTextView nameAndTimeView;
    private MXAvatarImageView avatarView;
    private TextView actorNameView;
    private TextView dateTimeView;
    private FlexibleRichTextView commentView;
    private ImageView playButton;
    private ProgressBar progressBar;
    /**
     * Wraps the same itemView and is used only for the view type handled by bindFeedItem.
     */
    public FeedItemHolder itemHolder;
    private ImageView operationIcon;
    private TextView infoView;
    private TextView subInfoView;
    private TextView deleteInfoView;
    private ImageView attachmentIcon;
    private TextView attachmentNameView;
    private LinearLayout playLayout;
    /**
     * Zero means showFeedText and showCommentText leave the comment view's current max lines
     * alone; a null ellipsize is skipped the same way.
     */
    private int maxLines;
    private TextUtils.TruncateAt ellipsize;

    /**
     * isEmbedded is passed inverted to the superclass, and when it is true the attachment
     * long-click and the play layout click are not wired. The play button and attachment click
     * handlers are wired whenever those views exist.
     */
    public FeedItemViewHolder(View itemView, OnFeedActionListener listener, FeedAdapter adapter, int viewType, int position, boolean isEmbedded) {
        super(itemView, !isEmbedded);
        this.listener = listener;
        this.adapter = adapter;

        // A lookup returns null when this row's layout lacks the view, so later code checks most
        // of these fields before use.
        nameAndTimeView = (NameAndTimeTextView) itemView.findViewById(R.id.tv_name_and_time);
        avatarView = (MXAvatarImageView) itemView.findViewById(R.id.iv_avatar);
        actorNameView = (TextView) itemView.findViewById(R.id.tv_actor_name);
        dateTimeView = (TextView) itemView.findViewById(R.id.tv_date_time);
        commentView = (FlexibleRichTextView) itemView.findViewById(R.id.tv_comment);
        playButton = (ImageView) itemView.findViewById(R.id.iv_play_btn);
        progressBar = (ProgressBar) itemView.findViewById(R.id.pb_sending);
        itemHolder = new FeedItemHolder(itemView);
        operationIcon = (ImageView) itemView.findViewById(R.id.iv_operation);
        infoView = (TextView) itemView.findViewById(R.id.tv_info);
        subInfoView = (TextView) itemView.findViewById(R.id.tv_sub_info);
        deleteInfoView = (TextView) itemView.findViewById(R.id.tv_delete_info);
        attachmentIcon = (ImageView) itemView.findViewById(R.id.iv_attachment);
        attachmentNameView = (TextView) itemView.findViewById(R.id.tv_attachment_name);
        if (attachmentNameView != null) {
            attachmentNameView.setOnClickListener(this);
        }
        playLayout = (LinearLayout) itemView.findViewById(R.id.btn_play_layout);

        highlightPosition = position;

        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (!isEmbedded) {
            if (attachmentNameView != null) {
                // Passes the long press to the whole row so the row's own long-click handling
                // runs, and returns true so the event is consumed here.
                attachmentNameView.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        itemView.performLongClick();
                        return true;
                    }
                });
            }

            if (playLayout != null) {
                playLayout.setOnClickListener(this);
            }
        }

        if (commentView != null) {
            commentView.setTextColor(BinderAppDelegate.getColor(R.color.flow_text_color_1));
            commentView.setLinkTextColor(BinderAppDelegate.getColor(R.color.mxColorPrimary));
            commentView.setButtonStyle(FlexibleRichTextView.DEFAULT_BUTTON_STYLE);

            // Only image clicks and long clicks do anything; view, button and attachment clicks
            // are ignored.
            FlexibleRichTextView.ViewClickListener viewClickListener = new FlexibleRichTextView.ViewClickListener() {
                @Override
                public void onViewClick(View view) {
                }

                @Override
                public void onImageClick(ImageView imageView) {
                    // The image's tag is expected to hold a URL string; a null or empty tag does
                    // nothing.
                    String url = (String) imageView.getTag();
                    if (!TextUtils.isEmpty(url)) {
                        URL urlObject = null;
                        try {
                            urlObject = new URL(url);
                        } catch (MalformedURLException e) {
                            e.printStackTrace();
                        }
                        ActivityUtils.openUrl(BinderAppDelegate.getContext(), urlObject);
                    }
                }

                @Override
                public void onButtonClick(View view) {
                }

                @Override
                public void onAttachmentClick(BBCodeAttachment attachment) {
                }

                @Override
                public boolean onViewLongClick(View v) {
                    itemView.performLongClick();
                    return true;
                }
            };
            commentView.setOnViewClickListener(viewClickListener);
            // Long presses on the comment text, like those on embedded views above, are sent to
            // the row.
            commentView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    itemView.performLongClick();
                    return true;
                }
            });
        }
    }

    @Override
    public void bind(int position) {
        // Both branches set the background because holders are reused and a previous bind may have
        // left the highlight on.
        if (position == highlightPosition && highlightPosition != 0) {
            itemView.setBackgroundResource(R.drawable.flow_list_item_bg);
        } else {
            itemView.setBackgroundDrawable(null);
        }

        // The feed is stored as the attachment name's tag so onClick can recover it without the
        // adapter position.
        DecoratedFeed feed = adapter.getFeedAt(position);
        if (attachmentNameView != null) {
            attachmentNameView.setTag(feed);
        }
        Feed orignalFeed = feed.getFeed();
        // With no underlying Feed, only the background and tag change and every other view keeps
        // what the previous bind left.
        if (orignalFeed != null) {
            setDateTime(orignalFeed.getTimestamp());
            if (infoView != null) {
                // Resets the info color here because showFeedInfo may have turned it to the danger
                // color on an earlier bind.
                infoView.setTextColor(BinderAppDelegate.getColor(R.color.flow_text_color_1));
            }
            if (nameAndTimeView != null) {
                String actorName = FeedHelper.getActorDisplayName(orignalFeed);
                nameAndTimeView.updateText(actorName, DateTimeUtils.formatTimeOrDate(orignalFeed.getTimestamp()));
            }
            // View types other than 102 to 107 match no case and leave the row content untouched.
            int viewType = FeedAdapter.getDataViewType(orignalFeed);
            switch (viewType) {
            case 102:
                Message2 message = FeedHelper.getFeedComment(orignalFeed);
                showCommentText(orignalFeed, message);
                break;
            case 103:
                bindFeedItem(feed);
                break;
            case 104:
                showAttachment(orignalFeed);
                break;
            case 105:
                // Hides the play layout and sub-info first, since showFeedInfo only shows them
                // again for matching feeds, and tags the play layout so its click can reach the
                // meeting board.
                if (playLayout != null) {
                    playLayout.setVisibility(View.GONE);
                    playLayout.setTag(feed);
                }

                if (subInfoView != null) {
                    subInfoView.setVisibility(View.GONE);
                }

                showFeedInfo(orignalFeed);
                break;
            case 106:
                showPlainInfo(orignalFeed);
                break;
            case 107:
                showFeedText(orignalFeed);
                break;
            }
        }
    }

    /**
     * Binds the actor, applies any stored line limit and ellipsize, then shows the transaction
     * message text.
     */
    private void showFeedText(Feed orignalFeed) {
        bindActor(orignalFeed);
        if (commentView != null) {
            if (maxLines != 0) {
                commentView.setMaxLines(maxLines);
            }
            if (ellipsize != null) {
                commentView.setEllipsize(ellipsize);
            }
            commentView.setText(FeedUtils2.getTransactionFeedMessage(orignalFeed));
        }
    }

    @Override
    public void onItemClick(View v, int position) {
    }

    /**
     * With a null comment the actor is still bound but the comment text is left as it was.
     */
    private void showCommentText(Feed feed, Message2 feedComment) {
        bindActor(feed);
        if (commentView != null && feedComment != null) {
            if (maxLines != 0) {
                commentView.setMaxLines(maxLines);
            }
            if (ellipsize != null) {
                commentView.setEllipsize(ellipsize);
            }
            String message = CommentUtils.getCommentText(feedComment);
            if (feedComment.isModified()) {
                // Appends a fixed marker string to the text when the comment was modified, so the
                // marker reaches the rich text view as part of the text.
                message += "~!@#_EDIT_TAG_~!@#";
            }

            commentView.setText(message);
        }
    }

    /**
     * The avatar URL stays null when the feed has no actor; the same actor, possibly null, is
     * passed for initials.
     */
    private void bindActor(Feed feed) {
        String avatarUrl = null;
        Member actor = feed.getActor();
        if (actor != null) {
            avatarUrl = actor.getPicture();
        }

        if (avatarView != null) {
            avatarView.setAvatarFromUrl(avatarUrl, NameUtils.getInitials(actor));
        }

        if (actorNameView != null) {
            String actorName = FeedHelper.getActorDisplayName(feed);
            actorNameView.setText(actorName);
        }
    }

    /**
     * Writes only to the standalone date view; the combined name-and-time view is filled
     * separately in bind.
     */
    private void setDateTime(long timestamp) {
        if (dateTimeView != null) {
            String datetime = DateTimeUtils.formatTimeOrDate(timestamp);
            dateTimeView.setText(datetime);
        }
    }

    /**
     * Binds the actor header here, then gives the whole decorated feed to the item holder for the
     * rest of the row.
     */
    private void bindFeedItem(DecoratedFeed feed) {
        bindActor(feed.getFeed());
        if (itemHolder != null) {
            itemHolder.bind(feed);
        }
    }

    @Override
    public void onClick(View view) {
        // feed stays null when the tag is not a DecoratedFeed, and that null is passed on to the
        // listener.
        Object object = view.getTag();
        DecoratedFeed feed = null;
        if (object instanceof DecoratedFeed) {
            feed = (DecoratedFeed) object;
        }
        int id = view.getId();
        if (id == R.id.iv_play_btn) {
            if (listener != null) {
                listener.onPlayClick(view, feed);
            }
        } else if (id == R.id.tv_attachment_name) {
            if (listener != null) {
                listener.onAttachmentClick(view, feed);
            }
        } else if (id == R.id.btn_play_layout) {
            // Reads the feed that bind stored in the play layout's tag for view type 105.
            Board meetBoard = feed.getFeed().getMeet();
            playMeetRecording(meetBoard);
        }
    }

    /**
     * Each missing link in board, recording and URL logs an error and returns without opening
     * anything.
     */
    private void playMeetRecording(Board meetBoard) {
        if (meetBoard == null) {
            Log.e(TAG, "PLAY_MEET_RECORDING, meetBoard is null");
            return;
        }
        Resource recording = meetBoard.getMeetRecord();
        if (recording == null) {
            Log.e(TAG, "PLAY_MEET_RECORDING, recording is null");
            return;
        }
        String uri = recording.getUrl();
        if (uri == null) {
            Log.e(TAG, "PLAY_MEET_RECORDING, uri is null");
            return;
        }
        ActivityUtils.openUrl(BinderAppDelegate.getContext(), uri);
    }

    /**
     * Receives attachment-name and play-button clicks along with the feed taken from the clicked
     * view's tag.
     */
    public interface OnFeedActionListener {

        void onAttachmentClick(View v, DecoratedFeed feed);

        void onPlayClick(View view, DecoratedFeed feed);
    }

    /**
     * Order matters: the icon is set, the info color is reset to black, a type-specific case may
     * then override color or show extra views, and the message is set last.
     */
    private void showFeedInfo(Feed orignalFeed) {
        if (orignalFeed == null) {
            return;
        }

        setFeedIcon(orignalFeed);

        if (infoView != null) {
            infoView.setTextColor(BinderAppDelegate.getColor(R.color.color_black));
        }

        int type = orignalFeed.getType();
        switch (type) {
        // These two types share the danger color; the icon for both is chosen separately in
        // setFeedIcon.
        case 623:
        case 610:
            if (infoView != null) {
                infoView.setTextColor(BinderAppDelegate.getColor(R.color.mxColorDanger));
            }
            break;
        // When the feed has no signature file the method returns before the message text is set.
        case 1200:
            SignatureFile file = orignalFeed.getFeedSignatureFile();
            if (file == null) {
                return;
            }
            // Other statuses leave the sub-info hidden, as bind set it for this view type.
            int status = file.getStatus2();
            // 40: the signature request was declined
            if (status == 40) {
                SignRequest signee = orignalFeed.getSignee();
                if (subInfoView != null && signee != null) {
                    String reason = signee.getDeclineReason();
                    if (!TextUtils.isEmpty(reason)) {
                        // Wraps the reason in quotes; for example a reason of Wrong date shows as
                        // "Wrong date".
                        subInfoView.setText("\"" + reason + "\"");
                        subInfoView.setVisibility(View.VISIBLE);
                    } else {
                        subInfoView.setVisibility(View.GONE);
                    }
                }
            }
            break;
        case 804:
            // Reveals the play layout that bind hid, so its click can open the meeting recording.
            if (playLayout != null) {
                playLayout.setVisibility(View.VISIBLE);
            }
            break;
        }

        // The message is parsed as HTML here, unlike showPlainInfo, which sets the same message as
        // plain text.
        String message = FeedUtils2.getFeedMessage(orignalFeed);
        if (infoView != null) {
            infoView.setText(Html.fromHtml(message));
        }
    }

    /**
     * Shows the message without HTML parsing, then fills the attachment part of the row from the
     * same feed.
     */
    private void showPlainInfo(Feed orignalFeed) {
        if (orignalFeed == null) {
            return;
        }

        String message = FeedUtils2.getFeedMessage(orignalFeed);
        if (infoView != null) {
            infoView.setText(message);
        }
        showAttachment(orignalFeed);
    }

    /**
     * Maps the feed type to an icon resource; resId stays 0 for unmatched types and the icon is
     * then left as the previous bind set it.
     */
    private void setFeedIcon(Feed orignalFeed) {
        int resId = 0;
        switch (orignalFeed.getType()) {
        case 104:
        case 262:
        case 638:
            resId = R.drawable.ic_delete_msg;
            break;

        case 230:
        case 271:
            resId = R.drawable.ic_annotation;
            break;

        case 240:
        case 270:
        case 1202:
            resId = R.drawable.ic_flow_modify;
            break;

        case 602:
        case 780:
        case 781:
            resId = R.drawable.ic_flow_modify;
            break;

        case 604:
        case 624:
            resId = R.drawable.ic_flow_todo_assignee;
            break;

        case 606:
        case 640:
        case 641:
        case 642:
        case 645:
        case 646:
        case 647:
            resId = R.drawable.ic_flow_remove_attachment;
            break;

        case 607:
        case 610:
        case 622:
        case 623:
            resId = R.drawable.ic_calendar;
            break;

        case 608:
        case 625:
            resId = R.drawable.ic_flow_todo_completed;
            break;

        case 609:
        case 626:
            resId = R.drawable.ic_flow_todo_reopened;
            break;

        case 627:
            resId = R.drawable.ic_flow_enable;
            break;

        case 628:
            resId = R.drawable.ic_flow_disable;
            break;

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
            resId = R.drawable.ic_check_list;
            break;

        case 800:
        case 802:
            resId = R.drawable.ic_flow_start_meeting;
            break;

        case 801:
            resId = R.drawable.ic_flow_reschedule_meeting;
            break;

        case 803:
            resId = R.drawable.ic_flow_end_meeting;
            break;

        case 804:
            resId = R.drawable.ic_flow_meeting_recording;
            break;

        case 805:
            resId = R.drawable.ic_flow_canceled_meet;
            break;

        case 806:
            resId = R.drawable.ic_flow_rename_meeting;
            break;

        // Uses the declined icon for status 40, as in showFeedInfo, and the signed icon for any
        // other status or a missing file.
        case 1200:
            SignatureFile file = orignalFeed.getFeedSignatureFile();
            if (file != null && file.getStatus2() == 40) {
                resId = R.drawable.ic_flow_declined;
            } else {
                resId = R.drawable.ic_flow_signed;
            }
            break;
        }
        if (operationIcon != null && resId != 0) {
            operationIcon.setImageResource(resId);
        }
    }

    private void showAttachment(Feed orignalFeed) {
        bindActor(orignalFeed);
        EntityBase object = null;
        boolean isDeleted = false;
        if (orignalFeed.getType() == 606) {
            object = orignalFeed.getTodoReference();
            if (object != null) {
                isDeleted = ((com.belrazo.binder.model.entity.Reference) object).isDeleted();
            }
        } else {
            object = orignalFeed.getFlowReference();
            if (object != null) {
                isDeleted = ((ReferenceFileList) object).isDeleted();
            }
        }
        if (object != null) {
            String fileName = null;
            if (object instanceof ReferenceFileList) {
                fileName = ReferenceNames.getReferenceName((ReferenceFileList) object);
            } else if (object instanceof com.belrazo.binder.model.entity.Reference) {
                fileName = ReferenceUtils.getReferenceDisplayName((com.belrazo.binder.model.entity.Reference) object);
            }

            // An empty or null name leaves the attachment name view's previous text.
            if (attachmentNameView != null && !TextUtils.isEmpty(fileName)) {
                attachmentNameView.setText(fileName);
            }
        }
        // A server feed shows the attachment icon and hides the progress bar; any other feed shows
        // the progress bar instead.
        if (orignalFeed.isServerFeed()) {
            if (attachmentIcon != null) {
                attachmentIcon.setVisibility(View.VISIBLE);
            }

            if (progressBar != null) {
                progressBar.setVisibility(View.GONE);
            }
        } else {
            if (attachmentIcon != null) {
                attachmentIcon.setVisibility(View.GONE);
            }

            if (progressBar != null) {
                progressBar.setVisibility(View.VISIBLE);
            }
        }
        // A deleted reference shows the delete note and a muted name color; otherwise the note is
        // hidden and the name uses the branding color.
        if (isDeleted) {
            if (deleteInfoView != null) {
                deleteInfoView.setVisibility(View.VISIBLE);
            }
            attachmentNameView.setTextColor(BinderAppDelegate.getColor(R.color.mxCommon5));
        } else {
            if (deleteInfoView != null) {
                deleteInfoView.setVisibility(View.GONE);
            }
            attachmentNameView.setTextColor(BrandingManager.getInstance().getBrandingColor());
        }
    }

    /**
     * Stored only, so it takes effect on the next bind of comment or transaction text, not on text
     * already shown.
     */
    public void setMaxLines(int maxLines) {
        this.maxLines = maxLines;
    }

    /**
     * Like setMaxLines, stored until the next text bind; null leaves the view's current ellipsize
     * unchanged.
     */
    public void setEllipsize(TextUtils.TruncateAt ellipsize) {
        this.ellipsize = ellipsize;
    }
}

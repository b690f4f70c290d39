package com.belrazo.binder.ui.chat;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.LightingColorFilter;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belrazo.binder.R;
import com.belrazo.binder.feature.FeatureFlags;
import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.Contact;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.entity.Feed;
import com.belrazo.binder.model.entity.Flow;
import com.belrazo.binder.model.entity.Member;
import com.belrazo.binder.model.entity.Page;
import com.belrazo.binder.model.entity.Resource;
import com.belrazo.binder.model.entity.SignRequest;
import com.belrazo.binder.model.entity.SignatureFile;
import com.belrazo.binder.model.entity.TodoItem2;
import com.belrazo.binder.model.entity.User;
import com.belrazo.binder.model.files.FileUtils;
import com.belrazo.binder.ui.app.BinderAppDelegate;
import com.belrazo.binder.ui.base.BaseListAdapter;
import com.belrazo.binder.ui.branding.widget.BrandingStateImageView;
import com.belrazo.binder.ui.flow.FeedItemHolder;
import com.belrazo.binder.ui.page.util.PageFileUtils;
import com.belrazo.binder.ui.util.ActivityUtils;
import com.belrazo.binder.ui.util.DateTimeUtils;
import com.belrazo.binder.ui.util.FeedHelper;
import com.belrazo.binder.ui.util.ImageLoader;
import com.belrazo.binder.ui.util.ImageUtils;
import com.belrazo.binder.ui.util.KeyboardUtils;
import com.belrazo.binder.ui.util.NameUtils;
import com.belrazo.binder.ui.util.PageUtils;
import com.belrazo.binder.ui.vo.DecoratedFeed;
import com.belrazo.sdk.chat.controller.ChatConfig;

/**
 * List adapter for chat feeds (DecoratedFeed). It registers itself as the click and long-click
 * listener, so every view it wires reports back to this one instance.
 */
public class FeedAdapter2 extends BaseListAdapter<DecoratedFeed> implements View.OnClickListener, View.OnLongClickListener {
    private static final String TAG = FeedAdapter2.class.getSimpleName();

    /**
     * Passed to buildTypeSpan to choose the span drawn over the "[TAGICON]" marker in action text.
     */
    enum ActionType {
        QUOTE, FILE, MEET, TODO, TRANSACTION
    }

    private Context context;
    private ChatConfig chatConfig;

    private Bitmap placeholderBitmap;
    private BitmapDrawable leftIconDrawable;
    private BitmapDrawable fallbackDrawable;

    private ColorFilter mineColorFilter;
    private ColorFilter dimFilter;

    /**
     * Views are recycled, so every badge is hidden and the frame container emptied before anything
     * is shown. This keeps a badge from an earlier row from staying on screen. Passing null only
     * performs this reset.
     */
    private void updateBadges(FeedViewHolder vh, DecoratedFeed decoratedFeed) {
        if (vh.avatarBadge != null) {
            vh.avatarBadge.setVisibility(View.GONE);
        }
        if (vh.playIcon != null) {
            vh.playIcon.setVisibility(View.GONE);
        }
        if (vh.thumbOne != null) {
            vh.thumbOne.setVisibility(View.GONE);
        }
        if (vh.thumbTwo != null) {
            vh.thumbTwo.setVisibility(View.GONE);
        }
        if (vh.thumbThree != null) {
            vh.thumbThree.setVisibility(View.GONE);
        }
        if (vh.contentLayout != null) {
            vh.contentLayout.setVisibility(View.GONE);
        }

        if (vh.frameContainer != null) {
            vh.frameContainer.removeAllViews();
        }

        if (decoratedFeed != null) {
            Feed feed = decoratedFeed.getFeed();
            boolean isCompleted = false;
            if (decoratedFeed.getType() == 11) {
                TodoItem2 todoItem = feed.getTodo();
                if (todoItem != null) {
                    if (vh.playIcon != null) {
                        isCompleted = todoItem.isCompleted();
                        if (todoItem.getDueDate() > 0) {
                            vh.playIcon.setVisibility(View.VISIBLE);
                        } else {
                            vh.playIcon.setVisibility(View.GONE);
                        }
                        // A completed item keeps its badges visible but disabled, so the state
                        // comes from the enabled flag, not from hiding.
                        vh.playIcon.setEnabled(!isCompleted);
                    }
                    if (vh.thumbTwo != null) {
                        if (todoItem.getAssignee() != null) {
                            vh.thumbTwo.setVisibility(View.VISIBLE);
                        } else {
                            vh.thumbTwo.setVisibility(View.GONE);
                        }
                        vh.thumbTwo.setEnabled(!isCompleted);
                    }
                    if (vh.thumbThree != null) {
                        if (todoItem.hasAttachments()) {
                            vh.thumbThree.setVisibility(View.VISIBLE);
                        } else {
                            vh.thumbThree.setVisibility(View.GONE);
                        }
                        vh.thumbThree.setEnabled(!isCompleted);
                    }
                }
            } else {
                Flow flow = feed.getFlow();
                if (flow != null) {
                    isCompleted = flow.isCompleted();
                    EntityBase target = flow.getBaseObject();

                    if (vh.playIcon != null) {
                        long dueTime = flow.getDueDate();
                        if (dueTime == 0 && target != null && target instanceof TodoItem2) {
                            dueTime = ((TodoItem2) target).getDueDate();
                        }
                        if (dueTime > 0) {
                            vh.playIcon.setVisibility(View.VISIBLE);
                        } else {
                            vh.playIcon.setVisibility(View.GONE);
                        }
                        vh.playIcon.setEnabled(!isCompleted);
                    }
                    if (vh.thumbOne != null) {
                        int checklistCount = flow.getChecklistCount();
                        if (checklistCount > 0) {
                            vh.thumbOne.setVisibility(View.VISIBLE);
                        } else {
                            vh.thumbOne.setVisibility(View.GONE);
                        }
                        vh.thumbOne.setEnabled(!isCompleted);
                    }
                    if (vh.thumbTwo != null) {
                        if (flow.getAssignee() != null) {
                            vh.thumbTwo.setVisibility(View.VISIBLE);
                        } else {
                            vh.thumbTwo.setVisibility(View.GONE);
                        }
                        vh.thumbTwo.setEnabled(!isCompleted);
                    }
                    if (vh.thumbThree != null) {
                        if (flow.hasAttachments()) {
                            vh.thumbThree.setVisibility(View.VISIBLE);
                        } else {
                            vh.thumbThree.setVisibility(View.GONE);
                        }
                        vh.thumbThree.setEnabled(!isCompleted);
                    }

                    if (vh.avatarBadge != null) {
                        if (flow.hasReminder()) {
                            vh.avatarBadge.setVisibility(View.VISIBLE);
                        } else {
                            vh.avatarBadge.setVisibility(View.GONE);
                        }
                        vh.avatarBadge.setEnabled(!isCompleted);
                    }
                }
            }
        }
    }

    private int bgColor;
    private int customBgColor;
    private int mineTextColor; // mine text title color
    private int fileColor; // mine subtitle / link color
    private int indicatorColor; // mine icon / action color
    private int mineReplyColor; // mine reply color
    private int accentColor;
    private int otherTextColor; // others' text title color
    private int iconSize; // others' subtitle / link color
    private int incomingFileColor; // others' icon / action color
    private int captionHeight; // others' reply color
    private int attachmentColor;
    /**
     * In all the color setters below, a color of 0 means "not configured": the view keeps the
     * color from its layout.
     */
    private void setCommentColor(DecoratedFeed decoratedFeed, FeedViewHolder vh) {
        if (decoratedFeed == null || vh == null) {
            return;
        }
        int textColor = 0;
        if (decoratedFeed.isMine()) {
            textColor = mineTextColor;
        } else {
            textColor = otherTextColor;
        }
        if (textColor != 0) {
            // meetText is not null-checked here, unlike the other holder views.
            vh.meetText.setTextColor(textColor);
        }
    }

    private void setAudioLengthColor(DecoratedFeed decoratedFeed, FeedItemHolder vh) {
        if (decoratedFeed == null || vh == null) {
            return;
        }
        int textColor = 0;
        if (decoratedFeed.isMine()) {
            textColor = mineTextColor;
        } else {
            textColor = otherTextColor;
        }
        if (textColor != 0) {
            vh.setDurationColor(textColor);
        }
    }

    private void setDefaultTextColor(DecoratedFeed decoratedFeed, FeedViewHolder vh) {
        if (decoratedFeed == null || vh == null) {
            return;
        }

        if (vh.messageText != null) {
            if (attachmentColor != 0) {
                vh.messageText.setTextColor(attachmentColor);
            }
        }
    }

    private void setTitleColors(DecoratedFeed decoratedFeed, FeedViewHolder vh) {
        if (decoratedFeed == null || vh == null) {
            return;
        }

        int textColor;
        if (decoratedFeed.isMine()) {
            textColor = mineTextColor;
        } else {
            textColor = otherTextColor;
        }
        if (textColor != 0) {
            if (vh.nameText != null) {
                // The name text is drawn in white on a background of the title color, so the title
                // color acts as a fill here, not as a text color.
                vh.nameText.setTextColor(context.getResources().getColor(R.color.white));
                vh.nameText.setBackgroundColor(textColor);
            }
            if (vh.senderText != null) {
                vh.senderText.setTextColor(textColor);
            }
        }
    }

    private void setTextColors(DecoratedFeed decoratedFeed, FeedViewHolder vh) {
        if (decoratedFeed == null || vh == null) {
            return;
        }

        int textColor = 0;
        int subtitleColor = 0;
        int linkColor = 0;
        if (decoratedFeed.isMine()) {
            textColor = mineTextColor;
            subtitleColor = mineTextColor;
            linkColor = fileColor;
        } else {
            textColor = otherTextColor;
            subtitleColor = otherTextColor;
            // For others' feeds the link color comes from the field iconSize, the same field
            // setActionColors uses for text.
            linkColor = iconSize;
        }
        if (vh.senderText != null) {
            if (textColor != 0) {
                vh.senderText.setTextColor(textColor);
            }
        }
        if (vh.emailText != null) {
            if (subtitleColor != 0) {
                vh.emailText.setTextColor(subtitleColor);
            }
        }
        if (vh.countText != null) {
            if (linkColor != 0) {
                vh.countText.setTextColor(linkColor);
            }
        }
    }

    private void setIconColors(DecoratedFeed decoratedFeed, FeedViewHolder vh) {
        if (decoratedFeed == null || vh == null) {
            return;
        }

        int textColor = 0;
        int iconColor = 0;
        if (decoratedFeed.isMine()) {
            textColor = mineTextColor;
            iconColor = indicatorColor;
        } else {
            textColor = otherTextColor;
            iconColor = incomingFileColor;
        }
        if (vh.messageText != null) {
            if (textColor != 0) {
                vh.messageText.setTextColor(textColor);
            }
        }

        if (vh.brandingIcon != null) {
            if (iconColor != 0) {
                vh.brandingIcon.setDefaultColor(iconColor);
            }
        }
        if (vh.itemContainer != null) {
            if (iconColor != 0) {
                int count = vh.itemContainer.getChildCount();
                for (int i = 0; i < count; i++) {
                    // Every child of itemContainer must be a ViewGroup, or this cast throws.
                    ViewGroup child = (ViewGroup) vh.itemContainer.getChildAt(i);
                    View iv = child.findViewById(R.id.iv_file_icon);
                    View tv = child.findViewById(R.id.tv_attachment_name);

                    if (iv != null && iv instanceof BrandingStateImageView) {
                        ((BrandingStateImageView) iv).setDefaultColor(iconColor);
                        ((BrandingStateImageView) iv).setColorFilter(new LightingColorFilter(Color.BLACK, iconColor));
                    }
                    if (iv != null && tv instanceof TextView) {
                    }
                }
            }
        }
    }

    private void setPlainColors(DecoratedFeed decoratedFeed, FeedViewHolder vh) {

    }

    private void setEmptyColors(DecoratedFeed decoratedFeed, FeedViewHolder vh) {

    }

    private void setActionColors(DecoratedFeed decoratedFeed, FeedViewHolder vh) {
        if (decoratedFeed == null || vh == null) {
            return;
        }

        int textColor = 0;
        int iconColor = 0;
        if (decoratedFeed.isMine()) {
            textColor = fileColor;
            iconColor = indicatorColor;
        } else {
            textColor = iconSize;
            iconColor = incomingFileColor;
        }

        // The reply count and uploader text take the icon color. The reply text and role text take
        // the text color.
        if (vh.replyCount != null) {
            if (iconColor != 0) {
                vh.replyCount.setTextColor(iconColor);
            }
        }

        if (vh.replyText != null) {
            if (textColor != 0) {
                vh.replyText.setTextColor(textColor);
            }
        }

        if (vh.uploadedByText != null) {
            if (iconColor != 0) {
                vh.uploadedByText.setTextColor(iconColor);
            }
        }

        if (vh.roleText != null) {
            if (textColor != 0) {
                vh.roleText.setTextColor(textColor);
            }
        }

        if (vh.attachmentView != null) {
            setAudioLengthColor(decoratedFeed, vh.attachmentView);
        }

        // meetText is passed as a FeedItemHolder here, while setCommentColor treats it as a text
        // view.
        setAudioLengthColor(decoratedFeed, vh.meetText);
    }

    private void setReplyColors(DecoratedFeed decoratedFeed, FeedViewHolder vh) {
        // Only decoratedFeed is null-checked. A null vh throws once a filter is chosen.
        if (decoratedFeed == null) {
            return;
        }

        ColorFilter filter = null;
        int color = 0;
        if (decoratedFeed.isMine()) {
            filter = mineColorFilter;
            color = mineReplyColor;
        } else {
            filter = dimFilter;
            color = captionHeight;
        }

        // The reply text color is applied only when a filter exists. A null filter leaves fileText
        // untouched even if the color is set.
        if (filter != null) {
            if (vh.avatarBadge != null) {
                vh.avatarBadge.setColorFilter(filter);
            }

            if (vh.playIcon != null) {
                vh.playIcon.setColorFilter(filter);
            }

            if (vh.thumbOne != null) {
                vh.thumbOne.setColorFilter(filter);
            }

            if (vh.thumbTwo != null) {
                vh.thumbTwo.setColorFilter(filter);
            }

            if (vh.thumbThree != null) {
                vh.thumbThree.setColorFilter(filter);
            }

            if (vh.fileText != null) {
                if (color != 0) {
                    vh.fileText.setTextColor(color);
                }
            }
        }
    }

    private void bindMissedCall(FeedViewHolder vh, DecoratedFeed decoratedFeed) {
        if (vh.transactionLabel != null) {
            String transaction = BinderAppDelegate.getFormattedString(R.string.Miss_Call_AT_TIME, DateTimeUtils.formatDateTime(decoratedFeed.getFeed().getCreatedTime()));
            vh.transactionLabel.setText(transaction);
        }
        // The divider gets this adapter as its click listener only when checkFeedFlag accepts the
        // feed.
        if (vh.bottomDivider != null && checkFeedFlag(decoratedFeed)) {
            vh.bottomDivider.setOnClickListener(this);
        }
    }

    private void bindNoteUpdate(FeedViewHolder vh, DecoratedFeed decoratedFeed) {
        int type = 0;
        int fgs = 0;
        String fileName = FeedHelper.getFeedFileName(decoratedFeed.getFeed());
        String content = "[TAGICON]";
        // Newlines are stripped so the name stays on one line. The marker is prefixed so the
        // formatted text contains "[TAGICON]" for the icon span. A null name from FeedHelper would
        // throw here.
        fileName = content + " " + fileName.replaceAll("\n", "");
        String text = BinderAppDelegate.getFormattedString(R.string.Updated_a_note_, fileName);

        if (decoratedFeed.isMine()) {
            type = indicatorColor;
            fgs = fileColor;
        } else {
            type = incomingFileColor;
            fgs = iconSize;
        }

        SpannableStringBuilder b = new SpannableStringBuilder(text);
        // indexOf finds the marker inside the formatted text. The resource string has to insert
        // fileName for this range to be valid.
        b.setSpan(buildTypeSpan(decoratedFeed, ActionType.FILE), text.indexOf(content), text.indexOf(content) + content.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        if (type == 0) {
            type = BinderAppDelegate.getColor(R.color.mxCommon4);
        }
        ForegroundColorSpan d = new ForegroundColorSpan(type);
        // The color span covers everything before the file name, which assumes the formatted
        // string ends with fileName. For example, with fileName "[TAGICON] a.txt" (15 chars) and a
        // 33-char text, the span covers chars 0 to 18.
        b.setSpan(d, 0, text.length() - fileName.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        vh.senderText.setText(b);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        vh.senderText.setLayoutParams(layoutParams);
        // The name part takes fgs. When no color is configured it falls back to mxCommon3, while
        // the prefix falls back to mxCommon4.
        vh.senderText.setTextColor(fgs != 0 ? fgs : context.getResources().getColor(R.color.mxCommon3));
    }

    private void bindSignatureUpdate(FeedViewHolder vh, DecoratedFeed decoratedFeed) {
        int type = 0;
        int fgs = 0;

        Feed feed = decoratedFeed.getFeed();
        boolean bshowdate = false;
        String text = "";
        SignatureFile sigFile = feed.getSignatureFile();
        String fileName = PageFileUtils.getSignatureFileName(feed);

        if (decoratedFeed.isMine()) {
            type = indicatorColor;
            fgs = fileColor;
        } else {
            type = incomingFileColor;
            fgs = iconSize;
        }

        String content = "[TAGICON]";
        fileName = content + " " + fileName.replaceAll("\n", "");

        // Only action 1200 produces text. Any other action, an unlisted status, or status 0 with
        // an unsigned request leaves text empty.
        switch (feed.getAction()) {
            case 1200:
                // For action 1200 the feed must have a signature file. Status 0 also requires a
                // signee.
                switch (sigFile.getStatus()) {
                    case 0: {
                        SignRequest signRequest = feed.getSignee();
                        if (signRequest.isSigned()) {
                            text = BinderAppDelegate.getFormattedString(R.string.Signed_, fileName);
                        }
                        break;
                    }

                    case 20:
                        text = BinderAppDelegate.getFormattedString(R.string.Msg_Create_File_to_Sign, fileName);
                        // bshowdate marks the states whose badges are bound from the feed. The
                        // rest get badges cleared.
                        bshowdate = true;
                        break;

                    case 30:
                        if (feed.isSignAction()) {
                            text = BinderAppDelegate.getFormattedString(R.string.Signed_, fileName);
                            bshowdate = true;
                        } else {
                            text = BinderAppDelegate.getFormattedString(R.string.Signing_completed_, fileName);
                        }
                        break;

                    case 40:
                        text = BinderAppDelegate.getFormattedString(R.string.Declined_to_sign_, fileName);
                        break;
                }
                break;
        }

        SpannableStringBuilder b = new SpannableStringBuilder(text);
        // no description was built for this state, so there is nothing to highlight
        if (!TextUtils.isEmpty(text)) {
            b.setSpan(buildTypeSpan(decoratedFeed, ActionType.FILE), text.indexOf(content), text.indexOf(content) + content.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            if (type == 0) {
                type = BinderAppDelegate.getColor(R.color.mxCommon4);
            }
            ForegroundColorSpan d = new ForegroundColorSpan(type);
            b.setSpan(d, 0, text.length() - fileName.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        vh.senderText.setText(b);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        vh.senderText.setLayoutParams(layoutParams);
        vh.senderText.setTextColor(fgs != 0 ? fgs : context.getResources().getColor(R.color.mxCommon3));
        if (bshowdate) {
            updateBadges(vh, decoratedFeed);
        } else {
            updateBadges(vh, null);
        }
    }

    private void bindAvatar(FeedViewHolder vh, DecoratedFeed decoratedFeed) {
        if (vh.userAvatar != null) {
            // Own feeds never show an avatar.
            if (decoratedFeed.isMine()) {
                vh.userAvatar.setVisibility(View.GONE);
            } else {
                // The row's feed is stored as the avatar's plain tag, separate from the keyed
                // glide tag set below.
                vh.userAvatar.setTag(decoratedFeed);
                // Type 10 always uses the fixed email avatar, not the actor's picture.
                if (decoratedFeed.getType() == 10) {
                    vh.userAvatar.setAvatarPictureResource(R.drawable.chat_feed_email_avatar);
                } else {
                    Feed feed = decoratedFeed.getFeed();
                    Member user = feed.getActor();
                    if (user != null) {
                        String avatarUrl = user.getAvatarPath();
                        String displayName = NameUtils.getMemberName(user);
                        vh.userAvatar.setAvatar(avatarUrl, displayName);
                        if (TextUtils.isEmpty(avatarUrl)) {
                            // The key has the form board/feed/sequence, for example "b1/f7/3". It
                            // is set only when the member has no avatar URL, before the member
                            // avatar loader runs for this view.
                            String tag = String.format("%s/%s/%s", feed.getBoardId(), feed.getFeedId(), user.getSequence());
                            vh.userAvatar.setTag(R.id.glide_image_view_tag, tag);

                            ImageLoader.loadFeedMemberAvatar(decoratedFeed, user, vh.userAvatar);
                        }
                    } else {
                        // A feed without an actor still gets a blank avatar, so the recycled view
                        // does not keep the previous member.
                        vh.userAvatar.setAvatar("", NameUtils.getUserName((User) null));
                    }

                    if (user != null) {
                        // Presence needs both an online actor and the presence feature flag.
                        vh.userAvatar.showPresence(user.isOnline() && FeatureFlags.isPresenceEnabled());
                    }
                }

                // Whether the avatar shows depends on the next feed, not just this one.
                vh.userAvatar.setVisibility(shouldShowAvatar(getNextFeed(decoratedFeed)) ? View.VISIBLE : View.GONE);
            }
        }
    }

    private void bindFeedObject(FeedViewHolder vh, DecoratedFeed decoratedFeed) {
        decoratedFeed.getFeed();
    }

    private void bindPageDefault(FeedViewHolder vh, DecoratedFeed decoratedFeed) {
        bindPage(vh, decoratedFeed, false);
    }

    private void bindPage(FeedViewHolder vh, DecoratedFeed decoratedFeed, boolean showOriginalRes) {
        Feed feed = decoratedFeed.getFeed();

        Flow flow = feed.getFlow();

        Resources res = context.getResources();
        int imgSize = (int) res.getDimension(R.dimen.page_min_width);

        // With a reminder, the container is as wide as the name/time row plus 40dp, but never
        // narrower than page_min_width. For example, 100px + 80px (at density 2) = 180px, raised
        // to 200px if page_min_width is 200px.
        if (flow != null && flow.hasReminder()) {
            if (vh.mediaContainer != null) {
                int w = vh.nameAndTime.getRealWidth();
                w += ActivityUtils.dipToPixels(context, 40.0F);
                if (w <= imgSize) {
                    w = imgSize;
                }
                vh.mediaContainer.setMinimumWidth(w);
            }
        } else {
            vh.mediaContainer.setMinimumWidth(imgSize);
        }

        if (vh.nameText != null) {
            vh.nameText.setVisibility(View.GONE);
        }

        Page page = feed.getPage();

        if (vh.iconView != null) {
            vh.iconView.setVisibility(View.GONE);
        }
        BinderFile binderFile;
        // Type 22 takes its file from the page file. Other types use the feed's file.
        if (decoratedFeed.getType() == 22) {
            binderFile = feed.getPageFile();
        } else {
            binderFile = feed.getFile();
        }
        if (page == null) {
            // Without a page, the container is 1.2 times the minimum wide and the minimum high
            // (200px gives 240 x 200). It shows a file-type icon at its natural size.
            vh.mediaContainer.setMinimumWidth((int) (imgSize * 1.2));
            vh.mediaContainer.setMinimumHeight(imgSize * 1);
            vh.imageView.setVisibility(View.VISIBLE);
            vh.imageView.setTag(R.id.glide_image_view_tag, "");
            if (vh.imageView != null) {
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) vh.imageView.getLayoutParams();
                params.width = RelativeLayout.LayoutParams.WRAP_CONTENT;
                params.height = RelativeLayout.LayoutParams.WRAP_CONTENT;
                vh.imageView.setLayoutParams(params);
            }

            Resource resource = feed.getResource();
            // The resource's file stands in only when the feed has no file of its own.
            if (binderFile == null && resource != null) {
                binderFile = resource.getFile();
            }
            if (binderFile != null) {
                vh.imageView.setImageResource(FileUtils.getFileIconResource(binderFile, true));
            } else {
                vh.imageView.setImageResource(R.drawable.file_type_default_large);
            }
        } else {
            int numberOfPages = 0;
            vh.mediaContainer.setMinimumWidth(imgSize);
            vh.mediaContainer.setMinimumHeight(imgSize);

            vh.imageView.setVisibility(View.VISIBLE);
            if (binderFile != null) {
                numberOfPages = binderFile.getPageCount();
            }
            // The page-count label appears only for files with more than one page.
            if (vh.nameText != null && numberOfPages > 1) {
                vh.nameText.setVisibility(View.VISIBLE);
                String text = BinderAppDelegate.getFormattedString(R.string._Pages, numberOfPages);
                vh.nameText.setText(text);
            }

            float r = ImageUtils.getScaleRatio((int) page.getWidth(), (int) page.getHeight());

            int w = (int) (page.getWidth() * r);
            int h = (int) (page.getHeight() * r);

            int imgMaxSize = res.getDimensionPixelSize(R.dimen.chat_page_max_width_h);

            // A zero dimension after scaling falls back to a square of chat_page_max_width_h.
            if (w == 0 || h == 0) {
                w = imgMaxSize;
                h = imgMaxSize;
            } else if (w > imgMaxSize || h > imgMaxSize) {
                // The longer side is clamped to the maximum and the other side is rescaled from
                // the page's own aspect ratio. For example, page 1600x1200 with a max of 400 gives
                // 400x300. Integer casts truncate.
                if (w > h) {
                    w = imgMaxSize;
                    h = (int) ((float) page.getHeight() / (float) page.getWidth() * w);
                } else {
                    h = imgMaxSize;
                    w = (int) ((float) page.getWidth() / (float) page.getHeight() * h);
                }
            }
            if (vh.imageView != null) {
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) vh.imageView.getLayoutParams();
                params.width = w;
                params.height = h;
                vh.imageView.setLayoutParams(params);
            }

            // The placeholder matches the final size, so the row does not change height when the
            // image arrives.
            Drawable placeHolder = PageUtils.createSizedDrawable(w, h);

            if (showOriginalRes && page.hasOriginal()) {
                // originals over 2 MB are only loaded on demand
                if (KeyboardUtils.isLargeDownloadAllowed() || page.isOriginalDownloaded() || page.getOriginal() == null || page.getOriginal().getSize() <= (2 * 1024 * 1024)) {
                    if (vh.iconView != null) {
                        vh.iconView.setVisibility(View.GONE);
                    }
                    PageUtils.loadPageThumbnailInto(page, vh.imageView, placeHolder);
                } else {
                    if (vh.iconView != null) {
                        vh.iconView.setVisibility(View.VISIBLE);
                        // The icon carries the page and its target image view, so a later load can
                        // reach both without this bind.
                        vh.iconView.setTag(R.id.tag_key_1, page);
                        vh.iconView.setTag(R.id.tag_key_2, vh.imageView);
                    }
                }
            } else {
                // Without original resolution, the thumbnail is requested at the computed display
                // size.
                ImageLoader.loadPageThumbnail(page, vh.imageView, w, h);
            }
        }
    }

    /**
     * The page falls back to the file's first page. The uploader is the page's creator, or else
     * the file resource's creator, and may stay null.
     */
    private void bindUploadedBy(FeedViewHolder vh, DecoratedFeed decoratedFeed, boolean showOriginalRes) {
        Feed feed = decoratedFeed.getFeed();
        Page page = feed.getPage();
        BinderFile file = feed.getFile();
        if (page == null && file != null) {
            page = file.getFirstPage();
        }

        Contact by = null;
        if (page != null) {
            by = page.getCreator();
        }
        if (by == null && file != null) {
            Resource resource = file.getResource();
            if (resource != null) {
                by = resource.getCreator();
            }
        }
        if (vh.uploadedByText != null) {
            // The uploader line is always made visible, even when no creator was found.
            vh.uploadedByText.setVisibility(View.VISIBLE);
            String name = NameUtils.getContactName(by);
            vh.uploadedByText.setText(BinderAppDelegate.getFormattedString(R.string.Uploaded_by_, name));
        }
        bindFilePage(vh, file, page, showOriginalRes);
    }

}

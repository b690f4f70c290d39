package com.belrazo.binder.ui.chat;

import android.content.Context;
import android.graphics.ColorFilter;
import android.graphics.drawable.BitmapDrawable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.text.style.StrikethroughSpan;
import android.text.util.Linkify;
import android.view.View;
import android.widget.RelativeLayout;

import com.belrazo.binder.R;
import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.Feed;
import com.belrazo.binder.model.entity.Flow;
import com.belrazo.binder.model.entity.Message2;
import com.belrazo.binder.model.entity.Page;
import com.belrazo.binder.model.entity.PositionComment;
import com.belrazo.binder.ui.app.BinderAppDelegate;
import com.belrazo.binder.ui.branding.BrandingManager;
import com.belrazo.binder.ui.page.util.PageFileUtils;
import com.belrazo.binder.ui.util.ActivityUtils;
import com.belrazo.binder.ui.util.CommentUtils;
import com.belrazo.binder.ui.util.DateTimeUtils;
import com.belrazo.binder.ui.util.EditedLabel;
import com.belrazo.binder.ui.util.FeedHelper;
import com.belrazo.binder.ui.util.ImageLoader;
import com.belrazo.binder.ui.util.ImageUtils;
import com.belrazo.binder.ui.vo.AudioState;
import com.belrazo.binder.ui.vo.DecoratedFeed;
import com.belrazo.binder.ui.base.BaseListAdapter;
import com.belrazo.binder.ui.base.LinkSpan;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.List;
import org.jsoup.helper.StringUtil;

/**
 * List adapter that binds DecoratedFeed entries into FeedViewHolder rows. Holders are reused
 * between rows, so each bind method sets every view property it touches on both branches.
 * Otherwise a row could keep visibility, text or sizing from the feed it showed before.
 */
public class FeedAdapter2 extends BaseListAdapter<DecoratedFeed> implements View.OnClickListener, View.OnLongClickListener {

    private static final String TAG = FeedAdapter2.class.getSimpleName();
    private Context context;
    private int actionWidth;
    /**
     * Supplies the plain feed text for the default branches of bindFeedText and bindMessage. It
     * must be set before those run, because it is dereferenced without a null check.
     */
    private com.belrazo.binder.ui.chat.FeedDataProvider clickType;

    /**
     * May be null. In that case, taps on the signature link in bindFeedText do nothing.
     */
    private OnFeedActionListener listener;

    /**
     * Built once when the class loads, so the color lookup on BinderAppDelegate must already work
     * at that point.
     */
    private static final ForegroundColorSpan commonColorSpan = new ForegroundColorSpan(BinderAppDelegate.getColor2(R.color.mxCommon3));
    private ColorFilter colorFilter;
    private ColorFilter altColorFilter;
    private BitmapDrawable leftIconDrawable;
    private BitmapDrawable fallbackDrawable;
    private int bodyColor;
    private int attachmentColor;
    private int actorNameColor;

    public enum ChatScope {
        NONE, CHAT
    }

    /**
     * Fills a bookmark row. Only a first page of type 60 is rendered. A missing page or any other
     * type is only logged, and badges are still updated.
     */
    private void bindBookmark(FeedViewHolder holder, DecoratedFeed feed, Context context) {
        if (feed != null && holder != null) {
            Page page = feed.getFeed().getFirstPage();
            if (page == null) {
                Log.w(TAG, "setFeedBookMark, BinderPage is null, SHOULD NOT BE HERE!");
            } else if (page.getPageType() != 60) {
                Log.w(TAG, "setFeedBookMark, page type({}) is not expected, SHOULD NOT BE HERE!",
                        Integer.valueOf(page.getPageType()));
            } else {
                // With no cover, title or description the url is shown in full as a link
                boolean hasUrlOnly = true;
                BinderFile file = page.getFile();
                // The file name takes precedence over the page name when the page has a file.
                String title;
                if (file != null) {
                    title = file.getFileName();
                } else {
                    title = page.getName();
                }
                String description = page.getDescription();
                String url = page.getUrl();
                Log.d(TAG, "setFeedBookMark, hasCover={}, title={}, description={}, url={}", Boolean.valueOf(page.hasThumbnail()),
                        title, description, url);
                if (!page.hasThumbnail()) {
                    holder.mediaContainer.setVisibility(View.GONE);
                } else {
                    holder.mediaContainer.setVisibility(View.VISIBLE);
                    holder.imageView.setVisibility(View.VISIBLE);
                    // The same ratio is applied to both sides, so the thumbnail keeps its aspect
                    // ratio. For example, 800x600 with a ratio of 0.5 gives 400x300, and the image
                    // loader is asked for that size too.
                    float ratio = ImageUtils.getScaleRatio((int) page.getWidth(), (int) page.getHeight());
                    int resizeWidth = (int) (page.getWidth() * ratio);
                    int resizeHeight = (int) (page.getHeight() * ratio);
                    if (holder.imageView != null) {
                        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) holder.imageView.getLayoutParams();
                        params.width = resizeWidth;
                        params.height = resizeHeight;
                        holder.imageView.setLayoutParams(params);
                    }
                    ImageLoader.loadPageThumbnail(page, holder.imageView, resizeWidth, resizeHeight);
                    hasUrlOnly = false;
                }
                if (TextUtils.isEmpty(title)) {
                    holder.senderText.setVisibility(View.GONE);
                } else {
                    holder.senderText.setVisibility(View.VISIBLE);
                    holder.senderText.setText(title);
                    hasUrlOnly = false;
                }
                if (TextUtils.isEmpty(description)) {
                    holder.descriptionText.setVisibility(View.GONE);
                } else {
                    holder.descriptionText.setVisibility(View.VISIBLE);
                    holder.descriptionText.setText(description);
                    hasUrlOnly = false;
                }
                if (TextUtils.isEmpty(url)) {
                    Log.w(TAG, "setFeedBookMark, url is empty, SHOULD NOT BE HERE!");
                    holder.urlText.setVisibility(View.GONE);
                } else {
                    holder.urlText.setVisibility(View.VISIBLE);
                    // A url shown alone wraps and is auto-linked. Next to other content, it is one
                    // ellipsized line with auto-linking off. Both branches set all three
                    // properties so a reused view does not mix the two styles.
                    if (hasUrlOnly) {
                        holder.urlText.setSingleLine(false);
                        holder.urlText.setEllipsize(null);
                        holder.urlText.setAutoLinkMask(Linkify.ALL);
                    } else {
                        holder.urlText.setSingleLine();
                        holder.urlText.setEllipsize(TextUtils.TruncateAt.END);
                        holder.urlText.setAutoLinkMask(0);
                    }
                    holder.urlText.setText(url);
                }
            }
            updateBadges(holder, feed);
        }
    }

    /**
     * Shows the actor name and time. View type 10 takes the sender from getNullString and falls
     * back to the sender email when that is empty.
     */
    private void bindActor(FeedViewHolder holder, DecoratedFeed feed) {
        Feed feedObject = feed.getFeed();
        long date = feedObject.getTimestamp();
        String actor = null;
        if(feed.getViewType() == 10) {
            actor = feed.getFeed().getNullString();
            if(TextUtils.isEmpty(actor)) {
                actor = feed.getFeed().getSenderEmail();
            }
        } else {
            actor = FeedHelper.getActorDisplayName(feedObject);
        }

        if(holder.nameAndTime != null) {
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) holder.nameAndTime.getLayoutParams();
            // Reset to wrap content before text is set, because bindFlow and bindBinderComment2
            // size other views from this view's real width.
            layoutParams.width = RelativeLayout.LayoutParams.WRAP_CONTENT;
            holder.nameAndTime.setLayoutParams(layoutParams);

            // A color of 0 means no override, and the view keeps its current color.
            if(attachmentColor != 0) {
                holder.nameAndTime.setTimeTextColor(attachmentColor);
            }

            // Hidden feeds, and positions where the actor name is suppressed, show only the time,
            // without the " - " separator.
            if(feed.isHidden() || !shouldShowActorName(getPosition(feed))) {
                holder.nameAndTime.setVisibility(View.VISIBLE);
                holder.nameAndTime.setNameAndTime("", DateTimeUtils.formatDateTime(date));
            } else {
                if(actorNameColor != 0) {
                    holder.nameAndTime.setNameTextColor(actorNameColor);
                }
                holder.nameAndTime.setVisibility(View.VISIBLE);
                holder.nameAndTime.setNameAndTime(actor, " - " + DateTimeUtils.formatDateTime(date));
            }
        }
    }

    /**
     * Progress stays visible until the feed can be viewed. The status icon and upload bar both
     * follow the pending-retry state.
     */
    private void bindProgress(FeedViewHolder holder, DecoratedFeed feed, Context context) {
        Feed feedObject = feed.getFeed();
        boolean resourceReady = feed.canView();
        if(holder.progressBar != null) {
            holder.progressBar.setVisibility(resourceReady ? View.GONE : View.VISIBLE);
        }

        if(holder.statusIcon != null) {
            holder.statusIcon.setVisibility(feed.isPendingRetry() ? View.VISIBLE : View.GONE);
        }

        if(holder.uploadBar != null) {
            holder.uploadBar.setVisibility(feed.isPendingRetry() ? View.VISIBLE : View.GONE);
            holder.uploadBar.setProgress((int)feedObject.getProgressPercent());
        }
        bindPage(holder, feed, true);

        bindFileName(holder, feed, context);

        updateBadges(holder, feed);

        bindPageIcon(holder, feedObject);
    }

    /**
     * Binds an audio row. The play or stop image changes only when the feed data is an AudioState;
     * otherwise the image is left as it was.
     */
    private void bindAudio(FeedViewHolder holder, DecoratedFeed feed, Context context) {
        bindPageDefault(holder, feed);

        bindFileName(holder, feed, context);

        if (holder.iconView != null) {
            holder.iconView.setVisibility(feed.isPendingRetry()? View.GONE : View.VISIBLE);
            // The feed is stored as the tag so the adapter's click handler can recover which audio
            // row was tapped.
            holder.iconView.setTag(feed);
        }

        Object data = feed.getData();
        if (data instanceof AudioState) {
            AudioState state = (AudioState)data;
            if(holder.iconView != null) {
                if (state == AudioState.PLAYING) {
                    holder.iconView.setImageResource(R.drawable.stop_button);
                } else {
                    holder.iconView.setImageResource(R.drawable.play_button);
                }
            }
        }

        if(holder.progressBar != null) {
            // Progress shows, and the play button stays disabled, until the first page is a server
            // page. A missing page counts as not ready.
            boolean showProgress = true;
            Page Page = feed.getFeed().getFirstPage();
            if(Page != null && Page.isServerPage()) {
                showProgress = false;
            }
            holder.progressBar.setVisibility(showProgress ? View.VISIBLE : View.GONE);
            if(holder.iconView != null) {
                holder.iconView.setEnabled(!showProgress);
            }
        }

        if(holder.statusIcon != null) {
            holder.statusIcon.setVisibility(feed.isPendingRetry() ? View.VISIBLE : View.GONE);
        }

        if(holder.uploadBar != null) {
            holder.uploadBar.setVisibility(feed.isPendingRetry() ? View.VISIBLE : View.GONE);
            holder.uploadBar.setProgress((int)feed.getFeed().getProgressPercent());
        }

        updateBadges(holder, feed);
    }

    private void bindFile(FeedViewHolder holder, DecoratedFeed feed, Context context) {
        bindUploadedBy(holder, feed, true);
        if(holder.senderText != null) {
            holder.senderText.setTag(feed);
            String fileName = FeedHelper.getFeedFileName(feed.getFeed());
            // Empty or null names write "" so a reused row does not keep the previous file name.
            if (!TextUtils.isEmpty(fileName)) {
                holder.senderText.setText(fileName);
            } else {
                holder.senderText.setText("");
            }
        }
    }

    private void bindFileName(FeedViewHolder holder, DecoratedFeed feed, Context context) {
        if (holder.senderText != null && feed != null) {
            holder.senderText.setText(FeedHelper.getFeedFileName(feed.getFeed()));
        }
    }

    /**
     * The check icon shows only for feeds that pass isVisibleFeed and whose first page has type
     * 20. Every other case hides it.
     */
    private void bindPageIcon(FeedViewHolder holder, Feed feed) {
        if(holder.checkIcon == null) {
            return;
        }
        if(feed == null) {
            return;
        }

        boolean isVisibleFeed = isVisibleFeed(feed);
        if(isVisibleFeed) {
            Page cpage = feed.getFirstPage();
            if(cpage == null) {
                holder.checkIcon.setVisibility(View.GONE);
            } else if(cpage.getPageType() == 20) {
                holder.checkIcon.setVisibility(View.VISIBLE);
            } else {
                holder.checkIcon.setVisibility(View.GONE);
            }
        } else {
            holder.checkIcon.setVisibility(View.GONE);
        }
    }

    // Feed types listed here never show the page icon; chat feeds hide it only for subtypes 5 and 6
    private boolean isVisibleFeed(Feed feedObject) {
        boolean isVisible = false;
        if(feedObject == null) {
            return false;
        }
        int type = feedObject.getType();
        switch (type) {
            case 100:
            case 101:
            case 102:
            case 250:
            case 270:
            case 271:
            case 272:
            case 500:
            case 501:
            case 502:
            case 503:
            case 504:
            case 505:
            case 506:
            case 700:
            case 701:
            case 702:
            case 703:
                isVisible = false;
                break;

            case 200:
                int subType = FeedHelper.getFeedSubtype(feedObject);
                if(5 == subType || 6 == subType) {
                    isVisible = false;
                } else {
                    isVisible = true;
                }
                break;
            default:
                isVisible = true;
                break;
        }

        return isVisible;
    }

    /**
     * Builds one line of event text. The "[ICONTAG]" placeholder is inserted into the formatted
     * string and then covered by the type span from buildTypeSpan. The placeholder must survive
     * formatting, because indexOf returning -1 would make setSpan throw.
     */
    private void bindFeedText(final FeedViewHolder holder, final DecoratedFeed feed, final Context context) {
        final Feed origFeed = feed.getFeed();
        String dateText = " - " + DateTimeUtils.formatDateTime(feed.getFeed().getTimestamp());
        String actorName = null;
        String feedTitle = null;
        String feedTags = "[ICONTAG]";
        String feedContent = null;
        FeedType feedType = null;
        SpannableString spannableText = null;

        switch (origFeed.getType()) {
            case 603:
            case 628:
            case 742: {
                String key = null;
                actorName = FeedHelper.getFeedTitle(origFeed);
                if (origFeed.getType() == 603) {
                    feedType = FeedType.TODO;
                    feedTitle = feedTags + " " + origFeed.getActivityTodo().getName();
                    key = BinderAppDelegate.getFormattedString(R.string.deleted, new Object[]{actorName, feedTitle});
                } else {
                    feedType = FeedType.TODO;
                    feedTitle = feedTags + " " + origFeed.getActivityFlow().getName();
                    key = BinderAppDelegate.getFormattedString(R.string.deleted, new Object[]{actorName, feedTitle});
                }
                feedContent = key + dateText;
                spannableText = new SpannableString(feedContent);
                spannableText.setSpan(buildTypeSpan(feed, feedType), feedContent.indexOf(feedTags), feedContent.indexOf(feedTags) + feedTags.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                if (holder.messageText != null) {
                    holder.messageText.setText(spannableText);
                }
                return;
            }

            case 1200: {
                String fileName = PageFileUtils.getSignatureFileName(origFeed);
                feedType = FeedType.FILE;
                feedTitle = feedTags + " " + fileName;
                feedContent = BinderAppDelegate.getFormattedString(R.string.Signing_completed_, new Object[]{feedTitle});
                feedContent = feedContent + dateText;
                spannableText = new SpannableString(feedContent);

                spannableText.setSpan(buildTypeSpan(feed, feedType), feedContent.indexOf(feedTags), feedContent.indexOf(feedTags) + feedTags.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                // Only the file name is clickable and reports a SIGN action. The span is placed at
                // the first occurrence of the file name in the final text.
                LinkSpan innerClickSpan = new LinkSpan(BrandingManager.getInstance().getBrandingColor2(), new LinkSpan.LinkSpanListener() {
                    @Override
                    public void onClick(View widget, LinkSpan linkSpan) {
                        if(listener != null) {
                            listener.onAction2(ActionType.SIGN, feed, holder.messageText, null);
                        }
                    }
                });
                spannableText.setSpan(innerClickSpan,  feedContent.indexOf(fileName), feedContent.indexOf(fileName) + fileName.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                if (holder.messageText != null) {
                    holder.messageText.setText(spannableText);
                    // LinkMovementMethod is what lets the TextView deliver taps to the LinkSpan.
                    holder.messageText.setMovementMethod(LinkMovementMethod.getInstance());
                }
                break;
            }

            case 1221: {
                String key = null;
                actorName = FeedHelper.getFeedTitle(origFeed);
                String name = origFeed.getDeletedItemName();
                // A null name becomes "", so the title reads "[ICONTAG] " rather than containing
                // "null".
                if (name == null) {
                    name = "";
                }
                feedTitle = feedTags + " " + name;
                key = BinderAppDelegate.getFormattedString(R.string.deleted, new Object[]{actorName, feedTitle});
                feedType = FeedType.FILE;
                feedContent = key + dateText;
                spannableText = new SpannableString(feedContent);
                spannableText.setSpan(buildTypeSpan(feed, feedType), feedContent.indexOf(feedTags), feedContent.indexOf(feedTags) + feedTags.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                if (holder.messageText != null) {
                    holder.messageText.setText(spannableText);
                    holder.messageText.setMovementMethod(LinkMovementMethod.getInstance());
                }
                break;
            }

            case 250: {
                String resourceName = null;
                String key = null;
                actorName = FeedHelper.getFeedTitle(origFeed);
                feedType = FeedType.FILE;
                List<BinderFile> files = origFeed.getFiles();
                List<String> fileNames = new ArrayList<>();
                for (BinderFile binderFile : files) {
                    fileNames.add(binderFile.getFileName());
                }
                // File names are joined with " , ". For example, a.pdf and b.png give "a.pdf ,
                // b.png". An empty list leaves just the placeholder and a space.
                resourceName = StringUtil.join(fileNames, " , ");
                feedTitle = feedTags + " " + resourceName;
                key = BinderAppDelegate.getFormattedString(R.string.deleted, new Object[]{actorName, feedTitle});
                feedContent = key + dateText;
                spannableText = new SpannableString(feedContent);
                spannableText.setSpan(buildTypeSpan(feed, feedType), feedContent.indexOf(feedTags), feedContent.indexOf(feedTags) + feedTags.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                if (holder.messageText != null) {
                    holder.messageText.setText(spannableText);
                }
                break;
            }

            case 1201: {
                String key = null;
                actorName = FeedHelper.getFeedTitle(origFeed);
                feedType = FeedType.FILE;
                String fileName = PageFileUtils.getSignatureFileName(origFeed);
                feedTitle = feedTags + " " + fileName;
                key = BinderAppDelegate.getFormattedString(R.string.deleted, new Object[]{actorName, feedTitle});
                feedContent = key + dateText;
                spannableText = new SpannableString(feedContent);
                spannableText.setSpan(buildTypeSpan(feed, feedType), feedContent.indexOf(feedTags), feedContent.indexOf(feedTags) + feedTags.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                if (holder.messageText != null) {
                    holder.messageText.setText(spannableText);
                }
                break;
            }

            case 805: {
                String key = null;
                actorName = FeedHelper.getFeedTitle(origFeed);
                feedType = FeedType.MEET;
                feedTitle = feedTags + " " + origFeed.getMeetTopic();
                key = BinderAppDelegate.getFormattedString(R.string.canceled_x, new Object[]{actorName, feedTitle});
                feedContent = key + dateText;
                spannableText = new SpannableString(feedContent);
                spannableText.setSpan(buildTypeSpan(feed, feedType), feedContent.indexOf(feedTags), feedContent.indexOf(feedTags) + feedTags.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                if (holder.messageText != null) {
                    holder.messageText.setText(spannableText);
                }
                break;
            }

            default: {
                feedContent = clickType.getFeedText(origFeed);
                feedContent = feedContent + dateText;
                switch (origFeed.getStatus()) {
                    case 10:
                    case 20:
                    case 30:
                        if (holder.messageText != null) {
                            holder.messageText.setText(feedContent);
                        }
                        break;

                    default:
                        holder.messageText.setText(feedContent);
                        break;
                }
                break;
            }
        }
    }

    /**
     * Types 610 and 623 render as a due-today line. Everything else gets the provider's text.
     */
    private void bindMessage(FeedViewHolder holder, DecoratedFeed feed, Context context) {
        Feed origFeed = feed.getFeed();

        switch (origFeed.getType()) {
            case 610:
            case 623:
                bindTodoDue(holder, feed);
                break;
            default: {
                String content = clickType.getFeedText(origFeed);
                if (holder.messageText != null) {
                    // Lifts the two-line limit that bindTodoDue sets, which a reused holder would
                    // otherwise keep.
                    holder.messageText.setMaxLines(Integer.MAX_VALUE);
                    holder.messageText.setText(content);
                }
                break;
            }
        }
    }

    private void bindTodoDue(FeedViewHolder holder, DecoratedFeed feed) {
        Feed origFeed = feed.getFeed();
        String feedTags = "[ICONTAG]";
        FeedType feedType = null;
        String feedTitle = "";
        boolean completed = false;
        int titleLength = 0;
        switch (origFeed.getType()) {
            case 610: {
                feedType = FeedType.TODO;
                String todoName = origFeed.getActivityTodo().getName();
                feedTitle = " " + feedTags + " " + todoName;
                long todoDueDate = origFeed.getTodoDueDate();
                completed = origFeed.getActivityTodo().isCompleted();
                // Only the name's length is kept, so the strikethrough covers the name and not the
                // placeholder.
                titleLength = todoName.length();
                break;
            }
            default: {
                Flow flow = origFeed.getFlow();
                if (flow != null) {
                    long workflowDueDate = origFeed.getFlowDueDate();
                    feedType = FeedType.TODO;
                    feedTitle = flow.getName();
                    completed = flow.isCompleted();
                    titleLength = feedTitle.length();
                    if (feedType != null) {
                        feedTitle = " " + feedTags + " " + feedTitle;
                    } else {
                        feedTitle = " " + feedTitle;
                    }
                }
                break;
            }
        }
        String content = BinderAppDelegate.getBrandedString(R.string.feed_todo_due_today) + feedTitle;
        SpannableString spannableText = new SpannableString(content);

        if (feedType != null) {
            spannableText.setSpan(buildTypeSpan(feed, feedType), content.indexOf(feedTags), content.indexOf(feedTags) + feedTags.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        ForegroundColorSpan foregroundSpan = new ForegroundColorSpan(BinderAppDelegate.getColor2(R.color.mxCommon4));
        // Colors only the prefix, from 0 to the length without the title. For example, a
        // 10-character prefix followed by " [ICONTAG] Report" colors characters 0 to 9.
        spannableText.setSpan(foregroundSpan, 0, content.length() - feedTitle.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        if (completed) {
            StrikethroughSpan strikeSpan = new StrikethroughSpan();
            // Strikes the last titleLength characters. With the name "Report", that is the final 6
            // characters.
            spannableText.setSpan(strikeSpan, content.length() - titleLength, content.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        if (holder.messageText != null) {
            holder.messageText.setMaxLines(2);
            holder.messageText.setText(spannableText);
        }
    }

    /**
     * Binds a comment pinned to a page position. Without one, the row is logged and left
     * unchanged.
     */
    private void bindPositionComment(FeedViewHolder holder, DecoratedFeed feed) {
        PositionComment PositionComment = feed.getFeed().getPagePositionComment();
        if (PositionComment == null) {
            Log.w(TAG, "setFeedPositionComment: no position comment!");
            return;
        }
        Page binderPage = PositionComment.getPage();
        // Progress stays visible until the feed comes from the server.
        if(holder.progressBar != null) {
            if(feed.getFeed().isServerFeed()) {
                holder.progressBar.setVisibility(View.GONE);
            } else {
                holder.progressBar.setVisibility(View.VISIBLE);
            }
        }
        holder.commentPreview.setVisibility(View.VISIBLE);
        holder.commentPreview.setTag(feed);

        bindPositionPage(holder, binderPage, PositionComment);

        String text = CommentUtils.getCommentText(PositionComment);
        if (holder.meetText != null) {
            holder.meetText.setVisibility(View.VISIBLE);
            // Modified comments get the edited label appended after the text.
            if (PositionComment.isModified()) {
                holder.meetText.setText(EditedLabel.appendEditedLabel(new SpannableStringBuilder(text)));
            } else {
                holder.meetText.setText(text);
            }
        }
        updateBadges(holder, feed);
    }

    /**
     * Page comment rows hide the action, item, meet, media and reply areas so that only title and
     * comment remain in a reused holder.
     */
    private void bindPageComment(FeedViewHolder holder, DecoratedFeed feed) {
        if (holder.secondaryProgress != null) {
            if (feed.getFeed().isServerFeed()) {
                holder.secondaryProgress.setVisibility(View.GONE);
            } else {
                holder.secondaryProgress.setVisibility(View.VISIBLE);
            }
        }

        if(holder.actionLayout != null) {
            holder.actionLayout.setVisibility(View.GONE);
        }

        if(holder.itemContainer != null) {
            holder.itemContainer.setVisibility(View.GONE);
        }

        if(holder.meetText != null) {
            holder.meetText.setVisibility(View.GONE);
        }

        if(holder.mediaContainer != null) {
            holder.mediaContainer.setVisibility(View.GONE);
        }

        if (holder.replyLayout != null) {
            holder.replyLayout.setVisibility(View.GONE);
        }

        if (holder.replyText != null) {
            holder.replyText.setEllipsize(TextUtils.TruncateAt.END);
        }

        Message2 PageComment = feed.getFeed().getPageComment();
        Feed origFeed = feed.getFeed();
        Page Page = origFeed.getFirstPage();
        // Uploaded-by is skipped only for a type 60 page without a thumbnail. The first page is
        // expected to be non-null here.
        if (Page.getPageType() != 60
                || Page.hasThumbnail()) {
            bindUploadedBy(holder, feed, true);
        }

        String title = FeedHelper.getFeedFileName(feed.getFeed());
        bindTitle(holder, title, true);
        bindComment(holder, feed, PageComment);

    }

    private void bindTitle(FeedViewHolder holder, String title, boolean isBrandingColor) {
        if (holder.replyText != null) {
            if (!TextUtils.isEmpty(title)) {
                // Newlines are removed so a multi-line file name stays on the one ellipsized line.
                holder.replyText.setText(title.replaceAll("\n", ""));
            } else {
                holder.replyText.setText("");
            }
        }
    }

    private void bindFlow(FeedViewHolder holder, DecoratedFeed feedData) {
        Feed feed = feedData.getFeed();
        Flow flow = feed.getFlow();
        if (flow != null && flow.isFlowTodo()) {
            if(holder.attachContainer != null) {
                int minWidth = holder.nameAndTime.getRealWidth() + ActivityUtils.dpToPx(context, 40);
                holder.attachContainer.setMinimumWidth(minWidth);
            }

        } else {
            holder.attachContainer.setMinimumWidth(0);
        }

        if(holder.attachmentView != null) {
            holder.attachmentView.setFeed(feedData);
        }
        updateBadges(holder, feedData);
    }

    private void bindBinderComment2(FeedViewHolder holder, DecoratedFeed feed) {
        if(holder.contentText == null) {
            return;
        }
        Feed origFeed = feed.getFeed();

        Flow flow = origFeed.getFlow();
        if (flow != null && flow.isFlowTodo()) {

            if(holder.nameAndTime != null) {
                int minWidth = holder.nameAndTime.getRealWidth() + ActivityUtils.dpToPx(context, 20);
                holder.contentText.setMinWidth(minWidth);
            }
        } else {
            holder.contentText.setMinWidth(0);
        }


        Message2 binderComment = origFeed.getComment();
        if(binderComment != null) {
            String text = null;
            // Rich text is preferred; plain text is used only when rich text is empty.
            if(!TextUtils.isEmpty(binderComment.getRichText())) {
                text = binderComment.getRichText();
            } else {
                text = binderComment.getText();
            }
            if(binderComment.isModified()) {
                // marker that flags the comment as edited
                text = text + "~!@#_EDIT_TAG_~!@#";
            }
            holder.contentText.setText(text);
        } else {
            // A feed without a comment clears the text so a reused row shows nothing stale.
            holder.contentText.setText("");
        }

        // The feed is stored as the tag so click handlers can recover it from the view.
        holder.contentText.setTag(feed);
        if(holder.progressBar != null) {
            holder.progressBar.setVisibility(origFeed.isServerFeed() ? View.GONE : View.VISIBLE);
        }

        updateBadges(holder, feed);
    }

    /**
     * Picks which type icon buildTypeSpan draws over the "[ICONTAG]" placeholder.
     */
    enum FeedType {
        QUOTE,
        FILE,
        MEET,
        TODO,
        TRANSACTION
    }

    public static interface OnFeedActionListener {
        public void onAction2(ActionType type, DecoratedFeed feed, View view, Object data);
    }

}

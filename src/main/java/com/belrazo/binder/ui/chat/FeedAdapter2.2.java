package com.belrazo.binder.ui.chat;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.View;

import com.belrazo.binder.R;
import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.Board;
import com.belrazo.binder.model.entity.Board2;
import com.belrazo.binder.model.entity.Contact;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.entity.Feed;
import com.belrazo.binder.model.entity.Flow;
import com.belrazo.binder.model.entity.Member;
import com.belrazo.binder.model.entity.Message2;
import com.belrazo.binder.model.entity.Page;
import com.belrazo.binder.model.entity.PositionComment;
import com.belrazo.binder.model.entity.ReferenceFileList;
import com.belrazo.binder.model.entity.Resource;
import com.belrazo.binder.model.entity.SignatureFile;
import com.belrazo.binder.model.entity.Transaction;
import com.belrazo.binder.model.entity.TodoItem2;
import com.belrazo.binder.ui.app.BinderAppDelegate;
import com.belrazo.binder.ui.base.BaseListAdapter;
import com.belrazo.binder.ui.branding.BrandingManager;
import com.belrazo.binder.ui.config.FeatureFlags;
import com.belrazo.binder.ui.util.BinderUtils;
import com.belrazo.binder.ui.util.CommentUtils;
import com.belrazo.binder.ui.util.DateTimeUtils;
import com.belrazo.binder.ui.util.EditedLabel;
import com.belrazo.binder.ui.util.FeedHelper;
import com.belrazo.binder.ui.util.ImageLoader;
import com.belrazo.binder.ui.util.NameUtils;
import com.belrazo.binder.ui.util.PageUtils;
import com.belrazo.binder.ui.vo.DecoratedFeed;
import com.belrazo.sdk.chat.controller.ChatConfig;
import com.belrazo.util.Log;
import java.util.List;

/**
 * List adapter that binds DecoratedFeed rows into FeedViewHolder views. Optional holder views are
 * null-checked throughout, so one binder can serve several row layouts.
 */
public class FeedAdapter2 extends BaseListAdapter<DecoratedFeed>
        implements View.OnClickListener, View.OnLongClickListener {

    private static final String TAG = FeedAdapter2.class.getSimpleName();

    private Context context;
    private ChatConfig chatConfig;
    private BitmapDrawable placeholderDrawable;
    private OnFeedActionListener listener;

    private int bgColor;
    private int fileColor;
    private int bodyColor;
    private int customBgColor;
    private int otherTextColor;
    private int bottomInset;
    private int leftInset;
    private int captionHeight;
    private int iconSize;
    private int mineReplyColor;
    private int indicatorColor;
    private int deletedTodoColor;
    private int incomingFileColor;
    private int deletedNameColor;

    private FeedDataProvider dataProvider;

    /**
     * Selects the span that buildTypeSpan produces for a placeholder tag in the row text.
     */
    enum FeedType {
        QUOTE,
        FILE,
        MEET,
        TODO,
        TRANSACTION
    }

    /**
     * Receives row actions with the feed, the view that was clicked, and an optional
     * action-specific extra.
     */
    public interface OnFeedActionListener {
        void onAction2(ActionType action, DecoratedFeed feed, View clickedView, Object extra);
    }

    /**
     * Binds a title only when the flow's base object is a Message2. Media messages are titled with
     * the bracketed branded audio label instead of their text.
     */
    private void bindFlowComment(FeedViewHolder holder, DecoratedFeed feed, Context context) {
        if (feed != null) {
            Feed originalFeed = feed.getFeed();
            Flow flow = originalFeed.getFlow();
            if (flow != null) {
                EntityBase entityBase = flow.getBaseObject();
                if (entityBase instanceof Message2) {
                    Message2 baseComment = (Message2) entityBase;
                    String title;
                    if (baseComment.hasMedia()) {
                        title = "[" + BinderAppDelegate.getBrandedString(R.string.audio) + "]";
                    } else {
                        title = baseComment.getText();
                    }
                    bindTitle(holder, title, false);
                }
            }
        }
    }

    private void bindBinderComment(FeedViewHolder holder, DecoratedFeed feed) {

        if (feed != null) {
            Feed originalFeed = feed.getFeed();
            Message2 binderComment = originalFeed.getComment();
            bindComment(holder, feed, binderComment);
        }
    }

    private void bindQuoteComment(FeedViewHolder holder, DecoratedFeed feed) {
        if (feed != null) {
            Feed originalFeed = feed.getFeed();
            Message2 binderComment = originalFeed.getFlowComment();
            bindComment(holder, feed, binderComment);
        }
    }

    /**
     * Media comments show the action layout and attachment view. Text comments get a quote
     * placeholder span, plus the edited label when the comment was modified. A null comment binds
     * nothing.
     */
    private void bindComment(FeedViewHolder holder, DecoratedFeed feed, Message2 binderComment) {
        if (binderComment != null) {
            if (binderComment.hasMedia()) {
                if (holder.actionLayout != null) {
                    holder.actionLayout.setVisibility(View.VISIBLE);
                }
                if (holder.attachmentView != null) {
                    holder.attachmentView.setShowing(true);
                    holder.attachmentView.setFeed(feed);
                }
            } else {
                String comment = CommentUtils.getCommentText(binderComment);
                String tag = "[QUOTE]";
                String tagComment = tag + comment;
                SpannableStringBuilder builder = new SpannableStringBuilder(tagComment);
                // The tag is a prefix, so indexOf returns 0 and the span covers exactly the
                // placeholder text: "[QUOTE]" gives the range 0..7. The comment text after it
                // keeps no span.
                builder.setSpan(buildTypeSpan(feed, FeedType.QUOTE), tagComment.indexOf(tag),
                        tagComment.indexOf(tag) + tag.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                if (holder.meetText != null) {
                    holder.meetText.setVisibility(View.VISIBLE);
                    if (binderComment.isModified()) {
                        holder.meetText.setText(EditedLabel.appendEditedLabel(builder));
                    } else {
                        holder.meetText.setText(builder);
                    }
                }
            }
        }
    }

    private void bindFileAttachment(FeedViewHolder holder, DecoratedFeed feed, Context context) {
        if (feed != null) {
            // Zero means no colour was picked. Both branches below assign one, but a colour field
            // that itself holds 0 makes the text fall back to the common or branding colour.
            int color = 0;
            int brandColor = 0;

            Feed originalFeed = feed.getFeed();
            ReferenceFileList binderReference = originalFeed.getFlowReference();
            if (binderReference != null) {
                boolean isDeleted = binderReference.isDeleted();
                // Hidden feeds use the reply/indicator colour pair, and other feeds use the
                // body/incoming pair. Within each pair, a deleted reference gets its own text
                // colour.
                if (feed.isHidden()) {
                    if (isDeleted) {
                        color = deletedTodoColor;
                    } else {
                        color = mineReplyColor;
                    }
                    brandColor = indicatorColor;
                } else {
                    if (isDeleted) {
                        color = deletedNameColor;
                    } else {
                        color = bodyColor;
                    }
                    brandColor = incomingFileColor;
                }
                List<EntityBase> entityBaseList = binderReference.getReferenceFiles();
                // Only the first referenced file is shown, even when the list holds several. A
                // null or empty list leaves the item container untouched.
                if (entityBaseList != null && !entityBaseList.isEmpty()) {
                    EntityBase refFile = entityBaseList.get(0);
                    if (refFile != null) {
                        String fileName = PageUtils.getEntityDisplayName(refFile);
                        // When the entity has no display name, a BinderFile is labelled by the
                        // type of its first page instead.
                        if (TextUtils.isEmpty(fileName) && refFile instanceof BinderFile) {
                            fileName = PageUtils.getPageTypeLabel(((BinderFile) refFile).getFirstPage());
                        }
                        holder.itemContainer.setVisibility(View.VISIBLE);
                        holder.todoText.setText(fileName);
                    }
                }

                if (isDeleted) {
                    // The role text appears only for deleted references and is hidden otherwise.
                    holder.roleText.setVisibility(View.VISIBLE);
                    holder.todoText.setTextColor(color != 0 ? color : BinderAppDelegate.getColor2(R.color.mxCommon5));
                } else {
                    holder.roleText.setVisibility(View.GONE);
                    holder.todoText.setTextColor(color != 0 ? color : BrandingManager.getInstance().getBrandingColor2());
                }
                // With no brand colour the icon is left as it was. A deleted reference shows the
                // icon deactivated in its default colour, and a live one shows it activated.
                if (holder.transactionBrandIcon != null && brandColor != 0) {
                    if (isDeleted) {
                        holder.transactionBrandIcon.setDefaultColor(brandColor);
                        holder.transactionBrandIcon.setActivated(false);
                    } else {
                        holder.transactionBrandIcon.setActivateDefaultColor(brandColor);
                        holder.transactionBrandIcon.setActivated(true);
                    }
                }
            } else {
                Log.w(TAG, "set Flow/Todo Attachment: cannot get flow attachment! originalFeed={}",
                        originalFeed);
            }
        }
    }

    /**
     * The composite binders below first fill the base item views, then the comment, quote or
     * attachment views, which are separate holder fields.
     */
    private void bindFileWithComment(FeedViewHolder holder, DecoratedFeed feed, Context context) {
        bindFlowFile2(holder, feed, context);
        bindBinderComment(holder, feed);
    }

    private void bindFileWithQuote(FeedViewHolder holder, DecoratedFeed feed, Context context) {
        bindFlowFile2(holder, feed, context);
        bindQuoteComment(holder, feed);
    }

    private void bindPositionWithQuote(FeedViewHolder holder, DecoratedFeed feed, Context context) {
        bindPositionComment(holder, feed, context);
        bindQuoteComment(holder, feed);
    }

    private void bindFileWithAttachment(FeedViewHolder holder, DecoratedFeed feed, Context context) {
        bindFlowFile2(holder, feed, context);
        bindFileAttachment(holder, feed, context);
    }

    /**
     * The flow's base object may be a whole file or a single page; both resolve to a file, a page
     * and the file's name. Any other base object leaves title "" and both file and page null.
     */
    private void bindFlowFile2(FeedViewHolder holder, DecoratedFeed feed, Context context) {
        if (feed != null) {
            Feed originalFeed = feed.getFeed();
            Flow flow = originalFeed.getFlow();
            if (flow != null) {
                EntityBase entityBase = flow.getBaseObject();
                BinderFile file = null;
                Page page = null;
                String title = "";
                if (entityBase instanceof BinderFile) {
                    file = (BinderFile) entityBase;
                    page = file.getFirstPage();
                    title = file.getFileName();
                } else if (entityBase instanceof Page) {
                    page = (Page) entityBase;
                    file = page.getFile();
                    title = file.getFileName();
                }

                Contact userObject = null;
                if (page != null) {
                    userObject = page.getCreator();
                }
                // The page creator is preferred. Without one, the owner of the file's original
                // resource stands in, and the display name is taken from whatever remains,
                // possibly null.
                if (userObject == null && file != null) {
                    Resource resource = file.getOriginalResource();
                    if (resource != null) {
                        userObject = resource.getResource();
                    }
                } else if (file == null) {
                    Log.w(TAG, "setFlowBaseFile: file not exist!");
                }

                // bind title
                bindTitle(holder, title, true);

                if (holder.actorText != null) {
                    holder.actorText.setVisibility(View.VISIBLE);
                    String actorName = NameUtils.getDisplayName(userObject);
                    holder.actorText.setText(BinderAppDelegate.getFormattedString(R.string.Uploaded_by_, actorName));
                }

                bindFilePage(holder, file, page, true);
            }
        }
    }

    private void bindMeetComment(FeedViewHolder holder, DecoratedFeed feed, Context context) {
        bindMeet(holder, feed, context);
        bindBinderComment(holder, feed);
    }

    private void bindMeetAttachment(FeedViewHolder holder, DecoratedFeed feed, Context context) {
        bindMeet(holder, feed, context);
        bindFileAttachment(holder, feed, context);
    }

    private void bindMeet(FeedViewHolder holder, DecoratedFeed feed, Context context) {
        if (feed != null) {
            Feed originalFeed = feed.getFeed();
            Flow flow = originalFeed.getFlow();
            if (flow != null) {
                Board meet = null;
                EntityBase entityBase = flow.getBaseObject();
                if (entityBase instanceof Board) {
                    meet = (Board) entityBase;
                }

                if (meet != null) {
                    String title = meet.getName();
                    if (!TextUtils.isEmpty(title)) {
                        // Icon: [ICONTAG]
                        String tag = "[ICONTAG]";
                        // Newlines are stripped so the meet name stays on one line after the
                        // placeholder. The tag sits at index 0, so the span covers 0..9 for
                        // "[ICONTAG]".
                        title = tag + " " + title.replaceAll("\n", "");
                        SpannableString spanString = new SpannableString(title);
                        spanString.setSpan(buildTypeSpan(feed, FeedType.MEET),
                                title.indexOf(tag), title.indexOf(tag) + tag.length(),
                                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                        if (holder.replyText != null) {
                            if (!TextUtils.isEmpty(spanString)) {
                                holder.replyText.setText(spanString);
                            } else {
                                holder.replyText.setText("");
                            }
                        }
                    }
                }
            }
        }
    }

    private void bindTransactionComment(FeedViewHolder holder, DecoratedFeed feed, Context context) {
        bindTransaction(holder, feed, context);
        bindBinderComment(holder, feed);
    }

    private void bindTransaction(FeedViewHolder holder, DecoratedFeed feed, Context context) {
        if (feed != null) {
            Feed originalFeed = feed.getFeed();
            Flow flow = originalFeed.getFlow();
            if (flow != null) {
                Transaction transaction = null;
                EntityBase entityBase = flow.getBaseObject();
                if (entityBase instanceof Transaction) {
                    transaction = (Transaction) entityBase;
                }

                if (transaction != null) {
                    String title = transaction.getTitle();

                    if (holder.replyText != null) {
                        if (!TextUtils.isEmpty(title)) {
                            // The empty case writes "" explicitly, so a reused holder never keeps
                            // an older title.
                            holder.replyText.setText(title);
                        } else {
                            holder.replyText.setText("");
                        }
                    }

                    if (holder.mediaContainer != null) {
                        holder.mediaContainer.setVisibility(View.VISIBLE);
                        // The background is cleared before the fixed transaction logo is set into
                        // the image view.
                        holder.mediaContainer.setBackgroundDrawable(null);
                    }

                    if (holder.imageView != null) {
                        holder.imageView.setImageResource(R.drawable.ic_trans_logo);
                        holder.imageView.setVisibility(View.VISIBLE);
                    }

                    if (holder.actorText != null) {
                        holder.actorText.setVisibility(transaction != null ?
                                View.VISIBLE : View.GONE);
                        if (transaction != null) {
                            String actorName = NameUtils.getDisplayName(transaction.getCreator());
                            holder.actorText.setText(BinderAppDelegate.getFormattedString(R.string.Created_by_, actorName));
                        }
                    }
                }
            }
        }
    }

    private void bindSignatureComment(FeedViewHolder holder, DecoratedFeed feed, Context context) {
        bindSignature(holder, feed, context);
        bindBinderComment(holder, feed);
    }

    private void bindSignatureAttachment(FeedViewHolder holder, DecoratedFeed feed, Context context) {
        bindSignature(holder, feed, context);
        bindFileAttachment(holder, feed, context);
    }

    // NOTE: Signature file is a special Document File.
    private void bindSignature(FeedViewHolder holder, DecoratedFeed feed, Context context) {
        if (feed != null) {
            Feed originalFeed = feed.getFeed();
            Flow flow = originalFeed.getFlow();
            if (flow != null) {
                SignatureFile signatureFile = null;
                EntityBase entityBase = flow.getBaseObject();
                if (entityBase instanceof SignatureFile) {
                    signatureFile = (SignatureFile) entityBase;
                }

                if (signatureFile != null) {
                    String title = signatureFile.getFileName();
                    // An empty file name leaves the title view as it was, and the creator line is
                    // still bound.
                    if (!TextUtils.isEmpty(title)) {
                        // bind title
                        bindTitle(holder, title, true);
                    }

                    // This is the same object as signatureFile, viewed as a BinderFile to get its
                    // first page. The cast depends on SignatureFile being a BinderFile; otherwise
                    // it throws at runtime.
                    BinderFile file = (BinderFile) entityBase;
                    Page page = file.getFirstPage();
                    Contact userObject = signatureFile.getCreator2();

                    if (holder.actorText != null) {
                        holder.actorText.setVisibility(View.VISIBLE);
                        String actorName = NameUtils.getDisplayName(userObject);
                        holder.actorText.setText(BinderAppDelegate.getFormattedString(R.string.Created_by_, actorName));
                    }

                    bindFilePage(holder, file, page, false);
                }
            }
        }
    }

    private void bindTodoAttachment(FeedViewHolder holder, DecoratedFeed feed, Context context) {
        bindTodo2(holder, feed, context);
        bindFileAttachment(holder, feed, context);
    }

    private void bindTodo2(FeedViewHolder holder, DecoratedFeed feed, Context context) {
        if (feed != null) {
            Feed originalFeed = feed.getFeed();
            Flow flow = originalFeed.getFlow();
            if (flow != null) {
                TodoItem2 todo = null;
                EntityBase entityBase = flow.getBaseObject();
                if (entityBase instanceof TodoItem2) {
                    todo = (TodoItem2) entityBase;
                }

                if (todo != null) {
                    String title = todo.getName();
                    if (!TextUtils.isEmpty(title)) {
                        bindTodoNameText(feed, holder, title, todo.isCompleted(), context);
                    }
                }
            }
        }
    }

    private void bindPositionComment(FeedViewHolder holder, DecoratedFeed feed, Context context) {
        if (feed != null) {
            Feed originalFeed = feed.getFeed();
            Flow flow = originalFeed.getFlow();
            if (flow != null) {
                EntityBase entityBase = flow.getBaseObject();
                if (entityBase instanceof PositionComment) {
                    PositionComment positionComment = (PositionComment) entityBase;
                    Page page = ((PositionComment) entityBase).getPage();

                    // bind title
                    String title = CommentUtils.getCommentText(positionComment);
                    if (!TextUtils.isEmpty(title)) {
                        bindTitle(holder, title, true);
                    }

                    // A missing or deleted page skips the page preview and only logs, so the row
                    // shows the comment text alone.
                    if (page != null && !page.isDeleted()) {
                        bindPositionPage(holder, page, (PositionComment) entityBase, feed);
                    } else {
                        Log.w(TAG, "setFlowBaseFile: the page that position comment based on is deleted!");
                    }
                }
            }
        }
    }

    private void bindPin(FeedViewHolder holder, DecoratedFeed feed, Context context) {
        if (holder != null && feed != null) {
            Feed feedObject = feed.getFeed();
            if (feedObject == null) {
                Log.e(TAG, "setFeedPin(), feedObject is null");
                return;
            }

            // Both side containers carry the feed as their tag, so click and long-click handling
            // can get the row's feed back from the clicked view.
            if (holder.leftContainer != null) {
                holder.leftContainer.setTag(feed);
            }
            if (holder.rightContainer != null) {
                holder.rightContainer.setTag(feed);
            }

            int pinFeedType = feedObject.getPinnedContentType();
            // All optional detail views are hidden first, because holders are reused across rows.
            // Each pin branch below turns on only the views it fills.
            if (holder.detailText != null) {
                holder.detailText.setVisibility(View.GONE);
            }
            if (holder.audioContainer != null) {
                holder.audioContainer.setVisibility(View.GONE);
            }
            if (holder.thumbnailContainer != null) {
                holder.thumbnailContainer.setVisibility(View.GONE);
            }
            if (holder.extraText != null) {
                holder.extraText.setVisibility(View.GONE);
            }

            if (pinFeedType == 102) {
                if (holder.infoText != null) {
                    holder.infoText.setText(R.string.Pinned_a_message);
                }

                Message2 boardComment = feedObject.getComment();
                if (boardComment != null) {
                    if (boardComment.hasMedia()) {
                        if (holder.audioContainer != null) {
                            holder.audioContainer.setVisibility(View.VISIBLE);
                        }
                        if (holder.attachmentView != null) {
                            holder.attachmentView.setFeed(feed);
                        }
                    } else {
                        if (holder.extraText != null) {
                            holder.extraText.setVisibility(View.VISIBLE);
                            // Text comments are shown wrapped in double quotes; media comments use
                            // the attachment view instead.
                            holder.extraText.setText(String.format("\"%s\"", boardComment.getText()));
                        }
                    }

                    Member actor = boardComment.getActor();
                    String actorName = NameUtils.getDisplayName(actor);
                    // A null name becomes "", so the detail line below never starts with the word
                    // "null".
                    if (actorName == null) {
                        actorName = "";
                    }

                    // Chat date flags are combined with date and time. The line reads as the actor
                    // name and the time joined by "・", or just "・time" with no actor name.
                    String updateTime = DateUtils.formatDateTime(getContext(),
                            boardComment.getUpdatedTime(), DateTimeUtils.getChatDateFlags(getContext())
                                    | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME);
                    if (holder.detailText != null) {
                        holder.detailText.setVisibility(View.VISIBLE);
                        holder.detailText.setText(String.format("%s・%s", actorName, updateTime));
                    }
                }
            } else if (FeedHelper.hasLinkPage(feedObject)) {
                if (holder.infoText != null) {
                    holder.infoText.setText(R.string.Pinned_a_link);
                }

                if (holder.detailText != null) {
                    holder.detailText.setVisibility(View.VISIBLE);
                    holder.detailText.setText(FeedHelper.getLinkPageTitle(feedObject));
                }
            } else if (pinFeedType == 200) {
                if (holder.infoText != null) {
                    holder.infoText.setText(R.string.Pinned_a_file);
                }

                Page page = feedObject.getFirstPage();
                String fileName = null;
                Resource resource = feedObject.getResource();
                if (resource != null) {
                    fileName = resource.getDisplayName();
                }
                if (holder.detailText != null) {
                    holder.detailText.setVisibility(View.VISIBLE);
                    // The resource's display name takes priority over the page name. If both are
                    // missing, the detail view is made visible without new text.
                    if (!TextUtils.isEmpty(fileName)) {
                        holder.detailText.setText(fileName);
                    } else if (page != null) {
                        holder.detailText.setText(page.getName());
                    }
                }

                // The thumbnail is loaded only when the feed has a first page; otherwise the
                // thumbnail container stays hidden from the reset above.
                if (page != null) {
                    if (holder.thumbnailContainer != null) {
                        holder.thumbnailContainer.setVisibility(View.VISIBLE);
                    }
                    ImageLoader.loadPageThumbnailDefault(page, holder.imageView);
                }
            }
        } else {
            Log.e(TAG, "setFeedPin(), holder = " + holder + ", feed = " + feed);
        }
    }

    private void bindBinder(FeedViewHolder holder, DecoratedFeed feed) {
        if (holder != null && feed != null) {
            Board2 binder = feed.getFeed().getBoard();
            // The footer with description, member count and invite label is shown only for boards
            // that are not conversations, and is hidden for everything else.
            if (binder != null && !binder.isConversation()) {
                if (holder.footerContainer != null) {
                    holder.footerContainer.setVisibility(View.VISIBLE);
                }
                if (holder.subtitleOne != null) {
                    holder.subtitleOne.setText(BinderUtils.getFeedTitle(feed.getFeed()));
                }
                String description = feed.getFeed().getBoard().getDescription();
                if (holder.subtitleTwo != null) {
                    if (TextUtils.isEmpty(description)) {
                        // The board's own description is used first. When it is empty, the data
                        // provider supplies one from the feed.
                        description = binderDescription(feed);
                    }
                    holder.subtitleTwo.setText(description);
                }
                if (holder.dateText != null) {
                    // The member count picks the plural form and is also the number formatted into
                    // it.
                    holder.dateText.setText(context.getResources().getQuantityString(
                            R.plurals.members, binder.getMembersCount(), binder.getMembersCount()));
                }
                if (holder.labelTwo != null) {
                    holder.labelTwo.setText("+ " + context.getString(R.string.Invite).toUpperCase());
                }
                if (holder.labelTwo != null) {
                    // With the invite-for-all flag on, the invite label is shown only for
                    // restricted boards.
                    if (FeatureFlags.getInstance().isEnabled(R.bool.enable_invite_members_for_all)) {
                        holder.labelTwo.setVisibility(binder.isRestricted() ? View.VISIBLE : View.GONE);
                    } else {
                        holder.labelTwo.setVisibility(
                                binder != null && binder.isConversation() ? View.VISIBLE : View.GONE);
                    }
                }
            } else {
                if (holder.footerContainer != null) {
                    holder.footerContainer.setVisibility(View.GONE);
                }
            }
        } else {
            Log.e(TAG, "setFeedPin(), holder = " + holder + ", feed = " + feed);
        }
    }

    /**
     * Returns null for a null feed, and otherwise whatever the data provider gives for the wrapped
     * Feed.
     */
    private String binderDescription(DecoratedFeed feed) {
        if (feed == null) {
            return null;
        }
        return dataProvider.getDescription(feed.getFeed());
    }

    private void bindTodo(FeedViewHolder holder, DecoratedFeed feed, Context context) {
        TodoItem2 todo = feed.getFeed().getTodo();
        if (todo != null) {
            bindTodoTitle(holder, feed, todo.getName(), todo.isCompleted());
        }
    }

    private void bindFlow(FeedViewHolder holder, DecoratedFeed feed, Context context) {
        Flow flow = feed.getFeed().getFlow();
        if (flow != null) {
            bindTodoTitle(holder, feed, flow.getName(), flow.isCompleted());
        }
    }
}

package com.belrazo.binder.ui.chat;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.ColorFilter;
import android.graphics.LightingColorFilter;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.AsyncTask;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.View;

import com.belrazo.binder.R;
import com.belrazo.binder.model.entity.BinderImpl;
import com.belrazo.binder.model.entity.Feed;
import com.belrazo.binder.model.entity.Flow;
import com.belrazo.binder.model.entity.Transaction;
import com.belrazo.binder.ui.app.BinderAppDelegate;
import com.belrazo.binder.ui.base.BaseListAdapter;
import com.belrazo.binder.ui.branding.BrandingManager;
import com.belrazo.binder.ui.deeplink.DeepLinkHandler;
import com.belrazo.binder.ui.util.DateTimeUtils;
import com.belrazo.binder.ui.util.FeedHelper;
import com.belrazo.binder.ui.util.NameUtils;
import com.belrazo.binder.ui.vo.DecoratedFeed;
import com.belrazo.binder.ui.widget.RoundImageView;
import com.belrazo.sdk.chat.controller.ChatConfig;
import com.belrazo.sdk.chat.impl.ChatControllerImpl;
import com.belrazo.sdk.common.impl.ActionListenerManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Pattern;

import org.json.JSONObject;

// Adapter that binds chat feed items to their bubble views.
public class FeedAdapter2 extends BaseListAdapter<DecoratedFeed> implements View.OnClickListener, View.OnLongClickListener {

    enum FeedType {
        QUOTE,
        FILE,
        MEET,
        TODO,
        TRANSACTION
    }

    /**
     * This matches the app scheme, then "://", then any run of non-whitespace characters, which
     * may be empty.
     */
    public static Pattern linkPattern = Pattern.compile(String.format("%s://\\S*", DeepLinkHandler.APP_SCHEME));
    private FeedDataProvider clickType;
    private ColorFilter mineColorFilter;
    private ColorFilter dimFilter;
    HashMap<String, AsyncTask> pendingTasks = new HashMap<>();
    /**
     * The color is resolved once at class load, so later branding changes do not reach this span.
     */
    private static final ForegroundColorSpan commonColorSpan = new ForegroundColorSpan(BinderAppDelegate.getColor2(R.color.mxCommon3));
    private Bitmap placeholderBitmap;
    private BitmapDrawable placeholderDrawable;
    private BitmapDrawable fallbackDrawable;
    private BitmapDrawable fileDrawable;
    private BitmapDrawable fileIcon;
    private BitmapDrawable leftIconDrawable;
    private Bitmap cachedBitmap2;
    private Bitmap cachedBitmap3;
    private Bitmap avatarBitmap;
    private List<Boolean> readFlags;
    private Context context;
    private BinderImpl binder;

    public final int pageSize = 20;

    private int mineTextColor;
    private int mineReplyColor;
    private int deletedTodoColor;
    private int actorNameColor;
    private int actionWidth;
    private int bodyColor;
    private int otherTextColor;
    private int indicatorColor;
    private int captionHeight;
    private int captionWidth;
    private int dividerHeight;
    private int incomingFileColor;

    /**
     * Zero in these fields means no override.
     */
    private int bgColor = 0;
    private int customBgColor = 0;

    private int leftInset = 0;
    private int bottomInset = 0;
    private int fileColor = 0;
    private int attachmentColor = 0;
    private int iconSize = 0;
    private int deletedNameColor = 0;

    protected ChatControllerImpl chatController;
    private ChatConfig chatConfig;

    /**
     * The chat controller is looked up by binder id under the key "ChatController". If it is
     * absent, no config is applied and every config-driven field stays 0, which the bind code
     * treats as unset.
     */
    public FeedAdapter2(Context context, final FeedDataProvider dataProvider) {
        super(context);
        this.context = context;
        this.clickType = dataProvider;
        readFlags = new ArrayList<>();
        if (clickType != null) {
            chatController = (ChatControllerImpl) ActionListenerManager.getInstance().getObject(dataProvider.getBinderId(),
                    "ChatController");
            if (chatController != null) {
                chatConfig = chatController.getChatConfig();
                applyChatConfig();
            }
        }
    }

    private void applyChatConfig() {
        if (chatConfig != null) {
            actorNameColor = chatConfig.getChatActorNameTextColor();
            attachmentColor = chatConfig.getSystemMessageTextColor();
            otherTextColor = chatConfig.getIncomingChatMessageTextColor();
            iconSize = chatConfig.getIncomingChatMessageTextColor();
            incomingFileColor = chatConfig.getIncomingChatMessageTextColor();
            deletedNameColor = chatConfig.getIncomingChatMessageTextColor();
            captionHeight = chatConfig.getIncomingChatMessageTextColor();
            captionWidth = chatConfig.getIncomingChatMessageTextColor();
            dividerHeight = chatConfig.getIncomingChatMessageTextColor();
            actionWidth = chatConfig.getIncomingChatMessageBackgroundColor();
            mineTextColor = chatConfig.getOutgoingChatMessageTextColor();
            fileColor = chatConfig.getOutgoingChatMessageTextColor();
            indicatorColor = chatConfig.getOutgoingChatMessageTextColor();
            deletedTodoColor = chatConfig.getOutgoingChatMessageTextColor();
            mineReplyColor = chatConfig.getOutgoingChatMessageTextColor();
            bottomInset = chatConfig.getOutgoingChatMessageTextColor();
            leftInset = chatConfig.getOutgoingChatMessageTextColor();
            bodyColor = chatConfig.getOutgoingChatMessageBackgroundColor();

            // A zero color means unset, and no filter is built for it. LightingColorFilter ignores
            // alpha, so multiplying by 0xFF000000 clears RGB and adding the color paints every
            // pixel that color while keeping its alpha.
            if (mineTextColor != 0)
                mineColorFilter = new LightingColorFilter(0xFF000000, mineTextColor);
            if (otherTextColor != 0)
                dimFilter = new LightingColorFilter(0xFF000000, otherTextColor);
        }
    }

    /**
     * Bubble colors are recomputed on every data change. A nonzero bodyColor from the chat config
     * overrides both resource colors. customBgColor is only ever set when actionWidth is nonzero
     * and is never reset to 0 here.
     */
    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();

        if (clickType.isExternal()) {
            bgColor = BinderAppDelegate.getColor2(R.color.mx_chat_feed_external_bg);
        } else {
            bgColor = BinderAppDelegate.getColor2(R.color.mx_chat_feed_to_bg);
        }

        if (bodyColor != 0)
            bgColor = bodyColor;

        if (actionWidth != 0)
            customBgColor = actionWidth;
    }

    public interface OnFeedActionListener {
        void onAction2(ActionType action, DecoratedFeed feed, View clickedView, Object data);

    }

    private OnFeedActionListener listener;

    public void setItemClickListener(OnFeedActionListener noti) {
        listener = noti;
    }

    public void clearItemClickListener() {
        listener = null;
    }

    private static final String TAG = FeedAdapter2.class.getSimpleName();

    /**
     * This rebuilds readFlags from scratch. The list ends with getCount() entries: entry 0 is
     * always true, and entry k + 1 holds the result computed for item k. For example, 3 items
     * produce results for items 1 and 0, then the leading true, giving 3 entries.
     */
    public void updateTimeSeparators() {
        readFlags.clear();
        if (getCount() > 0) {
            // This stays at Long.MAX_VALUE when the last item carries no Feed.
            long baseTimestamp = Long.MAX_VALUE;
            Feed baseFeed = getItem(getCount() - 1).getFeed();
            if (baseFeed != null) {
                baseTimestamp = baseFeed.getTimestamp();
            }
            // The walk goes from the second-to-last item down to index 0. Each result is inserted
            // at the front, so entries end up in position order.
            for (int i = getCount() - 2; i >= 0; i--) {
                DecoratedFeed feed = getItem(i);
                Feed originalFeed = feed.getFeed();
                if (originalFeed == null || null == feed) {
                    readFlags.add(0, false);
                    continue;
                }

                // Type 16 never marks a break and does not move the base timestamp.
                if (feed.getViewType() == 16) {
                    readFlags.add(0, false);
                    continue;
                }

                // Type 14 always marks a break, but the base timestamp is left where it was.
                if (feed.getViewType() == 14) {
                    readFlags.add(0, true);
                    continue;
                }

                long curTimestamp = originalFeed.getTimestamp();
                // The base moves only when the day changes. A run of same-day items is therefore
                // compared with the first item of that run reached in the walk.
                if (DateTimeUtils.isSameDay(baseTimestamp, curTimestamp)) {
                    readFlags.add(0, false);
                } else {
                    baseTimestamp = curTimestamp;
                    readFlags.add(0, true);
                }
            }
            readFlags.add(0, true); // the first feed
        }
    }

    /**
     * Ids are positions, so they change whenever items are inserted or removed above a row.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Each event type owns two layout slots: viewType * 2 for a left bubble and viewType * 2 + 1
     * for a right one, so recycled rows never cross sides. For example, type 31 on the right gives
     * 63. A null item reports -1.
     */
    @Override
    public int getItemViewType(int position) {
        DecoratedFeed feed = getItem(position);
        if (feed == null)
            return -1;

        // Type 16 is always on the left and type 30 is on the left only when isSomeFeed holds.
        // Every other type is on the right exactly when the feed is not hidden.
        boolean isRightBubble;

        if (feed.getViewType() == 16) {
            isRightBubble = false;

        } else if (feed.getViewType() == 30) {
            if (isSomeFeed(feed)) {
                isRightBubble = false;
            } else {
                isRightBubble = true;
            }

        } else {
            isRightBubble = !feed.isHidden();
        }

        // The event type decides the layout.
        return (feed.getViewType() * 2) + (isRightBubble ? 1 : 0);
    }

    /**
     * This must cover the highest slot from getItemViewType. With 32 types times 2 sides the slots
     * are 0..63, so any view type above 31 would fall outside the range.
     */
    @Override
    public int getViewTypeCount() {
        return 64;
    }

    /**
     * The holder and the bubble background are read from view tags under fixed keys. The holder is
     * used without a null check, so every view bound here must carry one.
     */
    @Override
    protected void bindView(View view, Context context, int position) {
        FeedViewHolder holder = (FeedViewHolder) view.getTag(R.id.tag_key_2);
        GradientDrawable bgDrawable = (GradientDrawable) view.getTag(R.id.tag_key_1);
        DecoratedFeed feed = getItem(position);
        if (feed == null)
            return;

        // Each child view is re-tagged with the item it now shows. This replaces the tag a
        // recycled row kept from its previous item.
        if (holder.imageView != null) {
            holder.imageView.setTag(feed);
        }
        if (holder.playButton != null) {
            holder.playButton.setTag(feed);
        }
        if (holder.contentContainer != null) {
            holder.contentContainer.setTag(feed);
        }
        if (holder.statusIcon != null) {
            holder.statusIcon.setTag(feed);
        }
        if (holder.messageText != null) {
            holder.messageText.setTag(feed);
        }
        if (holder.attachContainer != null) {
            holder.attachContainer.setTag(feed);
        }
        if (holder.replyText != null) {
            holder.replyText.setTag(feed);
        }
        if (holder.contentText != null) {
            holder.contentText.setTag(feed);
        }
        if (holder.itemContainer != null) {
            holder.itemContainer.setTag(feed);
        }
        if (holder.fileText != null) {
            holder.fileText.setTag(feed);
        }
        if (holder.checkIcon != null) {
            holder.checkIcon.setTag(feed);
        }
        if (holder.subtitleTwo != null) {
            holder.subtitleTwo.setTag(feed);
        }
        if (holder.uploadBar != null) {
            holder.uploadBar.setTag(feed);
        }
        if (holder.attachIcon != null) {
            holder.attachIcon.setTag(feed);
        }
        if (holder.bottomDivider != null) {
            holder.bottomDivider.setTag(feed);
        }

        // The shared parts are bound before the type switch. A type binder runs afterwards, so its
        // changes to the same views take effect last.
        bindStatus(holder, position, feed.getFeed());
        bindAvatar(holder, feed);
        bindActor(holder, feed);
        bindReadStatus(holder, feed);
        bindSubtitle(holder, feed);
        boolean isNeedRoundImage = false;

        // Types not listed here, such as 4 or 13, fall through to the unsupported message.
        switch (feed.getViewType()) {
            case 0:
                bindBinderComment2(holder, feed);
                break;
            case 1:
                bindPageComment(holder, feed);
                break;
            case 2:
                bindPositionComment(holder, feed);
                break;
            case 3:
            case 20:
            case 21:
            case 23:
                bindMessage(holder, feed, context);
                break;
            case 5:
                bindPageFile(holder, feed, context);
                isNeedRoundImage = true;
                break;
            case 6:
                bindFile(holder, feed, context);
                break;
            case 7:
                bindBookmark(holder, feed, context);
                isNeedRoundImage = true;
                break;
            case 8:
            case 12:
                bindProgress(holder, feed, context);
                isNeedRoundImage = true;
                break;
            case 9:
                bindFeedText(holder, feed, context);
                break;
            case 10:
                bindAudio(holder, feed, context);
                isNeedRoundImage = true;
                break;
            case 11:
                bindTodo(holder, feed, context);
                break;
            case 14:
                bindBinder(holder, feed);
                break;
            case 15:
                bindSignatureUpdate(holder, feed);
                break;
            case 17:
                bindFlow(holder, feed, context);
                break;
            case 18:
                bindTodoFlow(holder, feed, context);
                break;
            case 19:
                bindNoteUpdate(holder, feed);
                break;
            case 22:
                bindFeedObject(holder, feed);
                break;
            case 24:
                bindFlowFeed(holder, feed, context);
                break;
            case 25:
                bindMeetFeed(holder, feed, context);
                break;
            case 26:
                bindEventFeed(holder, feed);
                break;
            case 27: {
                bindTodoBanner(holder, feed, context);
                break;
            }
            case 28: {
                isNeedRoundImage = true;
                bindMeetInvite(holder, feed, context);
                break;
            }
            case 29:
                bindPin(holder, feed, context);
                break;
            case 30:
                bindMissedCall(holder, feed);
                break;
            case 31: {
                bindTransactionFeed(holder, feed);
                break;
            }
            default:
                showUnsupportedMessage(holder);
                break;
        }

        float radius = this.context.getResources().getDimension(R.dimen.chat_bubble_radius);
        float radiusTopLeft = 0;
        float radiusTopRight = 0;
        float radiusBottomLeft = 0;
        float radiusBottomRight = 0;
        float[] radiusList;
        // Hidden items are left bubbles. The outer, left-hand corners are always rounded. The
        // inner corners are rounded only at the ends of a group: the top right for the first item
        // and the bottom right for the last. A single item gets three rounded corners.
        if (bgDrawable != null) {
            if (feed.isHidden()) {
                // Right-side rows come only from right-side slots, so their drawable is never
                // given bgColor. If customBgColor is 0, the layout's own color stays.
                bgDrawable.setColor(bgColor);
                if (isFirstInGroup(position) && !isLastInGroup(position)) {
                    radiusTopLeft = radius;
                    radiusTopRight = radius;
                    radiusBottomLeft = radius;
                } else if (!isFirstInGroup(position) && !isLastInGroup(position)) {
                    radiusTopLeft = radius;
                    radiusBottomLeft = radius;
                } else if (!isFirstInGroup(position) && isLastInGroup(position)) {
                    radiusTopLeft = radius;
                    radiusBottomLeft = radius;
                    radiusBottomRight = radius;
                } else {
                    radiusTopLeft = radius;
                    radiusTopRight = radius;
                    radiusBottomLeft = radius;
                }
            } else {
                if (customBgColor != 0)
                    bgDrawable.setColor(customBgColor);

                // This mirrors the left-side rule. Top right and bottom right are always rounded;
                // top left is rounded for the first item or a single one, and bottom left for the
                // last item.
                if (isFirstInGroup(position) && !isLastInGroup(position)) {
                    radiusTopLeft = radius;
                    radiusTopRight = radius;
                    radiusBottomRight = radius;
                } else if (!isFirstInGroup(position) && !isLastInGroup(position)) {
                    radiusTopRight = radius;
                    radiusBottomRight = radius;
                } else if (!isFirstInGroup(position) && isLastInGroup(position)) {
                    radiusTopRight = radius;
                    radiusBottomRight = radius;
                    radiusBottomLeft = radius;
                } else {
                    radiusTopRight = radius;
                    radiusBottomRight = radius;
                    radiusTopLeft = radius;
                }
            }
            // setCornerRadii takes four x/y pairs in the order top left, top right, bottom right,
            // bottom left, so each radius appears twice.
            radiusList = new float[]{radiusTopLeft, radiusTopLeft, radiusTopRight, radiusTopRight,
                    radiusBottomRight, radiusBottomRight, radiusBottomLeft, radiusBottomLeft};
            bgDrawable.setCornerRadii(radiusList);
        }

        // Media sits at the top of the bubble. It copies the bubble's top radii and keeps its
        // bottom corners square.
        if (isNeedRoundImage) {
            if (holder.mediaContainer != null && holder.mediaContainer.getBackground() != null) {
                GradientDrawable mediaPanelBg = (GradientDrawable) holder.mediaContainer.getBackground();
                mediaPanelBg.setCornerRadii(new float[]{radiusTopLeft, radiusTopLeft, radiusTopRight, radiusTopRight, 0, 0, 0, 0});
            }
            if (holder.imageView != null) {
                ((RoundImageView) holder.imageView).setRadii(radiusTopLeft, radiusTopRight, 0, 0);
            }
        }

        // For type 29 the sender header gets a new drawable in the branding color, with the
        // bubble's top radii. This happens only if the header already has a background.
        if (feed.getViewType() == 29
                && holder.senderText != null
                && holder.senderText.getBackground() != null) {
            GradientDrawable senderGradientDrawable = new GradientDrawable();
            senderGradientDrawable
                    .setColor(BrandingManager.getInstance().getBrandingColor2());
            senderGradientDrawable.setCornerRadii(new float[]{radiusTopLeft, radiusTopLeft, radiusTopRight, radiusTopRight, 0, 0, 0, 0});
            holder.senderText.setBackgroundDrawable(senderGradientDrawable);
        }
    }

    /**
     * actionLayout, itemContainer and meetText are hidden without null checks, so the layouts for
     * this type must contain them. meetText is shown again only when action text is built.
     */
    private void bindTransactionFeed(FeedViewHolder holder, DecoratedFeed feed) {
        holder.actionLayout.setVisibility(View.GONE);
        holder.itemContainer.setVisibility(View.GONE);
        holder.meetText.setVisibility(View.GONE);
        // The secondary progress stays visible until the feed is a server feed.
        if (holder.secondaryProgress != null) {
            if (feed.getFeed().isServerFeed()) {
                holder.secondaryProgress.setVisibility(View.GONE);
            } else {
                holder.secondaryProgress.setVisibility(View.VISIBLE);
            }

        }
        Transaction trans = feed.getFeed().getTransaction();
        // creator info
        if (holder.createdByText != null) {
            holder.createdByText.setVisibility(trans != null ? View.VISIBLE : View.GONE);
            if (trans != null) {
                String actorName = NameUtils.getDisplayName(trans.getCreator());
                String createdBy = BinderAppDelegate.getFormattedString(R.string.Created_by_, new Object[]{actorName});
                holder.createdByText.setText(createdBy);
            }
        }
        // image
        if (holder.mediaContainer != null) {
            holder.mediaContainer.setVisibility(View.VISIBLE);
            holder.mediaContainer.setBackgroundDrawable(null);
        }
        // The image is always the fixed transaction logo, and the media background is removed so
        // no rounded drawable shows behind it.
        if (holder.imageView != null) {
            holder.imageView.setImageResource(R.drawable.ic_trans_logo);
            holder.imageView.setVisibility(View.VISIBLE);
        }

        if (holder.replyText != null) {
            holder.replyText.setEllipsize(TextUtils.TruncateAt.END);
        }
        if (holder.roleText != null) {
            holder.roleText.setVisibility(View.GONE);
        }
        if (holder.commentPreview != null) {
            holder.commentPreview.setVisibility(View.GONE);
        }
        Feed originalFeed = feed.getFeed();
        int type = originalFeed.getType();
        switch (type) {
            case 1222:
                if (trans != null) {
                    // bind title
                    bindTransactionTitle(holder, feed, trans);
                    // bind action text
                    String actionText = null;
                    List<Transaction.Step> pendingSteps = originalFeed.getTransactionSteps();
                    // An active feed with pending steps lists each assignee as "@name", joined by
                    // spaces. For example, two steps give "@A @B". Otherwise the "text" field of
                    // the display status is used. If there is neither, meetText stays hidden.
                    if (originalFeed.isActive() && pendingSteps != null) {
                        String[] names = new String[pendingSteps.size()];
                        int i = 0;
                        for (Transaction.Step step : pendingSteps) {
                            names[i] = String.format("@%s", NameUtils.getDisplayName(step.getAssignee()));
                            i++;
                        }
                        String assignees = org.apache.commons.c.g.a(names, " ");
                        actionText = BinderAppDelegate.getFormattedString(R.string.Main_Chat_Transaction_Action_Required, new Object[]{assignees});
                    } else {
                        JSONObject status = originalFeed.getDisplayStatus();
                        if (status != null) {
                            String content = status.optString("text");
                            actionText = BinderAppDelegate.getFormattedString(R.string.Transaction_Updated,
                                    new Object[]{content});
                        }
                    }
                    if (actionText != null) {
                        // The "[QUOTE]" prefix is always at index 0, so the span from
                        // buildTypeSpan covers characters 0..7 and the action text follows it.
                        // SPAN_EXCLUSIVE_EXCLUSIVE keeps text inserted at either edge outside the
                        // span.
                        String actionQuote = "[QUOTE]";
                        String quoteText = actionQuote + actionText;
                        SpannableStringBuilder spanBuilder = new SpannableStringBuilder(quoteText);
                        spanBuilder.setSpan(buildTypeSpan(feed, FeedType.QUOTE), quoteText.indexOf(actionQuote), quoteText.indexOf(actionQuote) + actionQuote.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        if (null != holder.meetText) {
                            holder.meetText.setVisibility(View.VISIBLE);
                            holder.meetText.setText(spanBuilder);
                        }
                    }
                }
                break;
            case 1225:
                if (trans != null) {
                    // bind title
                    bindTransactionTitle(holder, feed, trans);
                    // bind action text
                    String actionText = FeedHelper.getTransactionActionMessage(originalFeed);
                    String actionQuote = "[QUOTE]";
                    String quoteText = actionQuote + actionText;
                    SpannableStringBuilder spanBuilder = new SpannableStringBuilder(quoteText);
                    spanBuilder.setSpan(buildTypeSpan(feed, FeedType.QUOTE), quoteText.indexOf(actionQuote), quoteText.indexOf(actionQuote) + actionQuote.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    if (null != holder.meetText) {
                        holder.meetText.setVisibility(View.VISIBLE);
                        holder.meetText.setText(spanBuilder);
                    }
                }
                break;
            case 1227:
                if (trans != null) {
                    // bind title
                    bindTransactionTitle(holder, feed, trans);
                    // bind action text
                    String actionText = BinderAppDelegate.getBrandedString(R.string.Transaction_expired);
                    String actionQuote = "[QUOTE]";
                    String quoteText = actionQuote + actionText;
                    SpannableStringBuilder spanBuilder = new SpannableStringBuilder(quoteText);
                    spanBuilder.setSpan(buildTypeSpan(feed, FeedType.QUOTE), quoteText.indexOf(actionQuote), quoteText.indexOf(actionQuote) + actionQuote.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    if (null != holder.meetText) {
                        holder.meetText.setVisibility(View.VISIBLE);
                        holder.meetText.setText(spanBuilder);
                    }
                }
                break;

            default:
                break;
        }

    }

    /**
     * An empty title is written as "" rather than skipped, so a recycled row never shows the
     * previous transaction's title.
     */
    private void bindTransactionTitle(FeedViewHolder holder, DecoratedFeed feed, Transaction trans) {
        // bind title
        if (null != holder.replyText) {
            holder.replyText.setVisibility(View.VISIBLE);
            String title = trans.getTitle();
            if (!TextUtils.isEmpty(title)) {
                holder.replyText.setText(title);
            } else {
                holder.replyText.setText("");
            }
        }
    }

    /**
     * Every optional part is hidden first, so only what the matching branch binds below is shown.
     * Types not listed, and flows whose base object type has no branch, display nothing beyond
     * these resets.
     */
    private void bindFlowFeed(FeedViewHolder holder, DecoratedFeed feed, Context context) {
        holder.actionLayout.setVisibility(View.GONE);
        holder.itemContainer.setVisibility(View.GONE);
        holder.meetText.setVisibility(View.GONE);
        if (holder.secondaryProgress != null) {
            if (feed.getFeed().isServerFeed()) {
                holder.secondaryProgress.setVisibility(View.GONE);
            } else {
                holder.secondaryProgress.setVisibility(View.VISIBLE);
            }

        }
        if (holder.imageView != null) {
            holder.imageView.setVisibility(View.GONE);
        }
        if (holder.createdByText != null) {
            holder.createdByText.setVisibility(View.GONE);
        }
        if (holder.mediaContainer != null) {
            holder.mediaContainer.setVisibility(View.GONE);
        }
        if (holder.replyText != null) {
            holder.replyText.setEllipsize(TextUtils.TruncateAt.END);
        }
        if (holder.roleText != null) {
            holder.roleText.setVisibility(View.GONE);
        }
        if (holder.commentPreview != null) {
            holder.commentPreview.setVisibility(View.GONE);
        }
        Feed originalFeed = feed.getFeed();
        int type = originalFeed.getType();

        switch (type) {
            case 102: {
                // A missing flow leaves this type showing only the reset state.
                Flow flow = originalFeed.getFlow();
                if (flow != null) {
                    int objectType = flow.getBaseObjectType();
                    if (objectType == 10) {
                        bindFlowDetails(holder, feed, context);
                    } else if (objectType == 70) {
                        bindFileWithComment(holder, feed, context);
                    } else if (objectType == 60) {
                        bindMeetComment(holder, feed, context);
                    } else if (objectType == 50) {
                        bindSignatureComment(holder, feed, context);
                    } else if (objectType == 80) {
                        bindTransactionComment(holder, feed, context);
                    }
                }
                break;
            }
            case 260:
                // Type 260 binds content only for a position comment reply.
                if (originalFeed.isPositionCommentReply()) {
                    bindPositionWithQuote(holder, feed, context);
                }
                break;
            case 630:
                bindFlowDetails(holder, feed, context);
                break;
            case 632:
                bindFileWithQuote(holder, feed, context);
                break;
            case 635: {
                bindMeetComment(holder, feed, context);
                break;
            }
            case 636: {
                bindSignatureComment(holder, feed, context);
                break;
            }
            case 637:
                bindFlowFile(holder, feed, context);
                break;
            case 640:
            case 720:
                bindFlowStatus(holder, feed, context);
                break;
            case 641:
            case 642:
            case 721:
            case 722:
                bindFileWithAttachment(holder, feed, context);
                break;
            case 645:
                bindMeetAttachment(holder, feed, context);
                break;
            case 646:
            case 726:
                bindSignatureAttachment(holder, feed, context);
                break;
            case 647:
                bindFlowTodo(holder, feed, context);
                break;
            case 724:
                bindTodoAttachment(holder, feed, context);
                break;
            default:
                break;

        }
    }

    /**
     * The flow body comes first and the quoted comment is added after it.
     */
    private void bindFlowDetails(FeedViewHolder holder, DecoratedFeed feed, Context context) {
        bindFlowBody(holder, feed, context);
        bindQuoteComment(holder, feed);
    }

    /**
     * The body and then the header are bound. Types 640 and 720 share this path.
     */
    private void bindFlowStatus(FeedViewHolder holder, DecoratedFeed feed, Context context) {
        bindFlowBody(holder, feed, context);
        bindFlowHeader(holder, feed, context);
    }

    /**
     * This is the same as bindFlowDetails but uses the flow title instead of the body.
     */
    private void bindFlowFile(FeedViewHolder holder, DecoratedFeed feed, Context context) {
        bindFlowTitle(holder, feed, context);
        bindQuoteComment(holder, feed);
    }

    private void bindFlowTodo(FeedViewHolder holder, DecoratedFeed feed, Context context) {
        bindFlowTitle(holder, feed, context);
        bindFlowHeader(holder, feed, context);
    }

    /**
     * An empty flow name leaves the title views as they were. The wrapped Feed is assumed to be
     * non-null.
     */
    private void bindFlowTitle(FeedViewHolder holder, DecoratedFeed feed, Context context) {
        if (feed != null) {
            Feed originalFeed = feed.getFeed();
            Flow flow = originalFeed.getFlow();
            if (flow != null) {
                String flowName = flow.getName();
                if (!TextUtils.isEmpty(flowName)) {
                    bindTodoNameText(feed, holder, flowName, flow.isCompleted(), context);
                }
            }
        }
    }

}

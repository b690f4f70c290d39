/*
 * Binds chat feed entries (DecoratedFeed) into recycled list rows. newView picks a row layout from
 * the entry's view type and hidden flag, caches its child views in a FeedViewHolder, and stores it
 * and the bubble background under view tags; bindView reads both back and fills text, images,
 * badges and bubble corners. Date labels and sender grouping come from readFlags, which
 * notifyDataSetChanged rebuilds before rows rebind. Colors come from the ChatConfig of the
 * controller found in the constructor, where zero means keep the layout's color. onClick and
 * onLongClick read the entry from the touched view's tag and report an ActionType to the listener.
 */
package com.belrazo.binder.ui.chat;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.LightingColorFilter;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.text.style.ImageSpan;
import android.text.style.StrikethroughSpan;
import android.text.style.StyleSpan;
import android.text.util.Linkify;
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
import com.belrazo.binder.model.api.BinderService3;
import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.Member;
import com.belrazo.binder.model.entity.Board2;
import com.belrazo.binder.model.entity.Reference;
import com.belrazo.binder.model.entity.TodoItem2;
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
import com.belrazo.binder.model.entity.Reference;
import com.belrazo.binder.model.entity.ReferenceFileList;
import com.belrazo.binder.model.entity.Resource;
import com.belrazo.binder.model.entity.SignRequest;
import com.belrazo.binder.model.entity.SignatureFile;
import com.belrazo.binder.model.entity.TodoItem;
import com.belrazo.binder.model.entity.TodoItem2;
import com.belrazo.binder.model.entity.Transaction;
import com.belrazo.binder.model.entity.Contact;
import com.belrazo.binder.model.files.FileUtils;
import com.belrazo.binder.ui.annotation.pageview.widget.PositionCommentPreview;
import com.belrazo.binder.ui.app.BinderAppDelegate;
import com.belrazo.binder.ui.app.HasCalendarBridge;
import com.belrazo.binder.ui.base.BaseListAdapter;
import com.belrazo.binder.ui.base.LinkSpan;
import com.belrazo.binder.ui.bbcode.BBCodeAttachment;
import com.belrazo.binder.ui.bbcode.FlexibleRichTextView;
import com.belrazo.binder.ui.branding.BrandingManager;
import com.belrazo.binder.ui.branding.widget.BrandingStateButton;
import com.belrazo.binder.ui.branding.widget.BrandingStateImageView;
import com.belrazo.binder.ui.branding.widget.BrandingTextView;
import com.belrazo.binder.ui.calendar.RepeatRule;
import com.belrazo.binder.ui.common.ActivityNavigator;
import com.belrazo.binder.ui.config.FeatureFlags;
import com.belrazo.binder.ui.deeplink.DeepLinkHandler;
import com.belrazo.binder.ui.flow.FeedItemHolder;
import com.belrazo.binder.ui.image.VCardLoader;
import com.belrazo.binder.ui.page.util.PageFileUtils;
import com.belrazo.binder.ui.util.ActivityUtils;
import com.belrazo.binder.ui.util.BinderUtils;
import com.belrazo.binder.ui.util.CommentUtils;
import com.belrazo.binder.ui.util.DateTimeUtils;
import com.belrazo.binder.ui.util.DurationFormatter;
import com.belrazo.binder.ui.util.EditedLabel;
import com.belrazo.binder.ui.util.FileUtils3;
import com.belrazo.binder.ui.util.FeedHelper;
import com.belrazo.binder.ui.util.FeedUtils2;
import com.belrazo.binder.ui.util.ImageLoader;
import com.belrazo.binder.ui.util.ImageUtils;
import com.belrazo.binder.ui.util.KeyboardUtils;
import com.belrazo.binder.ui.util.NameUtils;
import com.belrazo.binder.ui.util.PageUtils;
import com.belrazo.binder.ui.util.ViewInjector;
import com.belrazo.binder.ui.vo.AudioState;
import com.belrazo.binder.ui.vo.BinderFeedVO;
import com.belrazo.binder.ui.vo.DecoratedFeed;
import com.belrazo.binder.ui.widget.MXAvatarImageView;
import com.belrazo.binder.ui.widget.NameAndTimeTextView;
import com.belrazo.binder.ui.widget.RoundImageView;
import com.belrazo.binder.ui.widget.TransactionStatusView;
import com.belrazo.sdk.chat.controller.ChatConfig;
import com.belrazo.sdk.chat.impl.ChatControllerImpl;
import com.belrazo.sdk.common.impl.ActionListenerManager;
import com.belrazo.util.Log;
import ezvcard.VCard;
import ezvcard.property.FormattedName;
import ezvcard.property.Photo;
import ezvcard.property.StructuredName;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Pattern;
import org.json.JSONObject;
import org.jsoup.helper.StringUtil;
import org.parceler.Parcels;

// Adapter that binds chat feed items to their bubble views.
// Adapter for chat feed rows.
/**
 * List adapter that binds DecoratedFeed rows into FeedViewHolder views. Optional holder views are
 * null-checked throughout, so one binder can serve several row layouts.
 * <p>
 * List adapter that binds DecoratedFeed entries into FeedViewHolder rows. Holders are reused
 * between rows, so each bind method sets every view property it touches on both branches.
 * Otherwise a row could keep visibility, text or sizing from the feed it showed before.
 * <p>
 * List adapter for chat feeds (DecoratedFeed). It registers itself as the click and long-click
 * listener, so every view it wires reports back to this one instance.
 * <p>
 * Adapter that turns each DecoratedFeed into one chat row. It registers itself as the click and
 * long-click listener on many different parts of a row, so its onClick and onLongClick have to
 * tell the source views apart. User actions leave through OnFeedActionListener.
 * <p>
 * The adapter implements both click and long-click listeners, so one instance can be attached to
 * many row views. Handlers must tell rows apart by the view they receive.
 */
public class FeedAdapter2 extends BaseListAdapter<DecoratedFeed> implements View.OnClickListener, View.OnLongClickListener {
    /**
     * Selects the span that buildTypeSpan produces for a placeholder tag in the row text.
     * <p>
     * Passed to buildTypeSpan, whose span is laid over the icon tag in the text.
     * <p>
     * Picks which type icon buildTypeSpan draws over the "[ICONTAG]" placeholder.
     * <p>
     * Passed to buildTypeSpan to choose the span drawn over the "[TAGICON]" marker in action text.
     * <p>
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
     * Matches the app deep-link scheme, then "://", then any run of non-whitespace, so a match
     * ends at the first space or line break. It is static, so it is compiled once and shared by
     * every adapter and by any other class that reads it.
     */
    public static Pattern linkPattern = Pattern.compile(String.format("%s://\\S*", DeepLinkHandler.APP_SCHEME));
    /**
     * Supplies the binder id for the controller lookup, the external flag read in
     * notifyDataSetChanged, the ready-made text for plain info rows (getFeedText) and the fallback
     * description of the binder header (getInitiatedByText).
     */
    private FeedDataProvider dataProvider;
    /**
     * Tint for the badge icons on hidden rows. applyChatConfig builds it only when the outgoing
     * text color is non-zero; while it is null, setReplyColors leaves those icons and the reply
     * count untinted.
     */
    private ColorFilter mineColorFilter;
    /**
     * Counterpart of mineColorFilter for rows that are not hidden, built from the incoming text
     * color under the same non-zero rule.
     */
    private ColorFilter dimFilter;
    /**
     * Contact-card loads started by bindMeetInvite, keyed by resource id; each finished load
     * removes its own entry. releaseResources cancels what is left and sets the map to null, and
     * the download callback checks for null before starting another load.
     */
    HashMap<String, AsyncTask> pendingTasks = new HashMap<>();
    /**
     * The color is resolved once at class load, so later branding changes do not reach this span.
     * <p>
     * Built once when the class loads, so the color lookup on BinderAppDelegate must already work
     * at that point.
     * <p>
     * This field is static, so one span is created when the class loads and every adapter instance
     * shares it. The mxCommon3 color is read once at that moment, and a later change to that color
     * is not picked up.
     */
    private static final ForegroundColorSpan commonColorSpan = new ForegroundColorSpan(BinderAppDelegate.getColor(R.color.mxCommon3));
    private Bitmap placeholderBitmap;
    private BitmapDrawable placeholderDrawable;
    private BitmapDrawable fallbackDrawable;
    private BitmapDrawable fileDrawable;
    private BitmapDrawable fileIcon;
    private BitmapDrawable leftIconDrawable;
    private Bitmap cachedBitmap2;
    private Bitmap cachedBitmap3;
    private Bitmap avatarBitmap;
    /**
     * One Boolean per row after updateTimeSeparators, true where a date label shows above the row.
     * isFirstInGroup and isLastInGroup also read it, so a row with a date label starts a new
     * sender group even when the sender is the same.
     */
    private List<Boolean> readFlags;
    private Context context;

    public final int pageSize = 20;

    // colors used for the current user's feeds
    // mine text title color
    private int mineTextColor;
    // mine reply color
    private int mineReplyColor;
    /**
     * Name color for deleted attachments on hidden rows in bindFileAttachment; when it is 0 the
     * name falls back to mxCommon5.
     */
    private int deletedTodoColor;
    /**
     * Sender name color. bindActor applies it only on the first row of a group that is not hidden,
     * and setTransactionDetails hands it to every step view it builds.
     */
    private int actorNameColor;
    /**
     * Holds the incoming-message background color from ChatConfig; notifyDataSetChanged copies it
     * into customBgColor when it is non-zero.
     */
    private int actionWidth;
    /**
     * Holds the outgoing-message background color. When non-zero it replaces the resource bgColor
     * in notifyDataSetChanged, and bindFileAttachment also uses it as the name color of live
     * attachments on rows that are not hidden.
     */
    private int bodyColor;
    // colors used for other users' feeds
    // others' text title color
    private int otherTextColor;
    // mine icon / action color
    private int indicatorColor;
    // others' reply color
    private int captionHeight;
    private int captionWidth;
    private int dividerHeight;
    // others' icon / action color
    private int incomingFileColor;

    /**
     * Bubble fill for hidden rows, recomputed on every notifyDataSetChanged from the external or
     * internal resource color unless bodyColor overrides it.
     */
    private int bgColor = 0;
    /**
     * Bubble fill for rows that are not hidden. While it is 0, bindView leaves the layout
     * background's own color untouched.
     */
    private int customBgColor = 0;

    private int leftInset = 0;
    private int bottomInset = 0;
    // mine subtitle / link color
    private int fileColor = 0;
    /**
     * System-message text color: info-row text in setDefaultTextColor, icon tint for info rows
     * (view types 3, 20, 21 and 23) in buildTypeSpan, and the time part of every name-and-time
     * label in bindActor.
     */
    private int attachmentColor = 0;
    // others' subtitle / link color
    private int iconSize = 0;
    /**
     * Name color for deleted attachments on rows that are not hidden; when it is 0 the name falls
     * back to mxCommon5.
     */
    private int deletedNameColor = 0;

    /**
     * Found by binder id in the constructor and kept for the transaction step button listener.
     * Without it chatConfig stays null, every config color keeps its initial 0, and rows use
     * layout or resource colors.
     */
    protected ChatControllerImpl chatController;
    /**
     * Besides the colors, it decides read receipts in isReadReceiptEnabled and whether email
     * attachments offer the share button.
     */
    private ChatConfig chatConfig;

    /**
     * The controller lookup runs only when a data provider is given, and applyChatConfig runs only
     * when a controller was found. An adapter built without either draws every row in its layout's
     * default colors.
     */
    public FeedAdapter2(Context context, final FeedDataProvider dataProvider) {
        super(context);
        this.context = context;
        this.dataProvider = dataProvider;
        // Stays empty until the first notifyDataSetChanged. bindStatus skips positions beyond its
        // size, so until then the date labels keep whatever the layout inflated.
        readFlags = new ArrayList<>();
        if (dataProvider != null) {
            chatController = (ChatControllerImpl) ActionListenerManager.getInstance().getObject(dataProvider.getBinderId(),
                    "ChatController");
            if (chatController != null) {
                chatConfig = chatController.getChatConfig();
                applyChatConfig();
            }
        }
    }

    /**
     * Copies ChatConfig colors into fields; several fields take the same incoming or outgoing text
     * color, so each binder can read the field it uses for its own view. A config color of 0 stays
     * 0, which the binders treat as keep the default. It is called only from the constructor, so a
     * config change after that is not picked up.
     */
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

            // A LightingColorFilter with a black multiplier zeroes each pixel's red, green and
            // blue and then adds the given color, so an icon drawn through it becomes that solid
            // color while keeping its own alpha.
            if (mineTextColor != 0)
                mineColorFilter = new LightingColorFilter(0xFF000000, mineTextColor);
            if (otherTextColor != 0)
                dimFilter = new LightingColorFilter(0xFF000000, otherTextColor);
        }
    }

    /**
     * readFlags is rebuilt before the super call, so any row bound after the notification sees one
     * flag per current item. The background colors are worked out again on every call, and
     * bindView reads them when rows bind.
     */
    @Override
    public void notifyDataSetChanged() {
        // The grouping of rows (isFirstInGroup, isLastInGroup) reads readFlags for each position.
        updateTimeSeparators();
        super.notifyDataSetChanged();

        // External binders take a different resource fill for the bubbles of hidden rows.
        if (dataProvider.isExternal()) {
            bgColor = BinderAppDelegate.getColor(R.color.mx_chat_feed_external_bg);
        } else {
            bgColor = BinderAppDelegate.getColor(R.color.mx_chat_feed_to_bg);
        }

        // A configured outgoing background replaces the resource color for hidden rows.
        if (bodyColor != 0)
            bgColor = bodyColor;

        // customBgColor is written only here, so once a configured incoming background has been
        // seen it stays. With none it remains 0, and bindView keeps the layout's fill for rows
        // that are not hidden.
        if (actionWidth != 0)
            customBgColor = actionWidth;
    }

    /**
     * Receives row actions with the feed, the view that was clicked, and an optional
     * action-specific extra.
     * <p>
     * Receives user actions from rows. In the calls made here, extra is either null or the boxed
     * integer 0.
     */
    public interface OnFeedActionListener {
        void onAction2(ActionType action, DecoratedFeed feed, View clickedView, Object data);

    }

    private OnFeedActionListener listener;

    /**
     * Only one listener is held; a later call replaces it, and after clearItemClickListener every
     * row action is dropped, because each dispatch first checks for null.
     */
    public void setItemClickListener(OnFeedActionListener noti) {
        listener = noti;
    }

    public void clearItemClickListener() {
        listener = null;
    }

    private static final String TAG = FeedAdapter2.class.getSimpleName();

    /**
     * Rebuilds readFlags with one flag per row. It walks from the newest row backwards and keeps
     * the day of the latest row seen since the last day change; a row from an earlier day gives
     * true and becomes the new reference. Each flag is inserted at the front and a final true is
     * inserted last, so the flag worked out for row i lands at index i + 1 and labels the first
     * row of the later day.
     */
    public void updateTimeSeparators() {
        readFlags.clear();
        if (getCount() > 0) {
            long baseTimestamp = Long.MAX_VALUE;
            // The last row's timestamp seeds the reference day. If that row has no Feed, the seed
            // stays Long.MAX_VALUE.
            Feed baseFeed = getItem(getCount() - 1).getFeed();
            if (baseFeed != null) {
                baseTimestamp = baseFeed.getTimestamp();
            }
            for (int i = getCount() - 2; i >= 0; i--) {
                DecoratedFeed feed = getItem(i);
                Feed originalFeed = feed.getFeed();
                if (originalFeed == null || null == feed) {
                    // Each add(0, ...) goes in front of the flags for later rows, which keeps the
                    // list in row order while the loop walks backwards.
                    readFlags.add(0, false);
                    continue;
                }

                // The flag from the view type 16 row (the unread-line layout in newView) is false,
                // so the row after it shows no date label and the reference day is not moved.
                if (feed.getViewType() == 16) {
                    readFlags.add(0, false);
                    continue;
                }

                // The view type 14 row (the binder-beginning layout) forces a label on the row
                // after it without moving the reference day.
                if (feed.getViewType() == 14) {
                    readFlags.add(0, true);
                    continue;
                }

                // Example with rows 0 to 3 on days D1, D1, D2, D2: the reference starts at D2; row
                // 2 gives false; row 1 differs, gives true and moves the reference to D1; row 0
                // gives false. The list is [false, true, false], and the final insert makes it
                // [true, false, true, false], so rows 0 and 2 show their dates.
                long curTimestamp = originalFeed.getTimestamp();
                if (DateTimeUtils.isSameDay(baseTimestamp, curTimestamp)) {
                    readFlags.add(0, false);
                } else {
                    baseTimestamp = curTimestamp;
                    readFlags.add(0, true);
                }
            }
            // After this insert the list holds getCount() flags, and the first row shows its date
            // whatever its day.
            readFlags.add(0, true); // the first feed
        }
    }

    /**
     * Ids are list positions, so an entry's id changes whenever rows are inserted or removed
     * before it.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        DecoratedFeed feed = getItem(position);
        if (feed == null)
            return -1;

        // Type 16 is always on the left and type 30 is on the left only when isMeetRecordingReady
        // holds.
        // Every other type is on the right exactly when the feed is not hidden.
        boolean isRightBubble;

        if (feed.getViewType() == 16) {
            isRightBubble = false;

        } else if (feed.getViewType() == 30) {
            // This splits type 30 rows by the same test newView uses to choose between the
            // missed-call and missed-meet layouts, so each layout gets its own slot.
            if (isMeetRecordingReady(feed)) {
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
     * Has to exceed the largest value getItemViewType returns: view type 31 on the right gives 31
     * * 2 + 1 = 63, so 64 slots cover view types 0 to 31 on both sides.
     */
    @Override
    public int getViewTypeCount() {
        return 64;
    }

    /**
     * Expects a view made by newView, with the holder under tag_key_2 and the bubble background,
     * which may be null, under tag_key_1. The common parts are bound first, then the view-type
     * switch fills the type's own parts, and last the bubble corners are set from the row's place
     * in its sender group.
     */
    @Override
    protected void bindView(View view, Context context, int position) {
        FeedViewHolder holder = (FeedViewHolder) view.getTag(R.id.tag_key_2);
        GradientDrawable bgDrawable = (GradientDrawable) view.getTag(R.id.tag_key_1);
        DecoratedFeed feed = getItem(position);
        if (feed == null)
            return;

        // Each child that exists gets the current entry as its plain tag, so onClick and
        // onLongClick, which receive only the view, can tell which entry was touched. A recycled
        // view is retagged on every bind.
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

        // bindStatus reads readFlags by position, and bindActor and bindAvatar use the grouping
        // helpers, so readFlags has to match the current rows before any bind.
        bindStatus(holder, position, feed.getFeed());
        bindAvatar(holder, feed);
        bindActor(holder, feed);
        bindReadStatus(holder, feed);
        bindSubtitle(holder, feed);
        // Set by the cases whose layouts show an image that has to follow the bubble's top
        // corners: view types 5, 7, 8, 10, 12 and 28.
        boolean isNeedRoundImage = false;

        // Branches on the entry's own view type rather than on getItemViewType, so both bubble
        // sides of a type share one binder.
        switch (feed.getViewType()) {
            case 0:
                // a voice message: its bubble (attachContainer) and its length (attachmentView)
                bindFlow(holder, feed);
                break;
            case 1:
                // Type 1 is every comment without media (DecoratedFeed); one on no page is a chat
                // message, which the talk row shows through bindBinderComment2.
                if (feed.getFeed().getFirstPage() == null) {
                    bindBinderComment2(holder, feed);
                } else {
                    bindPageComment(holder, feed);
                }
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
            // View types 5 and 10 share bindPageFile; only the view type 10 email layout gives the
            // holder a messageText for the subject.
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
                // View types 8 and 12 use the picture layout with upload progress, and
                // bindProgress also loads the original image when allowed.
                bindProgress(holder, feed, context);
                isNeedRoundImage = true;
                break;
            case 9:
                bindMeetFeed(holder, feed, context);
                break;
            case 10:
                bindPageFile(holder, feed, context);
                isNeedRoundImage = true;
                break;
            case 11:
                bindTodo(holder, feed, context);
                break;
            case 14:
                // View type 14 is the binder-beginning header and has no bubble background, so the
                // corner code below finds nothing to round.
                bindBinder(holder, feed);
                break;
            case 15:
                bindPositionComment(holder, feed);
                break;
            case 17:
                bindPin(holder, feed, context);
                break;
            case 18:
                bindMessage(holder, feed, context);
                break;
            case 19:
                // bindCallInfo also runs once in newView when the view is created, so a fresh call
                // row has text before its first bind.
                bindCallInfo(feed, holder);
                break;
            case 22:
                // View type 22 gets nothing beyond the common parts that bindView already set.
                bindFeedObject(holder, feed);
                break;
            case 24:
                bindFlowFeed(holder, feed, context);
                break;
            case 25:
                bindTodoFlow(holder, feed, context);
                break;
            case 26:
                bindNoteUpdate(holder, feed);
                break;
            case 27: {
                bindFlow(holder, feed, context);
                break;
            }
            case 28: {
                isNeedRoundImage = true;
                bindMeetInvite(holder, feed, context);
                break;
            }
            case 29:
                // View type 29 is the full transaction card with steps, expiry and attachment
                // count.
                setTransactionDetails(holder, feed, context);
                break;
            case 30:
                bindMissedCall(holder, feed);
                break;
            case 31: {
                bindTransactionFeed(holder, feed);
                break;
            }
            // View types without a case end up here. Only holders with a contentText show the
            // unsupported text, so types 13 and 16, whose holders have none, show nothing more.
            default:
                showUnsupportedMessage(holder);
                break;
        }

        // All four corners start square (0). Each branch below rounds three of them, or two for a
        // row in the middle of a group.
        float radius = this.context.getResources().getDimension(R.dimen.chat_bubble_radius);
        float radiusTopLeft = 0;
        float radiusTopRight = 0;
        float radiusBottomLeft = 0;
        float radiusBottomRight = 0;
        float[] radiusList;
        if (bgDrawable != null) {
            // Hidden rows use bgColor and keep their left corners rounded; the right corners are
            // rounded only at the ends of a group, top-right on the first row and bottom-right on
            // the last. A row that is both first and last takes the first-row shape, with
            // bottom-right square.
            if (feed.isHidden()) {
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
                // Rows that are not hidden mirror that: the right corners stay rounded, top-left
                // only on a group's first row and bottom-left only on its last. customBgColor is
                // applied only when it is configured.
                if (customBgColor != 0)
                    bgDrawable.setColor(customBgColor);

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
            // setCornerRadii takes an x and a y radius per corner, in the order top-left,
            // top-right, bottom-right, bottom-left, hence each value twice.
            radiusList = new float[]{radiusTopLeft, radiusTopLeft, radiusTopRight, radiusTopRight,
                    radiusBottomRight, radiusBottomRight, radiusBottomLeft, radiusBottomLeft};
            bgDrawable.setCornerRadii(radiusList);
        }

        // Images at the top of the bubble take its top corner radii, and their bottom corners stay
        // square.
        if (isNeedRoundImage) {
            if (holder.mediaContainer != null && holder.mediaContainer.getBackground() != null) {
                GradientDrawable mediaPanelBg = (GradientDrawable) holder.mediaContainer.getBackground();
                mediaPanelBg.setCornerRadii(new float[]{radiusTopLeft, radiusTopLeft, radiusTopRight, radiusTopRight, 0, 0, 0, 0});
            }
            // The cast requires the image view in those layouts to be a RoundImageView.
            if (holder.imageView != null) {
                ((RoundImageView) holder.imageView).setRadii(radiusTopLeft, radiusTopRight, 0, 0);
            }
        }

        // A new drawable is made on each bind, so the title background follows the current
        // branding color and its top corners match the bubble's.
        if (feed.getViewType() == 29
                && holder.senderText != null
                && holder.senderText.getBackground() != null) {
            GradientDrawable senderGradientDrawable = new GradientDrawable();
            senderGradientDrawable
                    .setColor(BrandingManager.getInstance().getBrandingColor());
            senderGradientDrawable.setCornerRadii(new float[]{radiusTopLeft, radiusTopLeft, radiusTopRight, radiusTopRight, 0, 0, 0, 0});
            holder.senderText.setBackgroundDrawable(senderGradientDrawable);
        }
    }

    /**
     * Used for view type 31, which shares the reply layout of view types 2, 24 and 25. It first
     * resets the parts those types may have shown, then shows the transaction logo and creator,
     * and picks the quoted action line from the feed type.
     */
    private void bindTransactionFeed(FeedViewHolder holder, DecoratedFeed feed) {
        holder.actionLayout.setVisibility(View.GONE);
        holder.itemContainer.setVisibility(View.GONE);
        holder.meetText.setVisibility(View.GONE);
        if (holder.secondaryProgress != null) {
            // While isServerFeed is false the sending spinner stays visible.
            if (feed.getFeed().isServerFeed()) {
                holder.secondaryProgress.setVisibility(View.GONE);
            } else {
                holder.secondaryProgress.setVisibility(View.VISIBLE);
            }

        }
        Transaction trans = feed.getFeed().getTransaction();
        // creator info
        if (holder.createdByText != null) {
            // The creator line shows only when the feed carries a transaction, and it reads
            // "Created by" with the creator's display name.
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
            // The container's background is removed, and the image view shows the fixed
            // transaction logo instead of a page thumbnail.
            holder.mediaContainer.setBackgroundDrawable(null);
        }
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
        // Only feed types 1222, 1225 and 1227 fill the title and the action line; for any other
        // type meetText stays hidden from the reset above.
        switch (type) {
            case 1222:
                if (trans != null) {
                    // bind title
                    bindTransactionTitle(holder, feed, trans);
                    // bind action text
                    String actionText = null;
                    List<Transaction.Step> pendingSteps = originalFeed.getTransactionSteps();
                    // For an active feed with pending steps, every assignee is written as "@" plus
                    // the display name and the names are joined with single spaces; for two
                    // assignees X and Y the string becomes "@X @Y" inside the action-required
                    // sentence.
                    if (originalFeed.isActive() && pendingSteps != null) {
                        String[] names = new String[pendingSteps.size()];
                        int i = 0;
                        for (Transaction.Step step : pendingSteps) {
                            names[i] = String.format("@%s", NameUtils.getDisplayName(step.getAssignee()));
                            i++;
                        }
                        String assignees = org.apache.commons.lang3.StringUtils.join(names, " ");
                        actionText = BinderAppDelegate.getFormattedString(R.string.Main_Chat_Transaction_Action_Required, new Object[]{assignees});
                    } else {
                        // Otherwise the line quotes the "text" field of the feed's display status,
                        // and with no status no action line is shown.
                        JSONObject status = originalFeed.getDisplayStatus();
                        if (status != null) {
                            String content = status.optString("text");
                            actionText = BinderAppDelegate.getFormattedString(R.string.Transaction_Updated,
                                    new Object[]{content});
                        }
                    }
                    // "[QUOTE]" sits at index 0, so the icon span covers characters 0 to 6, the
                    // seven-character tag, and the action text follows the icon.
                    if (actionText != null) {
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
     * The feed argument is not read. An empty title clears the text, so a recycled row does not
     * keep the previous title.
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
     * Used for view type 24. It resets the reply-layout parts first, because one layout serves
     * every flow feed type, and then dispatches on the feed type. Types without a case leave the
     * row in that reset state.
     */
    private void bindFlowFeed(FeedViewHolder holder, DecoratedFeed feed, Context context) {
        holder.actionLayout.setVisibility(View.GONE);
        holder.itemContainer.setVisibility(View.GONE);
        holder.meetText.setVisibility(View.GONE);
        // While isServerFeed is false the sending spinner stays visible.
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
            // For feed type 102 the type of the flow's base object picks the binder: 10 shows the
            // comment body and quote, 70 a file with the feed's comment, 60 a meet, 50 a signature
            // file and 80 a transaction, each with the comment. Other base object types leave the
            // row reset.
            case 102: {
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
                // Type 260 is bound only when the feed is a reply to a position comment; otherwise
                // the row stays reset.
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
            // 640 and 720 show the flow's comment body with its attachment, while 641, 642, 721
            // and 722 show a file base object with its attachment.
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
     * The base comment's text becomes the title, and the flow comment is quoted under it.
     */
    private void bindFlowDetails(FeedViewHolder holder, DecoratedFeed feed, Context context) {
        bindFlowBody(holder, feed, context);
        bindQuoteComment(holder, feed);
    }

    /**
     * The body and then the attachment are bound. Types 640 and 720 share this path.
     */
    private void bindFlowStatus(FeedViewHolder holder, DecoratedFeed feed, Context context) {
        bindFlowBody(holder, feed, context);
        bindFileAttachment(holder, feed, context);
    }

    private void bindFlowFile(FeedViewHolder holder, DecoratedFeed feed, Context context) {
        bindFlowTitle(holder, feed, context);
        bindQuoteComment(holder, feed);
    }

    /**
     * Flow name as the title, with the flow's attached reference below it.
     */
    private void bindFlowTodo(FeedViewHolder holder, DecoratedFeed feed, Context context) {
        bindFlowTitle(holder, feed, context);
        bindFileAttachment(holder, feed, context);
    }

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

    /**
     * Only Message2 base objects are shown. A comment with media is titled with the branded word
     * for audio in brackets instead of its text.
     */
    private void bindFlowBody(FeedViewHolder holder, DecoratedFeed feed, Context context) {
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

    /**
     * Quotes the feed's own comment (getComment), while bindQuoteComment quotes the flow comment
     * (getFlowComment); both go through bindComment.
     */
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
     * A comment with media reveals the audio strip and binds the player to the feed. A text
     * comment goes into meetText after a quote icon, with the edited label appended when it was
     * modified. A null comment changes nothing, so the caller's earlier resets decide what shows.
     */
    private void bindComment(FeedViewHolder holder, DecoratedFeed feed, Message2 binderComment) {
        if (binderComment != null) {
            if (binderComment.hasMedia()) {
                if (holder.actionLayout != null) {
                    holder.actionLayout.setVisibility(View.VISIBLE);
                }
                if (holder.attachmentView != null) {
                    holder.attachmentView.setShowing(true);
                    holder.attachmentView.bind(feed);
                }
            } else {
                // CommentUtils supplies the display text; the quote tag is put in front of it and
                // then covered by the icon span.
                String comment = CommentUtils.getCommentText(binderComment);
                String tag = "[QUOTE]";
                String tagComment = tag + comment;
                SpannableStringBuilder builder = new SpannableStringBuilder(tagComment);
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

    /**
     * Hidden rows take deletedTodoColor or mineReplyColor for the name and indicatorColor for the
     * icon; other rows take deletedNameColor or bodyColor and incomingFileColor. Only the first
     * referenced file is named. Without a reference the row is only logged and left as it was.
     */
    private void bindFileAttachment(FeedViewHolder holder, DecoratedFeed feed, Context context) {
        if (feed != null) {
            int color = 0;
            int brandColor = 0;

            Feed originalFeed = feed.getFeed();
            ReferenceFileList binderReference = originalFeed.getFlowReference();
            if (binderReference != null) {
                boolean isDeleted = binderReference.isDeleted();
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
                if (entityBaseList != null && !entityBaseList.isEmpty()) {
                    EntityBase refFile = entityBaseList.get(0);
                    if (refFile != null) {
                        String fileName = PageUtils.getEntityDisplayName(refFile);
                        // A file with no display name is labelled with the page type of its first
                        // page instead.
                        if (TextUtils.isEmpty(fileName) && refFile instanceof BinderFile) {
                            fileName = PageUtils.getPageTypeLabel(((BinderFile) refFile).getFirstPage());
                        }
                        holder.itemContainer.setVisibility(View.VISIBLE);
                        holder.todoText.setText(fileName);
                    }
                }

                // A deleted reference shows the deletion note and a muted name (mxCommon5 when no
                // color is set); a live one hides the note and uses the configured or the branding
                // color.
                if (isDeleted) {
                    holder.roleText.setVisibility(View.VISIBLE);
                    holder.todoText.setTextColor(color != 0 ? color : BinderAppDelegate.getColor(R.color.mxCommon5));
                } else {
                    holder.roleText.setVisibility(View.GONE);
                    holder.todoText.setTextColor(color != 0 ? color : BrandingManager.getInstance().getBrandingColor());
                }
                // The indicator is tinted only when a brand color is configured; a deleted
                // reference shows it deactivated, a live one activated.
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
     * Shows the flow's file, then the feed's own comment, whereas bindFileWithQuote below quotes
     * the flow comment.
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

    /**
     * Used for feed types 641, 642, 721 and 722: the flow's file followed by its attached
     * reference.
     */
    private void bindFileWithAttachment(FeedViewHolder holder, DecoratedFeed feed, Context context) {
        bindFlowFile2(holder, feed, context);
        bindFileAttachment(holder, feed, context);
    }

    /**
     * The flow's base object may be a whole file or a single page; both resolve to a file, a page
     * and the file's name. A page without an owning file leaves file null and title "". Any other
     * base object leaves title "" and both file and page null.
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
                    if (file != null) {
                        title = file.getFileName();
                    }
                }

                // The uploader comes from the page's creator, then from the file's original
                // resource; with neither it stays null and getDisplayName receives null.
                Contact userObject = null;
                if (page != null) {
                    userObject = page.getCreator();
                }
                if (userObject == null && file != null) {
                    Resource resource = file.getOriginalResource();
                    if (resource != null) {
                        userObject = resource.getResource();
                    }
                } else if (file == null) {
                    // The warning runs whenever no file was found, whether or not the page
                    // supplied a creator.
                    Log.w(TAG, "setFlowBaseFile: file not exist!");
                }

                // bind title
                bindTitle(holder, title, true);

                if (holder.actorText != null) {
                    holder.actorText.setVisibility(View.VISIBLE);
                    String actorName = NameUtils.getDisplayName(userObject);
                    holder.actorText.setText(BinderAppDelegate.getFormattedString(R.string.Uploaded_by_, actorName));
                }

                // The file preview here may play GIF pages inline, since bindFilePage gets true.
                bindFilePage(holder, file, page, true);
            }
        }
    }

    /**
     * A meet base object with the feed's comment; bindMeetAttachment pairs the same meet title
     * with the attachment instead.
     */
    private void bindMeetComment(FeedViewHolder holder, DecoratedFeed feed, Context context) {
        bindMeet(holder, feed, context);
        bindBinderComment(holder, feed);
    }

    private void bindMeetAttachment(FeedViewHolder holder, DecoratedFeed feed, Context context) {
        bindMeet(holder, feed, context);
        bindFileAttachment(holder, feed, context);
    }

    /**
     * Only Board base objects are shown. Line breaks are removed from the name and a meet icon is
     * put in front; an empty name leaves replyText untouched.
     */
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

    /**
     * A transaction base object with the feed's comment under it.
     */
    private void bindTransactionComment(FeedViewHolder holder, DecoratedFeed feed, Context context) {
        bindTransaction(holder, feed, context);
        bindBinderComment(holder, feed);
    }

    /**
     * Only Transaction base objects are shown: title, fixed logo and a "Created by" line with the
     * creator's display name.
     */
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
                            holder.replyText.setText(title);
                        } else {
                            holder.replyText.setText("");
                        }
                    }

                    if (holder.mediaContainer != null) {
                        holder.mediaContainer.setVisibility(View.VISIBLE);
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

    /**
     * Signature file title and preview with the feed's comment; bindSignatureAttachment pairs them
     * with the attachment instead.
     */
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
                    if (!TextUtils.isEmpty(title)) {
                        // bind title
                        bindTitle(holder, title, true);
                    }

                    // The same base object is used as a BinderFile to reach its first page;
                    // bindFilePage gets false, so GIF pages load as plain thumbnails.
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

    /**
     * Flow-based variant: the comment text becomes the title, and the page preview with the
     * comment's marker is drawn only while the page exists and is not deleted.
     */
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

                    if (page != null && !page.isDeleted()) {
                        bindPositionPage(holder, page, (PositionComment) entityBase, feed);
                    } else {
                        Log.w(TAG, "setFlowBaseFile: the page that position comment based on is deleted!");
                    }
                }
            }
        }
    }

    /**
     * Hides every optional part first, then shows what matches the pinned content: type 102 shows
     * the message as audio strip or quoted text with sender and time, a link page shows its URL,
     * and type 200 shows the file name and its first-page thumbnail. The pinned-type check comes
     * before the link check.
     */
    private void bindPin(FeedViewHolder holder, DecoratedFeed feed, Context context) {
        if (holder != null && feed != null) {
            Feed feedObject = feed.getFeed();
            if (feedObject == null) {
                Log.e(TAG, "setFeedPin(), feedObject is null");
                return;
            }

            if (holder.leftContainer != null) {
                holder.leftContainer.setTag(feed);
            }
            if (holder.rightContainer != null) {
                holder.rightContainer.setTag(feed);
            }

            // The parts are hidden first so each kind of pin reveals only its own parts.
            int pinFeedType = feedObject.getPinnedContentType();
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
                            holder.attachmentView.bind(feed);
                        }
                    } else {
                        if (holder.extraText != null) {
                            holder.extraText.setVisibility(View.VISIBLE);
                            holder.extraText.setText(String.format("\"%s\"", boardComment.getText()));
                        }
                    }

                    Member actor = boardComment.getActor();
                    String actorName = NameUtils.getDisplayName(actor);
                    if (actorName == null) {
                        actorName = "";
                    }

                    // The time carries the flag from KeyboardUtils.getTimeFormatFlag plus date and
                    // time, and is joined to the sender with a middle dot.
                    String updateTime = DateUtils.formatDateTime(getContext(),
                            boardComment.getUpdatedTime(), KeyboardUtils.getTimeFormatFlag(getContext())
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
                    holder.detailText.setText(FeedHelper.getLinkPageUrl(feedObject));
                }
            } else if (pinFeedType == 200) {
                if (holder.infoText != null) {
                    holder.infoText.setText(R.string.Pinned_a_file);
                }

                // The resource's display name is preferred over the first page's name for the file
                // line.
                Page page = feedObject.getFirstPage();
                String fileName = null;
                Resource resource = feedObject.getResource();
                if (resource != null) {
                    fileName = resource.getDisplayName();
                }
                if (holder.detailText != null) {
                    holder.detailText.setVisibility(View.VISIBLE);
                    if (!TextUtils.isEmpty(fileName)) {
                        holder.detailText.setText(fileName);
                    } else if (page != null) {
                        holder.detailText.setText(page.getName());
                    }
                }

                if (page != null) {
                    if (holder.thumbnailContainer != null) {
                        holder.thumbnailContainer.setVisibility(View.VISIBLE);
                    }
                    // The thumbnail container shows only when a first page exists, and ImageLoader
                    // writes that page's thumbnail into imageView.
                    ImageLoader.loadPageThumbnailDefault(page, holder.imageView);
                }
            }
        } else {
            Log.e(TAG, "setFeedPin(), holder = " + holder + ", feed = " + feed);
        }
    }

    /**
     * Only binders that are not conversations show the header: topic, description, member count
     * and the invite link, which is visible when the invite-for-all flag is on and the binder is
     * restricted.
     */
    private void bindBinder(FeedViewHolder holder, DecoratedFeed feed) {
        if (holder != null && feed != null) {
            Board2 binder = feed.getFeed().getBoard();
            if (binder != null && !binder.isConversation()) {
                if (holder.footerContainer != null) {
                    holder.footerContainer.setVisibility(View.VISIBLE);
                }
                if (holder.subtitleOne != null) {
                    holder.subtitleOne.setText(BinderUtils.getFeedTitle(feed.getFeed()));
                }
                // The board's description is used first, and the provider's initiated-by text when
                // it is empty.
                String description = feed.getFeed().getBoard().getDescription();
                if (holder.statusLabel != null) {
                    if (TextUtils.isEmpty(description)) {
                        description = getInitiatedByText(feed);
                    }
                    holder.statusLabel.setText(description);
                }
                if (holder.dateText != null) {
                    // The plural resource picks the word form from the member count and also
                    // prints the count.
                    holder.dateText.setText(context.getResources().getQuantityString(
                            R.plurals.members, binder.getMembersCount(), binder.getMembersCount()));
                }
                if (holder.subtitleTwo != null) {
                    holder.subtitleTwo.setText("+ " + context.getString(R.string.Invite).toUpperCase());
                }
                if (holder.subtitleTwo != null) {
                    if (FeatureFlags.getInstance().isEnabled(R.bool.enable_invite_members_for_all)) {
                        holder.subtitleTwo.setVisibility(binder.isRestricted() ? View.VISIBLE : View.GONE);
                    } else {
                        holder.subtitleTwo.setVisibility(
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
     * Returns null for a null entry; otherwise it delegates to the data provider.
     */
    private String getInitiatedByText(DecoratedFeed feed) {
        if (feed == null) {
            return null;
        }
        return dataProvider.getInitiatedByText(feed.getFeed());
    }

    private void bindTodo(FeedViewHolder holder, DecoratedFeed feed, Context context) {
        TodoItem2 todo = feed.getFeed().getTodo();
        if (todo != null) {
            bindTodoTitle(holder, feed, todo.getName(), todo.isCompleted());
        }
    }

    /**
     * Same title builder as bindTodo, with the flow's name and completion.
     */
    private void bindFlow(FeedViewHolder holder, DecoratedFeed feed, Context context) {
        Flow flow = feed.getFeed().getFlow();
        if (flow != null) {
            bindTodoTitle(holder, feed, flow.getName(), flow.isCompleted());
        }
    }
    /**
     * These link colors are not set by applyChatConfig, so they hold 0 and the fallbacks at each
     * use apply.
     */
    private int mineDeletedLinkColor;
    private int mineLinkColor;
    private int otherDeletedLinkColor;
    private int otherLinkColor;

    private int auxColorPrimary;
    private int auxColorSecondary;

    private void bindTodoTitle(FeedViewHolder holder, DecoratedFeed feed, String todoName, boolean isCompleted) {
        if (feed != null && holder != null) {
            if (holder.todoLayout != null) {
                holder.todoLayout.setTag(feed);
            }
            if (holder.todoText != null) {
                holder.todoText.getPaint().setFlags(holder.todoText.getPaint().getFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
            }
            // Hidden rows read the outgoing fields, other rows the incoming ones; a 0 here is
            // replaced by a resource color below.
            int titleColor;
            int actionColor;
            int infoColor;
            int checkBoxColor;
            int checkBoxCompletedColor;
            if (feed.isHidden()) {
                titleColor = mineTextColor;
                actionColor = indicatorColor;
                infoColor = fileColor;
                checkBoxColor = mineLinkColor;
                checkBoxCompletedColor = indicatorColor;
            } else {
                titleColor = otherTextColor;
                actionColor = incomingFileColor;
                infoColor = iconSize;
                checkBoxColor = otherLinkColor;
                checkBoxCompletedColor = incomingFileColor;
            }
            boolean showFlowData = false;
            int feedType = feed.getFeedType();
            String title = null;
            String tag = "[TODOICON]";
            // topic is the name without line breaks, and info puts the icon tag in front of it;
            // every sentence below embeds info.
            String topic = todoName.replaceAll("\n", "");
            String info = tag + " " + topic;
            boolean isCompletedFeed = false;
            if (feedType != 608 && feedType != 625) {
                if (feedType != 609 && feedType != 626) {
                    if (feedType == 624) {
                        Flow flow = feed.getFeed().getFlow();
                        // For 624 the flow's assignee decides the sentence: none means removed,
                        // the current user gives the "you" form, anyone else is named.
                        Member assignee = flow.getAssignee();
                        if (assignee == null) {
                            title = BinderAppDelegate.getFormattedString(R.string.Removed_the_assignee_x, info);
                        } else if (assignee.isMyself()) {
                            title = BinderAppDelegate.getFormattedString(R.string.Assigned_to_you, info);
                        } else {
                            title = BinderAppDelegate.getFormattedString(R.string.Assigned_to_x_x,
                                    NameUtils.getDisplayName(assignee), info);
                        }
                    } else if (feedType == 604) {
                        // For 604 the first affected user is the assignee; a user without a user
                        // id counts as none, so the removed sentence is shown.
                        Member assignee = feed.getFeed().getFirstEffectedUser();
                        if (assignee != null && !TextUtils.isEmpty(assignee.getUserId())) {
                            if (assignee.isMyself()) {
                                title = BinderAppDelegate.getFormattedString(R.string.Assigned_to_you, info);
                            } else {
                                title = BinderAppDelegate.getFormattedString(R.string.Assigned_to_x_x,
                                        NameUtils.getDisplayName(assignee), info);
                            }
                        } else {
                            title = BinderAppDelegate.getFormattedString(R.string.Removed_the_assignee_x, info);
                        }
                    } else if (feedType != 650 && feedType != 651 && feedType != 652 && feedType != 657
                            && feedType != 656) {
                        if (feedType == 780) {
                            title = BinderAppDelegate.getFormattedString(R.string.Updated_title_x, info);
                        } else if (feedType == 781) {
                            title = BinderAppDelegate.getFormattedString(R.string.Updated_description_x, info);
                        } else if (feedType == 602) {
                            title = BinderAppDelegate.getFormattedString(R.string.Updated_x, info);
                        } else {
                            // plain todo: show the check box next to the todo name
                            if (holder.todoCheckBox != null) {
                                holder.todoCheckBox.setVisibility(View.VISIBLE);
                            }
                            if (holder.todoText != null && holder.todoCheckBox != null) {
                                holder.todoText.setText(todoName);
                                holder.todoText.getPaint()
                                        .setFlags(isCompleted ? holder.todoText.getPaint().getFlags() | Paint.STRIKE_THRU_TEXT_FLAG
                                        : holder.todoText.getPaint().getFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
                                if (isCompleted) {
                                    holder.todoCheckBox.setImageResource(R.drawable.ic_chat_todo);
                                    if (checkBoxCompletedColor != 0) {
                                        holder.todoCheckBox.setDisableDefaultColor(checkBoxCompletedColor);
                                    }
                                    holder.todoCheckBox.setActivated(false);
                                    holder.todoCheckBox.setEnabled(false);
                                } else {
                                    holder.todoCheckBox.setImageResource(R.drawable.ic_chat_todo_empty);
                                    if (checkBoxColor != 0) {
                                        holder.todoCheckBox.setActivateDefaultColor(checkBoxColor);
                                    }
                                    holder.todoCheckBox.setActivated(true);
                                    holder.todoCheckBox.setEnabled(true);
                                }
                            }
                            // Type 627 shows the check box but no badges.
                            if (feedType != 627) {
                                showFlowData = true;
                            }
                        }
                    } else {
                        title = BinderAppDelegate.getFormattedString(R.string.Added_a_checklist, info);
                    }
                } else {
                    title = context.getString(R.string.Reopened_x, info);
                }
            } else {
                title = context.getString(R.string.Completed_x, info);
                isCompletedFeed = true;
            }
            if (!TextUtils.isEmpty(title)) {
                if (holder.todoCheckBox != null) {
                    holder.todoCheckBox.setVisibility(View.GONE);
                }
                if (holder.todoDetailLayout != null) {
                    holder.todoDetailLayout.setVisibility(View.GONE);
                }
                SpannableStringBuilder builder = new SpannableStringBuilder(title);
                builder.setSpan(buildTypeSpan(feed, FeedType.TODO), title.indexOf(tag), title.indexOf(tag) + tag.length(),
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                if (actionColor == 0) {
                    actionColor = BinderAppDelegate.getColor(R.color.mxCommon4);
                }
                ForegroundColorSpan span = new ForegroundColorSpan(actionColor);
                builder.setSpan(span, 0, title.length() - topic.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                if (isCompletedFeed) {
                    StrikethroughSpan strikeSpan = new StrikethroughSpan();
                    builder.setSpan(strikeSpan, title.length() - topic.length(), title.length(),
                            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
                // The whole sentence is italic, and the topic is struck through only for the
                // completed types.
                builder.setSpan(new StyleSpan(Typeface.ITALIC), 0, title.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                holder.todoText.setText(builder);
                TextView titleView = holder.todoText;
                if (infoColor == 0) {
                    infoColor = context.getResources().getColor(R.color.mxCommon3);
                }
                titleView.setTextColor(infoColor);
                holder.todoText.setMaxLines(2);
            } else {
                TextView titleView = holder.todoText;
                if (titleColor == 0) {
                    titleColor = context.getResources().getColor(R.color.chat_text_color);
                }
                titleView.setTextColor(titleColor);
                holder.todoText.setMaxLines(5);
            }
            setFeedColors(feed, holder);
            if (showFlowData) {
                updateBadges(holder, feed);
            } else {
                updateBadges(holder, null);
            }
        }
    }

    private void bindTodoFlow(FeedViewHolder holder, DecoratedFeed feed, Context context) {
        if (holder.todoHeaderLayout != null) {
            if (feed.getFeed().isCollapsed()) {
                holder.todoHeaderLayout.setVisibility(View.GONE);
            } else {
                holder.todoHeaderLayout.setVisibility(View.VISIBLE);
            }
        }
        if (holder.attachmentLayout != null) {
            holder.attachmentLayout.setVisibility(View.GONE);
        }
        if (holder.refFileLayout != null) {
            holder.refFileLayout.setVisibility(View.GONE);
        }
        if (holder.previewLayout != null) {
            holder.previewLayout.setVisibility(View.GONE);
        }
        if (holder.linkPreviewLayout != null) {
            holder.linkPreviewLayout.setVisibility(View.GONE);
        }
        if (holder.refFileDeletedBadge != null) {
            holder.refFileDeletedBadge.setVisibility(View.GONE);
        }
        TodoItem2 todo = feed.getFeed().getTodo();
        Message2 todoComment = feed.getFeed().getTodoComment();
        bindTodoNameText(feed, holder, todo.getName(), todo.isCompleted(), context);
        if (feed.getFeed().getType() == 605) {
            bindTodoComment(holder, feed, todoComment);
        } else if (feed.getFeed().getType() == 606) {
            bindTodoReferenceFile(holder, feed);
        }
    }

    private void bindTodoNameText(DecoratedFeed feed, FeedViewHolder holder, String title, boolean isCompleted, Context context) {
        if (holder.todoNameText != null) {
            if (!TextUtils.isEmpty(title)) {
                String tag = "[TODOICON]";
                String todoName = tag + " " + title.replaceAll("\n", "");
                SpannableStringBuilder builder = new SpannableStringBuilder(todoName);
                builder.setSpan(buildTypeSpan(feed, FeedType.TODO), todoName.indexOf(tag),
                        todoName.indexOf(tag) + tag.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                if (isCompleted) {
                    StrikethroughSpan strikeSpan = new StrikethroughSpan();
                    builder.setSpan(strikeSpan, todoName.length() - title.length(), todoName.length(),
                            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
                holder.todoNameText.setText(builder);
            } else {
                holder.todoNameText.setText("");
            }
        }
    }

    private void bindTodoComment(FeedViewHolder holder, DecoratedFeed feed, Message2 todoComment) {
        bindComment(holder, feed, todoComment);
    }

    /**
     * Only the first referenced item is named. The four link colors are 0 from the constructor, so
     * deleted names fall back to mxCommon5 and live ones to the branding color.
     */
    private void bindTodoReferenceFile(FeedViewHolder holder, DecoratedFeed feed) {
        if (feed != null) {
            Feed originalFeed = feed.getFeed();
            Reference binderReference = originalFeed.getTodoReference();
            if (binderReference != null) {
                boolean isDeleted = binderReference.isDeleted();
                int nameColor;
                if (feed.isHidden()) {
                    if (isDeleted) {
                        nameColor = mineDeletedLinkColor;
                    } else {
                        nameColor = mineLinkColor;
                    }
                } else if (isDeleted) {
                    nameColor = otherDeletedLinkColor;
                } else {
                    nameColor = otherLinkColor;
                }
                List<EntityBase> entityBaseList = binderReference.getReferencedItems();
                if (entityBaseList != null && !entityBaseList.isEmpty()) {
                    EntityBase refFile = entityBaseList.get(0);
                    if (refFile != null) {
                        String fileName = FileUtils3.getFileName(refFile);
                        holder.refFileLayout.setVisibility(View.VISIBLE);
                        holder.refFileNameText.setText(fileName);
                    }
                }
                if (isDeleted) {
                    holder.refFileDeletedBadge.setVisibility(View.VISIBLE);
                    TextView view = holder.refFileNameText;
                    if (nameColor == 0) {
                        nameColor = BinderAppDelegate.getColor(R.color.mxCommon5);
                    }
                    view.setTextColor(nameColor);
                } else {
                    holder.refFileDeletedBadge.setVisibility(View.GONE);
                    TextView view = holder.refFileNameText;
                    if (nameColor == 0) {
                        nameColor = BrandingManager.getInstance().getBrandingColor();
                    }
                    view.setTextColor(nameColor);
                }
            }
        }
    }

    /**
     * View types 5 and 10: the email subject (where the layout has the view), the page image, the
     * avatar, the email attachment rows, badges and icon colors.
     */
    private void bindPageFile(FeedViewHolder holder, DecoratedFeed feed, Context context) {
        if (feed == null || holder == null) {
            return;
        }
        // Insert message(email subject) before document page image in Wall new email content
        if (holder.messageText != null) {
            holder.messageText.setText(feed.getFeed().getEmailSubject());
        }

        bindPageDefault(holder, feed);
        bindAvatar(holder, feed);

        {
            // The attachment rows are rebuilt from scratch on each bind; without attachments the
            // container is emptied and the divider hidden.
            List<Resource> resList = feed.getFeed().getEmailAttachments();
            if (resList != null && !resList.isEmpty()) {
                bindAttachments(feed, holder);
            } else {
                clearAttachments(holder);
            }
        }

        updateBadges(holder, feed);

        setIconColors(feed, holder);
    }

    /**
     * Used for view type 9. Every part of the meet layout is reset first, because one layout
     * serves every meet feed type. A deleted meet then takes a short path; otherwise the feed type
     * picks icon size, action sentence, time line, repeat hint and badges.
     */
    private void bindMeetFeed(FeedViewHolder holder, DecoratedFeed feed, Context context) {
        if (feed == null) return;

        // put the default settings here
        if (holder.hintText != null) {
            holder.hintText.setVisibility(View.GONE);
        }

        if (holder.messageText != null) {
            holder.messageText.setVisibility(View.GONE);
            holder.messageText.setMaxLines(1);
            holder.messageText.setTypeface(holder.messageText.getTypeface(), Typeface.ITALIC);
        }

        if (holder.senderText != null) {
            holder.senderText.setVisibility(View.GONE);
            holder.senderText.setTextColor(BinderAppDelegate.getColor(R.color.chat_text_color));
        }

        if (holder.attachContainerTwo != null) {
            holder.attachContainerTwo.setVisibility(View.GONE);
        }

        if (holder.pageContainer != null) {
            holder.pageContainer.setVisibility(View.VISIBLE);
        }

        if (holder.actionContainer != null) {
            holder.actionContainer.setVisibility(View.GONE);
        }

        if (holder.bubble != null) {
            holder.bubble.setVisibility(View.VISIBLE);
        }

        if (holder.editText != null) {
            holder.editText.setVisibility(View.GONE);
        }

        if (holder.dateLabel != null) {
            holder.dateLabel.setVisibility(View.GONE);
        }

        if (holder.spacer != null) {
            holder.spacer.setVisibility(View.VISIBLE);
        }

        if (holder.thumbnail != null) {
            holder.thumbnail.clearColorFilter();
        }

        // The topic comes from the meet object when present, otherwise from the topic stored on
        // the feed.
        Feed originalFeed = feed.getFeed();
        String actorUser = FeedHelper.getActorDisplayName(originalFeed);
        Board meet = originalFeed.getMeet();
        String meetTopic = null;
        if (meet != null) {
            meetTopic = meet.getName();
        } else {
            meetTopic = originalFeed.getMeetTopic();
        }

        boolean removed = originalFeed.isMeetDeleted();
        // A deleted meet shows its topic muted with the cancel note, no icon, no spacer and no
        // badges, and returns before any type-specific binding.
        if (removed) {
            if (holder.editText != null) {
                holder.editText.setVisibility(View.VISIBLE);
            }
            if (holder.senderText != null) {
                holder.senderText.setText(meetTopic);
                holder.senderText.setTextColor(BinderAppDelegate.getColor(R.color.mxCommon5));
                holder.senderText.setVisibility(View.VISIBLE);
            }
            holder.thumbnail.setImageResource(R.drawable.ic_meet_cancel_badge);
            holder.thumbnail.setVisibility(View.GONE);
            if (holder.spacer != null) {
                holder.spacer.setVisibility(View.GONE);
            }
            updateBadges(holder, null);
            return;
        } else {
            holder.editText.setVisibility(View.GONE);
        }

        boolean showTime = true;
        boolean showMetaData = false;
        boolean meetIcon = false;
        int meetText = 0;
        boolean smallIcon = true;
        int textColor = 0;
        int iconColor = 0;
        int dateColor = 0;
        int durationColor = 0;
        // Hidden rows read the outgoing fields and other rows the incoming ones; dateColor and
        // textColor are the same text color.
        if (feed.isHidden()) {
            textColor = mineTextColor;
            iconColor = indicatorColor;
            dateColor = mineTextColor;
            durationColor = fileColor;
        } else {
            textColor = otherTextColor;
            iconColor = incomingFileColor;
            dateColor = otherTextColor;
            durationColor = iconSize;
        }
        if (originalFeed != null) {
            boolean isStartAction = false;
            switch (originalFeed.getType()) {
                case 802:
                    // Type 802 starts with the large meet icon; the branch below either shows the
                    // join action or falls back to the small-icon sentence.
                    smallIcon = false;

                    if (originalFeed.getMeetLastStatus() == 20) {
                        isStartAction = true;
                    }

                    // The join action row replaces the page container only when the last meet
                    // status is 20, the meet is known and the feed's start time is not before the
                    // meet's start time. Otherwise the row falls back to the small-icon "Stared_x"
                    // line with badges.
                    if (isStartAction && meet != null && originalFeed.getMeetStartedTime() >= meet.getStartTime()) {
                        if (holder.pageContainer != null) {
                            holder.pageContainer.setVisibility(View.GONE);
                        }
                        if (holder.actionContainer != null) {
                            holder.actionContainer.setVisibility(View.VISIBLE);
                        }
                        if (holder.brandingButton != null) {
                            holder.brandingButton.applyMeetStyle();
                            holder.brandingButton.setTag(feed);
                        }
                        if (holder.emailText != null) {
                            holder.emailText.setText(BinderAppDelegate.getFormattedString(R.string.x_is_calling_to_meet, actorUser));
                        }
                    } else {
                        if (holder.pageContainer != null) {
                            holder.pageContainer.setVisibility(View.VISIBLE);
                        }
                        if (holder.actionContainer != null) {
                            holder.actionContainer.setVisibility(View.GONE);
                        }
                        smallIcon = true;
                        meetIcon = true;
                        showMetaData = true;
                        meetText = R.string.Stared_x;
                    }
                    break;
                // Type 803 shows the ended sentence with the small icon and no badges.
                case 803:
                    smallIcon = true;
                    meetIcon = true;
                    showMetaData = false;
                    meetText = R.string.Ended_x;
                    break;
                // Type 800 shows the bare topic with the large icon, plus badges.
                case 800:
                    smallIcon = false;
                    showMetaData = true;
                    break;
                case 804:
                    // recording available: show the recording link instead of the time
                    meetIcon = true;
                    smallIcon = true;
                    showTime = false;
                    meetText = R.string.flow_available_recording_for;
                    if (holder.bubble != null) {
                        holder.bubble.setVisibility(View.GONE);
                    }
                    if (holder.attachContainerTwo != null) {
                        holder.attachContainerTwo.setVisibility(View.VISIBLE);
                        holder.attachContainerTwo.setTag(feed);
                    }
                    if (holder.linkText != null && originalFeed.getSessionName() != null) {
                        holder.linkText.setText(originalFeed.getSessionName());
                    }
                    if (holder.messageText != null) {
                        holder.messageText.setMaxLines(2);
                    }
                    break;
                // Types 805, 806 and 801 differ only in their sentence; each uses the small icon.
                case 805:
                    smallIcon = true;
                    meetIcon = true;
                    meetText = R.string.Removed_x;
                    break;
                case 806:
                    smallIcon = true;
                    meetIcon = true;
                    meetText = R.string.Renamed_x;
                    break;
                case 801:
                    smallIcon = true;
                    meetIcon = true;
                    meetText = R.string.Rescheduled_x;
                    break;
            }

            // apply the title and action colors
            if (holder.senderText != null && textColor != 0) {
                // Configured colors go onto the topic and the action text; when 0, the reset
                // colors set earlier stay.
                holder.senderText.setTextColor(textColor);
            }
            if (holder.messageText != null && iconColor != 0) {
                holder.messageText.setTextColor(iconColor);
            }

            if (meetIcon && holder.messageText != null) {
                // action text with the meet icon in front of the topic
                boolean appendMeetLove = TextUtils.isEmpty(meetTopic);
                // Example: for Ended_x with topic "Standup", the topic becomes " [ICONTAG]
                // Standup" and is formatted into the sentence, and the icon span then covers the
                // nine-character tag.
                meetTopic = " [ICONTAG] " + meetTopic;
                SpannableString requestText =
                        new SpannableString(BinderAppDelegate.getFormattedString(meetText, meetTopic));

                // add span for icon
                requestText.setSpan(buildTypeSpan(feed, FeedType.MEET), requestText.toString()
                        .indexOf("[ICONTAG]"), requestText.toString().indexOf("[ICONTAG]")
                        + "[ICONTAG]".length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                // The part after the icon tag, the topic and anything the sentence puts after it,
                // is recolored only when the topic was not empty: with durationColor if set,
                // otherwise with the shared commonColorSpan for 804 and 801.
                if (!appendMeetLove) {
                    // color the topic
                    if (durationColor != 0) {
                        requestText.setSpan(new ForegroundColorSpan(durationColor), requestText.toString()
                                .indexOf("[ICONTAG]") + "[ICONTAG]".length(), requestText.length(),
                                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    } else if (originalFeed.getType() == 804 || originalFeed.getType() == 801) {
                        requestText.setSpan(commonColorSpan, requestText.toString()
                                .indexOf("[ICONTAG]") + "[ICONTAG]".length(), requestText.length(),
                                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                }

                holder.messageText.setText(requestText);
                holder.messageText.setVisibility(View.VISIBLE);
            } else {
                if (holder.senderText != null) {
                    holder.senderText.setText(meetTopic);
                    holder.senderText.setVisibility(View.VISIBLE);
                }
            }

            if (showTime) {
                if (holder.dateLabel != null) {
                    holder.dateLabel.setVisibility(View.VISIBLE);
                    // 802 and 803 use the actual start time; 803 adds the length of the meeting,
                    // and the other types use the scheduled times.
                    if (originalFeed.getType() == 802 || originalFeed.getType() == 803) {
                        String startDate = DateUtils.formatDateTime(getContext(), originalFeed.getMeetStartedTime(),
                                KeyboardUtils.getDateFlags(getContext()) | DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR);
                        long startTime = originalFeed.getMeetStartedTime();
                        long endTime = originalFeed.getMeetEndedTime();
                        if (originalFeed.getType() == 802) {
                            holder.dateLabel.setText(startDate);
                        } else {
                            // The length is end minus start in milliseconds; a meeting from 10:00
                            // to 10:45 gives 2,700,000, which DurationFormatter turns into text.
                            long duration = endTime - startTime;
                            holder.dateLabel.setText(String.format("%s - %s", startDate, DurationFormatter.formatDuration(getContext(), duration)));
                        }
                    } else {
                        String startDate = null;
                        long startTime = 0;
                        long endTime = 0;
                        // The scheduled start and end come from the meet object when present,
                        // otherwise from the feed's own schedule fields.
                        if (meet != null) {
                            startDate = DateUtils.formatDateTime(getContext(), meet.getScheduledStartTime(), DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR | KeyboardUtils.getDateFlags(getContext()));
                            startTime = BinderUtils.getMeetStartTime(meet);
                            endTime = BinderUtils.getMeetEndTime(meet);
                        } else {
                            startDate = DateUtils.formatDateTime(getContext(), originalFeed.getMeetScheduleStartTime(), DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR | KeyboardUtils.getDateFlags(getContext()));
                            startTime = originalFeed.getMeetScheduleStartTime();
                            endTime = originalFeed.getMeetScheduleEndTime();
                        }
                        long duration = endTime - startTime;
                        holder.dateLabel.setText(String.format("%s - %s", startDate, DurationFormatter.formatDuration(getContext(), duration)));
                    }
                }
            } else {
                if (holder.dateLabel != null) {
                    holder.dateLabel.setVisibility(View.GONE);
                }
            }

            if (showTime) {
                if (holder.hintText != null) {
                    holder.hintText.setVisibility(View.GONE);
                    if (originalFeed.getType() != 802 && originalFeed.getType() != 803) {
                        // The repeat hint needs the calendar bridge and the meet object, and
                        // applies only to types other than 802 and 803.
                        HasCalendarBridge factory = BinderAppDelegate.getInstance().getCalendarBridgeFactory();
                        if (factory != null && meet != null) {
                            RepeatRule repeatEntity = factory.getCalendarBridge().fromRrule(meet.getRrule());
                            if (repeatEntity != null) {
                                String hintText = BinderAppDelegate.getBrandedString(R.string.Repeat) + " ";
                                // The hint becomes visible only for rules that are not daily; a
                                // daily rule still builds the text but the hint stays hidden.
                                if (repeatEntity.getFreqType() != RepeatRule.FREQ_DAILY) {
                                    hintText = hintText + BinderUtils.getRecurrenceSummary(repeatEntity);
                                    holder.hintText.setVisibility(View.VISIBLE);
                                }
                                String endText = null;
                                // The end line uses an abbreviated date with weekday, or the
                                // "Never" string for rules without an end.
                                if (repeatEntity.getEndType() != RepeatRule.END_NEVER) {
                                    int dateFlags = DateUtils.FORMAT_ABBREV_MONTH | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR;
                                    dateFlags |= DateUtils.FORMAT_ABBREV_WEEKDAY | DateUtils.FORMAT_SHOW_WEEKDAY;
                                    endText = DateUtils.formatDateTime(this.context, repeatEntity.getEndDate().getTime(), dateFlags);
                                } else {
                                    endText = this.context.getString(R.string.Never);
                                }
                                hintText = hintText + " \n" + this.context.getString(R.string.End_Repeat) + ": " + endText;
                                holder.hintText.setText(hintText);
                            }
                        }
                    }
                }
            } else {
                if (holder.hintText != null) {
                    holder.hintText.setVisibility(View.GONE);
                }
            }
        }

        if (holder.thumbnail != null) {
            RelativeLayout.LayoutParams params =
                    new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                            RelativeLayout.LayoutParams.WRAP_CONTENT);
            int finalColor = 0;
            int finalSize = 0;
            // The small due-date icon is grey and aligned to the top, and the text uses dateColor
            // or chat_text_color. The large meet icon is centered, and the text uses durationColor
            // or mxCommon3.
            if (smallIcon) {
                holder.thumbnail.setImageResource(R.drawable.ic_flow_due_date);
                holder.thumbnail.setColorFilter(BinderAppDelegate.getColor(R.color.mxCommon4));
                params.addRule(RelativeLayout.ALIGN_PARENT_TOP);

                finalColor = (dateColor == 0) ? BinderAppDelegate.getColor(R.color.chat_text_color) : dateColor;
                finalSize = (dateColor == 0) ? BinderAppDelegate.getColor(R.color.chat_text_color) : dateColor;
            } else {
                holder.thumbnail.setImageResource(R.drawable.ic_meet);

                params.addRule(RelativeLayout.CENTER_VERTICAL);

                finalColor = (durationColor == 0) ? BinderAppDelegate.getColor(R.color.mxCommon3) : durationColor;
                finalSize = (durationColor == 0) ? BinderAppDelegate.getColor(R.color.mxCommon3) : durationColor;
            }

            holder.thumbnail.setLayoutParams(params);
            holder.thumbnail.setVisibility(View.VISIBLE);
            // A configured icon color replaces the grey tint with a solid color filter.
            if (iconColor != 0) {
                holder.thumbnail.setColorFilter(new LightingColorFilter(0xFF000000, iconColor));
            }

            if (holder.dateLabel != null) {
                holder.dateLabel.setTextColor(finalColor);
            }
            if (holder.hintText != null) {
                holder.hintText.setTextColor(finalSize);
            }
        }

        // Badges show only for type 800 and for the 802 fallback.
        if (showMetaData) {
            updateBadges(holder, feed);
        } else {
            updateBadges(holder, null);
        }
    }
    private ColorFilter colorFilter;
    private ColorFilter altColorFilter;

    /**
     * Choice for setFilterType: CHAT keeps only entries whose isChatFeed is true, NONE keeps every
     * entry.
     */
    public enum ChatScope {
        NONE, CHAT
    }

    /**
     * Used for view type 7. Only page type 60 is bound; other pages and a missing page are logged
     * and leave the row unchanged except for the badges.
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
                // Without a thumbnail the image area is hidden. With one, it is resized by the
                // scale ratio from the page size and loaded at that size.
                if (!page.hasThumbnail()) {
                    holder.mediaContainer.setVisibility(View.GONE);
                } else {
                    holder.mediaContainer.setVisibility(View.VISIBLE);
                    holder.imageView.setVisibility(View.VISIBLE);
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
                // Title and description each show only when they are not empty; any of them, or a
                // cover, clears hasUrlOnly.
                if (TextUtils.isEmpty(title)) {
                    holder.senderText.setVisibility(View.GONE);
                } else {
                    holder.senderText.setVisibility(View.VISIBLE);
                    holder.senderText.setText(title);
                    hasUrlOnly = false;
                }
                if (TextUtils.isEmpty(description)) {
                    holder.emailText.setVisibility(View.GONE);
                } else {
                    holder.emailText.setVisibility(View.VISIBLE);
                    holder.emailText.setText(description);
                    hasUrlOnly = false;
                }
                if (TextUtils.isEmpty(url)) {
                    Log.w(TAG, "setFeedBookMark, url is empty, SHOULD NOT BE HERE!");
                    holder.countText.setVisibility(View.GONE);
                } else {
                    holder.countText.setVisibility(View.VISIBLE);
                    // When the URL is the only content it wraps freely and every kind of link in
                    // it is clickable; otherwise it is one ellipsized line with auto-linking off.
                    if (hasUrlOnly) {
                        holder.countText.setSingleLine(false);
                        holder.countText.setEllipsize(null);
                        holder.countText.setAutoLinkMask(Linkify.ALL);
                    } else {
                        holder.countText.setSingleLine();
                        holder.countText.setEllipsize(TextUtils.TruncateAt.END);
                        holder.countText.setAutoLinkMask(0);
                    }
                    holder.countText.setText(url);
                }
            }
            updateBadges(holder, feed);
        }
    }

    /**
     * Email rows (view type 10) take the name from getNullString, falling back to the sender
     * email; other rows take the actor's display name. The name shows only on the first row of a
     * group that is not hidden.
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
            // The label width goes back to wrap-content on every bind.
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) holder.nameAndTime.getLayoutParams();
            layoutParams.width = RelativeLayout.LayoutParams.WRAP_CONTENT;
            holder.nameAndTime.setLayoutParams(layoutParams);

            if(attachmentColor != 0) {
                holder.nameAndTime.setTimeTextColor(attachmentColor);
            }

            // Example: the first row of a group shows the name and " - 10:30", while later rows
            // and hidden rows show an empty name and "10:30".
            if(feed.isHidden() || !isFirstInGroup(getPosition(feed))) {
                holder.nameAndTime.setVisibility(View.VISIBLE);
                holder.nameAndTime.updateText("", DateTimeUtils.formatDateTime(date));
            } else {
                if(actorNameColor != 0) {
                    holder.nameAndTime.setNameTextColor(actorNameColor);
                }
                holder.nameAndTime.setVisibility(View.VISIBLE);
                holder.nameAndTime.updateText(actor, " - " + DateTimeUtils.formatDateTime(date));
            }
        }
    }

    /**
     * View types 8 and 12: a spinner until canView, the cancel button and upload bar while the
     * upload waits for retry, the page with its original image when allowed, the file name, badges
     * and the page icon.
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
            // The progress percent is truncated to an int for the bar.
            holder.uploadBar.setProgress((int)feedObject.getProgressPercent());
        }
        bindPage(holder, feed, true);

        bindFileName(holder, feed, context);

        updateBadges(holder, feed);

        bindPageIcon(holder, feedObject);
    }

    /**
     * Shows the page preview and file name, and a play or stop icon according to the AudioState
     * stored in the entry's data; the icon is disabled while the first page is not on the server.
     */
    private void bindAudio(FeedViewHolder holder, DecoratedFeed feed, Context context) {
        bindPageDefault(holder, feed);

        bindFileName(holder, feed, context);

        if (holder.iconView != null) {
            holder.iconView.setVisibility(feed.isPendingRetry()? View.GONE : View.VISIBLE);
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
            // The spinner shows until the first page reports isServerPage, and while it shows the
            // play icon cannot be pressed.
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

    /**
     * View type 6: preview and uploader first, then the file name as title; an empty name clears
     * the title so a recycled row does not keep it.
     */
    private void bindFile(FeedViewHolder holder, DecoratedFeed feed, Context context) {
        bindUploadedBy(holder, feed, true);
        if(holder.senderText != null) {
            holder.senderText.setTag(feed);
            String fileName = FeedHelper.getFeedFileName(feed.getFeed());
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
     * The check icon shows only for visible feed types whose first page has page type 20.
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
     * Builds a one-line activity sentence ending with " - " and the feed time. Deletions and
     * signature events get a type icon in front of the object name; other types use the provider's
     * text as is.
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

            // Type 1200 also makes the file name a link in the branding color that reports SIGN;
            // the movement method makes the span clickable.
            case 1200: {
                String fileName = PageFileUtils.getSignatureFileName(origFeed);
                feedType = FeedType.FILE;
                feedTitle = feedTags + " " + fileName;
                feedContent = BinderAppDelegate.getFormattedString(R.string.Signing_completed_, new Object[]{feedTitle});
                feedContent = feedContent + dateText;
                spannableText = new SpannableString(feedContent);

                spannableText.setSpan(buildTypeSpan(feed, feedType), feedContent.indexOf(feedTags), feedContent.indexOf(feedTags) + feedTags.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                LinkSpan innerClickSpan = new LinkSpan(BrandingManager.getInstance().getBrandingColor(), new LinkSpan.LinkSpanListener() {
                    @Override
                    public void onClick(View widget, LinkSpan linkSpan) {
                        if(listener != null) {
                            listener.onAction2(ActionType.SIGN, feed, holder.messageText, null);
                        }
                    }
                });
                // The link covers the first place the file name appears in the sentence.
                spannableText.setSpan(innerClickSpan,  feedContent.indexOf(fileName), feedContent.indexOf(fileName) + fileName.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                if (holder.messageText != null) {
                    holder.messageText.setText(spannableText);
                    holder.messageText.setMovementMethod(LinkMovementMethod.getInstance());
                }
                break;
            }

            case 1221: {
                String key = null;
                actorName = FeedHelper.getFeedTitle(origFeed);
                String name = origFeed.getRawFileName();
                // A missing raw file name becomes an empty string, so the sentence still has the
                // icon.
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
                // File names are joined with " , "; two files a and b give "a , b".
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

            // Type 805 names the meet topic with the meet icon in the canceled sentence.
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

            // Every other type shows the provider's text plus time; the status switch sets the
            // same text in each branch.
            default: {
                feedContent = dataProvider.getFeedText(origFeed);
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
     * Feed types 610 and 623 become due-date lines; everything else shows the provider's text with
     * no line limit.
     */
    private void bindMessage(FeedViewHolder holder, DecoratedFeed feed, Context context) {
        Feed origFeed = feed.getFeed();

        switch (origFeed.getType()) {
            case 610:
            case 623:
                bindTodoDue(holder, feed);
                break;
            default: {
                String content = dataProvider.getFeedText(origFeed);
                if (holder.messageText != null) {
                    // The line limit is reset because bindTodoDue sets it to 2 and holders are
                    // reused.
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
                titleLength = todoName.length();
                break;
            }
            // Other types (623) use the flow's name; without a flow the title stays empty and no
            // icon span is set.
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
        ForegroundColorSpan foregroundSpan = new ForegroundColorSpan(BinderAppDelegate.getColor(R.color.mxCommon4));
        // The color covers the branded prefix: everything before the 17 characters of the example
        // title.
        spannableText.setSpan(foregroundSpan, 0, content.length() - feedTitle.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        if (completed) {
            StrikethroughSpan strikeSpan = new StrikethroughSpan();
            spannableText.setSpan(strikeSpan, content.length() - titleLength, content.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        if (holder.messageText != null) {
            holder.messageText.setMaxLines(2);
            holder.messageText.setText(spannableText);
        }
    }

    /**
     * View types 2 and 15: the page preview with the comment marker, the comment text with the
     * edited label when modified, and badges. A feed without a position comment is only logged.
     */
    private void bindPositionComment(FeedViewHolder holder, DecoratedFeed feed) {
        PositionComment PositionComment = feed.getFeed().getPagePositionComment();
        if (PositionComment == null) {
            Log.w(TAG, "setFeedPositionComment: no position comment!");
            return;
        }
        Page binderPage = PositionComment.getPage();
        if(holder.progressBar != null) {
            if(feed.getFeed().isServerFeed()) {
                holder.progressBar.setVisibility(View.GONE);
            } else {
                holder.progressBar.setVisibility(View.VISIBLE);
            }
        }
        holder.commentPreview.setVisibility(View.VISIBLE);
        holder.commentPreview.setTag(feed);

        bindPositionPage(holder, binderPage, PositionComment, feed);

        String text = CommentUtils.getCommentText(PositionComment);
        if (holder.meetText != null) {
            holder.meetText.setVisibility(View.VISIBLE);
            if (PositionComment.isModified()) {
                holder.meetText.setText(EditedLabel.appendEditedLabel(new SpannableStringBuilder(text)));
            } else {
                holder.meetText.setText(text);
            }
        }
        updateBadges(holder, feed);
    }

    /**
     * Page comment row in the reply layout: resets the parts other flow types may show, then binds
     * preview, title and comment.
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
        // The uploader line and preview are bound for every page except a page of type 60 without
        // a thumbnail.
        if (Page.getPageType() != 60
                || Page.hasThumbnail()) {
            bindUploadedBy(holder, feed, true);
        }

        String title = FeedHelper.getFeedFileName(feed.getFeed());
        bindTitle(holder, title, true);
        bindComment(holder, feed, PageComment);

    }

    /**
     * Line breaks are removed from the title, and an empty title clears the view; the second
     * argument is not read.
     */
    private void bindTitle(FeedViewHolder holder, String title, boolean isBrandingColor) {
        if (holder.replyText != null) {
            if (!TextUtils.isEmpty(title)) {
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
                // Example: a header 120 px wide plus 40 dp, which is 80 px at density 2, gives a
                // minimum of 200 px.
                int minWidth = holder.nameAndTime.getRealWidth() + ActivityUtils.dpToPx(context, 40);
                holder.attachContainer.setMinimumWidth(minWidth);
            }

        } else {
            holder.attachContainer.setMinimumWidth(0);
        }

        if(holder.attachmentView != null) {
            holder.attachmentView.bind(feedData);
        }
        updateBadges(holder, feedData);
    }

    /**
     * View type 1 chat message with no page: rich text is preferred over plain text, and the edit
     * marker is appended for modified comments.
     */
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
            holder.contentText.setText("");
        }

        holder.contentText.setTag(feed);
        if(holder.progressBar != null) {
            holder.progressBar.setVisibility(origFeed.isServerFeed() ? View.GONE : View.VISIBLE);
        }

        updateBadges(holder, feed);
    }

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
            if (decoratedFeed.getViewType() == 11) {
                TodoItem2 todoItem = feed.getTodo();
                if (todoItem != null) {
                    if (vh.playIcon != null) {
                        isCompleted = todoItem.isCompleted();
                        if (todoItem.getDueDate() > 0) {
                            vh.playIcon.setVisibility(View.VISIBLE);
                        } else {
                            vh.playIcon.setVisibility(View.GONE);
                        }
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
    private int accentColor;
    /**
     * Comment text color per side; 0 keeps the layout color.
     */
    private void setCommentColor(DecoratedFeed decoratedFeed, FeedViewHolder vh) {
        if (decoratedFeed == null || vh == null) {
            return;
        }
        int textColor = 0;
        if (decoratedFeed.isHidden()) {
            textColor = mineTextColor;
        } else {
            textColor = otherTextColor;
        }
        if (textColor != 0) {
            vh.meetText.setTextColor(textColor);
        }
    }

    /**
     * Audio length color per side, set on the attachment holder.
     */
    private void setAudioLengthColor(DecoratedFeed decoratedFeed, FeedItemHolder vh) {
        if (decoratedFeed == null || vh == null) {
            return;
        }
        int textColor = 0;
        if (decoratedFeed.isHidden()) {
            textColor = mineTextColor;
        } else {
            textColor = otherTextColor;
        }
        if (textColor != 0) {
            vh.setDurationColor(textColor);
        }
    }

    /**
     * Info-row text takes the system-message color when it is configured.
     */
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

    /**
     * When a side color is configured, the page-count chip gets white text on that color and the
     * title takes the color.
     */
    private void setTitleColors(DecoratedFeed decoratedFeed, FeedViewHolder vh) {
        if (decoratedFeed == null || vh == null) {
            return;
        }

        int textColor;
        if (decoratedFeed.isHidden()) {
            textColor = mineTextColor;
        } else {
            textColor = otherTextColor;
        }
        if (textColor != 0) {
            if (vh.nameText != null) {
                vh.nameText.setTextColor(context.getResources().getColor(R.color.white));
                vh.nameText.setBackgroundColor(textColor);
            }
            if (vh.senderText != null) {
                vh.senderText.setTextColor(textColor);
            }
        }
    }

    /**
     * Title and abstract take the side's text color and the URL line its secondary color, each
     * only when configured.
     */
    private void setTextColors(DecoratedFeed decoratedFeed, FeedViewHolder vh) {
        if (decoratedFeed == null || vh == null) {
            return;
        }

        int textColor = 0;
        int subtitleColor = 0;
        int linkColor = 0;
        if (decoratedFeed.isHidden()) {
            textColor = mineTextColor;
            subtitleColor = mineTextColor;
            linkColor = fileColor;
        } else {
            textColor = otherTextColor;
            subtitleColor = otherTextColor;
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

    /**
     * Text and icon colors per side, including every attachment row's file icon; the children of
     * itemContainer are cast to ViewGroup, so each has to be a row layout.
     */
    private void setIconColors(DecoratedFeed decoratedFeed, FeedViewHolder vh) {
        if (decoratedFeed == null || vh == null) {
            return;
        }

        int textColor = 0;
        int iconColor = 0;
        if (decoratedFeed.isHidden()) {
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
                    ViewGroup child = (ViewGroup) vh.itemContainer.getChildAt(i);
                    View iv = child.findViewById(R.id.iv_file_icon);
                    View tv = child.findViewById(R.id.tv_attachment_name);

                    // The icon gets both its default color and a solid filter in the same color.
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

    private void setFeedColors(DecoratedFeed decoratedFeed, FeedViewHolder vh) {

    }

    /**
     * A call row shows whose call it was as its title and when it was as its text.
     */
    private void bindCallInfo(DecoratedFeed decoratedFeed, FeedViewHolder vh) {
        Feed feed = decoratedFeed.getFeed();
        if (vh.senderText != null) {
            vh.senderText.setText(BinderAppDelegate.getFormattedString(R.string._s_Call, FeedHelper.getActorName(feed)));
        }
        if (vh.messageText != null) {
            vh.messageText.setText(DateTimeUtils.formatDateTime(feed.getCreatedTime()));
        }
    }

    /**
     * Reply-layout colors per side: the reply count and uploaded-by line take the icon color, the
     * title and deletion note the secondary color, and audio length and comment the text color.
     */
    private void setActionColors(DecoratedFeed decoratedFeed, FeedViewHolder vh) {
        if (decoratedFeed == null || vh == null) {
            return;
        }

        int textColor = 0;
        int iconColor = 0;
        if (decoratedFeed.isHidden()) {
            textColor = fileColor;
            iconColor = indicatorColor;
        } else {
            textColor = iconSize;
            iconColor = incomingFileColor;
        }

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

        // meetText takes the same text color as the audio length.
        if (vh.meetText != null) {
            setCommentColor(decoratedFeed, vh);
        }
    }

    /**
     * Badge icons get the side's color filter and the reply count its color, only when that side's
     * filter was built in applyChatConfig.
     */
    private void setReplyColors(DecoratedFeed decoratedFeed, FeedViewHolder vh) {
        if (decoratedFeed == null) {
            return;
        }

        ColorFilter filter = null;
        int color = 0;
        if (decoratedFeed.isHidden()) {
            filter = mineColorFilter;
            color = mineReplyColor;
        } else {
            filter = dimFilter;
            color = captionHeight;
        }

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

    /**
     * View type 30: the missed-call time goes into the label.
     */
    private void bindMissedCall(FeedViewHolder vh, DecoratedFeed decoratedFeed) {
        if (vh.transactionLabel != null) {
            String transaction = BinderAppDelegate.getFormattedString(R.string.Miss_Call_AT_TIME, DateTimeUtils.formatDateTime(decoratedFeed.getFeed().getCreatedTime()));
            vh.transactionLabel.setText(transaction);
        }
        // The divider gets this adapter as its click listener only when isMeetRecordingReady
        // accepts the feed.
        if (vh.bottomDivider != null && isMeetRecordingReady(decoratedFeed)) {
            vh.bottomDivider.setOnClickListener(this);
        }
    }

    /**
     * Example: file "Plan" becomes "[TAGICON] Plan" inside the updated-note sentence; the icon
     * replaces the tag, the text before the name takes the action color, and the rest takes the
     * secondary color.
     */
    private void bindNoteUpdate(FeedViewHolder vh, DecoratedFeed decoratedFeed) {
        int type = 0;
        int fgs = 0;
        String fileName = FeedHelper.getFeedFileName(decoratedFeed.getFeed());
        String content = "[TAGICON]";
        fileName = content + " " + fileName.replaceAll("\n", "");
        String text = BinderAppDelegate.getFormattedString(R.string.Updated_a_note_, fileName);

        if (decoratedFeed.isHidden()) {
            type = indicatorColor;
            fgs = fileColor;
        } else {
            type = incomingFileColor;
            fgs = iconSize;
        }

        SpannableStringBuilder b = new SpannableStringBuilder(text);
        b.setSpan(buildTypeSpan(decoratedFeed, FeedType.FILE), text.indexOf(content), text.indexOf(content) + content.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        if (type == 0) {
            type = BinderAppDelegate.getColor(R.color.mxCommon4);
        }
        ForegroundColorSpan d = new ForegroundColorSpan(type);
        // The action color covers everything before the file name, so the sentence has to end with
        // the name.
        b.setSpan(d, 0, text.length() - fileName.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        vh.senderText.setText(b);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        vh.senderText.setLayoutParams(layoutParams);
        vh.senderText.setTextColor(fgs != 0 ? fgs : context.getResources().getColor(R.color.mxCommon3));
    }

    /**
     * For feed type 1200 the signature status picks the sentence: 0 with a submitted signee gives
     * signed, 20 created for signing, 30 signed or signing completed, 40 declined. Badges show
     * only for 20 and for a signed 30.
     */
    private void bindSignatureUpdate(FeedViewHolder vh, DecoratedFeed decoratedFeed) {
        int type = 0;
        int fgs = 0;

        Feed feed = decoratedFeed.getFeed();
        boolean bshowdate = false;
        String text = "";
        SignatureFile sigFile = feed.getFeedSignatureFile();
        String fileName = PageFileUtils.getSignatureFileName(feed);

        if (decoratedFeed.isHidden()) {
            type = indicatorColor;
            fgs = fileColor;
        } else {
            type = incomingFileColor;
            fgs = iconSize;
        }

        String content = "[TAGICON]";
        fileName = content + " " + fileName.replaceAll("\n", "");

        switch (feed.getType()) {
            case 1200:
                switch (sigFile.getStatus()) {
                    case 0: {
                        SignRequest signRequest = feed.getSignee();
                        if (signRequest.isSubmitted()) {
                            text = BinderAppDelegate.getFormattedString(R.string.Signed_, fileName);
                        }
                        break;
                    }

                    case 20:
                        text = BinderAppDelegate.getFormattedString(R.string.Msg_Create_File_to_Sign, fileName);
                        bshowdate = true;
                        break;

                    case 30:
                        if (feed.isSigned()) {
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
            b.setSpan(buildTypeSpan(decoratedFeed, FeedType.FILE), text.indexOf(content), text.indexOf(content) + content.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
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

    /**
     * Hidden rows have no avatar. Email rows use the fixed email avatar, and others use the
     * actor's picture URL; when that is empty, a "board/item/sequence" key is stored on the view
     * and ImageLoader loads the member's picture.
     */
    private void bindAvatar(FeedViewHolder vh, DecoratedFeed decoratedFeed) {
        if (vh.userAvatar != null) {
            if (decoratedFeed.isHidden()) {
                vh.userAvatar.setVisibility(View.GONE);
            } else {
                vh.userAvatar.setTag(decoratedFeed);
                if (decoratedFeed.getViewType() == 10) {
                    vh.userAvatar.setAvatarPictureResource(R.drawable.chat_feed_email_avatar);
                } else {
                    Feed feed = decoratedFeed.getFeed();
                    Member user = feed.getActor();
                    if (user != null) {
                        String avatarUrl = user.getPicture();
                        String displayName = NameUtils.getMemberName(user);
                        vh.userAvatar.setAvatarFromUrl(avatarUrl, displayName);
                        if (TextUtils.isEmpty(avatarUrl)) {
                            // Example key: board "b1", item "f9" and picture sequence 3 give
                            // "b1/f9/3".
                            String tag = String.format("%s/%s/%s", feed.getBoardId(), feed.getItemId(), user.getPictureSequence());
                            vh.userAvatar.setTag(R.id.glide_image_view_tag, tag);

                            ImageLoader.loadFeedMemberAvatar(decoratedFeed, user, vh.userAvatar);
                        }
                    } else {
                        vh.userAvatar.setAvatarFromUrl("", NameUtils.getDisplayName(null));
                    }

                    // The online dot shows only when the member is online and presence is enabled.
                    if (user != null) {
                        vh.userAvatar.setIndicatorVisible(user.isOnline() && com.belrazo.binder.feature.FeatureFlags.isPresenceEnabled());
                    }
                }

                // The avatar shows only on the last row of a sender group; getNextFeed and
                // getPosition scan the rows, so each bind costs time in proportion to the row
                // count.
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

    /**
     * Sizes and loads the first page's image. Rows with a reminder get a minimum width for the
     * header, a feed without a page gets a file-type icon, and a page image is scaled down to a
     * maximum size and loaded at that size.
     */
    private void bindPage(FeedViewHolder vh, DecoratedFeed decoratedFeed, boolean showOriginalRes) {
        Feed feed = decoratedFeed.getFeed();

        Flow flow = feed.getFlow();

        Resources res = context.getResources();
        int imgSize = (int) res.getDimension(R.dimen.page_min_width);

        // Example: a header 150 px wide plus 40 dp, 80 px at density 2, gives 230 px, raised to
        // page_min_width when it is smaller.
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

        Page page = feed.getFirstPage();

        if (vh.iconView != null) {
            vh.iconView.setVisibility(View.GONE);
        }
        BinderFile binderFile;
        // View type 22 takes the page's file, other types the feed's file.
        if (decoratedFeed.getViewType() == 22) {
            binderFile = feed.getPageFile();
        } else {
            binderFile = feed.getFile();
        }
        // Without a page the area is 1.2 times the minimum wide and the minimum high, for example
        // 240 by 200 px for a 200 px minimum, showing the file-type icon or the default one.
        if (page == null) {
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
            if (binderFile == null && resource != null) {
                binderFile = resource.getResourceFile();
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
            // The page count label shows only for files with more than one page.
            if (vh.nameText != null && numberOfPages > 1) {
                vh.nameText.setVisibility(View.VISIBLE);
                String text = BinderAppDelegate.getFormattedString(R.string._Pages, numberOfPages);
                vh.nameText.setText(text);
            }

            float r = ImageUtils.getScaleRatio((int) page.getWidth(), (int) page.getHeight());

            int w = (int) (page.getWidth() * r);
            int h = (int) (page.getHeight() * r);

            int imgMaxSize = res.getDimensionPixelSize(R.dimen.chat_page_max_width_h);

            // A zero-sized result becomes a square of the maximum. If one side still exceeds the
            // maximum, the longer side is set to it and the other follows the page's aspect ratio:
            // a 2000 by 1000 page with a 300 px maximum gives 300 by 150.
            if (w == 0 || h == 0) {
                w = imgMaxSize;
                h = imgMaxSize;
            } else if (w > imgMaxSize || h > imgMaxSize) {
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

            // The placeholder has the final size, so the row does not change size when the image
            // arrives.
            Drawable placeHolder = PageUtils.createSizedDrawable(w, h);

            // When originals are wanted, anything over 2 * 1024 * 1024 = 2,097,152 bytes that is
            // not already local and not allowed to download shows the play icon instead; its tags
            // hold the page and the image view, which onClick uses to load it on tap.
            if (showOriginalRes && page.hasOriginalImage()) {
                // originals over 2 MB are only loaded on demand
                if (KeyboardUtils.isLargeDownloadAllowed() || page.isOriginalImageExist() || page.getOriginalResource() == null || page.getOriginalResource().getContentLength() <= (2 * 1024 * 1024)) {
                    if (vh.iconView != null) {
                        vh.iconView.setVisibility(View.GONE);
                    }
                    PageUtils.loadPageThumbnailInto(page, vh.imageView, placeHolder);
                } else {
                    if (vh.iconView != null) {
                        vh.iconView.setVisibility(View.VISIBLE);
                        vh.iconView.setTag(R.id.tag_key_1, page);
                        vh.iconView.setTag(R.id.tag_key_2, vh.imageView);
                    }
                }
            } else {
                ImageLoader.loadPageThumbnail(page, vh.imageView, w, h);
            }
        }
    }

    /**
     * The page comes from the feed, then from the file's first page. The uploader comes from the
     * page's creator, then from the file's original resource.
     */
    private void bindUploadedBy(FeedViewHolder vh, DecoratedFeed decoratedFeed, boolean showOriginalRes) {
        Feed feed = decoratedFeed.getFeed();
        Page page = feed.getFirstPage();
        BinderFile file = feed.getFile();
        if (page == null && file != null) {
            page = file.getFirstPage();
        }

        Contact by = null;
        if (page != null) {
            by = page.getCreator();
        }
        if (by == null && file != null) {
            Resource resource = file.getOriginalResource();
            if (resource != null) {
                by = resource.getResource();
            }
        }
        if (vh.uploadedByText != null) {
            vh.uploadedByText.setVisibility(View.VISIBLE);
            String name = NameUtils.getDisplayName(by);
            vh.uploadedByText.setText(BinderAppDelegate.getFormattedString(R.string.Uploaded_by_, name));
        }
        bindFilePage(vh, file, page, showOriginalRes);
    }

    /**
     * Set by bindReadStatus to the other member with the earliest access time; every row bound
     * later overwrites it, and onReadStatusChanged compares incoming updates against it.
     */
    private Member binder;
    /**
     * Not assigned in this class, so it stays 0: bindStatus keeps the label's layout color and
     * transaction step views receive 0.
     */
    private int primaryTextColor;

    // Shows the vCard's name and photo, or falls back to a plain file row
    private void setVCFInfo(final FeedViewHolder holder, final DecoratedFeed feed, final VCard vCard) {
        // A null card, like a parse error below, changes the entry's view type to 8 so the next
        // layout shows it as a plain file row in the picture layout.
        if (vCard == null) {

            // Just use the default file icon then
            if (holder.typeText != null) {

                // Posting defers the type change and notifyDataSetChanged until after the current
                // bind returns.
                holder.typeText.post(new Runnable() {
                    @Override
                    public void run() {
                        Log.e(TAG, "setVCFInfo: VCF File cno not parse, set is as normal file.");
                        feed.viewType = 8;
                        notifyDataSetChanged();
                    }
                });
            }
        } else {
            // Didn't show all vcard info, only display avatar and displayname
            try {
                if (holder.statusText != null) {
                    holder.statusText.setTag(R.id.tag_key_2, vCard);
                }

                // The parsed card is kept on the entry, so later binds skip the load.
                feed.setVCard(vCard);

                String displayName = "";
                String firstName = "";
                String lastName = "";

                FormattedName formattedName = vCard.getFormattedName();
                if (formattedName != null) {
                    displayName = formattedName.getValue();
                }

                StructuredName structuredName = vCard.getStructuredName();
                if (structuredName != null) {
                    firstName = structuredName.getGiven();
                    lastName = structuredName.getFamily();
                }

                // Only the first photo is shown; without one the avatar shows initials from the
                // given and family names.
                List<Photo> vCardPhotos = vCard.getPhotos();
                if (vCardPhotos != null && !vCardPhotos.isEmpty()) {
                    byte[] photoData = vCardPhotos.get(0).getData();
                    if (holder.avatar != null) {
                        holder.avatar.setVisibility(View.VISIBLE);
                        holder.avatar.setAvatarBytes(photoData,
                                NameUtils.getInitials(firstName, lastName));
                    }

                } else {
                    if (holder.avatar != null) {
                        holder.avatar.setVisibility(View.VISIBLE);
                        holder.avatar.setAvatarFromUrl(null,
                                NameUtils.getInitials(firstName, lastName));
                    }
                }

                if (holder.typeText != null) {
                    holder.typeText.setText(displayName);
                    holder.typeText.setVisibility(View.VISIBLE);
                }

                if (holder.uploadProgress != null) {
                    holder.uploadProgress.setVisibility(View.GONE);
                }
            } catch (Exception e) {
                if (holder.typeText != null) {
                    holder.typeText.post(new Runnable() {
                        @Override
                        public void run() {
                            Log.e(TAG, "setVCFInfo: VCF File cno not parse, set is as normal file.");
                            feed.viewType = 8;
                            notifyDataSetChanged();
                        }
                    });
                }
            }
        }
    }

    /**
     * Draws the page with the comment's marker at its x and y. Both paths post to the preview
     * view, so drawing runs after the current bind returns.
     */
    private void setPreview(FeedViewHolder holder, final Page page, final PositionComment comment) {
        if (page == null || page.isDeleted()) {
            Log.e(TAG, "showPositionPreview: the page is invalid!");
            return;
        }
        final String thumbnailPath = page.getThumbnailPath();
        // Without a thumbnail path a placeholder made from the page is turned into a bitmap and
        // drawn instead.
        if (TextUtils.isEmpty(thumbnailPath)) {
            holder.commentPreview.post(new Runnable() {
                @Override
                public void run() {
                    Drawable drawable = PageUtils.createPlaceholderDrawable(page);
                    holder.commentPreview.showPositionComment(KeyboardUtils.drawableToBitmap(drawable),
                            comment.getPositionCommentIndex(), (int) page.getWidth(), (int) page.getHeight(),
                            comment.getX(), comment.getY(), page.getRotate());
                }
            });

        } else {
            holder.commentPreview.post(new Runnable() {
                @Override
                public void run() {
                    holder.commentPreview.showPositionCommentFromPath(thumbnailPath, comment.getPositionCommentIndex(),
                            (int) page.getWidth(), (int) page.getHeight(), comment.getX(), comment.getY(),
                            page.getRotate());
                }
            });
        }
    }

    /**
     * The preview replaces the media container and the play icon, and carries the entry as its tag
     * for clicks.
     */
    private void bindPositionPage(FeedViewHolder holder, Page page, PositionComment positionComment, DecoratedFeed feed) {
        if (holder.iconView != null) {
            holder.iconView.setVisibility(View.GONE);
        }
        holder.commentPreview.setVisibility(View.VISIBLE);
        holder.mediaContainer.setVisibility(View.GONE);
        holder.commentPreview.setTag(feed);
        setPreview(holder, page, positionComment);
    }

    /**
     * Three cases: no page hides the media, a page of type 60 without a thumbnail shows the
     * weblink icon at wrap-content size, and any other page is scaled and loaded. The empty tag
     * string resets the image loader's key on the image view.
     */
    private void bindFilePage(FeedViewHolder holder, BinderFile file, Page page, boolean supportGifImage) {
        if (holder.iconView != null) {
            holder.iconView.setVisibility(View.GONE);
        }
        if (holder.mediaContainer != null) {
            holder.mediaContainer.setVisibility(View.VISIBLE);
        }

        if (page == null) {
            if (holder.mediaContainer != null) {
                holder.mediaContainer.setVisibility(View.GONE);
            }
            holder.imageView.setVisibility(View.GONE);
            holder.imageView.setTag(R.id.glide_image_view_tag,"");
            if (holder.pageBadge != null) {
                holder.pageBadge.setVisibility(View.GONE);
            }
        } else if (page.getPageType() == 60 && !page.hasThumbnail()) {
            ViewGroup.LayoutParams layoutParams = holder.mediaContainer.getLayoutParams();
            layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            layoutParams.width = ViewGroup.LayoutParams.WRAP_CONTENT;
            holder.mediaContainer.setLayoutParams(layoutParams);
            holder.imageView.setImageResource(R.drawable.weblink);
            holder.imageView.setTag(R.id.glide_image_view_tag, "");
        } else {
            holder.imageView.setVisibility(View.VISIBLE);
            float ratio = ImageUtils.getScaleRatio((int) page.getWidth(), (int) page.getHeight());
            int scaledWidth = (int) (page.getWidth() * ratio);
            int scaledHeight = (int) (page.getHeight() * ratio);

            // A zero-sized scale result falls back to the reply page's maximum width and height.
            if (scaledWidth == 0 || scaledHeight == 0) {
                scaledWidth = context.getResources().getDimensionPixelSize(R.dimen.chat_reply_page_max_width_s);
                scaledHeight = context.getResources().getDimensionPixelSize(R.dimen.chat_reply_page_max_height_s);
            }
            if (holder.mediaContainer != null) {
                int minSize = context.getResources().getDimensionPixelSize(R.dimen.chat_reply_page_min_size);
                LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) holder.mediaContainer.getLayoutParams();
                // Each side is at least chat_reply_page_min_size: with a 100 px minimum, an 80 by
                // 300 result becomes 100 by 300. The container's layout params have to be
                // LinearLayout params.
                layoutParams.width = scaledWidth < minSize ? minSize : scaledWidth;
                layoutParams.height = scaledHeight < minSize ? minSize : scaledHeight;
                holder.mediaContainer.setLayoutParams(layoutParams);
            }

            Drawable placeholder = PageUtils.createSizedDrawable(scaledWidth, scaledHeight);
            // GIFs over 2,097,152 bytes that are not local and not allowed as large images show
            // the play icon instead; onClick loads them when it is tapped.
            if (supportGifImage && page.isGifImage()) {
                // over 2MB and not yet available locally: show the icon only
                if (!KeyboardUtils.isLargeImageAllowed() &&
                        !page.isOriginalImageExist() &&
                        page.getOriginalResource() != null &&
                        page.getOriginalResource().getContentLength() > 2 * 1024 * 1024) {

                    if (holder.iconView != null) {
                        holder.iconView.setVisibility(View.VISIBLE);
                        holder.iconView.setTag(R.id.tag_key_1, page);
                        holder.iconView.setTag(R.id.tag_key_2, holder.imageView);
                    }
                } else {
                    if (holder.iconView != null) {
                        holder.iconView.setVisibility(View.GONE);
                    }
                    PageUtils.loadPageThumbnailInto(page, holder.imageView, placeholder);
                }
            } else {
                ImageLoader.loadPageThumbnail(page, holder.imageView,
                        scaledWidth, scaledHeight);
            }
        }
    }

    /**
     * The date label shows the row's day when its flag is true; positions beyond readFlags leave
     * the label untouched.
     */
    private void bindStatus(FeedViewHolder holder, int position, Feed feed) {
        if (holder.nameLabel != null && position < readFlags.size()) {
            if (primaryTextColor != 0) {
                holder.nameLabel.setTextColor(primaryTextColor);
            }
            Boolean show = readFlags.get(position);
            if (show) {
                long millis = feed.getTimestamp();
                String label = DateTimeUtils.formatRelativeDateNoTime(millis);
                holder.nameLabel.setText(label);
                holder.nameLabel.setVisibility(View.VISIBLE);
            } else {
                holder.nameLabel.setVisibility(View.GONE);
            }
        }
    }

    /**
     * The rich text view also takes the link color; a plain TextView takes only the text color.
     * Each is set only when configured.
     */
    private void applyTextColors(DecoratedFeed feed, View view) {
        if (feed == null || view == null) {
            return;
        }
        final int textColor;
        final int linkTextColor;
        if (feed.isHidden()) {
            textColor = mineTextColor;
            linkTextColor = mineLinkColor;
        } else {
            textColor = otherTextColor;
            linkTextColor = otherLinkColor;
        }
        if (view instanceof FlexibleRichTextView) {
            if (textColor != 0) {
                ((FlexibleRichTextView) view).setTextColor(textColor);
            }
            if (linkTextColor != 0) {
                ((FlexibleRichTextView) view).setLinkTextColor(linkTextColor);
            }
        } else if (view instanceof TextView) {
            if (textColor != 0) {
                ((TextView) view).setTextColor(textColor);
            }
        }
    }

    /**
     * View type 29: content, title and status, then the step views rebuilt from scratch, the
     * expiry line when an expiration date is set, and the attachment count.
     */
    private void setTransactionDetails(FeedViewHolder holder, DecoratedFeed feed, Context context) {
        final Feed f = feed.getFeed();
        Transaction transaction = f.getTransaction();
        if (transaction != null) {
            if (holder.contentText != null) {
                holder.contentText.setText(transaction.getContent());
            }
            if (holder.senderText != null) {
                holder.senderText.setText(transaction.getTitle());
            }
            if (holder.transactionStatus != null) {
                holder.transactionStatus.setStatus(transaction.getDisplayStatus());
            }
            if (holder.metaLayout != null) {
                holder.metaLayout.removeAllViews();
            }
            List<Transaction.Step> stepList = transaction.getSteps();
            if (stepList != null) {
                // One counter is shared by every step view built in this bind, starting at
                // Integer.MIN_VALUE, so FeedUtils2 can carry state from step to step.
                final AtomicInteger curOrderNum = new AtomicInteger(Integer.MIN_VALUE);
                for (int index = 0; index < stepList.size(); index++) {
                    Transaction.Step step = stepList.get(index);
                    // With a controller, the step buttons get its listener; without one they get
                    // null.
                    if (chatController != null) {
                        FeedUtils2.addTransactionStepView(FeedAdapter2.this.context, holder.metaLayout,
                                chatController.getOnTransactionButtonClickedListener(),
                                transaction, step, curOrderNum, index, stepList.size(),
                                primaryTextColor, actorNameColor, true);
                    } else {
                        FeedUtils2.addTransactionStepView(FeedAdapter2.this.context, holder.metaLayout,
                                null, transaction, step, curOrderNum, index, stepList.size(),
                                primaryTextColor, actorNameColor, true);
                    }
                }
            }

            final long expirationDate = transaction.getExpirationDate();
            if (holder.buttonLayout != null) {
                holder.buttonLayout.setVisibility(expirationDate > 0 ? View.VISIBLE : View.GONE);
            }
            if (expirationDate > 0) {
                if (holder.actionText != null) {
                    // An expired transaction shows the branded "Expired" text, otherwise the
                    // expiry date relative to now.
                    holder.actionText.setText(transaction.isExpired() ? BinderAppDelegate.getBrandedString(R.string.Expired) : DateTimeUtils.formatRelativeDate(expirationDate, false));
                }
            }
            List<Reference> attachments = transaction.getReferences();
            if (attachments.size() > 0) {
                holder.bannerLayout.setVisibility(View.VISIBLE);
                holder.bannerText.setText(BinderAppDelegate.getQuantityString(R.plurals.x_attachments, attachments.size(), attachments.size()));
            } else {
                holder.bannerLayout.setVisibility(View.GONE);
            }
        }
    }

    /**
     * View type 28 contact card: hides name and avatar, then uses a card already parsed for the
     * entry or downloads the resource and parses it in the background.
     */
    private void bindMeetInvite(final FeedViewHolder holder, final DecoratedFeed feed, Context context) {
        if (holder.typeText != null) {
            holder.typeText.setText("");
            holder.typeText.setVisibility(View.GONE);
        }
        if (holder.avatar != null) {
            holder.avatar.setVisibility(View.GONE);
        }

        if (holder.statusText != null) {
            holder.statusText.setTag(feed);
        }

        VCard cachedVCard = feed.getVCard();
        // A cached card skips the download, and the save button carries the card under tag_key_2.
        if (cachedVCard != null) {
            setVCFInfo(holder, feed, cachedVCard);
            if (holder.statusText != null) {
                holder.statusText.setTag(R.id.tag_key_2, feed.getVCard());
            }
        } else {
            Feed f = feed.getFeed();
            final Resource resource = f.getResource();

            resource.loadContent(new EntityBase.ChangeListener() {
                @Override
                public void onDownloadCompleted(String property, final String resourceId) {
                    // A download that completes after releaseResources starts no load.
                    if (pendingTasks == null) {
                        return;
                    }
                    // The loader is told whether the content is over 64 * 1000 = 64,000 bytes.
                    VCardLoader task = new VCardLoader(resource.getContentLength() > 64 * 1000, new VCardLoader.Callback() {
                        @Override
                        public void onLoaded(VCard vcard) {
                            // A row recycled for another feed meanwhile keeps its own; the card
                            // is kept on this feed for its next bind.
                            if (feed.equals(holder.contentContainer.getTag())) {
                                setVCFInfo(holder, feed, vcard);
                            } else if (vcard != null) {
                                feed.setVCard(vcard);
                            }
                            if (pendingTasks != null) {
                                pendingTasks.remove(resourceId);
                            }
                        }
                    });
                    task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, resourceId);
                    // The task is stored by resource id, so releaseResources can cancel it.
                    pendingTasks.put(resourceId, task);
                }

                @Override
                public void onDownloadFailed(String property, int value, String resId) {

                }

                @Override
                public void onDownloadProgress(String property, long upload, long total) {

                }
            });
        }

    }

    /**
     * The bookmark icon shows for favorite feeds and takes the side's text color when configured;
     * the cast requires a BrandingStateImageView.
     */
    private void bindSubtitle(FeedViewHolder holder, DecoratedFeed feed) {
        if (feed == null) {
            return;
        }
        final int leftColor;
        if (feed.isHidden()) {
            leftColor = mineTextColor;
        } else {
            leftColor = otherTextColor;
        }

        if (holder.fileIcon != null) {
            Feed f = feed.getFeed();
            holder.fileIcon.setVisibility(f.isFavorite() ? View.VISIBLE : View.GONE);
            if (leftColor != 0) {
                ((BrandingStateImageView) holder.fileIcon).setDefaultColor(leftColor);
            }
        }
    }
    private ColorFilter otherColorFilter;
    private Board2 binderObject;
    private ChatDelegate chatDelegate;

    /**
     * Creates a row for the entry at pos: the view type picks the layout, and for most types the
     * hidden flag picks the "to" or the "from" variant. Each case finds its views into a new
     * holder and wires this adapter as click and long-click listener. The holder and bubble
     * background are stored as tags for bindView.
     */
    @Override
    protected View newView(Context context, int pos, ViewGroup container, int layoutResId) {
        DecoratedFeed feed = this.getItem(pos);
        FeedViewHolder holder = new FeedViewHolder();
        GradientDrawable divider = null;
        View view;
        switch (feed.getViewType()) {
            // View type 0 voice message: the play button and the bubble report to this adapter,
            // and FeedItemHolder drives the audio strip.
            case 0: {
                if (feed.isHidden()) {
                    view = View.inflate(container.getContext(), R.layout.row_chat_audio_to, null);
                } else {
                    view = View.inflate(container.getContext(), R.layout.row_chat_audio_from, null);
                }
                view.findViewById(R.id.iv_play_btn).setOnClickListener(this);
                holder.attachContainer = (LinearLayout) view.findViewById(R.id.layout_audio_content);
                holder.attachContainer.setOnClickListener(this);
                holder.attachContainer.setOnLongClickListener(this);
                holder.attachmentView = new FeedItemHolder(view);
                divider = (GradientDrawable) view.findViewById(R.id.layout_audio_content).getBackground();
                this.bindBaseViews(holder, view);
                this.bindFeedViews(feed, holder, view);
                setAudioLengthColor(feed, holder.attachmentView);
            } break;
            // View type 1 chat message in the rich text view, capped at chat_message_max_width.
            case 1: {
                if (feed.isHidden()) {
                    view = View.inflate(container.getContext(), R.layout.row_chat_talk_to, null);
                } else {
                    view = View.inflate(container.getContext(), R.layout.row_chat_talk_from, null);
                }
                holder.progressBar = (ProgressBar) view.findViewById(R.id.pb_sending);
                holder.contentText = (FlexibleRichTextView) view.findViewById(R.id.tv_talk_content_flex);
                holder.contentText.setMaxWidth(this.context.getResources().getDimensionPixelSize(R.dimen.chat_message_max_width));
                this.bindBaseViews(holder, view);
                holder.attachContainer = (LinearLayout) view.findViewById(R.id.layout_talk_content);
                holder.attachContainer.setOnClickListener(this);
                holder.attachContainer.setOnLongClickListener(this);

                divider = (GradientDrawable) holder.attachContainer.getBackground();
                holder.contentText.setTextColor(this.context.getResources().getColor(R.color.chat_text_color));
                holder.contentText.setLinkTextColor(this.context.getResources().getColor(R.color.mxColorPrimary));
                holder.contentText.setButtonStyle(FlexibleRichTextView.DEFAULT_BUTTON_STYLE);
                // The button callback reads the entry from contentText's tag, which bindView
                // updates on every bind, and reports MXBUTTON with 0 as data.
                FlexibleRichTextView.ViewClickListener listener = new FlexibleRichTextView.ViewClickListener() {
                    @Override
                    public void onImageClick(ImageView view) {
                        ActivityUtils.openImage(FeedAdapter2.this.getContext(), view);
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
                    public void onTextClick(View view) {

                    }

                    @Override
                    public boolean onViewLongClick(View view) {
                        if (FeedAdapter2.this.listener != null)
                            FeedAdapter2.this.listener.onAction2(ActionType.CONTAINER_LONG, feed, holder.contentText, null);

                        return true;
                    }
                };
                // Mentions of the current user are not highlighted; links and images are
                // clickable, images opening through ActivityUtils.openImage.
                holder.contentText.setNeedHighLightMentionMe(false);
                holder.contentText.setLinkClickable(true);
                holder.contentText.setOnViewClickListener(listener);
                holder.contentText.setOnLongClickListener(this);
                holder.contentText.setImgClickable(true);
                this.applyTextColors(feed, holder.contentText);
                bindFeedViews(feed, holder, view);
            } break;
            // View types 2, 24, 25 and 31 share the reply layout, and every binder for them resets
            // the parts it does not use.
            case 2:
            case 24:
            case 25:
            case 31:
           if (feed.isHidden()) {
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
                holder.createdByText = (TextView) view.findViewById(R.id.tv_base_object_owner);
                holder.actionLayout = (LinearLayout) view.findViewById(R.id.layout_audio);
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
                // the to-do binders show the to-do's name and its referenced file in the same views
                holder.todoNameText = holder.replyText;
                holder.refFileLayout = holder.itemContainer;
                holder.refFileNameText = holder.todoText;
                holder.refFileDeletedBadge = holder.roleText;
                bindBaseViews(holder, view);
                setActionColors(feed, holder);
                divider = (GradientDrawable) view.findViewById(R.id.layout_reply_container).getBackground();

            break;
            case 3:
            case 20:
            case 21:
            case 23:
                // Info rows (view types 3, 20, 21, 23) use one layout without sides and have no
                // bubble background.
                view = View.inflate(container.getContext(), R.layout.row_chat_info, null);
                holder.messageText = (TextView) view.findViewById(R.id.tv_text_info);
                holder.nameLabel = (TextView) view.findViewById(R.id.tv_timer_stamp);
                this.setDefaultTextColor(feed, holder);
                break;
            case 5:
            case 8:
            // View types 5, 8 and 12 share the picture layout with progress bars, play and cancel
            // buttons.
            case 12: {
                if (feed.isHidden()) {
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
                if (holder.statusIcon != null) {
                    holder.statusIcon.setOnClickListener(this);
                }

                holder.contentContainer = (ViewGroup) view.findViewById(R.id.layout_info_container);
                holder.contentContainer.setOnClickListener(this);
                holder.contentContainer.setOnLongClickListener(this);
                holder.senderText = (TextView) view.findViewById(R.id.tv_title);
                holder.nameText = (TextView) view.findViewById(R.id.tv_page_count);
                // The page-count label is drawn at 60% opacity.
                holder.nameText.setAlpha(0.6F);
                holder.mediaContainer = (ViewGroup) view.findViewById(R.id.l_pic_container);
                bindBaseViews(holder, view);
                divider = (GradientDrawable) view.findViewById(R.id.layout_info_container).getBackground();
                bindFeedViews(feed, holder, view);
                this.setTitleColors(feed, holder);
            } break;
            // View type 6 annotation row: only the title and the container take clicks.
            case 6:
                if (feed.isHidden()) {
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
            // View type 7 bookmark row with image, title, abstract and URL.
            case 7:
                if (feed.isHidden()) {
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
            // View type 9 meet row with the join button, recording link, schedule and repeat hint.
            case 9: {
                if (feed.isHidden()) {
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
            // View type 10 email row with subject, page image, attachment rows and one separator.
            case 10: {
                if (feed.isHidden()) {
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
                // One separator, shown only while the email has attachment rows.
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
                if (feed.isHidden()) {
                    view = View.inflate(container.getContext(), R.layout.row_chat_todo_to, null);
                } else {
                    view = View.inflate(container.getContext(), R.layout.row_chat_todo_from, null);
                }
                holder.todoText = (TextView) view.findViewById(R.id.tv_todo_title);
                holder.todoCheckBox = (BrandingStateImageView) view.findViewById(R.id.iv_todo_checkbox);
                holder.todoLayout = view.findViewById(R.id.layout_todo_container);
                if (holder.todoLayout != null) {
                    holder.todoLayout.setOnClickListener(this);
                    holder.todoLayout.setOnLongClickListener(this);
                }
                this.bindBaseViews(holder, view);
                this.bindFeedViews(feed, holder, view);
                divider = (GradientDrawable) view.findViewById(R.id.layout_todo_container).getBackground();

            break;
            }
            // View type 13 is a bare progress bar with an empty holder and no tags from
            // bindBaseViews.
            case 13: {
                view = new ProgressBar(context);
                break;
            }
            // View type 14 binder-beginning header: only the invite link takes clicks.
            case 14: {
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
            // View type 15 position comment row with the page preview and reply avatars.
            case 15: {
                if (feed.isHidden()) {
                    view = View.inflate(container.getContext(), R.layout.row_chat_position_comment_to, null);
                } else {
                    view = View.inflate(container.getContext(), R.layout.row_chat_position_comment_from, null);
                }
                holder.progressBar = (ProgressBar) view.findViewById(R.id.pb_sending);
                holder.meetText = (TextView) view.findViewById(R.id.tv_comment);
                holder.commentPreview = (PositionCommentPreview) view.findViewById(R.id.iv_position_base);
                holder.commentPreview.setOnClickListener(this);
                holder.commentPreview.setOnLongClickListener(this);
                holder.mediaContainer = (ViewGroup) view.findViewById(R.id.pic_container);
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
            // View type 16 unread line: no holder fields and no bubble.
            case 16: {
                view = View.inflate(container.getContext(), R.layout.row_chat_unread_message_line, null);
                break;
            }
            // View type 17 pin row: the "all pinned" link, the pin container and the play button
            // take clicks.
            case 17: {
                if (feed.isHidden()) {
                    view = View.inflate(container.getContext(), R.layout.row_chat_pin_to, null);
                } else {
                    view = View.inflate(container.getContext(), R.layout.row_chat_pin_from, null);
                }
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
            // View type 18 info bubble with sides, colored like other text rows.
            case 18:
                if (feed.isHidden()) {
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
            // View type 19 call row.
            case 19: {
                if (feed.isHidden()) {
                    view = View.inflate(container.getContext(), R.layout.row_uc_call_to, null);
                } else {
                    view = View.inflate(container.getContext(), R.layout.row_uc_call_from, null);
                }
                holder.messageText = (TextView) view.findViewById(R.id.tv_text_info);
                holder.senderText = (TextView) view.findViewById(R.id.tv_title);
                bindBaseViews(holder, view);
                bindCallInfo(feed, holder);
                divider = (GradientDrawable) view.findViewById(R.id.layout_call_info_container).getBackground();
                break;
            }
            // View types 22 and 26 share the sign layout.
            case 22:
            case 26: {
                view = feed.isHidden() ?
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
            // View type 28 contact card row with avatar, name and save button.
            case 28: {
                if (feed.isHidden()) {
                    view = View.inflate(container.getContext(), R.layout.row_chat_vcf_to, null);
                } else {
                    view = View.inflate(container.getContext(), R.layout.row_chat_vcf_from, null);
                }
                holder.contentContainer = (ViewGroup) view.findViewById(R.id.layout_info_container);
                holder.contentContainer.setOnClickListener(this);
                holder.contentContainer.setOnLongClickListener(this);
                holder.avatar = (MXAvatarImageView) view.findViewById(R.id.vcf_avatar);
                holder.typeText = (TextView) view.findViewById(R.id.vcf_name);
                holder.statusText = (TextView) view.findViewById(R.id.tv_save);
                if (holder.statusText != null) {
                    holder.statusText.setOnClickListener(this);
                }
                holder.mediaContainer = (ViewGroup) view.findViewById(R.id.l_pic_container);
                holder.vcfProgress = (ProgressBar) view.findViewById(R.id.progress);
                this.bindBaseViews(holder, view);
                divider = (GradientDrawable) view.findViewById(R.id.layout_info_container).getBackground();
                this.bindFeedViews(feed, holder, view);
                break;
            }
            // View type 29 transaction card: the rich text content also reports text clicks as
            // FLOW when the flow is available.
            case 29: {
                if (feed.isHidden()) {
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
                        ActivityUtils.openImage(FeedAdapter2.this.getContext(), view);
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
                    public void onTextClick(View view) {
                        DecoratedFeed feed = (DecoratedFeed) holder.contentText.getTag();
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
                this.applyTextColors(feed, holder.contentText);

                holder.senderText = (TextView) view.findViewById(R.id.tv_title);
                holder.metaLayout = (LinearLayout) view.findViewById(R.id.layout_assign);
                divider = (GradientDrawable) holder.contentContainer.getBackground();
                this.bindBaseViews(holder, view);
                this.bindFeedViews(feed, holder, view);

                break;
            }
            case 30: {
                // Missed-call rows choose their layout from isMeetRecordingReady rather than from
                // who sent the feed. They have no bubble, so divider stays null.
                if (isMeetRecordingReady(feed)) {
                    view = View.inflate(container.getContext(), R.layout.row_chat_missed_call, null);
                } else {
                    view = View.inflate(container.getContext(), R.layout.row_chat_missed_meet, null);
                }
                holder.bottomDivider = view.findViewById(R.id.layout_missed_call);
                holder.transactionLabel = (TextView) view.findViewById(R.id.tv_missed_call);
                this.bindBaseViews(holder, view);
                break;
            }

            // Any other view type gets the fallback layout with the rich text view and an
            // underlined link that opens the app's market page.
            default: {
                if (feed.isHidden()) {
                    view = View.inflate(container.getContext(), R.layout.row_chat_other_to, null);
                } else {
                    view = View.inflate(container.getContext(), R.layout.row_chat_other_from, null);
                }
                holder.contentText = (FlexibleRichTextView) view.findViewById(R.id.tv_talk_content_flex);
                holder.contentText.setMaxWidth(this.context.getResources().getDimensionPixelSize(R.dimen.chat_message_max_width));
                holder.contentText.setTextColor(this.context.getResources().getColor(R.color.chat_text_color));
                bindBaseViews(holder, view);
                holder.brandingText = (BrandingTextView) view.findViewById(R.id.tv_update_version_content);
                if (holder.brandingText != null){
                    holder.brandingText.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
                    holder.brandingText.getPaint().setAntiAlias(true);
                    holder.brandingText.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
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
        // bindView reads these two tags back; divider is null for layouts without a bubble.
        view.setTag(R.id.tag_key_1, divider);
        view.setTag(R.id.tag_key_2, holder);
        ViewInjector.inject(this, view);
        return view;
    }

    /**
     * Finds the views most layouts share: avatar, date label, name-and-time label, read-status
     * icon and bookmark icon; ids absent from a layout leave the field null.
     */
    private void bindBaseViews(FeedViewHolder holder, View convertView) {
        holder.userAvatar = (MXAvatarImageView) convertView
                .findViewById(R.id.avatar);
        if (holder.userAvatar != null) {
            holder.userAvatar.setBorder(2, getContext().getResources()
                    .getColor(R.color.white));
            holder.userAvatar.setOnClickListener(this);
            holder.userAvatar.setOnLongClickListener(this);
        }
        holder.nameLabel = (TextView) convertView
                .findViewById(R.id.tv_timer_stamp);
        holder.nameAndTime = (NameAndTimeTextView) convertView
                .findViewById(R.id.tv_actor_name);
        holder.attachIcon = (ImageView) convertView
                .findViewById(R.id.iv_read_status);
        if (holder.attachIcon != null) {
            holder.attachIcon.setOnClickListener(this);
        }
        holder.fileIcon = (ImageView) convertView
                .findViewById(R.id.iv_chat_bookmark);
    }

    /**
     * Finds the badge icons and reply-avatar views, and tints the badges once for the entry's
     * side.
     */
    private void bindFeedViews(DecoratedFeed feed, FeedViewHolder holder, View convertView) {
        holder.contentLayout = (LinearLayout) convertView.findViewById(R.id.layout_reply_avatar_container);
        holder.frameContainer = (FrameLayout) convertView.findViewById(R.id.layout_feed_avatar_container);
        holder.fileText = (TextView) convertView.findViewById(R.id.tv_feed_reply_count);
        holder.thumbThree = (ImageView) convertView.findViewById(R.id.ic_chat_feed_priority);
        holder.playIcon = (ImageView) convertView.findViewById(R.id.ic_chat_feed_due_date);
        holder.thumbTwo = (ImageView) convertView.findViewById(R.id.ic_chat_feed_assignee);
        holder.thumbOne = (ImageView) convertView.findViewById(R.id.ic_chat_feed_checklist);
        holder.avatarBadge = (BrandingStateImageView) convertView.findViewById(R.id.iv_chat_todo_indicator);

        if (holder.fileText != null) {
            holder.fileText.setOnClickListener(this);
        }
        setReplyColors(feed, holder);
    }

    /**
     * Reacts only to views whose plain tag is an entry. Cancel uploading is handled first; every
     * other action needs canView. The view id then picks the action: several ids report directly
     * and return, others set actionType and fall through to the single dispatch at the end.
     */
    @Override
    public void onClick(View v) {
        int resId = v.getId();
        Object tag = v.getTag();
        ActionType actionType = null;
        if (tag instanceof DecoratedFeed) {
            DecoratedFeed feed = (DecoratedFeed) v.getTag();
            if (resId == R.id.iv_cancel) {
                if (listener != null) {
                    listener.onAction2(ActionType.CANCEL_UPLOADING, feed, v, v.getTag());
                }
            } else if (feed == null || feed.canView()) {
                if (resId == R.id.iv_play_btn) {
                    actionType = ActionType.AUDIO;
                } else if (resId == R.id.iv_pic_src
                           || resId == R.id.iv_video_src
                           || resId == R.id.layout_sign_container
                           || resId == R.id.tv_file_name
                           || resId == R.id.layout_annotation_container) {
                    // Taps on a page part of a type 250 feed are ignored.
                    if (feed.getFeed().getType() == 250) {
                        return;
                    }
                    // Sign rows (view type 22) open signing; every other view type opens the page.
                    int viewType = feed.getViewType();
                    if (viewType == 22) {
                        actionType = ActionType.SIGN;
                    } else if (viewType == 7) {
                        actionType = ActionType.PAGE;
                    } else {
                        actionType = ActionType.PAGE;
                    }
                } else if (resId == R.id.layout_info_container) {
                    if (feed.getFeed().getType() == 250) {
                        return;
                    }
                    if (feed.getFeed().isTodoFeed()) {
                        TodoItem2 item = feed.getFeed().getTodo();
                        if (listener != null && item != null) {
                            listener.onAction2(ActionType.TODO, feed, v, item);
                        }
                    } else if (feed.getViewType() == 7) {
                        actionType = ActionType.PAGE;
                    } else if (feed.getViewType() == 28) {
                        actionType = ActionType.SHOW_CONTACT_DETAILS;
                    } else if (feed.getViewType() == 29) {
                        actionType = ActionType.FLOW;
                    } else {
                        actionType = ActionType.PAGE;
                    }
                } else if (resId == R.id.avatar) {
                    actionType = ActionType.AVATAR;
                } else if (resId == R.id.layout_todo_container) {
                    if (feed == null || feed.isPendingRetry()) {
                        return;
                    }
                    TodoItem item;
                    int sysType = feed.getFeedType();
                    // These feed types refer to a flow rather than a todo
                    if (sysType == 740 ||
                            sysType == 624 ||
                            sysType == 625 ||
                            sysType == 626 ||
                            sysType == 627 ||
                            sysType == 656 ||
                            sysType == 652 ||
                            sysType == 650 ||
                            sysType == 657 ||
                            sysType == 651 ||
                            sysType == 780 ||
                            sysType == 781) {

                        item = feed.getFeed().getFlow();
                    } else {
                        item = feed.getFeed().getTodo();
                    }
                    if (listener != null && item != null) {
                        listener.onAction2(ActionType.TODO, feed, v, item);
                    }
                } else if (resId == R.id.tv_add_members) {
                    // The add-members action carries no entry.
                    if (listener != null) {
                        listener.onAction2(ActionType.BEGINNING_ADD_MEMBERS, null, v, null);
                    }
                    return;
                } else if (resId == R.id.btn_action) {
                    // Join and recording actions pass the view's tag as data.
                    if (listener != null) {
                        listener.onAction2(ActionType.JOIN_MEET, feed, v, v.getTag());
                    }
                    return;
                } else if (resId == R.id.btn_play_layout) {
                    if (listener != null) {
                        listener.onAction2(ActionType.PLAY_MEET_RECORDING, feed, v, v.getTag());
                    }
                    return;
                } else if (resId == R.id.tv_all_pinned_items) {
                    // The "all pinned" action carries no entry, only the view's tag as data.
                    if (feed == null || feed.isPendingRetry()) {
                        return;
                    }
                    if (listener != null) {
                        listener.onAction2(ActionType.ALL_PINNED_ITEMS, null, v, v.getTag());
                    }
                    return;
                } else if (resId == R.id.layout_pin_container) {
                    // The pin container opens only pinned files (type 200).
                    Feed originalFeed = feed.getFeed();
                    if (originalFeed != null && originalFeed.getPinnedContentType() == 200) {
                        actionType = ActionType.PAGE;
                    }
                } else if (resId == R.id.iv_video_play_btn) {
                    // A GIF page is loaded into the image view and the play icon hidden; any other
                    // page reports VIDEO.
                    Page eventPage = (Page) v.getTag(R.id.tag_key_1);
                    ImageView imgView = (ImageView) v.getTag(R.id.tag_key_2);
                    // A GIF page is shown inline instead of being played as video.
                    if(eventPage != null && eventPage.isGifImage()){
                        PageUtils.loadPageThumbnail(eventPage, imgView);
                        v.setVisibility(View.GONE);
                        return;
                    }
                    actionType = ActionType.VIDEO;
                } else if (resId == R.id.tv_reply_title
                       || resId == R.id.tv_annotation_title
                       || resId == R.id.tv_feed_reply_count
                       || resId == R.id.layout_reply_container
                       || resId == R.id.iv_position_base
                       || resId == R.id.iv_position_reply) {
                    if (feed.getFeed().isTodoFeed()) {
                        TodoItem2 item = feed.getFeed().getTodo();
                        if (listener != null && item != null) {
                            listener.onAction2(ActionType.TODO, feed, v, item);
                        }
                    } else {
                        actionType = ActionType.FLOW;
                    }
                } else if (resId == R.id.layout_meet_container) {
                    if (feed == null || feed.getFeed().isMeetDeleted()) {
                        return;
                    }
                    actionType = ActionType.FLOW;
                } else if (resId == R.id.layout_flow_attachment) {
                   Feed originalFeed = feed.getFeed();
                   if (originalFeed.getType() == 606) {
                       if (!originalFeed.getTodoReference().isDeleted()) {
                           actionType = ActionType.TODO_ATTACHMENT;
                       }
                   } else {
                       if (!originalFeed.getFlowReference().isDeleted()) {
                           actionType = ActionType.FLOW_ATTACHMENT;
                       }
                   }
                } else if (resId == R.id.iv_reply_base_object_pic_src) {
                    actionType = ActionType.FLOW_BASE_OBJECT_PAGE;
                } else if (resId == R.id.iv_read_status) {
                    // Opens the read receipts screen, passing the feed as a parcelled BinderFeedVO
                    // under the "BinderFeedVO" key.
                    DecoratedFeed decoratedFeed = (DecoratedFeed) v.getTag();
                    BinderFeedVO feedVO = new BinderFeedVO();
                    feedVO.fromEntity(decoratedFeed.getFeed());
                    Bundle args = new Bundle();
                    args.putParcelable("BinderFeedVO", Parcels.wrap(feedVO));
                    ActivityUtils.startActivity(getContext(),
                            ActivityNavigator.getActivityClass(8),
                            ReadReceiptsFragment.class.getName(),
                            args);
                }  else if (resId == R.id.tv_save) {
                    actionType = ActionType.SAVE_CONTACT;
                } else if (resId == R.id.layout_missed_call) {
                    actionType = ActionType.INITIATE_AUDIO_CALL;
                }

                // Actions that only set actionType are sent here with no data.
                if (listener != null && feed != null && actionType != null) {
                    listener.onAction2(actionType, feed, v, null);
                }
            }
        }
    }

    /**
     * Returns true, so a long press is consumed and no click follows it.
     */
    @Override
    public boolean onLongClick(View v) {
        int resId = v.getId();
        DecoratedFeed feed = (DecoratedFeed) v.getTag();
        if (resId == R.id.avatar) {
            if (listener != null) {
                listener.onAction2(ActionType.AVATAR_LONG, feed, v, null);
            }
        } else if (resId == R.id.layout_todo_container) {
            if (feed.getFeed().getType() != 603) {
                TodoItem2 item = feed.getFeed().getTodo();
                if (listener != null) {
                    listener.onAction2(ActionType.TODO_LONG, null, v, item);
                }
            }
        } else if ((resId == R.id.layout_info_container ||
                resId == R.id.layout_talk_content ||
                resId == R.id.tv_talk_content_flex ||
                resId == R.id.layout_audio_content ||
                resId == R.id.layout_reply_container ||
                resId == R.id.layout_meet_container ||
                resId == R.id.layout_reply_container ||
                resId == R.id.tv_reply_title ||
                resId == R.id.iv_reply_base_object_pic_src ||
                resId == R.id.iv_position_base ||
                resId == R.id.iv_pic_src ||
                resId == R.id.layout_flow_attachment ||
                resId == R.id.layout_sign_container ||
                resId == R.id.iv_position_reply ||
                resId == R.id.layout_annotation_container)) {

            if (listener != null) {
                listener.onAction2(ActionType.CONTAINER_LONG, feed, v, null);
            }
        }
        return true;
    }

    /**
     * Item operations for subclasses such as FeedAdapter. They change allTodos and rebuild the
     * shown rows from it at once, so getCount() and the row grouping (readFlags, rebuilt in
     * notifyDataSetChanged) always see the same rows.
     */
    protected void addItem(DecoratedFeed feed) {
        allTodos.add(feed);
        updateData();
    }

    protected void insertItem(DecoratedFeed feed, int index) {
        allTodos.add(index, feed);
        updateData();
    }

    protected void removeItem(DecoratedFeed feed) {
        allTodos.remove(feed);
        updateData();
    }

    protected void clearItems() {
        allTodos.clear();
        updateData();
    }

    /**
     * Rebuilds the shown rows from allTodos and then notifies, which also rebuilds readFlags.
     */
    protected void refreshItems() {
        updateData();
        notifyDataSetChanged();
    }

    /**
     * Matches by reference, like getNextFeed. Returns -1 when the feed is not in the adapter.
     */
    private int getPosition(DecoratedFeed feed) {
        for (int i = 0; i < getCount(); i++) {
            if (feed == getItem(i)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * The avatar marks the last row of a group: it shows when no row follows, or when the row that
     * follows starts a new group.
     */
    private boolean shouldShowAvatar(DecoratedFeed nextFeed) {
        int position = getPosition(nextFeed);
        return position < 0 || isFirstInGroup(position);
    }

    /**
     * Matches by reference; returns null for the last row or for an entry not in the adapter.
     */
    public DecoratedFeed getNextFeed(DecoratedFeed feed) {
        DecoratedFeed next = null;
        for (int i = 0; i < getCount(); i++) {
            if(feed == getItem(i)){
                if(i != getCount()-1){
                    next = getItem(i+1);
                }
                break;
            }
        }
        return next;
    }

    /**
     * Rebuilds one row per email attachment and shows the separator; it also marks the entry as
     * showing.
     */
    private void bindAttachments(DecoratedFeed feed, FeedViewHolder holder) {
        if (feed != null) {
            List<Resource> resList = feed.getFeed().getEmailAttachments();
            if (resList != null && resList.size() > 0) {

               //clear existing attachments
                clearAttachments(holder);

                feed.setShowing(true);

                for (int i = 0; i < resList.size(); i++) {
                    addAttachmentView(holder.itemContainer, resList.get(i), feed, i);
                }
                if (holder != null && holder.separators != null && holder.separators.length > 0) {
                    holder.separators[0].setVisibility(View.VISIBLE);
                }
            }
        }
    }

    /**
     * Empties the attachment rows and hides the separator; both steps are skipped when the holder
     * lacks the views.
     */
    private void clearAttachments(FeedViewHolder holder) {
        if (holder != null && holder.itemContainer != null) {
            holder.itemContainer.removeAllViews();
        }
        if (holder != null && holder.separators != null && holder.separators.length > 0) {
            holder.separators[0].setVisibility(View.GONE);
        }
    }


    /**
     * The row layout follows the entry's side. The index is captured so the name and share taps
     * report which attachment they belong to. Sharing needs both the feature flag and, when there
     * is a config, the config's share switch.
     */
    private void addAttachmentView(ViewGroup container, Resource resource, final DecoratedFeed feed, final int index) {
        View rowView = null ;
        if(feed.isHidden()){
            rowView= View.inflate(container.getContext(), R.layout.row_attachment_to, null);
        }else{
            rowView= View.inflate(container.getContext(), R.layout.row_attachment_from, null);
        }
        if (rowView != null) {
            TextView nameView = (TextView) rowView.findViewById(R.id.tv_attachment_name);
            if (nameView != null) {
                nameView.setText(resource.getDisplayName());
                nameView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onEmailResourceClick(feed, index);
                    }
                });
            }
            ImageView shareView = (ImageView) rowView.findViewById(R.id.iv_attachment_share);
            if (shareView != null) {
                shareView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onEmailResourceShare(feed, index);
                    }
                });
                boolean isShare = com.belrazo.binder.ui.settings2.FeatureFlags.getInstance().showShare();
                if (chatConfig != null) {
                    isShare = isShare && chatConfig.isShareFileEnabled();
                }
                if (!isShare) {
                    shareView.setVisibility(View.GONE);
                }
            }
            container.addView(rowView);
        }
    }

    private void onEmailResourceShare(DecoratedFeed feed, Integer index) {
        if (listener != null && feed != null) {
            listener.onAction2(ActionType.EMAIL_RESOURCE_SHARE, feed, null, index);
        }
    }

    private void onEmailResourceClick(DecoratedFeed feed, Integer index) {
        if (listener != null && feed != null) {
            listener.onAction2(ActionType.EMAIL_RESOURCE, feed, null, index);
        }
    }

    /**
     * "chat" keeps only chat feeds through matchesFilter; any other scope sets an empty filter.
     */
    public void setFilterType(ChatScope type) {
        switch (type) {
            case CHAT:
                super.setFilter("chat");
                break;
            default:
                super.setFilter("");
                break;
        }
    }

    /**
     * Only the "chat" filter string is recognised; any other string keeps every entry.
     */
    @Override
    public boolean matchesFilter(DecoratedFeed object, String prefixString) {
        return prefixString.equals("chat") ? object.isChatFeed() : true;
    }

    @Override
    protected Comparator<? super DecoratedFeed> getComparator() {
        return null;
    }
    /**
     * A row ends its group when the next row is an info or missed-call type (3, 20, 21, 30), when
     * the sender differs, or when the next row shows a date label. The last row always ends its
     * group.
     */
    private boolean isLastInGroup(int position) {

        if (position < getCount() - 1) {
            Feed temp22 = getItem(position + 1).getFeed();
            Feed temp33 = getItem(position).getFeed();
            int viewType = getItem(position + 1).getViewType();
            if (viewType == 20 ||
                    viewType == 21 ||
                    viewType == 3 ||
                    viewType == 30) {
                return true;
            }
            // Example: rows 4 and 5 from the same sender, with no date label on row 5, make row 4
            // not last.
            if ((TextUtils.equals(temp22.getActor().getUserId(), temp33.getActor().getUserId()) && !readFlags.get(position + 1)) == true) {
                return false;
            }
        }
        return true;
    }

    /**
     * Rows 0 and 1 always start a group. Any other row starts one when the row before is of type
     * 3, 20, 21 or 30, when the sender differs, or when the row itself shows a date label.
     */
    private boolean isFirstInGroup(int position) {
        if (position <= 1) return true;
        if (position < getCount()) {
            Feed temp22 = getItem(position - 1).getFeed();
            Feed temp33 = getItem(position).getFeed();
            int viewType = getItem(position - 1).getViewType();
            if (viewType == 20 ||
                    viewType == 21 ||
                    viewType == 3 ||
                    viewType == 30) {
                return true;
            }
            if ((TextUtils.equals(temp22.getActor().getUserId(), temp33.getActor().getUserId()) && !readFlags.get(position)) == true) {
                return false;
            }
        }
        return true;
    }

    /**
     * Recycles the cached bitmaps and drops the icon drawables so buildTypeSpan reloads them.
     */
    public void releaseResources() {
        if (avatarBitmap != null) {
            avatarBitmap.recycle();
            avatarBitmap = null;
        }
        if (cachedBitmap2 != null) {
            cachedBitmap2.recycle();
            cachedBitmap2 = null;
        }
        if (cachedBitmap3 != null) {
            cachedBitmap3.recycle();
            cachedBitmap3 = null;
        }
        if (placeholderBitmap != null) {
            placeholderBitmap.recycle();
            placeholderBitmap = null;
        }
        // Pending loads are cancelled and the map set to null, so later download callbacks start
        // nothing. An empty map is kept, so later binds can still start loads.
        if (pendingTasks != null && !pendingTasks.isEmpty()) {
            for (Map.Entry<String, AsyncTask> entry : pendingTasks.entrySet()) {
                entry.getValue().cancel(true);
            }
            pendingTasks = null;
        }
        leftIconDrawable = null;
        fileIcon = null;
        fileDrawable = null;
        fallbackDrawable = null;
        placeholderDrawable = null;
    }


    /**
     * Builds the icon span for the given type, tinted according to the feed's view type.
     */
    private ImageSpan buildTypeSpan(DecoratedFeed feed, FeedType type) {
        // The tint comes from the view type and side: quotes in view types 2, 24 and 25 use the
        // icon color, info rows use the system-message color, and every other icon uses the
        // secondary color. The icon itself comes from the type, cached where shown.
        BitmapDrawable drawable = null;
        int filter = 0;
        int align = ImageSpan.ALIGN_BASELINE;
        ImageSpan typeSpan = null;

        // Select color filter depending on hidden or not.
        switch (feed.getViewType()) {
            case 2:
            case 24:
            case 25:
                if (type == FeedType.QUOTE) {
                    filter = feed.isHidden() ? indicatorColor : incomingFileColor;
                } else {
                    filter = feed.isHidden() ? fileColor : iconSize;
                }
                break;
            case 9:
                filter = feed.isHidden() ? fileColor : iconSize;
                break;
            case 11:
            case 27:
                filter = feed.isHidden() ? fileColor : iconSize;
                break;
            case 22:
            case 26:
            case 29:
                filter = feed.isHidden() ? fileColor : iconSize;
                break;
            case 3:
            case 20:
            case 21:
            case 23:
                filter = attachmentColor;
                break;
            default:
                filter = feed.isHidden() ? fileColor : iconSize;
                break;

        }

        // Select span drawable depending on type.
        switch (type) {
            case QUOTE:
                // Quote icons sit on the bottom of the line; every other icon sits on the
                // baseline.
                if (leftIconDrawable == null) {
                    leftIconDrawable = loadIconDrawable(R.drawable.ic_quote_badge);
                }
                drawable = leftIconDrawable;
                align = ImageSpan.ALIGN_BOTTOM;
                break;
            case FILE:
                Feed originalFeed = feed.getFeed();
                SignatureFile sigFile = originalFeed.getFeedSignatureFile();
                // A completed signature (type 1200, status 30) that was not self-signed gets a
                // fresh icon with the branding filter instead of the shared one; a configured
                // color below still replaces that filter.
                if (originalFeed.getType() == 1200 &&
                        ( sigFile != null && sigFile.getStatus2() == 30) &&
                        !originalFeed.isFeedSelfSign()) {
                    drawable = loadIconDrawable(R.drawable.ic_chat_file);
                    drawable.setColorFilter(BrandingManager.getInstance().getBrandingColorFilter());
                } else {
                    if (fileIcon == null) {
                        fileIcon = loadIconDrawable(R.drawable.ic_chat_file);
                    }
                    drawable = fileIcon;
                }
                break;
            case MEET:
                if (fileDrawable == null) {
                    fileDrawable = loadIconDrawable(R.drawable.ic_chat_meet);
                }
                drawable = fileDrawable;
                break;
            case TODO:
                if (fallbackDrawable == null) {
                    fallbackDrawable = loadIconDrawable(R.drawable.ic_chat_to_do);
                }
                drawable = fallbackDrawable;
                break;
            case TRANSACTION:
                if (placeholderDrawable == null) {
                    placeholderDrawable = loadIconDrawable(R.drawable.ic_transaction);
                }
                drawable = placeholderDrawable;
                break;
            default:
                break;
        }

        // Tint the drawable and wrap it in a span.
        if (drawable != null) {
            // Cached drawables are shared by every span built from them, so this tint applies to
            // all spans holding the same drawable.
            if (filter != 0) {
                drawable.setColorFilter(new LightingColorFilter(Color.BLACK, filter));
            }
            typeSpan = new ImageSpan(drawable, align);
        }
        return typeSpan;

    }

    /**
     * Bounds are set to the bitmap's own size because an ImageSpan draws a drawable within its
     * bounds; negative sizes are clamped to 0.
     */
    private BitmapDrawable loadIconDrawable(int resId) {
        BitmapDrawable drawable = new BitmapDrawable(context.getResources(), BitmapFactory.decodeResource(context.getResources(), resId));
        int w = drawable.getIntrinsicWidth();
        int h = drawable.getIntrinsicHeight();
        w = w > 0 ? w : 0;
        h = h > 0 ? h : 0;
        drawable.setBounds(0, 0, w, h);
        return drawable;
    }

    /**
     * Hidden rows only: finds the other member with the earliest access time and tints the read
     * icon with the branding color when that member accessed the binder after the feed was
     * created, grey (mxCommon3) otherwise.
     */
    private void bindReadStatus(FeedViewHolder viewHolder, DecoratedFeed feed) {
        boolean readStatusEnabled = isReadReceiptEnabled();
        if (readStatusEnabled) {
            Board2 bo = feed.getFeed().getBoard();
            if (bo != null && feed.isHidden()) {
                List<Member> memberList = bo.getAllMembers();
                if (memberList != null && memberList.size() > 0) {
                    // In a peer binder, try to find the one which is not myself
                    for (Member bindermember : memberList) {
                        if (!bindermember.isMyself()) {
                            binder = bindermember;
                            break;
                        }
                    }
                    // Keep the other member with the earliest access time
                    for (Member bm : memberList) {
                        if (bm.isMyself()) {
                            continue;
                        }
                        // Example: members at access times 100 and 50 pick the one at 50; a feed
                        // created at 70 shows grey, one created at 40 branded.
                        if (binder.getAccessedTime() > bm.getAccessedTime()) {
                            binder = bm;
                        }
                    }
                }
                if (binder != null && viewHolder.attachIcon != null) {
                    viewHolder.attachIcon.setVisibility(View.VISIBLE);
                    viewHolder.attachIcon.setImageResource(R.drawable.unread_status);
                    long peerAccessedTime = binder.getAccessedTime();
                    if (peerAccessedTime > feed.getFeed().getCreatedTime()) {
                        viewHolder.attachIcon.setColorFilter(BrandingManager.getInstance().getBrandingColorFilter());
                    } else {
                        ColorFilter defaultColorFilter = new LightingColorFilter(Color.BLACK, BinderAppDelegate.getColor(R.color.mxCommon3));
                        viewHolder.attachIcon.setColorFilter(defaultColorFilter);
                    }
                }
            }
        }
    }

    /**
     * Rebinds every row only when the update concerns the member chosen in bindReadStatus.
     */
    public void onReadStatusChanged(BinderService3.BinderRef readStatus) {
        if (isReadReceiptEnabled() && binder != null && binder.getItemId().equals(readStatus.member.getItemId())) {
            notifyDataSetChanged();
        }
    }

    /**
     * A ChatConfig, when present, decides on its own and overrides the feature flag.
     */
    private boolean isReadReceiptEnabled() {
        boolean readStatusEnabled = FeatureFlags.getInstance().isEnabled(R.bool.enable_read_unread_status);
        if(chatConfig != null){
            readStatusEnabled = chatConfig.isReadReceiptEnabled();
        }
        return readStatusEnabled;
    }

    /**
     * False for every view type other than 30, and for a type 30 entry without feed or meet.
     */
    private static boolean isMeetRecordingReady(DecoratedFeed feed) {
        return feed.getViewType() == 30
                ? feed.getFeed() != null
                && feed.getFeed().getMeet() != null
                && feed.getFeed().getMeet().isRecordingReady()
                : false;
    }

    /**
     * Shown only in holders that have a rich text view.
     */
    private void showUnsupportedMessage(FeedViewHolder holder) {
        if (holder.contentText != null) {
            holder.contentText.setText(BinderAppDelegate.getBrandedString(R.string.Your_version_of_the_app_doesn_support_this_message_type));
        }
    }

    /**
     * Actions sent to OnFeedActionListener. onClick and onLongClick map the touched view's id to
     * one of these, and the rich text listeners in newView send MXBUTTON, FLOW and CONTAINER_LONG.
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
        public BrandingStateImageView brandingIcon;
        public ImageView statusBadge;
        public ViewGroup leftContainer;
        public LinearLayout buttonLayout;
        public TextView nameLabel;
        public BrandingStateImageView actionIcon;
        public TextView roleLabel;
        public ImageView imageView;
        public TextView detailText;
        public BrandingStateImageView todoCheckBox;
        public TextView nameText;
        public TextView roleText;
        public TextView actorText;
        public BrandingStateImageView avatarBadge;
        public View checkIcon;
        public LinearLayout attachContainerTwo;
        public BrandingStateImageView transactionBrandIcon;
        public TextView editText;
        public TextView createdByText;
        public BrandingStateButton brandingButton;
        public TextView uploadedByText;
        public BrandingTextView brandingText;
        public View audioContainer;
        public View thumbnailContainer;
        public View refFileDeletedBadge;
        public View todoHeaderLayout;
        public View refFileLayout;
        public TextView todoNameText;
        public TextView refFileNameText;
        public TextView transactionLabel;
        public TextView actionText;
        public TextView saveText;
        public View todoLayout;
        public View todoDetailLayout;
        public View attachmentLayout;
        public View previewLayout;
        public View linkPreviewLayout;
        public View replyLayout;
        public View uploadProgress;
        public View pageBadge;
        public TextView ownerText;
        public TextView timestampText;
        public TextView statusLabel;
        public View separatorView;
        public MXAvatarImageView vcfAvatar;
        public TextView vcfName;
        public ProgressBar vcfProgress;
    }

}

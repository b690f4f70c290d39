package com.belrazo.binder.ui.chat;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.LightingColorFilter;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.style.ImageSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belrazo.binder.R;
import com.belrazo.binder.model.api.BinderService3;
import com.belrazo.binder.model.entity.Board2;
import com.belrazo.binder.model.entity.Feed;
import com.belrazo.binder.model.entity.Member;
import com.belrazo.binder.model.entity.Page;
import com.belrazo.binder.model.entity.Resource;
import com.belrazo.binder.model.entity.SignatureFile;
import com.belrazo.binder.model.entity.TodoItem;
import com.belrazo.binder.model.entity.TodoItem2;
import com.belrazo.binder.ui.app.BinderAppDelegate;
import com.belrazo.binder.ui.base.BaseListAdapter;
import com.belrazo.binder.ui.branding.BrandingManager;
import com.belrazo.binder.ui.branding.widget.BrandingStateImageView;
import com.belrazo.binder.ui.common.ActivityNavigator;
import com.belrazo.binder.ui.config.FeatureFlags;
import com.belrazo.binder.ui.settings2.ResourceConfig;
import com.belrazo.binder.ui.util.ActivityUtils;
import com.belrazo.binder.ui.util.PageUtils;
import com.belrazo.binder.ui.vo.BinderFeedVO;
import com.belrazo.binder.ui.vo.DecoratedFeed;
import com.belrazo.binder.ui.widget.MXAvatarImageView;
import com.belrazo.binder.ui.widget.NameAndTimeTextView;
import com.belrazo.sdk.chat.controller.ChatConfig;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.parceler.Parcels;

public class FeedAdapter2 extends BaseListAdapter<DecoratedFeed> implements View.OnClickListener, View.OnLongClickListener {

    private static final String TAG = FeedAdapter2.class.getSimpleName();

    private List<Boolean> readFlags;

    HashMap<String, AsyncTask> pendingTasks;

    private BitmapDrawable leftIconDrawable;
    private BitmapDrawable fileIcon;
    private BitmapDrawable fileDrawable;
    private BitmapDrawable fallbackDrawable;
    private BitmapDrawable placeholderDrawable;
    private Bitmap avatarBitmap;
    private Bitmap cachedBitmap2;
    private Bitmap cachedBitmap3;
    private Bitmap placeholderBitmap;

    private int customBgColor;
    private int mineReplyColor;
    private int iconSize;
    private int indicatorColor;
    private int incomingFileColor;
    private int fileColor;
    private int attachmentColor;
    private Context context;
    private ChatConfig chatConfig;


    private OnFeedActionListener listener;

    private void bindBaseViews(FeedViewHolder holder, View convertView) {
        holder.userAvatar = (MXAvatarImageView) convertView
                .findViewById(R.id.avatar);
        // Not every row layout has an avatar or read-status icon, so each view is null-checked
        // before listeners are added.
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
        // Reply colors are set only after all reply views have been looked up.
        setReplyColors(feed, holder);
    }

    @Override
    public void onClick(View v) {
        int resId = v.getId();
        Object tag = v.getTag();
        ActionType actionType = null;
        // Only a DecoratedFeed tag is handled, so views tagged with anything else, or with
        // nothing, ignore clicks.
        if (tag instanceof DecoratedFeed) {
            DecoratedFeed feed = (DecoratedFeed) v.getTag();
            // Cancelling an upload is checked before isClickable, so it still works on a feed that
            // is not clickable.
            if (resId == R.id.iv_cancel) {
                if (listener != null) {
                    listener.onAction2(ActionType.CANCEL_UPLOADING, feed, v, v.getTag());
                }
            } else if (feed == null || feed.isClickable()) {
                if (resId == R.id.iv_play_btn) {
                    actionType = ActionType.AUDIO;
                } else if (resId == R.id.iv_pic_src
                           || resId == R.id.iv_video_src
                           || resId == R.id.layout_sign_container
                           || resId == R.id.tv_file_name
                           || resId == R.id.layout_annotation_container) {
                    // Type 250 feeds open nothing from these views.
                    if (feed.getFeed().getType() == 250) {
                        return;
                    }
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
                    if (feed == null || feed.isPending()) {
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
                    if (listener != null) {
                        listener.onAction2(ActionType.BEGINNING_ADD_MEMBERS, null, v, null);
                    }
                    return;
                } else if (resId == R.id.btn_action) {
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
                    if (feed == null || feed.isPending()) {
                        return;
                    }
                    if (listener != null) {
                        // The feed is passed as null here, even though it was checked for null and
                        // pending above.
                        listener.onAction2(ActionType.ALL_PINNED_ITEMS, null, v, v.getTag());
                    }
                    return;
                } else if (resId == R.id.layout_pin_container) {
                    Feed originalFeed = feed.getFeed();
                    // Only pinned content of type 200 opens a page; any other pinned content
                    // leaves actionType null, so nothing is sent.
                    if (originalFeed != null && originalFeed.getPinnedContentType() == 200) {
                        actionType = ActionType.PAGE;
                    }
                } else if (resId == R.id.iv_video_play_btn) {
                    // The page and its image view come from extra tags set on the play button, not
                    // from the feed.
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
                    // Branches that call the listener directly leave actionType null, so the
                    // shared dispatch below does not send a second event.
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
                    // Read receipts open as a screen of their own instead of going through the
                    // listener.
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

                // All branches that only set actionType end here. The listener always gets a null
                // object and the feed, never the view's tag.
                if (listener != null && feed != null && actionType != null) {
                    listener.onAction2(actionType, feed, v, null);
                }
            }
        }
    }

    /**
     * Always returns true, so a long press on any view using this listener is consumed and no
     * click follows it, even when no id below matches.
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
     * Matches by reference, not equals. Returns null when the feed is not in the adapter or is the
     * last item.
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
     * An empty or null attachment list leaves whatever rows the container already holds.
     */
    private void bindAttachments(DecoratedFeed feed, FeedViewHolder holder) {
        if (feed != null) {
            List<Resource> resList = feed.getFeed().getEmailAttachments();
            if (resList != null && resList.size() > 0) {

               //clear existing attachments
                clearAttachments(holder);

                // Old rows are removed first so a recycled row does not show the attachments of
                // its earlier feed on top of the new ones.
                feed.setShowing(true);

                for (int i = 0; i < resList.size(); i++) {
                    // Each row keeps its index in the attachment list, and clicks report that
                    // index to the listener.
                    addAttachmentView(holder.itemContainer, resList.get(i), feed, i);
                }
                // The first separator is shown only when at least one attachment row was added.
                if (holder != null && holder.separators != null && holder.separators.length > 0) {
                    holder.separators[0].setVisibility(View.VISIBLE);
                }
            }
        }
    }

    private void clearAttachments(FeedViewHolder holder) {
        if (holder != null && holder.itemContainer != null) {
            holder.itemContainer.removeAllViews();
        }
        if (holder != null && holder.separators != null && holder.separators.length > 0) {
            holder.separators[0].setVisibility(View.GONE);
        }
    }


    private void addAttachmentView(ViewGroup container, Resource resource, final DecoratedFeed feed, final int index) {
        View rowView = null ;
        // Hidden feeds use the "to" row layout; all others use the "from" layout.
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
                // Share shows only when the feature flag allows it and, if a chat config is set,
                // that config also allows file sharing. Without a config the flag alone decides.
                boolean isShare = FeatureFlags.getInstance().showShare();
                if (chatConfig != null) {
                    isShare = isShare && chatConfig.isShareFileEnabled();
                }
                if (!isShare) {
                    shareView.setVisibility(View.GONE);
                }
            }
            container.addView(rowView);
            notifyDataSetChanged();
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
     * Any scope other than CHAT sets a filter string that matchesFilter lets every feed pass.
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

    @Override
    public boolean matchesFilter(DecoratedFeed object, String prefixString) {
        return prefixString.equals("chat") ? object.isChatFeed() : true;
    }

    @Override
    protected Comparator<? super DecoratedFeed> getComparator() {
        return null;
    }

    public enum ChatScope {
        NONE, CHAT
    }
    public interface OnFeedActionListener {
        void onAction2(ActionType actionType, DecoratedFeed item, View view, Object object);
    }
    /**
     * A row is not last in its group only when the next row has the same actor and the next row's
     * read flag is false. For example, rows 4 and 5 by one user with readFlags[5] false means row
     * 4 is not last. The final row is always last.
     */
    private boolean isLastInGroup(int position) {

        if (position < getCount() - 1) {
            Feed temp22 = getItem(position + 1).getFeed();
            Feed temp33 = getItem(position).getFeed();
            int viewType = getItem(position + 1).getViewType();
            // These view types always break a group, whatever the actor.
            if (viewType == 20 ||
                    viewType == 21 ||
                    viewType == 3 ||
                    viewType == 30) {
                return true;
            }
            // readFlags must have an entry for every position up to getCount() - 1.
            if ((TextUtils.equals(temp22.getActor2().getUserId(), temp33.getActor2().getUserId()) && !readFlags.get(position + 1)) == true) {
                return false;
            }
        }
        return true;
    }

    /**
     * Rows 0 and 1 always start a group. Otherwise this checks the read flag of the current row,
     * which is the later row of the pair, just as isLastInGroup checks position + 1.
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
            if ((TextUtils.equals(temp22.getActor2().getUserId(), temp33.getActor2().getUserId()) && !readFlags.get(position)) == true) {
                return false;
            }
        }
        return true;
    }

    /**
     * Recycled bitmaps must not be drawn again after this. The cached drawables are cleared and
     * reloaded on demand by buildTypeSpan.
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
        if (pendingTasks != null && !pendingTasks.isEmpty()) {
            // Tasks are cancelled with interruption. The map is dropped only when it held tasks.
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
                    // iconSize is used here as a color value, like the other filter fields.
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
                // These view types use one color whether hidden or not.
                filter = attachmentColor;
                break;
            default:
                filter = feed.isHidden() ? fileColor : iconSize;
                break;

        }

        // Select span drawable depending on type.
        switch (type) {
            case QUOTE:
                // Icons are loaded once and cached. They are shared by every span built from them,
                // so a filter set below affects every span using the same drawable.
                if (leftIconDrawable == null) {
                    leftIconDrawable = loadIconDrawable(R.drawable.ic_quote_badge);
                }
                drawable = leftIconDrawable;
                // The quote badge aligns to the line bottom; every other icon aligns to the
                // baseline.
                align = ImageSpan.ALIGN_BOTTOM;
                break;
            case FILE:
                Feed originalFeed = feed.getFeed();
                SignatureFile sigFile = originalFeed.getFeedSignatureFile();
                // A type 1200 feed whose signature file has status 30 and was not self-signed gets
                // its own drawable with the branding tint, so that tint does not land on the
                // cached file icon.
                if (originalFeed.getType() == 1200 &&
                        ( sigFile != null && sigFile.getStatus2() == 30) &&
                        !originalFeed.isFeedSelfSign()) {
                    drawable = loadIconDrawable(R.drawable.ic_chat_file);
                    drawable.setColorFilter(BrandingManager.getInstance().getBrandingColorFilter2());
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
            // A filter of 0 leaves the drawable's current filter as it is, so a shared drawable
            // keeps the last tint it was given. A nonzero filter also replaces the branding filter
            // set above.
            if (filter != 0) {
                // Multiplying by black clears the source color and the filter color is then added.
                // Each pixel takes the filter's RGB and keeps its own alpha. For example, a filter
                // of 0x3366CC makes every visible pixel 0x3366CC.
                drawable.setColorFilter(new LightingColorFilter(Color.BLACK, filter));
            }
            typeSpan = new ImageSpan(drawable, align);
        }
        return typeSpan;

    }

    /**
     * ImageSpan draws with the drawable's bounds, so they are set to the intrinsic size here.
     */
    private BitmapDrawable loadIconDrawable(int resId) {
        BitmapDrawable drawable = new BitmapDrawable(context.getResources(), BitmapFactory.decodeResource(context.getResources(), resId));
        int w = drawable.getIntrinsicWidth();
        int h = drawable.getIntrinsicHeight();
        // A missing size comes back negative and is clamped to 0, so the bounds are never
        // negative.
        w = w > 0 ? w : 0;
        h = h > 0 ? h : 0;
        drawable.setBounds(0, 0, w, h);
        return drawable;
    }

    /**
     * The member whose read time is checked. It stays set between calls and is kept when a board
     * has no members.
     */
    private Member binder;

    private void bindReadStatus(FeedViewHolder viewHolder, DecoratedFeed feed) {
        boolean readStatusEnabled = isReadReceiptEnabled();
        if (readStatusEnabled) {
            Board2 bo = feed.getFeed().getBoard();
            // Read status is shown only for hidden feeds that belong to a board.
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
                        if (binder.getAccessedTime() > bm.getAccessedTime()) {
                            binder = bm;
                        }
                    }
                }
                if (binder != null && viewHolder.attachIcon != null) {
                    viewHolder.attachIcon.setVisibility(View.VISIBLE);
                    viewHolder.attachIcon.setImageResource(R.drawable.unread_status);
                    long peerAccessedTime = binder.getAccessedTime();
                    // The branding tint means the peer accessed the board after this feed was
                    // created; otherwise the icon uses the plain common color.
                    if (peerAccessedTime > feed.getFeed().getCreatedTime()) {
                        viewHolder.attachIcon.setColorFilter(BrandingManager.getInstance().getBrandingColorFilter2());
                    } else {
                        ColorFilter defaultColorFilter = new LightingColorFilter(Color.BLACK, BinderAppDelegate.getColor2(R.color.mxCommon3));
                        viewHolder.attachIcon.setColorFilter(defaultColorFilter);
                    }
                }
            }
        }
    }

    /**
     * Redraws only when the update is for the member being tracked.
     */
    public void onReadStatusChanged(BinderService3.BinderRef readStatus) {
        if (isReadReceiptEnabled() && binder != null && binder.getItemId().equals(readStatus.binder.getItemId())) {
            notifyDataSetChanged();
        }
    }

    /**
     * When a chat config is present, it replaces the resource setting rather than being combined
     * with it.
     */
    private boolean isReadReceiptEnabled() {
        boolean readStatusEnabled = ResourceConfig.getInstance().isEnabled(R.bool.enable_read_unread_status);
        if(chatConfig != null){
            readStatusEnabled = chatConfig.isReadReceiptEnabled();
        }
        return readStatusEnabled;
    }

    /**
     * True only for view type 30 when the feed's meet recording is ready.
     */
    private static boolean checkFeedFlag(DecoratedFeed feed) {
        return feed.getViewType() == 30
                ? feed.getFeed() != null
                && feed.getFeed().getMeet() != null
                && feed.getFeed().getMeet().isRecordingReady()
                : false;
    }

    enum FeedType {
        QUOTE, FILE, MEET, TODO, TRANSACTION;
    }

    private void showUnsupportedMessage(FeedViewHolder holder) {
        if (holder.contentText != null) {
            holder.contentText.setText(BinderAppDelegate.getBrandedString(R.string.Your_version_of_the_app_doesn_support_this_message_type));
        }
    }
}

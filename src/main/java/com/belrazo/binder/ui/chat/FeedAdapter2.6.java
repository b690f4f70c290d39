package com.belrazo.binder.ui.chat;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belrazo.binder.R;
import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.entity.Feed;
import com.belrazo.binder.model.entity.Member;
import com.belrazo.binder.model.entity.Page;
import com.belrazo.binder.model.entity.PositionComment;
import com.belrazo.binder.model.entity.Reference;
import com.belrazo.binder.model.entity.Resource;
import com.belrazo.binder.model.entity.Transaction;
import com.belrazo.binder.ui.base.BaseListAdapter;
import com.belrazo.binder.ui.bbcode.FlexibleRichTextView;
import com.belrazo.binder.ui.app.BinderAppDelegate;
import com.belrazo.binder.ui.branding.widget.BrandingStateImageView;
import com.belrazo.binder.ui.image.VCardLoader;
import com.belrazo.binder.ui.util.DateTimeUtils;
import com.belrazo.binder.ui.util.FeedUtils2;
import com.belrazo.binder.ui.util.ImageLoader;
import com.belrazo.binder.ui.util.ImageUtils;
import com.belrazo.binder.ui.util.KeyboardUtils;
import com.belrazo.binder.ui.util.NameUtils;
import com.belrazo.binder.ui.util.PageUtils;
import com.belrazo.binder.ui.vo.DecoratedFeed;
import com.belrazo.sdk.chat.impl.ChatControllerImpl;
import com.belrazo.util.Log;

import ezvcard.VCard;
import ezvcard.property.FormattedName;
import ezvcard.property.Photo;
import ezvcard.property.StructuredName;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

// Adapter for chat feed rows.
public class FeedAdapter2 extends BaseListAdapter<DecoratedFeed>
        implements View.OnClickListener, View.OnLongClickListener {

    private static final String TAG = FeedAdapter2.class.getSimpleName();

    private Member binder;
    private int actorNameColor;
    private int mineTextColor;
    private int otherTextColor;
    private int mineLinkColor;
    private int bottomInset;
    private int otherLinkColor;
    private int fileColor;
    private int attachmentColor;
    private int iconSize;
    private int primaryTextColor;
    private Bitmap avatarBitmap;
    /**
     * Running vCard loads, keyed by resource id.
     */
    HashMap<String, AsyncTask> pendingTasks;
    private Context context;
    /**
     * Per-position flags for whether a row shows its date label. Indexed by adapter position.
     */
    private List<Boolean> readFlags;
    protected ChatControllerImpl chatController;

    // Shows the vCard's name and photo, or falls back to a plain file row
    private void setVCFInfo(final FeedViewHolder holder, final DecoratedFeed feed, final VCard vCard) {
        if (vCard == null) {

            // Just use the default file icon then
            if (holder.typeText != null) {

                holder.typeText.post(new Runnable() {
                    @Override
                    public void run() {
                        Log.e(TAG, "setVCFInfo: VCF File cno not parse, set is as normal file.");
                        // Swaps the row to view type 8 and rebinds the list. It is posted to the
                        // view so the change and notifyDataSetChanged run on the UI thread,
                        // outside the current bind.
                        feed.viewType = 8;
                        notifyDataSetChanged();
                    }
                });
            }
        } else {
            // Didn't show all vcard info, only display avatar and displayname
            try {
                if (holder.statusText != null) {
                    // tag_key_2 on statusText carries the vCard for this row. setFileContent sets
                    // it again after a cached bind.
                    holder.statusText.setTag(R.id.tag_key_2, vCard);
                }

                // Caches the parsed vCard on the feed, so later binds take the cached branch in
                // setFileContent and skip reloading it.
                feed.setVCard(vCard);

                // Empty defaults keep displayName and the initials inputs defined when the card
                // has no formatted or structured name.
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

                List<Photo> vCardPhotos = vCard.getPhotos();
                if (vCardPhotos != null && !vCardPhotos.isEmpty()) {
                    // Only the first photo is used. Any others in the card are ignored.
                    byte[] photoData = vCardPhotos.get(0).getData();
                    if (holder.avatar != null) {
                        holder.avatar.setVisibility(View.VISIBLE);
                        holder.avatar.setAvatar(photoData,
                                NameUtils.getInitials(firstName, lastName));
                    }

                } else {
                    if (holder.avatar != null) {
                        holder.avatar.setVisibility(View.VISIBLE);
                        // The cast picks the String overload of setAvatar, so only initials are
                        // shown.
                        holder.avatar.setAvatar((String) null,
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

    private void setPreview(FeedViewHolder holder, final Page page, final PositionComment comment) {
        // A missing or deleted page leaves the preview as it is and posts nothing.
        if (page == null || page.isDeleted()) {
            Log.e(TAG, "showPositionPreview: the page is invalid!");
            return;
        }
        final String thumbnailPath = page.getThumbnailPath();
        // With no thumbnail path, a placeholder is built from the page and drawn as a bitmap in
        // place of the image.
        if (TextUtils.isEmpty(thumbnailPath)) {
            holder.commentPreview.post(new Runnable() {
                @Override
                public void run() {
                    Drawable drawable = PageUtils.createPlaceholderDrawable(page);
                    holder.commentPreview.showPreview(KeyboardUtils.toBitmap(drawable),
                            comment.getPositionCommentIndex(), (int) page.getWidth(), (int) page.getHeight(),
                            comment.getX(), comment.getY(), page.getRotate());
                }
            });

        } else {
            holder.commentPreview.post(new Runnable() {
                @Override
                public void run() {
                    holder.commentPreview.showPreview(thumbnailPath, comment.getPositionCommentIndex(),
                            (int) page.getWidth(), (int) page.getHeight(), comment.getX(), comment.getY(),
                            page.getRotate());
                }
            });
        }
    }

    private void setCommentPreview(FeedViewHolder holder, Page page, PositionComment positionComment, DecoratedFeed feed) {
        if (holder.iconView != null) {
            holder.iconView.setVisibility(View.GONE);
        }
        holder.commentPreview.setVisibility(View.VISIBLE);
        holder.mediaContainer.setVisibility(View.GONE);
        holder.commentPreview.setTag(feed);
        setPreview(holder, page, positionComment);
    }

    private void setPagePreview(FeedViewHolder holder, BinderFile file, Page page, boolean supportGifImage) {
        if (holder.iconView != null) {
            holder.iconView.setVisibility(View.GONE);
        }
        if (holder.mediaContainer != null) {
            holder.mediaContainer.setVisibility(View.VISIBLE);
        }

        // No page: hide the media area and blank the Glide tag so a recycled view keeps nothing
        // from its previous row.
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

            // If scaling rounds a side to 0 (for example a page of width 0), both sides fall back
            // to the small max reply dimensions.
            if (scaledWidth == 0 || scaledHeight == 0) {
                scaledWidth = context.getResources().getDimensionPixelSize(R.dimen.chat_reply_page_max_width_s);
                scaledHeight = context.getResources().getDimensionPixelSize(R.dimen.chat_reply_page_max_height_s);
            }
            if (holder.mediaContainer != null) {
                int minSize = context.getResources().getDimensionPixelSize(R.dimen.chat_reply_page_min_size);
                LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) holder.mediaContainer.getLayoutParams();
                // The container is clamped to at least minSize on each side, while the placeholder
                // keeps the unclamped size. With minSize 48, a 400x30 image sits in a 400x48
                // container.
                layoutParams.width = scaledWidth < minSize ? minSize : scaledWidth;
                layoutParams.height = scaledHeight < minSize ? minSize : scaledHeight;
                holder.mediaContainer.setLayoutParams(layoutParams);
            }

            Drawable placeholder = PageUtils.createSizedDrawable(scaledWidth, scaledHeight);
            if (supportGifImage && page.isGifImage()) {
                // over 2MB and not yet available locally: show the icon only
                if (!KeyboardUtils.isLargeImageAllowed() &&
                        !page.isOriginalImageExist() &&
                        page.getOriginalResource() != null &&
                        page.getOriginalResource().getContentLength() > 2 * 1024 * 1024) {

                    if (holder.iconView != null) {
                        holder.iconView.setVisibility(View.VISIBLE);
                        // These tags give the icon's click handling the page and the image view to
                        // load into later.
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

    private void setDateLabel(FeedViewHolder holder, int position, Feed feed) {
        // Positions past the end of readFlags leave the label untouched. Entries must be non-null
        // because the Boolean is unboxed.
        if (holder.nameLabel != null && position < readFlags.size()) {
            // A color of 0 means no custom color was set, so the view keeps its current one. The
            // same rule applies in setTextColor and setFileIcon.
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

    private void setTextColor(DecoratedFeed feed, View view) {
        if (feed == null || view == null) {
            return;
        }
        final int textColor;
        final int linkTextColor;
        // isHidden() selects the "mine" color pair. Otherwise the "other" pair is used.
        if (feed.isHidden()) {
            textColor = mineTextColor;
            linkTextColor = mineLinkColor;
        } else {
            textColor = otherTextColor;
            linkTextColor = otherLinkColor;
        }
        // FlexibleRichTextView is tested first so it also receives the link color. Plain TextViews
        // only get the text color.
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
                // Rows are recycled, so old step views are removed before this transaction's steps
                // are added.
                holder.metaLayout.removeAllViews();
            }
            List<Transaction.Step> stepList = transaction.getSteps();
            if (stepList != null) {
                // One counter is shared by every step call of this bind, starting below any real
                // order number. Each bind starts a new one.
                final AtomicInteger curOrderNum = new AtomicInteger(Integer.MIN_VALUE);
                for (int index = 0; index < stepList.size(); index++) {
                    Transaction.Step step = stepList.get(index);
                    // Without a chat controller the steps are still drawn, just with no button
                    // click listener.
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
                // A positive expiration date shows the button area with "Expired" or a relative
                // date. Zero or negative hides it.
                holder.buttonLayout.setVisibility(expirationDate > 0 ? View.VISIBLE : View.GONE);
            }
            if (expirationDate > 0) {
                if (holder.actionText != null) {
                    holder.actionText.setText(transaction.isExpired() ? BinderAppDelegate.getBrandedString(R.string.Expired) : DateTimeUtils.formatRelativeDate(expirationDate, false));
                }
            }
            List<Reference> attachments = transaction.getReferences();
            if (attachments.size() > 0) {
                holder.bannerLayout.setVisibility(View.VISIBLE);
                // The count is passed twice, once to pick the plural form and once as the format
                // argument.
                holder.bannerText.setText(BinderAppDelegate.getQuantityString2(R.plurals.x_attachments, attachments.size(), attachments.size()));
            } else {
                holder.bannerLayout.setVisibility(View.GONE);
            }
        }
    }

    private void setFileContent(final FeedViewHolder holder, final DecoratedFeed feed, Context context) {
        // Clears the vCard name and avatar from a recycled row before anything is known about this
        // one.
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
        if (cachedVCard != null) {
            setVCFInfo(holder, feed, cachedVCard);
            if (holder.statusText != null) {
                holder.statusText.setTag(R.id.tag_key_2, feed.getVCard());
            }
        } else {
            Feed f = feed.getFeed();
            final Resource resource = f.getResource();

            resource.addChangeListener(new EntityBase.ChangeListener() {
                @Override
                public void onStringChanged(String property, final String resourceId) {
                    // Content over 64 * 1000 = 64,000 bytes (not 65,536) is flagged as large to
                    // the loader.
                    VCardLoader task = new VCardLoader(resource.getContentLength() > 64 * 1000, new VCardLoader.Callback() {
                        @Override
                        public void onLoaded(VCard vcard) {
                            setVCFInfo(holder, feed, vcard);
                            if (pendingTasks != null) {
                                pendingTasks.remove(resourceId);
                            }
                        }
                    });
                    task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, resourceId);
                    // In-flight loads are tracked by resource id and removed in onLoaded once the
                    // card arrives.
                    pendingTasks.put(resourceId, task);
                }

                @Override
                public void onIntChanged(String property, int value, String resId) {

                }

                @Override
                public void onLongChanged(String property, long upload, long total) {

                }
            });
        }

    }

    private void setFileIcon(FeedViewHolder holder, DecoratedFeed feed) {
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
            // The file icon is shown only for favorite feeds.
            holder.fileIcon.setVisibility(f.isFavorite() ? View.VISIBLE : View.GONE);
            if (leftColor != 0) {
                ((BrandingStateImageView) holder.fileIcon).setDefaultColor(leftColor);
            }
        }
    }

    enum FeedType {
        QUOTE,
        FILE,
        MEET,
        TODO,
        TRANSACTION,
    }

    public interface OnFeedActionListener {
        void onAction2(ActionType type, DecoratedFeed feed, View target, Object obj);
    }
}

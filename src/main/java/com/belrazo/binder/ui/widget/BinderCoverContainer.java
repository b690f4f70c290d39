/*
 * Shows a cover picture for a board or conversation in the thumbnail ImageView inflated from
 * layout_binder_cover, using ImageLoader for placeholders and Glide for downloaded files. For a
 * board, loadBinderCover chooses between the thumbnail pair from BinderUtils and, for a
 * conversation with no thumbnail URI, the avatar of the single other member. Both paths show a
 * placeholder at once and replace it when an asynchronous download completes. A key stored under
 * glide_image_view_tag on the thumbnail view ties each download to the request that started it, so
 * a late callback for a board the view no longer shows is dropped. setConversationCover instead
 * picks a group, team, file or default image from an invitee list.
 */
package com.belrazo.binder.ui.widget;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Pair;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.belrazo.binder.R;
import com.belrazo.binder.model.entity.Board;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.entity.Member;
import com.belrazo.binder.model.entity.ThumbnailItem;
import com.belrazo.binder.ui.app.BinderAppDelegate;
import com.belrazo.binder.ui.common.DisplaySizes;
import com.belrazo.binder.ui.image.CircleTransform;
import com.belrazo.binder.ui.drawable.InitialsDrawable;
import com.belrazo.binder.ui.settings2.FeatureFlags;
import com.belrazo.binder.ui.resource.ResourceUri;
import com.belrazo.binder.ui.util.BinderUtils;
import com.belrazo.binder.ui.util.ImageLoader;
import com.belrazo.binder.ui.vo.InviteeItem;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.List;

public class BinderCoverContainer extends FrameLayout {

    private static final String TAG = BinderCoverContainer.class.getSimpleName();
    private ImageView thumbnailView;
    private ImageView foregroundView;
    private ImageView indicatorView;
    /**
     * Used to build android.resource URIs for raw and drawable resources, and passed to
     * BinderUtils.getBinderThumbnail.
     */
    private String packageName = null;
    /**
     * Read only by loadCoverUri; when false, even non-member images get no cover background.
     */
    private boolean showBackground = true;

    public BinderCoverContainer(Context context) {
        super(context);
        init(context);
    }

    public BinderCoverContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public BinderCoverContainer(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        packageName = context.getPackageName();
        // Attaches the inflated layout to this view, so the ImageViews become children and can be
        // looked up right after.
        LayoutInflater.from(context).inflate(R.layout.layout_binder_cover, this);
        thumbnailView = (ImageView) super.findViewById(R.id.iv_thumbnail);
        foregroundView = (ImageView) super.findViewById(R.id.iv_org_fg);
        indicatorView = (ImageView) super.findViewById(R.id.iv_org_indicator);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Runs only when this view is itself inflated from XML. init has already looked up
        // these three views, so this only refreshes them.
        thumbnailView = (ImageView) super.findViewById(R.id.iv_thumbnail);
        foregroundView = (ImageView) super.findViewById(R.id.iv_org_fg);
        indicatorView = (ImageView) super.findViewById(R.id.iv_org_indicator);
    }

    /**
     * Square image with the cover background (unless showBackground is false), the same as
     * loadCoverUri with isMember false.
     */
    public void setCoverUri(Uri coverUri) {
        loadCoverUri(coverUri, false);
    }

    /**
     * A null URI does nothing, so the current background and image stay. Members get a circle crop
     * and no background; others get binder_cover_bg when showBackground is true. Both use
     * home_default_thumb_image as placeholder and error image, sized by the first two DisplaySizes
     * entries.
     */
    public void loadCoverUri(Uri coverUri, boolean isMember) {
        if (coverUri != null) {
            super.setBackgroundResource(!isMember && showBackground ? R.drawable.binder_cover_bg : 0);
            ImageLoader.loadUriImage(coverUri, R.drawable.home_default_thumb_image, R.drawable.home_default_thumb_image, DisplaySizes.sizes[0], DisplaySizes.sizes[1], thumbnailView, false, true, isMember ? new CircleTransform() : null, ImageView.ScaleType.CENTER_INSIDE);
        }
    }

    /**
     * Clears the background and shows an InitialsDrawable of name. Members get a circle with a 2-wide
     * mxCommon5 border.
     */
    public void loadPlaceholderCover(String name, boolean isMember) {
        super.setBackgroundResource(0);
        ImageLoader.loadUriImageWithDrawables(null, new InitialsDrawable(name), new InitialsDrawable(name), DisplaySizes.sizes[0], DisplaySizes.sizes[1], thumbnailView, false, true, isMember ? new CircleTransform(2, BinderAppDelegate.getColor(R.color.mxCommon5)) : null, ImageView.ScaleType.CENTER_INSIDE);
    }

    /**
     * A null board is ignored and the previous cover stays.
     */
    public void setBinderCover(Board board) {
        if (board != null) {
            loadBinderCover(board);
        }
    }

    private void loadBinderCover(final Board board) {
        // first is the cover URI; second is passed to loadCoverUri as isMember, choosing circle
        // crop and no background.
        final Pair<Uri, Boolean> placeholder = BinderUtils.getBinderThumbnail(packageName, board);
        // Only a conversation whose lookup gives no URI shows a member avatar. A conversation with
        // a URI, or any other board, goes to loadCoverImage, where a null URI shows no placeholder
        // and the old image stays until the download ends.
        if (board.isConversation() && placeholder.first == null) {
            loadMemberAvatar(board);
        } else {
            loadCoverImage(board, placeholder);
        }
    }

    private void loadCoverImage(final Board board, Pair<Uri, Boolean> placeholder) {
        // For example "o1/i2/1700": a new thumbnail time gives a new key, so an updated cover
        // reloads even for the same board. board.getBinder() must be non-null here.
        final String key = String.format("%s/%s/%s", board.getObjectId(), board.getItemId(), board.getBinder().getThumbnailTime());
        final String tag = (String) thumbnailView.getTag(R.id.glide_image_view_tag);
        // Skip reloading when the view already shows the image for this key
        if (TextUtils.isEmpty(tag) || TextUtils.isEmpty(key) || !TextUtils.equals(tag, key)) {
            thumbnailView.setTag(R.id.glide_image_view_tag, key);
            // The placeholder shows immediately; the real cover arrives later through the
            // listener.
            loadCoverUri(placeholder.first, placeholder.second);
            board.loadCover(new EntityBase.ChangeListener() {
                @Override
                public void onDownloadCompleted(String requestId, final String result) {
                    Log.d(TAG, "downloadThumbnailPath: result={}", result);
                    if (thumbnailView == null) {
                        return;
                    }
                    final String tag = (String) thumbnailView.getTag(R.id.glide_image_view_tag);
                    // The tag may have been replaced by a later load; only the request whose key
                    // still matches may draw, so a stale callback cannot overwrite another board's
                    // cover.
                    if (TextUtils.equals(key, tag)) {
                        String subResPath = result;
                        // An empty result falls back to the org's branded binder cover
                        // (getBinderCoverPath). If that is empty too, nothing is loaded and the
                        // placeholder stays.
                        if (TextUtils.isEmpty(subResPath)) {
                            subResPath = FeatureFlags.getInstance().getBinderCoverPath();
                        }
                        if (!TextUtils.isEmpty(subResPath)) {
                            com.bumptech.glide.request.transition.DrawableCrossFadeFactory fadeFactory = new com.bumptech.glide.request.transition.DrawableCrossFadeFactory.Builder().setCrossFadeEnabled(true).build();
                            // Loads the file path with no disk cache, centered inside and
                            // untransformed, cross-fading from the placeholder; the application
                            // context keeps the request off any activity lifecycle.
                            com.bumptech.glide.Glide.with(BinderAppDelegate.getContext()).asDrawable().load(subResPath).apply(com.bumptech.glide.request.RequestOptions.diskCacheStrategyOf(com.bumptech.glide.load.engine.DiskCacheStrategy.NONE).centerInside().dontTransform()).transition(com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions.withCrossFade(fadeFactory)).into(thumbnailView);
                        }
                    }
                }

                @Override
                public void onDownloadProgress(String requestId, long bytes, long totalBytes) {

                }

                @Override
                public void onDownloadFailed(String requestId, int errorCode, String errorMessage) {
                    // A failure is only logged; the placeholder stays.
                    Log.e(TAG, "downloadThumbnailPath: errorCode={}, errorMessage={}", errorCode, errorMessage);
                }
            });
        }
    }

    /**
     * Shows the picture of the only other member of a conversation; in every other case ends with
     * an initials circle of BinderUtils.getOtherMemberName.
     */
    private void loadMemberAvatar(final Board board) {
        // True once a single other member is found, even when its key matches and nothing reloads,
        // so the initials fallback below never replaces a shown avatar.
        boolean isSet = false;
        ThumbnailItem item = board.getBinder();
        if (item != null) {
            List<Member> members = item.getAllMembers();
            Member self = null;
            if (members != null) {
                for (Member member : members) {
                    if (member != null && member.isMyself()) {
                        self = member;
                        break;
                    }
                }
                if (self != null) {
                    // Only the first member marked as myself is removed.
                    members.remove(self);
                }
                // Example: [me, A] leaves one member and loads A's picture; [me, A, B] leaves two
                // and falls back to initials.
                if (members.size() == 1) {
                    final Member member = members.get(0);
                    // The one remaining member must also be isOther; otherwise isSet stays false
                    // and initials are shown.
                    if (member != null && member.isOther()) {
                        isSet = true;
                        // Includes the picture sequence, so a changed picture yields a new key and
                        // reloads.
                        final String key = String.format("%s/%s/%s", member.getObjectId(), member.getItemId(), member.getPictureSequence());
                        final String tag = (String) thumbnailView.getTag(R.id.glide_image_view_tag);
                        if (TextUtils.isEmpty(tag) || TextUtils.isEmpty(key) || !TextUtils.equals(tag, key)) {
                            thumbnailView.setTag(R.id.glide_image_view_tag, key);
                            // Initials circle first, replaced only when a non-empty path arrives
                            // for the current key.
                            loadPlaceholderCover(BinderUtils.getOtherMemberName(board), true);
                            member.loadPicture(new EntityBase.ChangeListener() {
                                @Override
                                public void onDownloadCompleted(String requestId, String s) {
                                    if (thumbnailView != null) {
                                        if (!TextUtils.isEmpty(s)) {
                                            final String tag = (String) thumbnailView.getTag(R.id.glide_image_view_tag);
                                            if (TextUtils.equals(key, tag)) {
                                                com.bumptech.glide.request.transition.DrawableCrossFadeFactory fadeFactory = new com.bumptech.glide.request.transition.DrawableCrossFadeFactory.Builder().setCrossFadeEnabled(true).build();
                                                // Same circle with a 2-wide mxCommon5 border as the
                                                // initials placeholder, so the swap keeps its shape.
                                                com.bumptech.glide.Glide.with(BinderAppDelegate.getContext()).asDrawable().load(s).apply(com.bumptech.glide.request.RequestOptions.diskCacheStrategyOf(com.bumptech.glide.load.engine.DiskCacheStrategy.NONE).centerInside().transform(new CircleTransform(2, BinderAppDelegate.getColor(R.color.mxCommon5)))).transition(com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions.withCrossFade(fadeFactory)).into(thumbnailView);
                                            }
                                        }
                                    }
                                }

                                @Override
                                public void onDownloadProgress(String requestId, long bytes, long totalBytes) {

                                }

                                // On failure the initials placeholder stays.
                                @Override
                                public void onDownloadFailed(String requestId, int errorCode, String errorMessage) {

                                }
                            });
                        }
                    }
                }
            }
        }
        if (!isSet) {
            loadPlaceholderCover(BinderUtils.getOtherMemberName(board), true);
        }
    }

    /**
     * A null list does nothing. The list is copied, so removing self leaves the caller's list
     * unchanged; the first invitee with isMember true counts as self. More than one remaining
     * gives the group image; exactly one in a private conversation gives a team, file or default
     * avatar; no one left, or one in a non-private conversation, gives the default thumbnail.
     */
    public void setConversationCover(List<InviteeItem> inviteeList, boolean isPrivateConversation) {
        if (inviteeList != null) {
            List<InviteeItem> copyOfMembers = new ArrayList<InviteeItem>(inviteeList);
            InviteeItem self = null;
            for (InviteeItem invitee : copyOfMembers) {
                if (invitee != null && invitee.isMember()) {
                    self = invitee;
                    break;
                }
            }
            if (self != null) {
                copyOfMembers.remove(self);
            }
            if (copyOfMembers.size() > 1) {
                setCoverUri(Uri.parse(ResourceUri.ANDROID_RESOURCE.toUri(packageName + "/" + R.raw.binder_cover_group1)));
            } else if (copyOfMembers.size() == 1 && isPrivateConversation) {
                InviteeItem item = copyOfMembers.get(0);
                if (item != null) {
                    // The title is used as a local file path for the avatar.
                    String avatar_path = item.getTitle();
                    if (item.isTeam()) {
                        setCoverUri(Uri.parse(ResourceUri.ANDROID_RESOURCE.toUri(packageName + "/" + R.drawable.mx_team_avatar)));
                    } else if (!TextUtils.isEmpty(avatar_path)) {
                        // File avatars load as members: circle crop, no background.
                        loadCoverUri(Uri.parse(ResourceUri.FILE.toUri(avatar_path)), true);
                    } else {
                        loadCoverUri(Uri.parse(ResourceUri.ANDROID_RESOURCE.toUri(packageName + "/" + R.drawable.user_default_avatar)), true);
                    }
                }
            } else {
                setCoverUri(Uri.parse(ResourceUri.ANDROID_RESOURCE.toUri(packageName + "/" + R.drawable.home_default_thumb_image)));
            }
        }

    }

    /**
     * Affects only later loadCoverUri calls; the current background is not changed.
     */
    public void setShowBackground(boolean showBackground) {
        this.showBackground = showBackground;
    }
}

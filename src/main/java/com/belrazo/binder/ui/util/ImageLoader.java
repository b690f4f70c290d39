/*
 * Wraps Glide requests that put avatars, resource images, thumbnails and page previews into image
 * views. Every request is built on BinderAppDelegate's context and cross-fades through the one
 * shared defaultOptions factory. Most public methods are thin overloads that fill in placeholder
 * ids, DisplaySizes dimensions and cache flags and then funnel through loadImageOptions and
 * loadImageScaled into loadImageFull. loadUriImage, loadUriImageWithDrawables and
 * loadStringImageWithDrawables repeat its option steps for other source or placeholder types. The
 * page and feed-member methods first ask the model entity to download, and loadPageThumbnail and
 * loadFeedMemberAvatar act only while the view's glide_image_view_tag still equals a key built
 * from that entity.
 */
package com.belrazo.binder.ui.util;

import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.TextUtils;
import android.widget.ImageView;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.load.Transformation;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.transition.DrawableCrossFadeFactory;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.RequestBuilder;
import com.belrazo.binder.R;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.entity.Member;
import com.belrazo.binder.model.entity.Page;
import com.belrazo.binder.ui.app.BinderAppDelegate;
import com.belrazo.binder.ui.app.PageKeyGenerator;
import com.belrazo.binder.ui.common.DisplaySizes;
import com.belrazo.binder.ui.drawable.InitialsDrawable;
import com.belrazo.binder.ui.vo.DecoratedFeed;
import com.belrazo.binder.ui.widget.AvatarPictureView;
import com.belrazo.binder.ui.widget.MXAvatarImageView;
import com.belrazo.util.Log;

public class ImageLoader {

    private static final String TAG = ImageLoader.class.getSimpleName();

    /**
     * Built once and shared through DrawableTransitionOptions.withCrossFade(defaultOptions) by every request in this class.
     */
    private static DrawableCrossFadeFactory defaultOptions = new DrawableCrossFadeFactory
            .Builder()
            .setCrossFadeEnabled(true)
            .build();

    /**
     * Static helpers only; the class is never instantiated.
     */
    private ImageLoader() {
    }

    /**
     * avatarUrl goes straight to Glide; the initials drawable shows until it loads, the disk cache
     * is off, and dontTransform() leaves the decoded image untransformed.
     */
    public static void loadAvatar(AvatarPictureView avatarView, InitialsDrawable avatarPlaceholder, String avatarUrl) {
        RequestBuilder<Drawable> requestBuilder = Glide.with(BinderAppDelegate.getContext()).load(avatarUrl);
        RequestOptions requestOptions = RequestOptions.diskCacheStrategyOf(DiskCacheStrategy.NONE)
                .placeholder(avatarPlaceholder)
                .dontTransform();
        requestBuilder.apply(requestOptions)
                .transition(DrawableTransitionOptions.withCrossFade(defaultOptions))
                .into(avatarView);
    }

    /**
     * Same request as loadAvatar, but the placeholder is a drawable resource id instead of an
     * InitialsDrawable.
     */
    public static void loadAvatarWithResId(AvatarPictureView avatarView, int defaultResId, String avatarUrl) {
        RequestBuilder<Drawable> requestBuilder = Glide.with(BinderAppDelegate.getContext()).load(avatarUrl);
        RequestOptions requestOptions = RequestOptions.diskCacheStrategyOf(DiskCacheStrategy.NONE)
                .placeholder(defaultResId)
                .dontTransform();
        requestBuilder.apply(requestOptions)
                .transition(DrawableTransitionOptions.withCrossFade(defaultOptions))
                .into(avatarView);
    }

    /**
     * Passes a null transformation, so the request takes the dontTransform() branch of
     * loadAvatarResTransformed.
     */
    public static void loadAvatarRes(AvatarPictureView avatarView, InitialsDrawable avatarPlaceholder, int avatarRes) {
        loadAvatarResTransformed(avatarView, avatarPlaceholder, avatarRes, null);
    }

    /**
     * With a transformation, the chain omits the dontTransform() call that the null branch makes. Keep the two
     * branches in that relation.
     */
    public static void loadAvatarResTransformed(AvatarPictureView avatarView, InitialsDrawable avatarPlaceholder,
                                                int avatarRes, Transformation transformation) {
        // Boxing the id selects Glide's load(Integer) overload, which treats the value as a
        // resource id rather than a path or URL.
        RequestBuilder<Drawable> requestBuilder = Glide.with(BinderAppDelegate.getContext()).load(Integer.valueOf(avatarRes));

        // transform() applies the caller's transformation to the resource image; the placeholder
        // still shows unchanged while it loads.
        if (transformation != null) {
            RequestOptions requestOptions = RequestOptions.diskCacheStrategyOf(DiskCacheStrategy.NONE)
                    .transform(transformation)
                    .placeholder(avatarPlaceholder);
            requestBuilder.apply(requestOptions)
                    .transition(DrawableTransitionOptions.withCrossFade(defaultOptions))
                    .into(avatarView);
        } else {
            RequestOptions requestOptions = RequestOptions.diskCacheStrategyOf(DiskCacheStrategy.NONE)
                    .placeholder(avatarPlaceholder)
                    .dontTransform();
            requestBuilder.apply(requestOptions)
                    .transition(DrawableTransitionOptions.withCrossFade(defaultOptions))
                    .into(avatarView);
        }
    }

    /**
     * The livemeet default avatar serves as both error and placeholder image; sizes come from
     * DisplaySizes.avatarSizes as width at index 0 and height at index 1, with resize on and the
     * memory cache in use.
     */
    public static void loadLivemeetAvatar(ImageView imageView,  String local_path) {
        loadImageOptions(local_path, R.drawable.livemeet_default_avatar, R.drawable.livemeet_default_avatar,
                DisplaySizes.avatarSizes[0], DisplaySizes.avatarSizes[1], imageView, false, true);
    }

    /**
     * load local avatar with custom placeholder
     */
    public static void loadLocalAvatarWithPlaceholder(ImageView imageView, int placeholderResId, String local_path) {
        // A placeholderResId of 0 or less leaves both error and placeholder unset, because
        // loadImageFull only applies ids above 0.
        loadImageOptions(local_path, placeholderResId, placeholderResId,
                DisplaySizes.avatarSizes[0], DisplaySizes.avatarSizes[1], imageView, false, true);
    }

    public static void loadUserAvatar(ImageView imageView, String local_path) {
        loadUserAvatarCached(imageView, local_path, false);
    }

    /**
     * Passing skipMemoryCache as true makes Glide bypass its memory cache for this request, so the
     * avatar is decoded again instead of reused.
     */
    public static void loadUserAvatarCached(ImageView imageView, String local_path, boolean skipMemoryCache) {
        loadImageOptions(local_path, R.drawable.user_default_avatar, R.drawable.user_default_avatar,
                DisplaySizes.avatarSizes[0], DisplaySizes.avatarSizes[1], imageView, skipMemoryCache, true);
    }

    public static void loadImageRes(ImageView imageView, int imageId) {
        loadImageResCached(imageView, imageId, false);
    }

    public static void loadImageResCached(ImageView imageView, int imageId, boolean skipMemoryCache) {
        // Passes 0 as the placeholder id, so plain resource loads set no separate placeholder of
        // their own.
        loadImageResWithPlaceholder(imageView, imageId, 0, skipMemoryCache);
    }

    public static void loadImageResWithPlaceholder(ImageView imageView, int imageId, int placeholderId,
                                                   boolean skipMemoryCache) {
        // Unlike loadImageFull, no null check guards imageView here, and placeholderId is applied
        // without the above-0 test.
        RequestBuilder<Drawable> requestBuilder = Glide.with(BinderAppDelegate.getContext()).load(Integer.valueOf(imageId));
        RequestOptions requestOptions = RequestOptions.diskCacheStrategyOf(DiskCacheStrategy.NONE)
                .dontTransform()
                .placeholder(placeholderId)
                .skipMemoryCache(skipMemoryCache);
        requestBuilder.apply(requestOptions)
                .transition(DrawableTransitionOptions.withCrossFade(defaultOptions))
                .into(imageView);
    }

    public static void loadThumbnail(ImageView imageView, String local_path,
                                     boolean bTeamBinder, boolean skipMemoryCache) {
        // bTeamBinder picks the team cover for both error and placeholder, otherwise the home
        // default thumb; sizes come from DisplaySizes.thumbSizes.
        loadImageOptions(local_path, bTeamBinder ? R.drawable.default_team_cover : R.drawable.home_default_thumb_image,
                bTeamBinder ? R.drawable.default_team_cover : R.drawable.home_default_thumb_image,
                DisplaySizes.thumbSizes[0], DisplaySizes.thumbSizes[1], imageView, skipMemoryCache, true);
    }

    public static void loadTeamOrDefaultThumb(ImageView imageView, String local_path, boolean bTeamBinder) {
        loadThumbnail(imageView, local_path, bTeamBinder, false);
    }

    /**
     * Differs from loadThumbnail only in the team drawable, which here is home_team_thumb_image.
     */
    public static void loadHomeThumbnail(ImageView imageView, String local_path,
                                         boolean bTeamBinder, boolean skipMemoryCache) {
        loadImageOptions(local_path, bTeamBinder ? R.drawable.home_team_thumb_image : R.drawable.home_default_thumb_image,
                bTeamBinder ? R.drawable.home_team_thumb_image : R.drawable.home_default_thumb_image,
                DisplaySizes.thumbSizes[0], DisplaySizes.thumbSizes[1], imageView, skipMemoryCache, true);
    }

    public static void loadHomeThumb(ImageView imageView, String local_path, boolean bTeamBinder) {
        loadHomeThumbnail(imageView, local_path, bTeamBinder, false);
    }

    /**
     * Uses the memory cache, resizes to width by height and scales with CENTER_INSIDE through
     * loadImageOptions.
     */
    public static void loadImage(String local_path,
                                 int errorId, int defautId, int width, int height,
                                 ImageView target) {
        loadImageOptions(local_path, errorId, defautId, width, height, target, false, true);
    }

    public static void loadImageOptions(String local_path,
                                        int errorId, int defautId, int width, int height,
                                        ImageView target, boolean skipMemoryCache, boolean resize) {
        // Fixes the scale type to CENTER_INSIDE, which loadImageFull maps to centerInside() so the
        // image fits without cropping.
        loadImageScaled(local_path, errorId, defautId, width, height, target, skipMemoryCache
                , resize, ImageView.ScaleType.CENTER_INSIDE);
    }

    public static void loadImageScaled(String local_path,
                                       int errorId, int defautId, int width, int height,
                                       ImageView target, boolean skipMemoryCache, boolean resize, ImageView.ScaleType scaleType) {
        // Passes no transformation, so loadImageFull ends with dontTransform().
        loadImageFull(local_path, errorId, defautId, width, height, target, skipMemoryCache
                , resize, null, scaleType);
    }

    /**
     * Common end point of the string-path overloads. A null target logs and returns before any
     * request is made. Error and placeholder ids are set only when above 0, and override(width,
     * height) only when resize is true: with resize true and 120 by 120, Glide decodes to 120 by
     * 120, while with resize false the size is left to Glide and the view.
     */
    public static void loadImageFull(String local_path,
                                     int errorId, int defautId, int width, int height,
                                     ImageView target, boolean skipMemoryCache,
                                     boolean resize, Transformation transformation, ImageView.ScaleType scaleType) {
        if (null == target) {
            Log.e(TAG, "target is null");
            return;
        }
        RequestOptions requestOptions = new RequestOptions();
        requestOptions.diskCacheStrategy(DiskCacheStrategy.NONE)
                .skipMemoryCache(skipMemoryCache);
        if (errorId > 0) {
            requestOptions.error(errorId);
        }

        if (defautId > 0) {
            requestOptions.placeholder(defautId);
        }

        if (resize) {
            requestOptions.override(width, height);
        }

        // Only three scale types are mapped, with FIT_XY going to fitCenter(); any other type,
        // null included, adds no scaling option.
        if (scaleType == ImageView.ScaleType.CENTER_INSIDE) {
            // do not crop image
            requestOptions.centerInside();
        } else if (scaleType == ImageView.ScaleType.CENTER_CROP) {
            requestOptions.centerCrop();
        } else if (scaleType == ImageView.ScaleType.FIT_XY) {
            requestOptions.fitCenter();
        }

        // This step comes after the scale step, so transform() or dontTransform() is the last
        // change made to the options' transformations.
        if (transformation != null) {
            requestOptions.transform(transformation);
        } else {
            // clear transformation
            requestOptions.dontTransform();
        }

        // The string path is handed to Glide unchanged; the disk cache is off for every request
        // built here.
        Glide.with(BinderAppDelegate.getContext())
                .load(local_path)
                .apply(requestOptions)
                .transition(DrawableTransitionOptions.withCrossFade(defaultOptions))
                .into(target);
    }

    /**
     * Repeats loadImageFull step for step with a Uri source, so a change to one option step needs
     * the same change here.
     */
    public static void loadUriImage(Uri local_path,
                                      int errorId, int defautId, int width, int height,
                                      ImageView target, boolean skipMemoryCache,
                                      boolean resize, Transformation transformation, ImageView.ScaleType scaleType) {
        if (null == target) {
            Log.e(TAG, "target is null");
            return;
        }
        RequestOptions requestOptions = new RequestOptions();
        requestOptions.diskCacheStrategy(DiskCacheStrategy.NONE)
                .skipMemoryCache(skipMemoryCache);
        if (errorId > 0) {
            requestOptions.error(errorId);
        }

        if (defautId > 0) {
            requestOptions.placeholder(defautId);
        }

        if (resize) {
            requestOptions.override(width, height);
        }

        if (scaleType == ImageView.ScaleType.CENTER_INSIDE) {
            // do not crop image
            requestOptions.centerInside();
        } else if (scaleType == ImageView.ScaleType.CENTER_CROP) {
            requestOptions.centerCrop();
        } else if (scaleType == ImageView.ScaleType.FIT_XY) {
            requestOptions.fitCenter();
        }

        if (transformation != null) {
            requestOptions.transform(transformation);
        } else {
            // clear transformation
            requestOptions.dontTransform();
        }

        Glide.with(BinderAppDelegate.getContext())
                .load(local_path)
                .apply(requestOptions)
                .transition(DrawableTransitionOptions.withCrossFade(defaultOptions))
                .into(target);
    }

    /**
     * Error and placeholder are Drawables here, so each is applied when it is non-null instead of
     * when an id is above 0.
     */
    public static void loadUriImageWithDrawables(Uri local_path,
                                    Drawable error, Drawable defaut, int width, int height,
                                    ImageView target, boolean skipMemoryCache,
                                    boolean resize, Transformation transformation, ImageView.ScaleType scaleType) {
        if (null == target) {
            Log.e(TAG, "target is null");
            return;
        }
        RequestOptions requestOptions = new RequestOptions();
        requestOptions.diskCacheStrategy(DiskCacheStrategy.NONE)
                .skipMemoryCache(skipMemoryCache);
        if (error != null) {
            requestOptions.error(error);
        }

        if (defaut != null) {
            requestOptions.placeholder(defaut);
        }

        if (resize) {
            requestOptions.override(width, height);
        }

        if (scaleType == ImageView.ScaleType.CENTER_INSIDE) {
            // do not crop image
            requestOptions.centerInside();
        } else if (scaleType == ImageView.ScaleType.CENTER_CROP) {
            requestOptions.centerCrop();
        } else if (scaleType == ImageView.ScaleType.FIT_XY) {
            requestOptions.fitCenter();
        }

        if (transformation != null) {
            requestOptions.transform(transformation);
        } else {
            // clear transformation
            requestOptions.dontTransform();
        }

        Glide.with(BinderAppDelegate.getContext())
                .load(local_path)
                .apply(requestOptions)
                .transition(DrawableTransitionOptions.withCrossFade(defaultOptions))
                .into(target);
    }

    /**
     * No width, height or resize parameters, so no override() is set and the decode size is left
     * to Glide and the target view.
     */
    public static void loadStringImageWithDrawables(String local_path,
                                               Drawable error, Drawable defaut,
                                               ImageView target, boolean skipMemoryCache,
                                               Transformation transformation, ImageView.ScaleType scaleType) {
        if (null == target) {
            Log.e(TAG, "target is null");
            return;
        }
        RequestOptions requestOptions = new RequestOptions();
        requestOptions.diskCacheStrategy(DiskCacheStrategy.NONE)
                .skipMemoryCache(skipMemoryCache);
        if (error != null) {
            requestOptions.error(error);
        }

        if (defaut != null) {
            requestOptions.placeholder(defaut);
        }

        if (scaleType == ImageView.ScaleType.CENTER_INSIDE) {
            // do not crop image
            requestOptions.centerInside();
        } else if (scaleType == ImageView.ScaleType.CENTER_CROP) {
            requestOptions.centerCrop();
        } else if (scaleType == ImageView.ScaleType.FIT_XY) {
            requestOptions.fitCenter();
        }

        if (transformation != null) {
            requestOptions.transform(transformation);
        } else {
            // clear transformation
            requestOptions.dontTransform();
        }

        Glide.with(BinderAppDelegate.getContext())
                .load(local_path)
                .apply(requestOptions)
                .transition(DrawableTransitionOptions.withCrossFade(defaultOptions))
                .into(target);
    }

    /**
     * The key joins the feed object id, feed item id and member picture sequence, for example
     * "obj/item/3". This method only reads the view's tag and never writes it, so nothing loads
     * unless the caller has already tagged the view with the same key.
     */
    public static void loadFeedMemberAvatar(final DecoratedFeed feed, final Member member, final MXAvatarImageView imageView) {
        if(null == feed || null == member) {
            return;
        }
        final String key = String.format("%s/%s/%s", feed.getFeed().getObjectId(), feed.getFeed().getItemId(), member.getPictureSequence());
        // The tag must be a String or null; any other tag type makes this cast throw.
        String flag = (String)imageView.getTag(R.id.glide_image_view_tag);
        // only refresh when the view still shows this feed member
        if (!TextUtils.isEmpty(flag) && !TextUtils.isEmpty(key) && TextUtils.equals(flag, key)) {
            member.loadPicture(new EntityBase.ChangeListener() {

                @Override
                public void onDownloadCompleted(String action, String value) {
                    // The tag is checked again when the download finishes, because the view may
                    // carry another key by then; only a still-matching view gets the downloaded
                    // path and the member's display name.
                    if (imageView != null && TextUtils.equals(key, (String)imageView.getTag(R.id.glide_image_view_tag))) {
                        imageView.setAvatarFromPath(value, NameUtils.getDisplayName(member));
                    }
                }

                // Failed downloads and progress updates are ignored, so the view keeps whatever
                // avatar it already shows.
                @Override
                public void onDownloadFailed(String action, int oldValue, String newValue) {

                }

                @Override
                public void onDownloadProgress(String action, long oldValue, long newValue) {

                }
            });
        }
    }

    /**
     * Shows a placeholder at once, then downloads the page thumbnail and loads it only if the view
     * still belongs to this page.
     */
    public static void loadPageThumbnail(Page page, final ImageView imageView, int placeWidth, int placeHeight) {
        if (page == null || imageView == null) {
            return;
        }
        // The key joins page object id, item id and sequence, for example "obj/item/2".
        final String key = String.format("%s/%s/%s", page.getObjectId(), page.getItemId(), page.getSequence());
        String flag = (String)imageView.getTag(R.id.glide_image_view_tag);
        // A view already tagged with this key returns at once with no placeholder and no new
        // download; any other tag is replaced by the key before loading starts.
        if (!TextUtils.isEmpty(flag) && !TextUtils.isEmpty(key) && TextUtils.equals(flag, key)) {
            // same image
            return;
        } else {
            imageView.setTag(R.id.glide_image_view_tag, key);
        }

        final Drawable placeDrawable;
        // Both values at 0 or above give a sized drawable, so 0 by 0 counts as a size;
        // loadPageThumbnailDefault passes -1 and -1 to get the placeholder built from the page
        // itself.
        if(placeWidth >= 0 && placeHeight >= 0) {
            placeDrawable = PageUtils.createSizedDrawable(placeWidth, placeHeight);
        } else {
            placeDrawable = PageUtils.createPlaceholderDrawable(page);
        }
        imageView.setImageDrawable(placeDrawable);

        page.loadThumbnail(new EntityBase.ChangeListener() {
            @Override
            public void onDownloadCompleted(String requestId, final String value) {
                // The tag may have changed while the thumbnail downloaded, so the load into the
                // view happens only when it still equals this page's key.
                if (imageView != null && TextUtils.equals(key, (String)imageView.getTag(R.id.glide_image_view_tag))) {
                    RequestBuilder<Drawable> requestBuilder = Glide.with(BinderAppDelegate.getContext()).asDrawable().load(value);
                    RequestOptions.diskCacheStrategyOf(DiskCacheStrategy.NONE);
                    // The signature from PageKeyGenerator.createKey(page) becomes part of Glide's
                    // cache key, and the same placeholder drawable stays on screen until the
                    // downloaded file is shown.
                    final RequestOptions requestOptions = RequestOptions.signatureOf(PageKeyGenerator.createKey(page))
                            .placeholder(placeDrawable)
                            .centerInside();
                    requestBuilder.apply(requestOptions)
                            .transition(DrawableTransitionOptions.withCrossFade(defaultOptions))
                            .into(imageView);
                }
            }

            @Override
            public void onDownloadFailed(String action, int errorCode, String errorMsg) {
                Log.e(TAG, "loadPageThumbnail failed with errorCode = {}, errorMessage = {}",
                        errorCode, errorMsg);
            }

            @Override
            public void onDownloadProgress(String action, long progress, long total) {

            }
        });
    }

    /**
     * -1 for both sizes selects the page-based placeholder in loadPageThumbnail.
     */
    public static void loadPageThumbnailDefault(Page page, ImageView imageView) {
        loadPageThumbnail(page, imageView, -1, -1);
    }

    public static void loadPagePlaceholder(Page page, ImageView imageView, int placeholderId) {
        // -1 for both sizes means no override() is set, so the placeholder resource and Glide's
        // own sizing apply.
        ImageLoader.loadPageThumbnailSized(page, imageView, -1, -1, placeholderId);
    }

    /**
     * Unlike loadPageThumbnail, no tag is written or checked here, so every completed download
     * loads into the view. Size needs both values above 0.
     */
    public static void loadPageThumbnailSized(Page page, final ImageView imageView, int width, int height, int placeholderId) {
        if (page == null || imageView == null) {
            return;
        }

        // The placeholder resource is put on the view at once, before the download has started.
        imageView.setImageResource(placeholderId);

        // The options are built once, before the download, and then used inside the completion
        // callback.
        final RequestOptions requestOptions = RequestOptions.diskCacheStrategyOf(DiskCacheStrategy.NONE);
        if(width > 0 && height > 0) {
            requestOptions.override(width, height);
        }

        if(placeholderId > 0) {
            requestOptions.placeholder(placeholderId);
        }

        // The page's key from PageKeyGenerator is used as the signature, so cached decodes are
        // told apart per key, and centerInside() fits the image without cropping.
        requestOptions.signature(PageKeyGenerator.createKey(page))
                .centerInside();

        page.loadThumbnail(new EntityBase.ChangeListener() {
            @Override
            public void onDownloadCompleted(String requestId, final String value) {
                // No tag test here, so a view reused for another page still receives this page's
                // thumbnail when the download completes.
                if (imageView != null) {
                    Glide.with(BinderAppDelegate.getContext())
                            .asDrawable()
                            .load(value)
                            .apply(requestOptions)
                            .transition(DrawableTransitionOptions.withCrossFade(defaultOptions))
                            .into(imageView);
                }
            }

            @Override
            public void onDownloadFailed(String action, int errorCode, String errorMsg) {
                Log.e(TAG, "loadPageThumbnail failed with errorCode = {}, errorMessage = {}",
                        errorCode, errorMsg);
            }

            @Override
            public void onDownloadProgress(String action, long progress, long total) {

            }
        });
    }
}

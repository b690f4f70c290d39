/*
 * Answers questions about binder pages from their integer page type: which actions apply
 * (annotate, rotate), which names and labels to show, and whether a page has a drawable source. It
 * also builds white placeholder drawables and renders a page to a bitmap, drawing its SVG
 * annotation tags from an ItemListProvider onto it. For list views it loads thumbnails
 * asynchronously through the page's own download and then Glide, using a view tag to drop results
 * for a view that has since been rebound. Location pages keep a JSON "geo_location" tag whose
 * "address" entry is read for display and clipboard copy. Most methods return false, null or ""
 * for a null page instead of throwing.
 */
package com.belrazo.binder.ui.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.text.TextUtils;
import android.widget.ImageView;

import com.bumptech.glide.RequestBuilder;
import com.belrazo.binder.R;
import com.belrazo.binder.model.api.Callbacks;
import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.entity.Page;
import com.belrazo.binder.model.entity.SvgTag;
import com.belrazo.binder.ui.annotation.pageview.layer.callback.AnnotationLayerCallback;
import com.belrazo.binder.ui.app.BinderAppDelegate;
import com.belrazo.binder.ui.app.PageKeyGenerator;
import com.belrazo.binder.ui.common.DisplaySizes;
import com.belrazo.binder.ui.files.ItemListProvider;
import com.belrazo.binder.ui.image.ImageSizeUtils;
import com.belrazo.util.Log;
import com.vector.svg.SvgElement;
import com.vector.svg.SvgImage;
import com.vector.svg.parser.SvgParser;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.xmlpull.v1.XmlPullParserException;

public class PageUtils {
    /**
     * Only static helpers; no instances.
     */
    private PageUtils() {

    }

    /**
     * Create a white placeholder drawable sized to fit the page within the display bounds.
     */
    public static Drawable createPlaceholderDrawable(Page page) {
        ShapeDrawable drawable = null;
        if (page != null) {
            drawable = new ShapeDrawable(new RectShape());
            Rect padding = new Rect();
            drawable.setPadding(padding);
            // Non-positive page sizes fall back to the display bounds, with sizes[0] used as the
            // width bound and sizes[1] as the height bound.
            int width = (int) page.getWidth();
            int height = (int) page.getHeight();
            if (width <= 0) {
                width = DisplaySizes.sizes[0];
            }
            if (height <= 0) {
                height = DisplaySizes.sizes[1];
            }
            if (height > 0 && width > 0) {
                // A page smaller than the bounds on both axes keeps its own size, e.g. 600x400.
                if (height < DisplaySizes.sizes[1] && width < DisplaySizes.sizes[0]) {
                    drawable.setIntrinsicWidth(width);
                    drawable.setIntrinsicHeight(height);
                } else if (height / width > DisplaySizes.sizes[1] / DisplaySizes.sizes[0]) {
                    drawable.setIntrinsicWidth(DisplaySizes.sizes[1] * width / height);
                    drawable.setIntrinsicHeight(DisplaySizes.sizes[1]);
                } else {
                    drawable.setIntrinsicWidth(DisplaySizes.sizes[0]);
                    drawable.setIntrinsicHeight(DisplaySizes.sizes[0] * height / width);
                }
            }
            drawable.getPaint().setColor(Color.WHITE);
        }
        return drawable;
    }
    
    /**
     * Returns null when either size is zero; a negative size still produces a drawable.
     */
    public static Drawable createSizedDrawable(int width, int height) {
        ShapeDrawable drawable = null;
        if (width != 0 && height != 0) {
            drawable = new ShapeDrawable(new RectShape());
            drawable.setIntrinsicWidth(width);
            drawable.setIntrinsicHeight(height);
            Paint paint = drawable.getPaint();

            paint.setColor(Color.WHITE);
        }

        return drawable;
    }

    /**
     * Types 70, 40, 60, 30, 80 and 90 are refused outright; type 20 is refused only when its
     * original resource name ends in ".eml" or ".html", so a type 20 page from any other file
     * passes. Types 0, 10 and 50 are allowed, and a null page gives false.
     */
    public static boolean canAnnotate(Page page) {
        boolean canAnnotate = false;
        if (page != null) {
            boolean disable = false;
            int pageType = page.getPageType();
            // Page types that do not support annotations.
            if (pageType == 70 || pageType == 40
                    || pageType == 60 || pageType == 30
                    || pageType == 80 || pageType == 90) {
                disable = true;
            }
            String docName = page.getOriginalResourceName();
            if (pageType == 20 && docName != null
                    && (docName.endsWith(".eml") || docName.endsWith(".html"))) {
                disable = true;
            }
            canAnnotate = !disable;
        }
        return canAnnotate;
    }

    /**
     * Stricter than canAnnotate: type 20 is refused whatever its resource name.
     */
    public static boolean isAnnotatable(Page page) {
        boolean canAnnotate = false;
        if (page != null) {
            boolean disable = false;
            int pageType = page.getPageType();
            // Page types that do not support annotations.
            if (pageType == 70 || pageType == 40
                    || pageType == 60 || pageType == 20
                    || pageType == 30 || pageType == 80 || pageType == 90) {
                disable = true;
            }
            canAnnotate = !disable;
        }
        return canAnnotate;
    }
    
    /**
     * Check if all pages are of image type.
     * @param pages list of pages to check.
     * @return true if all pages are of image type.
     */
    public static boolean allImageType(List<Page> pages) {
        // Stops at the first page failing isImageType; a null or empty list gives false.
        boolean allImages = false;

        if (pages != null && pages.size() != 0) {
            allImages = true;
            Iterator<Page> pageIterator = pages.iterator();
            Page page;

            while (pageIterator.hasNext()) {
                page = pageIterator.next();
                if (!isImageType(page)) {
                    allImages = false;
                    break;
                }
            }
        }
        return allImages;
    }

    private static final String TAG = PageUtils.class.getSimpleName();

    /**
     * Only type 90 pages carry an address; it is read from the JSON in the "geo_location" page
     * tag. Any missing step (no tags, empty tag, unparsable JSON) logs an error and returns null,
     * and a JSON without "address" also gives null.
     */
    public static String getLocationAddress(Page page) {
        String location = null;
        if (page == null) {

        } else if (page.getPageType() == 90) {
            Map<String, String> pageTags = page.getPageTags();
            if (pageTags == null) {
                Log.e(TAG, "page.getPageTags() null ");
            } else {
                String geoLocation = pageTags.get("geo_location");
                if (TextUtils.isEmpty(geoLocation)) {
                    Log.e(TAG, "getLocation() geoLocation null ");
                } else {
                    Map<String, Object> geoMap = JsonUtils.jsonToMap(geoLocation);
                    if (geoMap == null) {
                        Log.e(TAG, "getLocation() map null ");
                    } else {
                        // The cast assumes the "address" value in the JSON map is a string.
                        String address = (String) geoMap.get("address");
                        location = address;
                    }
                }
            }
        }

        return location;
    }
    /**
     * Returns "" for a null page or a type outside the listed ones, e.g. 40 or 80; the strings
     * come from BinderAppDelegate.getBrandedString.
     */
    public static String getPageTypeLabel(Page page) {
        String label = "";
        if (page == null) {

        } else {
            int pageType = page.getPageType();
            if (pageType == 60) {
                label = BinderAppDelegate.getBrandedString(R.string.Web_Page);
            } else if (pageType == 0) {
                label = BinderAppDelegate.getBrandedString(R.string.Whiteboard);
            } else if (pageType == 20) {
                label = BinderAppDelegate.getBrandedString(R.string.Note);
            } else if (pageType == 10) {
                label = BinderAppDelegate.getBrandedString(R.string.Image_File);
            } else if (pageType == 30) {
                label = BinderAppDelegate.getBrandedString(R.string.Video_File);
            } else if (pageType == 50) {
                label = BinderAppDelegate.getBrandedString(R.string.PDF_File);
            } else if (pageType == 70) {
                label = BinderAppDelegate.getBrandedString(R.string.Clip_File);
            } else if (pageType == 90) {
                label = BinderAppDelegate.getBrandedString(R.string.Location);
            }
        }
        return label;
    }

    /**
     * Does nothing when there is no address, so the success message appears only after an actual
     * copy.
     */
    public static void copyLocationAddress(Page page) {
        if (page == null) {

        } else {
            String location = getLocationAddress(page);
            if (location != null) {
                ClipboardHelper.copyToClipboard(BinderAppDelegate.getContext(), location);
                ActivityUtils.showMessage(BinderAppDelegate.getContext(), R.string.Copied_Successfully);
            }
        }
    }

    /**
     * Only types outside the listed set can rotate, e.g. 10 and 50, and GIF images are excluded
     * even when their type is allowed.
     */
    public static boolean canRotate(Page page) {
        boolean result = false;
        if (page != null) {
            int pageType = page.getPageType();
            boolean disable = false;
            // Page types that cannot be rotated.
            if (pageType == 70 || pageType == 0
                    || pageType == 40 || pageType == 60
                    || pageType == 20 || pageType == 30
                    || pageType == 80 || pageType == 90) {
                disable = true;
            }

            if (page.isGifImage()) {
                disable = true;
            }
            result = !disable;
        }
        return result;
    }

    /**
     * Checks if page type is an image page.
     *
     * @return true if page is an image.
     */
    public static boolean isImageType(Page page) {
        boolean imageType = false;
        if (page != null) {
            int pageType = page.getPageType();
            // Accepts types 10, 30, 70, 20, 50 and 0; every other type, and a null page, gives
            // false.
            if (pageType == 10 ||
                    pageType == 30 ||
                    pageType == 70 ||
                    pageType == 20 ||
                    pageType == 50 ||
                    pageType == 0) {
                imageType = true;
            }
        }
        return imageType;
    }

    /**
     *
     * Get Display name for a page/file
     */
    public static String getEntityDisplayName(EntityBase entity) {
        // A page prefers its file's name over its own name and, when that is empty, falls back to
        // the type label; a file falls back to its first page's type label. Entities of any other
        // class, and null, give null.
        String name = null;
        if (entity == null) {

        } else if (entity instanceof Page) {
            BinderFile file = ((Page) entity).getFile();
            if (file != null) {
                name = file.getFileName();
            } else {
                name = ((Page) entity).getName();
            }

            if (TextUtils.isEmpty(name)) {
                name = PageUtils.getPageTypeLabel((Page) entity);
            }
        } else if (entity instanceof BinderFile) {
            name = ((BinderFile) entity).getFileName();
            if (TextUtils.isEmpty(name)) {
                Page page = ((BinderFile) entity).getFirstPage();
                name = PageUtils.getPageTypeLabel(page);
            }
        }
        return name;
    }

    /**
     *
     * Create a image representation of a page.
     */
    public static Bitmap renderPageBitmap(ItemListProvider dataProvider, Page page, boolean withAnnotation) {
        // Type 0 starts from a blank white bitmap of the page size; other types decode the
        // background file at the page size and need hasRenderableSource to pass. Any Throwable,
        // including running out of memory, is logged and turns the result into null.
        Bitmap image = null;
        if (dataProvider == null || page == null) {
            return image;
        }
        int pageType = page.getPageType();
        // The page size is cast to int, so a zero or negative size makes createBitmap throw and
        // this branch returns null.
        if (pageType == 0) {
            try {
                image = Bitmap.createBitmap((int) page.getWidth(), (int) page.getHeight(), Bitmap.Config.ARGB_8888);
                image.eraseColor(Color.WHITE);

                // draw annotation to Canvas
                drawAnnotations(image, dataProvider, page, withAnnotation);
            } catch (Throwable throwable) {
                Log.e(TAG, "Error when draw image.{}", throwable);
                image = null;
            }
        } else {
            String path = page.getBackgroundPath();
            if (TextUtils.isEmpty(path)) {
                return null;
            }

            if (!hasRenderableSource(page)) {
                return null;
            }
            try {
                // Decode the background at the page size.
                image = BitmapDecodeUtils.decodeFile(path, (int) page.getWidth(), (int) page.getHeight(), true);

                // draw annotation to Canvas
                drawAnnotations(image, dataProvider, page, withAnnotation);
            } catch (Throwable throwable) {
                Log.e(TAG, "Error when draw image.{}", throwable);
                image = null;
            }
        }
        return image;
    }

    /**
     *
     * Draw all the annotations on to provided bitmap.
     * @param bmp bitmap to draw on.
     * @param dataProvider Item provider of objects to annotate.
     * @param page to be annotated.
     * @param withAnnotation if false no annotation is drawn.
     */
    private static void drawAnnotations(Bitmap bmp,
                                        ItemListProvider dataProvider,
                                        Page page,
                                        boolean withAnnotation) {
        // Annotations are drawn only for bitmap-backed types (0, 10, 50) and only when
        // withAnnotation is set; otherwise the bitmap keeps just its background.
        if (bmp == null || page == null || dataProvider == null) {
            return;
        }
        Canvas canvas = new Canvas(bmp);
        if (isBitmapBacked(page) && withAnnotation) {
            List<SvgTag> elements = dataProvider.listItems(page);
            if (elements != null) {
                for (SvgTag e : elements) {
                    drawSvgElement(canvas, e);
                }
            }
        }

        // Apply the page rotation to the canvas
        long differnce = page.getRotate() % 360;
        if (differnce != 0) {
            canvas.rotate(differnce);
        }
    }

    /**
     * Parses the tag's SVG text and draws each parsed element on the canvas in list order. Of the
     * layer callbacks only getResourcePath does work, forwarding to the tag's own lookup and
     * passing the result or error on; the create, update and delete hooks do nothing. A parse or
     * I/O error is printed and the whole tag is skipped.
     */
    private static void drawSvgElement(Canvas canvas, final SvgTag celement) {
        if (celement != null) {
            try {
                SvgImage element = SvgParser.parse(celement.getSvg());

                List<SvgElement> elements = element.getElements();
                for (SvgElement newElement : elements) {
                    newElement.setLayerCallback(new AnnotationLayerCallback() {
                        @Override
                        public void deleteElement(String id, int elementType,
                                                  Callbacks.AsyncCallback<Void> callback) {

                        }

                        @Override
                        public void getResourcePath(String id, String name,
                                                      final Callbacks.AsyncCallback<String> callback) {
                            celement.getResourcePath(name, new Callbacks.Callback<String>() {
                                @Override
                                public void onCompleted(String response) {
                                    callback.onCompleted(response);
                                }

                                @Override
                                public void onError(int errorCode, String errorMessage) {
                                    Log.e(TAG, "getResourcePath: onError() called with: errorCode = {}, message = {}", errorCode, errorMessage);
                                    callback.onError(errorCode, errorMessage);
                                }
                            });
                        }

                        @Override
                        public void createElement(String id, String svgTag, int elementType, List<String> names, List<String> paths, Callbacks.AsyncCallback<Void> callback) {
                        }

                        @Override
                        public void updateElement(String id, String svgTag, int elementType, List<String> names, List<String> paths, Callbacks.AsyncCallback<Void> callback) {

                        }
                    });
                    // Each element takes the item id of the tag it came from.
                    newElement.setItemId(celement.getItemId());
                    newElement.setLoadCallback(new Callbacks.Callback<Void>() {
                        @Override
                        public void onCompleted(Void response) {

                        }

                        @Override
                        public void onError(int errorCode, String errorMessage) {

                        }
                    });
                    newElement.draw(canvas);
                }

            } catch (XmlPullParserException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     *
     * Does the provided page can be viewed.
     * Checks if a page is either has a image/vector source.
     * @param page to be viewed.
     * @return true if page can be viewed.
     */
    public static boolean hasRenderableSource(Page page) {
        // Types 10 and 50 need a non-empty background path, types 20, 30, 40 and 70 need a
        // non-empty vector path, and every other type counts as renderable without any check.
        if (page == null) {
            return false;
        }
        switch (page.getPageType()) {
            case 10:
            case 50:
                return !org.apache.commons.lang3.StringUtils.isEmpty(page.getBackgroundPath());
            case 20:
            case 30:
            case 40:
            case 70:
                String vectorPath = page.getVectorPath();
                if (vectorPath == null || vectorPath.isEmpty()) {
                    return false;
                }
                break;
            default:
                break;
        }
        return true;
    }

    /**
     *
     * Checks if the page is a raster image based one.
     * @return true if raster image based
     */
    public static boolean isBitmapBacked(Page page) {
        // Only types 0, 10 and 50 count as raster based; a null page gives false.
        if (page != null) {
            switch (page.getPageType()) {
                case 0:
                case 10:
                case 50:
                    return true;
                default:
                    break;
            }
        }
        return false;
    }

    /**
     * Check if all pages are of same type.
     */
    public static boolean allSameType(List<Page> pages) {
        // A null or empty list gives false and a single page gives true; the first page's type is
        // the reference and -1 marks that none is set yet.
        boolean allSameType = true;
        if (pages == null || pages.size() == 0) {
            allSameType = false;
        } else {
            int type = -1;
            for (Page page : pages) {
                if (type == -1) {
                    type = page.getPageType();
                } else {
                    if (type != page.getPageType()) {

                        allSameType = false;
                        break;
                    }
                }

            }
        }

        return allSameType;
    }


    /**
     * Check if any page in the list
     * has an annotation or not.
     */
    public static boolean anyHasElements(ItemListProvider provider, List<Page> pages) {
        // Returns on the first page that has elements, so later pages are not queried.
        if (provider == null || pages == null) {
            return false;
        }
        for (int i = 0; i < pages.size(); i++) {
            if (hasElements(provider, pages.get(i))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Does the page has any vector annotations associated with it.
     *
     * @param page to check
     */
    public static boolean hasElements(ItemListProvider provider, Page page) {
        // True only when the provider lists at least one annotation item for the page.
        return provider != null && page != null && provider.listItems(page).size() > 0;
    }

    /**
     * Reads the address from the photo's "geo_location" JSON tag; when there is none it returns
     * the localized Location label in square brackets, so the result is never empty.
     */
    public static String getLocationName(ImageSizeUtils.PhotoInfo photoInfo, Context context) {

        String filename = null;
        Map<String, String> tags = photoInfo.tags;
        String geoLocation = tags.get("geo_location");
        if (geoLocation != null) {
            Map<String, Object> geoMap = JsonUtils.jsonToMap(geoLocation);
            if (geoMap != null) {
                filename = (String) geoMap.get("address");
            }
        }

        if (TextUtils.isEmpty(filename)) {
            filename = "[" + context.getString(R.string.Location) + "]";
        }
        return filename;
    }

    public static void loadPageThumbnail(Page mPage, ImageView imageView) {

        Drawable placeHolderImage = PageUtils.createPlaceholderDrawable(mPage);

        loadPageThumbnailInto(mPage, imageView, placeHolderImage);
    }

    /**
     * The key "objectId/itemId/thumbnailSequence" is stored as a tag on the view; when it equals
     * the view's current tag nothing is reloaded, so rebinding the same page keeps its image.
     * Otherwise the placeholder is shown at once and the page's thumbnail download starts.
     */
    public static void loadPageThumbnailInto(Page mPage, ImageView imageView, Drawable placeHolderImage) {
        if(mPage != null && imageView != null) {
            String oldUri = null;

            String newUri = String.format("%s/%s/%s", mPage.getObjectId(), mPage.getItemId(), mPage.getThumbnailSequence());
            Object tag = imageView.getTag(R.id.glide_image_view_tag);
            if (tag != null) {
                oldUri = (String)tag;
            }

            if (TextUtils.isEmpty(oldUri) || TextUtils.isEmpty(newUri) || !TextUtils.equals(oldUri, newUri)) {
                imageView.setTag(R.id.glide_image_view_tag, newUri);

                imageView.setImageDrawable(placeHolderImage);

                final String finalNewUri = newUri;
                final ImageView finalImageView = imageView;
                final Page finalPage = mPage;
                mPage.loadThumbnail(new EntityBase.ChangeListener() {
                    @Override
                    public void onDownloadCompleted(String s, String path) {

                        if (finalImageView != null) {
                            Object tag = finalImageView.getTag(R.id.glide_image_view_tag);
                            // The view may have been rebound to another page while the download
                            // ran; only a tag still equal to this request's key lets the result be
                            // shown.
                            if (TextUtils.equals(finalNewUri, (String)tag)) {
                                //show the real thumbnail
                                RequestBuilder<com.bumptech.glide.load.resource.gif.GifDrawable> thumbnailRequest = com.bumptech.glide.Glide.with(BinderAppDelegate.getContext())
                                        .asGif()
                                        .load(path);

                                com.bumptech.glide.request.RequestOptions.diskCacheStrategyOf(com.bumptech.glide.load.engine.DiskCacheStrategy.NONE);

                                // Glide loads the downloaded path as a GIF, keyed by the signature
                                // from PageKeyGenerator, centered inside the view with a
                                // cross-fade from the placeholder.
                                thumbnailRequest.apply(com.bumptech.glide.request.RequestOptions.signatureOf(PageKeyGenerator.createKey(finalPage)).centerInside().placeholder(placeHolderImage).centerInside())
                                        .transition(com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions.withCrossFade())
                                        .into(finalImageView);
                            }
                        }
                    }

                    // On failure the placeholder stays in the view.
                    @Override
                    public void onDownloadFailed(String s, int errorCode, String errorMessage) {

                    }

                    @Override
                    public void onDownloadProgress(String itemId, long current, long total) {

                    }
                });
            }
        }
    }

    /**
     * Returns fixed uppercase names; any unlisted type, or a null page, gives "UNKNOWN".
     */
    public static String getPageTypeName(Page page) {
        String label = "UNKNOWN";
        if (page != null) {
            int pageType = page.getPageType();
            if (pageType == 60) {
                label = "URL";
            } else if (pageType == 0) {
                label = "WHITEBOARD";
            } else if (pageType == 20) {
                label = "WEB";
            } else if (pageType == 10) {
                label = "IMAGE";
            } else if (pageType == 30) {
                label = "VIDEO";
            } else if (pageType == 50) {
                label = "PDF";
            } else if (pageType == 70) {
                label = "NOTE";
            } else if (pageType == 90) {
                label = "GEO";
            } else if (pageType == 40) {
                label = "AUDIO";
            }
        }
        return label;
    }
}

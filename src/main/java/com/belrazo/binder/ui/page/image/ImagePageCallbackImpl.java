/*
 * Connects one image page to its CommentService, its page view and the annotation layer. showPage
 * must come first: it creates the loader. showContent then binds the view and asks the loader for
 * the current elements and position comments, and autoStart fills in the background. Two caches
 * are fed both by those first loads and by the ElementInteractorCallback pushes: the elements map
 * and the comments list. Layer edits look up their element there before going to the loader.
 * release drops the loader, both caches and the page, both when another page is shown and when
 * this one is hidden.
 */
package com.belrazo.binder.ui.page.image;

import android.content.Context;
import android.text.TextUtils;

import com.belrazo.binder.model.api.Callbacks;
import com.belrazo.binder.model.api.CommentService;
import com.belrazo.binder.model.api.PageManager;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.entity.Page;
import com.belrazo.binder.model.entity.PositionComment;
import com.belrazo.binder.model.entity.SignatureElement;
import com.belrazo.binder.model.entity.SvgTag;

import com.belrazo.binder.ui.annotation.model.AnnotationColors;
import com.belrazo.binder.ui.page.util.PageFileUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Presenter of an image page. showPage subscribes the page's elements and comments; showContent
 * binds the view and hands it what is already known; autoStart loads the background (downloading
 * it when it is not local). Elements the annotation layer creates, changes or deletes are written
 * through the page's {@link CommentService}.
 */
public class ImagePageCallbackImpl implements ImagePageCallback, CommentService.ElementInteractorCallback {

    private Context context;
    private Page page;
    private ImagePageListener view;
    /**
     * Null before showPage and after release. createElement, updateElement and deleteElement
     * report error -1 when it is null.
     */
    private CommentService loader;
    /** Elements by item id, so layer callbacks that name an id can find the element. */
    private final Map<String, SvgTag> elements = new HashMap<>();
    /**
     * Current position comments. The view is always handed a new ArrayList copy, so later changes
     * here do not alter a list it already holds.
     */
    private final List<PositionComment> comments = new ArrayList<>();

    @Override
    public void attachContext(Context context) {
        this.context = context;
    }

    @Override
    public void showPage(Page page) {
        // Showing the same Page object again does nothing, so its subscription and caches stay.
        // The check is by identity: a different object for the same page starts over.
        if (page == null || page == this.page) {
            return;
        }
        // Drops the previous page's loader and caches before the new page replaces them.
        release();
        this.page = page;
        // Each page gets its own PageManager. init hands it the page and this object as the
        // receiver of its callbacks, and only then does subscribe run.
        loader = new PageManager();
        loader.init(page, this);
        loader.subscribe();
    }

    @Override
    public void showContent(ImagePageListener content) {
        this.view = content;
        // Called before showPage, the view is bound but gets no elements or comments until
        // showContent runs again with a loader.
        if (loader == null) {
            return;
        }
        loader.subscribeElements(new Callbacks.Callback<List<SvgTag>>() {
            @Override
            public void onCompleted(List<SvgTag> response) {
                if (response != null) {
                    // Cached before the view sees them, so layer callbacks naming these ids can
                    // find the elements.
                    remember(response);
                    if (view != null) view.addElements(response);
                }
            }

            @Override
            public void onError(int errorCode, String errorMsg) {
            }
        });
        loader.loadPositionComments(new Callbacks.Callback<List<PositionComment>>() {
            @Override
            public void onCompleted(List<PositionComment> response) {
                // The loaded list replaces the cache completely; a null response leaves it empty.
                comments.clear();
                if (response != null) comments.addAll(response);
                if (view != null) view.showPositionComments(new ArrayList<>(comments));
            }

            @Override
            public void onError(int errorCode, String errorMsg) {
            }
        });
    }

    /**
     * Shows the background: a local file at once, otherwise after download with progress; a page
     * without a background (or a failed download) shows blank.
     */
    @Override
    public void autoStart() {
        // Needs both a page and a bound view; called before showContent it does nothing.
        if (page == null || view == null) {
            return;
        }
        String path = page.getBackgroundPath();
        // An empty path or a missing file falls through to the download.
        if (!TextUtils.isEmpty(path) && new File(path).exists()) {
            showBackground(path);
            return;
        }
        view.showActionLayer();
        // Each callback compares against this captured page. Once showPage has switched pages or
        // release has set page to null, late download events are ignored.
        final Page target = page;
        page.loadBackground(new EntityBase.ChangeListener() {
            @Override
            public void onDownloadCompleted(String name, String value) {
                if (view == null || page != target) return;
                view.hideActionLayer();
                if (TextUtils.isEmpty(value)) {
                    view.showBlankPage();
                } else {
                    showBackground(value);
                }
            }

            @Override
            public void onDownloadFailed(String name, int oldValue, String newValue) {
                if (view == null || page != target) return;
                view.hideActionLayer();
                view.showBlankPage();
            }

            @Override
            public void onDownloadProgress(String name, long oldValue, long newValue) {
                // oldValue is the amount done and newValue the total, passed to the view as value
                // and max.
                if (view != null && page == target) view.setProgress((int) oldValue, (int) newValue);
            }
        });
    }

    private void showBackground(String path) {
        // Callers have already checked that view and page are not null.
        view.addImage(path, (int) page.getRotate(), page.isGifImage(), page.isOriginalImageExist());
    }

    @Override
    public void startPlayback() {
        if (view != null) {
            view.setPlayButtonVisible(false);
            view.startAudio();
        }
    }

    @Override
    public void onShown() {
    }

    @Override
    public void onHidden() {
        if (view != null) {
            view.stopAudio();
        }
        // Releases before clearing the view, so callbacks still in flight find no loader, no page
        // and no view, and skip their work.
        release();
        view = null;
    }

    private void release() {
        if (loader != null) {
            loader.release();
            loader = null;
        }
        elements.clear();
        comments.clear();
        page = null;
    }

    private void remember(List<SvgTag> tags) {
        for (SvgTag t : tags) {
            // Tags with no item id are skipped. A repeated id replaces the earlier entry.
            if (t != null && t.getItemId() != null) elements.put(t.getItemId(), t);
        }
    }

    /**
     * Keeps just the file name of each path, e.g. "/data/files/photo.png" gives "photo.png". A
     * null list gives an empty list.
     */
    private static List<String> namesOf(List<String> files) {
        List<String> names = new ArrayList<>();
        if (files != null) {
            for (String f : files) names.add(new File(f).getName());
        }
        return names;
    }

    // ---- AnnotationLayerCallback: the layer's edits go to the page ----

    @Override
    public void createElement(final String id, String svgTag, int elementType, List<String> undoRedoIds,
                              List<String> files, final Callbacks.AsyncCallback<Void> callback) {
        if (loader == null) {
            if (callback != null) callback.onError(-1, "page not attached");
            return;
        }
        // Special element types take the signature path in createField instead of a plain element
        // create.
        if (PageFileUtils.isSpecialElementType(elementType)) {
            createField(id, svgTag, elementType, callback);
            return;
        }
        loader.createElement(svgTag, elementType, namesOf(files), files, new Callbacks.Callback<SvgTag>() {
            @Override
            public void onCompleted(SvgTag response) {
                // The server may assign a new id, and the cache is keyed by it. If the layer
                // created "tmp1" and the server answers "abc", the cache holds "abc" and the view
                // gets onIdMapped("tmp1", "abc"). Later updates and deletes then find the element.
                if (response != null && response.getItemId() != null) {
                    elements.put(response.getItemId(), response);
                    if (view != null && !response.getItemId().equals(id)) {
                        view.onIdMapped(id, response.getItemId());
                    }
                }
                // The layer's callback completes even when the response is null or has no id.
                if (callback != null) callback.onCompleted(null);
            }

            @Override
            public void onError(int errorCode, String errorMsg) {
                if (callback != null) callback.onError(errorCode, errorMsg);
            }
        });
    }

    /**
     * A sign field is a signature element. Users who sign their own file (sign now, mode 4) fill it
     * with their signature, so it is signed at once.
     */
    private void createField(final String id, final String svgTag, int elementType,
                             final Callbacks.AsyncCallback<Void> callback) {
        loader.createSignatureElement(svgTag, elementType, new Callbacks.Callback<SvgTag>() {
            @Override
            public void onCompleted(SvgTag response) {
                elements.put(response.getItemId(), response);
                if (view != null) {
                    // Unlike createElement, the id mapping is sent even when the two ids are
                    // equal.
                    view.onIdMapped(id, response.getItemId());
                }
                // Signing follows only in mode 4, and only while a loader still exists; the page
                // may have been hidden while the create was in flight.
                if (AnnotationColors.getInstance().getMode() != 4 || loader == null) {
                    if (callback != null) callback.onCompleted(null);
                    return;
                }
                sign((SignatureElement) response, svgTag, callback);
            }

            @Override
            public void onError(int errorCode, String errorMsg) {
                if (callback != null) callback.onError(errorCode, errorMsg);
            }
        });
    }

    /** Marks the field signed on the server (the user's signature fills it). */
    private void sign(SignatureElement field, String svgTag, final Callbacks.AsyncCallback<Void> callback) {
        // The flag is set on the local object before the request is sent.
        field.setSignCompleted(true);
        loader.signElement(field, svgTag, null, null, new Callbacks.Callback<Void>() {
            @Override
            public void onCompleted(Void signed) {
                if (callback != null) callback.onCompleted(null);
            }

            @Override
            public void onError(int errorCode, String errorMsg) {
                if (callback != null) callback.onError(errorCode, errorMsg);
            }
        });
    }

    @Override
    public void updateElement(String id, String svgTag, int elementType, List<String> undoRedoIds,
                              List<String> files, final Callbacks.AsyncCallback<Void> callback) {
        SvgTag tag = elements.get(id);
        if (loader == null || tag == null) {
            if (callback != null) callback.onError(-1, "unknown element " + id);
            return;
        }
        // In mode 2 a special element is not updated. A new SignatureElement carrying only the
        // cached element's object id and item id is signed instead.
        if (PageFileUtils.isSpecialElementType(elementType) && AnnotationColors.getInstance().getMode() == 2) {
            // the signee filled the field: it is signed
            SignatureElement field = new SignatureElement();
            field.setObjectId(tag.getObjectId());
            field.setItemId(tag.getItemId());
            sign(field, svgTag, callback);
            return;
        }
        // The response is not stored; the cached tag stays as it was.
        loader.updateElement(tag, svgTag, namesOf(files), files, new Callbacks.Callback<SvgTag>() {
            @Override
            public void onCompleted(SvgTag response) {
                if (callback != null) callback.onCompleted(null);
            }

            @Override
            public void onError(int errorCode, String errorMsg) {
                if (callback != null) callback.onError(errorCode, errorMsg);
            }
        });
    }

    @Override
    public void deleteElement(final String id, int elementType, final Callbacks.AsyncCallback<Void> callback) {
        SvgTag tag = elements.get(id);
        if (loader == null || tag == null) {
            if (callback != null) callback.onError(-1, "unknown element " + id);
            return;
        }
        loader.deleteElement(tag, new Callbacks.Callback<Void>() {
            @Override
            public void onCompleted(Void response) {
                // The element leaves the cache only once the delete succeeds. After an error it
                // stays, so a retry can still find it.
                elements.remove(id);
                if (callback != null) callback.onCompleted(null);
            }

            @Override
            public void onError(int errorCode, String errorMsg) {
                if (callback != null) callback.onError(errorCode, errorMsg);
            }
        });
    }

    @Override
    public void getResourcePath(String id, String name, final Callbacks.AsyncCallback<String> callback) {
        // Needs no loader, only the cached tag; the lookup works as long as the element is cached.
        SvgTag tag = elements.get(id);
        if (tag == null) {
            if (callback != null) callback.onError(-1, "unknown element " + id);
            return;
        }
        tag.getResourcePath(name, new Callbacks.Callback<String>() {
            @Override
            public void onCompleted(String response) {
                if (callback != null) callback.onCompleted(response);
            }

            @Override
            public void onError(int errorCode, String errorMsg) {
                if (callback != null) callback.onError(errorCode, errorMsg);
            }
        });
    }

    // ---- ElementInteractorCallback: server-side changes go to the view ----

    @Override
    public void onElementsAdded(List<SvgTag> list) {
        remember(list);
        if (view != null) view.addElements(list);
    }

    @Override
    public void onElementsUpdated(List<SvgTag> list) {
        // Updated tags replace the cached ones with the same item id.
        remember(list);
        if (view != null) view.replaceElements(list);
    }

    @Override
    public void onElementsDeleted(List<SvgTag> list) {
        for (SvgTag t : list) {
            if (t != null) elements.remove(t.getItemId());
        }
        if (view != null) view.removeElements(list);
    }

    @Override
    public void onPageVectorUpdated() {
    }

    @Override
    public void onPageUpdated() {
        // A page change reloads the background through autoStart, which again needs both a page
        // and a view.
        autoStart();
    }

    @Override
    public void onPageDeleted() {
        if (view != null) view.deselectAll();
    }

    @Override
    public void onPositionCommentsAdded(List<PositionComment> list) {
        // Appended as given; duplicates are not filtered.
        comments.addAll(list);
        if (view != null) view.showPositionComments(new ArrayList<>(comments));
    }

    @Override
    public void onPositionCommentsUpdated(List<PositionComment> list) {
        for (PositionComment c : list) {
            // Matching uses PositionComment.equals. A match is replaced in place; a comment with
            // no match is appended.
            int i = comments.indexOf(c);
            if (i >= 0) comments.set(i, c); else comments.add(c);
        }
        if (view != null) view.showPositionComments(new ArrayList<>(comments));
    }

    @Override
    public void onPositionCommentsDeleted(List<PositionComment> list) {
        // Removal also matches by PositionComment.equals.
        comments.removeAll(list);
        if (view != null) view.showPositionComments(new ArrayList<>(comments));
    }
}

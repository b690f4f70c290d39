/*
 * Shows a binder's files and pages in a FileView and turns them into public view, share and email
 * links. When the binder loads, it creates a file/folder service bound to that binder with this
 * presenter as the signature listener. That service then fetches page URLs, builds links, emails
 * public links and deletes files. Pages shown by fetchPageViewUrls are remembered and later
 * emailed when bus event 112 arrives with link type 1. listItems loads a page's SVG elements
 * through a short-lived page service. release drops the service and the cached elements.
 */
package com.belrazo.binder.ui.flow;

import android.text.TextUtils;

import com.belrazo.binder.feature.AppSession;
import com.belrazo.binder.feature.ErrorHandler;
import com.belrazo.binder.model.api.Callbacks;
import com.belrazo.binder.model.api.CommentService;
import com.belrazo.binder.model.api.ErrorReporter;
import com.belrazo.binder.model.api.FileFolderManager;
import com.belrazo.binder.model.api.PageManager;
import com.belrazo.binder.model.api.SignatureService;
import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.entity.Page;
import com.belrazo.binder.model.entity.Resource;
import com.belrazo.binder.model.entity.SvgTag;
import com.belrazo.binder.ui.app.BinderAppDelegate;
import com.belrazo.binder.ui.event.BusEvent;
import com.belrazo.binder.ui.files.ItemListProvider;
import com.belrazo.binder.ui.flow.file.FileView;
import com.belrazo.binder.ui.util.ShareHelper;
import com.belrazo.binder.ui.vo.SortedContactItem;
import com.belrazo.util.Log;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

public abstract class FlowPresenter<T extends EntityBase> extends FlowPresenter2<FileView, T>
        implements SignatureService.SignatureEventListener, ItemListProvider {
    private static final String TAG3 = FlowPresenter.class.getSimpleName();

    /**
     * Set only by subscribeFileCallback and nulled by release; the URL, email and delete methods
     * call it without a null check, so they must run between those two calls.
     */
    protected SignatureService interactor;
    /**
     * Holds the element list last delivered to the callback in listItems; release sets it to null.
     */
    private AtomicReference<List<SvgTag>> elements = new AtomicReference<>();
    /**
     * Pages last shown by fetchPageViewUrls; event 112 emails them, then resets this to null
     * whether the email succeeds or fails.
     */
    private List<Page> lastPages = null;

    @Override
    public void onBinderLoaded(boolean upToDate) {
        super.onBinderLoaded(upToDate);

        // Runs after the base class has handled the load, so init receives the binderObject the
        // base class holds at that point.
        subscribeFileCallback();
    }

    /**
     * Each call builds a new FileFolderManager for the current binder and registers this presenter
     * as its signature event listener, with null as the third init argument.
     */
    public void subscribeFileCallback() {
        interactor = new FileFolderManager();
        interactor.init(binderObject, this, null);
    }

    @Override
    public void release() {
        super.release();

        // The null check lets release be called again, or before any load, without touching a
        // service.
        if (interactor != null) {
            interactor.clear();
            interactor = null;
        }
        elements.set(null);
    }

    public void fetchPageViewUrls(Page page) {
        if (view != null) {
            view.showProgress();
        }

        List<BinderFile> files = null;
        List<Page> pages = null;
        // A GIF image page is requested through its file with pages left null; any other page is
        // sent as a one-item page list with files null.
        if (page.isGifImage()) {
            files = Arrays.asList(page.getFile());
        } else {
            pages = Arrays.asList(page);
        }
        interactor.requestFilesPagesPublicUrl(files, pages, new ErrorReporter() {
            @Override
            public void reportDetail(String viewUrl, String pictureUrl, String downloadUrl) {
                if (view != null) {
                    view.hideProgress();
                    view.showPage(page, viewUrl, pictureUrl, downloadUrl);
                }
                // Recorded even when the view is gone, so a later email event can still send this
                // page.
                lastPages = Arrays.asList(page);
            }

            @Override
            public void report(int code, String message) {
                if (view != null) {
                    view.hideProgress();
                    view.showEmailError(code, message);
                }
            }
        });
    }

    /**
     * Always returns false and ignores its arguments.
     */
    public boolean handleViewUrls(String viewUrl, String pictureUrl, String downloadUrl) {
        return false;
    }

    /**
     * Hands the error to the session's ErrorHandler when one is set and returns true; with no
     * handler it does nothing and returns false.
     */
    public boolean reportError(int code, String message) {
        boolean bHandled = false;
        ErrorHandler callback = AppSession.getErrorHandler();
        if (callback != null) {
            callback.handleError(code, message);
            bHandled = true;
        }

        return bHandled;
    }

    @Override
    public List<SvgTag> listItems(Page page) {
        // A new PageManager is created per call and released before it returns. This local
        // variable shadows the interactor field.
        CommentService interactor = new PageManager();
        // Bound to the page alone, with no listener.
        interactor.init(page, null);
        interactor.subscribeElements(new Callbacks.Callback<List<SvgTag>>() {
            @Override
            public void onCompleted(List<SvgTag> response) {
                onElementsLoaded(response);
            }

            public void onElementsLoaded(List<SvgTag> response) {
                elements.set(response);
            }

            @Override
            public void onError(int errorCode, String message) {
                Log.e(TAG3, "subscribeElements(), errorCode={}, message={}", errorCode, message);
            }
        });
        // The element list is answered at once, so the page service is released here.
        interactor.release();
        // Returns whatever the reference holds after release: this page's list if the callback ran
        // during subscribeElements, otherwise the list from an earlier call or null.
        return elements.get();
    }

    public void fetchShareUrl(final String url, final Resource resource) {
        // A null resource returns before any progress is shown.
        if (resource == null) return;
        final String subPath = resource.getDisplayName();
        // accessInteractor comes from the base class; when it is null nothing is requested and no
        // progress is shown.
        if (accessInteractor != null) {
            if (view != null) {
                view.showProgress();
            }

            accessInteractor.requestResourcePublicUrl(resource, new ErrorReporter() {
                @Override
                public void reportDetail(String viewUrl, String pictureUrl, String downloadUrl) {
                    Log.d(TAG3, "fetchPublicViewUrlForShare viewUrl {} pictureUrl {} downloadUrl {}", viewUrl, pictureUrl, downloadUrl);
                    // Link is server URL + "/board/" + binder id + url + token; e.g. server S, id
                    // 42, url "/x" and a download URL ending "?a=1&t=abc" give
                    // "S/board/42/x&t=abc".
                    String dUrl = BinderAppDelegate.getInstance().getServerUrl() + "/board/" + binderObject.getObjectId() + url;
                    // The token runs from the last "&t=" to the end, keeping "&t=" itself; without
                    // it lastIndexOf gives -1 and substring throws
                    // StringIndexOutOfBoundsException.
                    String dToken = downloadUrl.substring(downloadUrl.lastIndexOf("&t="), downloadUrl.length());
                    dUrl = dUrl + dToken;
                    if (view != null) {
                        view.showEmailLink(dUrl, subPath);
                        view.hideProgress();
                    }
                }

                @Override
                public void report(int errorCode, String message) {
                    Log.e(TAG3, "fetchPublicViewUrlForShare errorCode = {}, message = {}", errorCode, message);
                    if (view != null) {
                        view.showCopyError(errorCode, message);
                        view.hideProgress();
                    }
                }
            });
        }
    }

    /**
     * Every page is requested, but only the first one names the link.
     */
    public void requestPublicViewUrl2(final String url, List<Page> pages, boolean isOriginal) {
        if (pages == null || pages.isEmpty()) return;

        Page page = pages.get(0);
        BinderFile binderFile = page.getFile();
        String name = null;
        if (binderFile != null) {
            name = binderFile.getFileName();
        }
        // Falls back to the page's sequence number when the page has no file or the file name is
        // empty.
        if (TextUtils.isEmpty(name)) {
            name = String.valueOf(page.getSequence());
        }
        // page type 70 is stored as a video
        if (page.getPageType() == 70) {
            // For example a type-70 page with no file and sequence 3 becomes "3.mp4".
            name = name + ".mp4";
        }

        // A non-original link cuts the name at its first dot and adds ".pdf": "report.v2.docx"
        // becomes "report.pdf", and "3.mp4" becomes "3.pdf".
        if (!isOriginal) {
            if (name.contains(".")) {
                name = name.substring(0, name.indexOf("."));
            }
            name = name + ".pdf";
        }

        final String subPath = name;
        if (view != null) {
            view.showProgress();
        }

        interactor.requestFilesPagesPublicUrl(null, pages, new ErrorReporter() {
            @Override
            public void reportDetail(String viewUrl, String pictureUrl, String downloadUrl) {
                Log.d(TAG3, "requestPublicViewUrl viewUrl {} pictureUrl {} downloadUrl {}", viewUrl, pictureUrl, downloadUrl);
                String dUrl = BinderAppDelegate.getInstance().getServerUrl() + "/board/" + binderObject.getObjectId() + url;
                // Same token rule as fetchShareUrl: downloadUrl must contain "&t=".
                String dToken = downloadUrl.substring(downloadUrl.lastIndexOf("&t="), downloadUrl.length());
                dUrl = dUrl + dToken;

                if (view != null) {
                    view.hideProgress();
                    view.showEmailLink(dUrl, subPath);
                }
            }

            @Override
            public void report(int errorCode, String message) {
                Log.e(TAG3, "requestPublicViewUrl(), code={}, message={}", errorCode, message);
                if (view != null) {
                    view.hideProgress();
                    view.showCopyError(errorCode, message);
                }
            }
        });
    }

    /**
     * Otto bus handler; only event id 112 is acted on, and any other id falls through the switch.
     */
    @Subscribe
    public void onSubscribeEvent(BusEvent event) {
        int id = event.getId();
        switch (id) {
            case 112: {
                int linkType = event.getBundle().getInt("email_public_link_type");
                List<SortedContactItem<?>> invitees = (List<SortedContactItem<?>>) event.getData();
                event.getBundle().getString("email_public_link_url");
                List<String> emails = new ArrayList<String>();
                if (invitees != null) {
                    for (SortedContactItem<?> item : invitees) {
                        // Each invitee's secondary name is used as an email address; null invitees
                        // give an empty list.
                        emails.add(item.getSecondaryName());
                    }
                }
                // Sends only for link type 1 and only if fetchPageViewUrls has recorded pages;
                // other types are ignored.
                if (linkType == 1) {
                    if (lastPages != null) {
                        interactor.emailPublicViewUrls(null, null, lastPages, emails, null, new Callbacks.Callback<Void>() {
                            @Override
                            public void onCompleted(Void response) {
                                onEmailPublicLinkCompleted(response);
                            }

                            public void onEmailPublicLinkCompleted(Void response) {
                                Log.d(TAG3, "emailPublicViewUrl onCompleted");
                                // Cleared so the same pages are not emailed again by a later
                                // event.
                                lastPages = null;
                            }

                            @Override
                            public void onError(int errorCode, String message) {
                                Log.e(TAG3, "emailPublicViewUrl errorCode = {}, message = {}", errorCode, message);
                                lastPages = null;
                            }
                        });
                    }
                }
            }
            break;
        }
    }

    /**
     * Deletes the given file through the file service; the outcome is only logged, and a null file
     * logs a warning and returns.
     */
    public void onSyncStatusChanged(BinderFile file) {
        if (file == null) {
            Log.w(TAG3, "< file> cannot be null!");
            return;
        }
        interactor.deleteFiles(Arrays.asList(file), new Callbacks.Callback<Void>() {
            @Override
            public void onCompleted(Void response) {
                onFileDeleted(response);
            }

            public void onFileDeleted(Void response) {
                Log.e(TAG3, "deleteFile(), success!");
            }

            @Override
            public void onError(int errorCode, String message) {
                Log.e(TAG3, "deleteFile(), errorCode={}, message={}", errorCode, message);
            }
        });
    }

    public void downloadFile(String url, String destFileDir, String destFileName, ShareHelper.DownloadListener2 listener) {
        // Delegates to the shared ShareHelper instance, the same one cancelDownload cancels on.
        ShareHelper.getInstance().download(url, destFileDir, destFileName, listener);
    }

    public void cancelDownload() {
        ShareHelper.getInstance().cancelDownload();
    }

    /**
     * Subclasses supply the handling for an entity of their own type T.
     */
    public abstract void handleEntity(T entity);
}

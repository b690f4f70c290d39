/*
 * Loads one file for a file screen and reacts to change and bus events about it. loadFile asks for
 * public URLs of the file's original resource and hands them to the FileView, or fetches the first
 * page's view URLs when there is no original resource. A successful URL request stores the
 * resource in pendingResource, which a later email event uses to send its public view link and
 * then clears. File and page change callbacks match item ids against the loaded file and toggle
 * the view's empty state, and a copy event copies the file into a chosen board and folder. The
 * attached view must implement FileView, since it is cast to it throughout.
 */
package com.belrazo.binder.ui.flow.file;

import android.text.TextUtils;

import com.belrazo.binder.model.api.BinderManager;
import com.belrazo.binder.model.api.BinderService3;
import com.belrazo.binder.model.api.Callbacks;
import com.belrazo.binder.model.api.ErrorReporter;
import com.belrazo.binder.model.entity.Board;
import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.entity.Folder2;
import com.belrazo.binder.model.entity.Page;
import com.belrazo.binder.model.entity.Resource;
import com.belrazo.binder.ui.flow.FlowPresenter;
import com.belrazo.binder.ui.event.BusEvent;
import com.belrazo.binder.ui.vo.BinderFolderVO;
import com.belrazo.binder.ui.vo.SortedContactItem;
import com.belrazo.util.Log;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.parceler.Parcels;

public class FilePresenter extends FlowPresenter {
    public static final String TAG4 = FilePresenter.class.getSimpleName();
    /**
     * Set by a successful URL request in loadFile and cleared once an email request completes or
     * fails; while null, no link email is sent.
     */
    private Resource pendingResource = null;

    @Override
    public void handleEntity(final EntityBase entity) {
        // The entity must be a BinderFile, or the cast throws.
        BinderFile file = (BinderFile) entity;
        loadFile(file);
    }

    @Override
    public void subscribeFileCallback() {
        super.subscribeFileCallback();
        if (baseObject != null) {
            // Subscribes the interactor to the file's parent folder as well.
            Folder2 binderFolder = ((BinderFile) baseObject).getParent();
            interactor.subscribeFolder(binderFolder, null);
        } else {
            Log.w(TAG4, "subscribeFileCallback: no base object!");
        }
    }

    public void loadFile(final BinderFile entity) {
        if (entity == null) {
            Log.w(TAG4, "< file> cannot be null!");
            return;
        }

        Resource res = entity.getOriginalResource();
        // Without an original resource there are no public URLs to request, so the first page's
        // view URLs are fetched instead and no progress is shown.
        if (res == null) {
            Log.w(TAG4, "No original resource found!");
            Page page = entity.getFirstPage();
            fetchPageViewUrls(page);
            return;
        }

        // Final copy so the callback can store it in pendingResource.
        final Resource resource = res;
        if (view != null) {
            ((FileView) view).showProgress();
        }

        // On success the progress is hidden, the three URLs are shown, and pendingResource is
        // updated even when no view is attached. On error only the view is updated, and
        // pendingResource keeps its earlier value.
        accessInteractor.requestResourcePublicUrl(resource, new ErrorReporter() {

            @Override
            public void reportDetail(String viewUrl, String transFileUrl, String downloadUrl) {
                if (view != null) {
                    ((FileView) view).hideProgress();
                    ((FileView) view).showFile(entity, viewUrl, transFileUrl, downloadUrl);
                }
                pendingResource = resource;
            }

            @Override
            public void report(int errorCode, String message) {
                if (view != null) {
                    ((FileView) view).hideProgress();
                    ((FileView) view).showLoadError(errorCode, message);
                }
            }
        });
    }

    /**
     * Folder list changes need no handling here.
     */
    @Override
    public void onFoldersAdded(List folders) {
    }

    @Override
    public void onFoldersUpdated(List folders) {
    }

    @Override
    public void onFoldersDeleted(List folders) {
    }

    @Override
    public void onFilesAdded(List files) {
        Log.i(TAG4, "onBinderFilesCreated");
    }

    @Override
    public void onFilesUpdated(List files) {
        Log.i(TAG4, "onBinderFilesUpdated");
        // Stops at the first file whose item id matches the loaded one; TextUtils.equals also
        // treats two null ids as equal. baseObject must be set.
        Iterator it = files.iterator();
        while (it.hasNext()) {
            BinderFile file = (BinderFile) it.next();
            if (TextUtils.equals(file.getItemId(), ((BinderFile) baseObject).getItemId())) {
                if (view != null) {
                    ((FileView) view).showEmptyState();
                }
                break;
            }
        }
    }

    @Override
    public void onFilesDeleted(List files) {
        Log.i(TAG4, "onBinderFilesDeleted");
        // Same id match as onFilesUpdated, but hides the empty state instead.
        Iterator it = files.iterator();
        while (it.hasNext()) {
            BinderFile file = (BinderFile) it.next();
            if (TextUtils.equals(file.getItemId(), ((BinderFile) baseObject).getItemId())) {
                if (view != null) {
                    ((FileView) view).hideEmptyState();
                }
                break;
            }
        }
    }

    @Override
    public void onFolderChanged(Folder2 folder) {
        Log.i(TAG4, "onBinderFileOrderUpdated");
    }

    // Page
    @Override
    public void onPagesAdded(List pages) {
        Log.i(TAG4, "onBinderPagesCreated");
    }

    @Override
    public void onPagesUpdated(List pages) {
        Log.i(TAG4, "onBinderPagesUpdated");

        Iterator it = pages.iterator();
        while (it.hasNext()) {
            Page page = (Page) it.next();
            BinderFile file = page.getFile();
            // A page with no file ends the scan, so later pages in the list are not checked.
            if (file == null) {
                break;
            }

            if (TextUtils.equals(file.getItemId(), ((BinderFile) baseObject).getItemId())) {
                if (view != null) {
                    ((FileView) view).showEmptyState();
                }
                break;
            }
        }
    }

    @Override
    public void onPagesDeleted(List pages) {
        Log.i(TAG4, "onBinderPagesDeleted");
        Iterator it = pages.iterator();
        while (it.hasNext()) {
            Page page = (Page) it.next();
            BinderFile file = page.getFile();
            // As in onPagesUpdated, a page with no file stops the loop.
            if (file == null) {
                break;
            }

            if (TextUtils.equals(file.getItemId(), ((BinderFile) baseObject).getItemId())) {
                if (view != null) {
                    ((FileView) view).hideEmptyState();
                }
                break;
            }
        }
    }

    @Override
    public void onCleared() {
    }

    @Subscribe
    @Override
    public void onSubscribeEvent(BusEvent event) {
        switch (event.getId()) {
            // Emails the public view link of pendingResource to the selected invitees, using each
            // invitee's secondary name as the address, so two invitees give two addresses. Nothing
            // is sent unless the link type is 2 and a resource is pending.
            case 112:
                int type = event.getBundle().getInt("email_public_link_type");
                List<SortedContactItem<?>> inviteeList = (List<SortedContactItem<?>>) event.getData();
                event.getBundle().getString("email_public_link_url");
                final List<String> emails = new ArrayList<>();
                if (inviteeList != null) {
                    for (SortedContactItem<?> invite : inviteeList) {
                        emails.add(invite.getSecondaryName());
                    }
                }
                if (type == 2 && pendingResource != null) {
                    // A separate manager with no change listener performs the email request.
                    BinderService3 interactor = new BinderManager();
                    interactor.setBinderChangeListener(null);
                    interactor.emailPublicViewUrl(pendingResource, emails, null, new Callbacks.Callback<Void>() {

                        @Override
                        public void onCompleted(Void response) {
                            Log.d(TAG4, "emailPublicViewUrl onCompleted");
                            // Cleared on either outcome, so a later event does not email the same
                            // link again.
                            pendingResource = null;
                        }

                        @Override
                        public void onError(int errorCode, String errorMsg) {
                            Log.e(TAG4, "emailPublicViewUrl errorCode = {}, message = {}", errorCode, errorMsg);
                            pendingResource = null;
                        }
                    });
                }
                break;
            // Copies the loaded file into the board carried as event data and the folder unwrapped
            // from the bundle; a missing folder is passed as null.
            case 119: {
                BinderFolderVO vo = Parcels.unwrap(event.getBundle().getParcelable("BinderFolderVO"));
                Folder2 folder = vo == null ? null : vo.toEntity();
                Board board = (Board) event.getData();

                if (board == null) {
                    // no target board selected to copy into
                    return;
                }
                BinderFile file = (BinderFile) baseObject;
                // Without a file or an interactor, no copy starts and no progress is shown.
                if (file == null || interactor == null) {
                    return;
                }

                final List<BinderFile> list = new ArrayList<>();
                list.add(file);
                // Both callbacks hide the progress, so every copy that starts also clears it.
                showProgress();
                interactor.copyFiles(list, board, folder, new Callbacks.Callback<List<BinderFile>>() {

                    @Override
                    public void onCompleted(List<BinderFile> response) {
                        hideProgress();
                    }

                    @Override
                    public void onError(int errorCode, String errorMsg) {
                        Log.e(TAG4, "copyFeedResource errorCode = {}, message = {}", errorCode, errorMsg);
                        hideProgress();
                    }
                });
                break;
            }
            default:
                break;
        }
    }
}

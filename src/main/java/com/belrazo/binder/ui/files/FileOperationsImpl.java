/*
 * Presents a binder's file screen. setBinder builds a folder manager with this presenter as its
 * listener, so live changes come back through the on methods below; attachView registers on the
 * event bus and loads the open folder. A load fetches subfolders, then files, and the top level
 * and the signature files' folder add a sign-file query. Actions go to the manager or to a service
 * made for one call, and results go to the attached view. Shared state is the open folder, mirrors
 * of the shown rows, and files waiting for a copy or move target that arrives as a bus event.
 */
package com.belrazo.binder.ui.files;

import android.text.TextUtils;

import com.belrazo.binder.model.api.BinderManager;
import com.belrazo.binder.model.api.BinderModel;
import com.belrazo.binder.model.api.BinderModelImpl;
import com.belrazo.binder.model.api.Callbacks;
import com.belrazo.binder.model.api.ErrorReporter;
import com.belrazo.binder.model.api.FeedServiceImpl;
import com.belrazo.binder.model.api.FileFolderManager;
import com.belrazo.binder.model.api.SignatureService;
import com.belrazo.binder.R;
import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.Board;
import com.belrazo.binder.model.entity.Board2;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.entity.Folder2;
import com.belrazo.binder.model.entity.Page;
import com.belrazo.binder.model.entity.Resource;
import com.belrazo.binder.model.entity.SignRequest;
import com.belrazo.binder.model.entity.SignatureFile;
import com.belrazo.binder.model.entity.SvgTag;
import com.belrazo.binder.model.entity.TodoItem2;
import com.belrazo.binder.ui.app.BinderAppDelegate;
import com.belrazo.binder.ui.config.FeatureFlags;
import com.belrazo.binder.ui.event.BusEvent;
import com.belrazo.binder.ui.event.EventBus;
import com.belrazo.binder.ui.vo.BinderFolderVO;
import com.belrazo.binder.ui.util.DownloadUtils;
import com.belrazo.binder.ui.util.ShareHelper;

import com.squareup.otto.Subscribe;

import org.parceler.Parcels;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The file screen's presenter. It browses the binder's folders through a
 * {@link FileFolderManager} (keeping the folder shown), runs the file, folder and page actions
 * there, and reports results and live changes to the {@link FileListView}. It also serves the
 * page elements a download needs ({@link ItemListProvider}).
 */
public class FileOperationsImpl implements FileOperations, ItemListProvider,
        SignatureService.SignatureEventListener, SignatureService.SignatureFileListener {

    private Board2 binder;
    private FileListView view;
    /**
     * Holds the FileFolderManager built in setBinder. It is null before that and after release,
     * and most actions return early then.
     */
    private SignatureService folders;
    /**
     * Null means the binder's top level; load, inCurrent and the callbacks all compare against it.
     */
    private Folder2 currentFolder;
    /**
     * Mirror the rows last loaded for the open folder and follow the live changes. They are copied
     * before being handed to the view.
     */
    private final List<Folder2> shownFolders = new ArrayList<>();
    private final List<BinderFile> shownFiles = new ArrayList<>();
    /**
     * Files waiting for a target binder. onSubscribeEvent uses them and clears them only when the
     * copy or move succeeds.
     */
    private final List<BinderFile> filesToCopy = new ArrayList<>();
    private final List<BinderFile> filesToMove = new ArrayList<>();

    // ---- lifecycle ----

    @Override
    public void setBinder(Board2 binder) {
        this.binder = binder;
        // The old manager is cleared before a new one replaces it; this presenter serves as both
        // its event listener and its file listener.
        if (folders != null) folders.clear();
        folders = new FileFolderManager();
        folders.init(binder, this, this);
    }

    @Override
    public void initialize(Board2 data) {
        setBinder(data);
    }

    @Override
    public void attachView(FileListView view) {
        this.view = view;
        if (view != null) {
            // Registering before load means bus events during the load already reach this
            // presenter; a null view only clears the field.
            EventBus.getInstance().register(this);
            load();
        }
    }

    @Override
    public void detachView() {
        if (view != null) {
            // Only a presenter that had a view was registered, so unregistering is limited to that
            // case to keep the two calls paired.
            EventBus.getInstance().unregister(this);
        }
        this.view = null;
    }

    @Override
    public void release() {
        // Detaching first keeps late results from reaching a view. With folders null afterwards,
        // the guarded actions do nothing.
        detachView();
        cancelDownload();
        if (folders != null) {
            folders.clear();
            folders = null;
        }
    }

    /** The folder shown; null for the binder's top level. */
    public Folder2 getCurrentFolder() {
        return currentFolder;
    }

    // ---- permissions ----

    @Override
    public boolean isEditable() {
        // access 200 (editor) and 300 (owner) write, as the files list's canWrite takes it
        return binder != null && binder.isRestricted();
    }

    /**
     * True when the binder hands moving and deleting to its owner and owner delegates and the
     * user is neither (then only a search offers them).
     */
    @Override
    public boolean canEdit() {
        // Short-circuit evaluation means getSelfMember is only consulted when the delegate setting
        // is on and the access type isn't 300.
        return binder != null && binder.isOwnerDelegateEnabled() && binder.getAccessType() != 300
                && !binder.getSelfMember().isOwnerDelegate();
    }

    @Override
    public boolean isSearching() {
        // Always false in this presenter.
        return false;
    }

    @Override
    public boolean isShareEnabled() {
        return binder != null && binder.isRestricted();
    }

    @Override
    public boolean isTodoEnabled() {
        return isEditable();
    }

    @Override
    public boolean canCopyToOtherBinder() {
        return binder != null && binder.isRestricted();
    }

    // ---- browsing ----

    private void load() {
        if (folders == null) return;
        // The folder is captured so each callback can drop its result if another folder was opened
        // meanwhile; the comparison is by reference.
        final Folder2 folder = currentFolder;
        if (folder != null && folder.isSignFolder()) {
            // the signature files' folder holds the sign files that were sent out
            shownFolders.clear();
            shownFiles.clear();
            if (view != null) {
                view.updateFolderHeader(folder);
                view.updateViewMode(folder);
            }
            // The lists were emptied above because loadSignatureRow appends sign files to
            // shownFiles instead of replacing it, so a reload would otherwise repeat rows.
            loadSignatureRow();
            return;
        }
        // Files are requested only inside the subfolder callback, so the view hears about a folder
        // only after both lists are filled.
        folders.subscribeSubFolders(folder, new Callbacks.Callback<List<Folder2>>() {
            @Override
            public void onCompleted(List<Folder2> subFolders) {
                // Stale result: another folder was opened since the request, so nothing is
                // touched.
                if (folder != currentFolder) return;
                shownFolders.clear();
                if (subFolders != null) shownFolders.addAll(subFolders);
                folders.subscribeFolder(folder, new Callbacks.Callback<List<BinderFile>>() {
                    @Override
                    public void onCompleted(List<BinderFile> files) {
                        if (folder != currentFolder) return;
                        shownFiles.clear();
                        if (files != null) shownFiles.addAll(files);
                        if (view != null) {
                            // header and view mode of the folder shown, then its content
                            view.updateFolderHeader(folder);
                            view.updateViewMode(folder);
                            // At the top level the list goes out through loadSignatureRow so it
                            // can carry the signature row; a subfolder's list is sent at once
                            // without one.
                            if (folder == null) {
                                loadSignatureRow();
                            } else {
                                view.onListLoaded(new ArrayList<>(shownFolders), new ArrayList<>(shownFiles),
                                        false, false, 0);
                            }
                        }
                    }

                    @Override
                    public void onError(int errorCode, String errorMsg) {
                        report(errorCode, errorMsg);
                    }
                });
            }

            @Override
            public void onError(int errorCode, String errorMsg) {
                report(errorCode, errorMsg);
            }
        });
    }

    /**
     * The top level lists a "Signature Files" row once a sign file was sent out (drafts stay their
     * creator's), marked while one waits for the user's signature; that folder lists those files.
     */
    private void loadSignatureRow() {
        folders.subscribeSignatureFiles(new Callbacks.AsyncCallback<List<SignatureFile>>() {
            @Override
            public void onCompleted(List<SignatureFile> signFiles) {
                boolean hasSignFile = false;
                boolean signRequired = false;
                long lastModified = 0;
                // Example: sign files with statuses 0, 20 and 40, updated at 1000, 2000 and 3000,
                // and the user hasn't submitted on the status-20 one. The first file is skipped,
                // hasSignFile and signRequired end true, and lastModified is 3000.
                for (SignatureFile signFile : signFiles) {
                    if (signFile.getStatus2() == 0) {
                        continue;
                    }
                    hasSignFile = true;
                    // Sign files become rows only inside a folder (the signature files' folder);
                    // at the top level they only set the signature row's flags.
                    if (currentFolder != null) {
                        shownFiles.add(signFile);
                    }
                    SignRequest mine = signFile.getMySignee();
                    // The flag is or-ed across files, so one pending signature marks the whole
                    // row.
                    signRequired |= signFile.getStatus2() == 20 && mine != null && !mine.isSubmitted();
                    lastModified = Math.max(lastModified, signFile.getUpdatedTime());
                }
                // currentFolder is read now, not captured, so the list goes out only while the
                // view still shows the top level or a signature folder.
                if (view != null && (currentFolder == null || currentFolder.isSignFolder())) {
                    // The signature row is requested only at the top level. shownFolders is what
                    // the subfolder load left there, or empty inside the signature folder.
                    view.onListLoaded(new ArrayList<>(shownFolders), new ArrayList<>(shownFiles),
                            hasSignFile && currentFolder == null, signRequired, lastModified);
                }
            }

            @Override
            public void onError(int errorCode, String errorMsg) {
                report(errorCode, errorMsg);
            }
        });
    }

    @Override
    public void openFolder(Folder2 folder) {
        // Null opens the top level; late results for the previous folder are dropped by load's
        // stale checks.
        currentFolder = folder;
        load();
    }

    @Override
    public void navigateUp() {
        if (currentFolder == null) {
            if (view != null) view.onBack();
            return;
        }
        // A folder with no parent yields null, so this lands on the top level.
        currentFolder = currentFolder.getParent();
        load();
    }

    // ---- result helpers ----

    private void report(int code, String msg) {
        if (view != null) view.showErrorCode(code, msg);
    }

    /**
     * Builds a callback that ignores the response and reports success as onResult with the given
     * target, code 0 and no message. The target is the list or object the action got, so the view
     * can tell which action finished.
     */
    private <T> Callbacks.Callback<T> done(final Object target) {
        return new Callbacks.Callback<T>() {
            @Override
            public void onCompleted(T response) {
                if (view != null) view.onResult(target, 0, null);
            }

            @Override
            public void onError(int errorCode, String errorMsg) {
                report(errorCode, errorMsg);
            }
        };
    }

    /**
     * Share callback: errors go to the view, and the view, picture and download urls go to
     * onShared with the shared object as target.
     */
    private ErrorReporter shareReporter(final Object target) {
        return new ErrorReporter() {
            @Override
            public void report(int code, String message) {
                if (view != null) view.showErrorCode(code, message);
            }

            @Override
            public void reportDetail(String viewUrl, String pictureUrl, String downloadUrl) {
                if (view != null) view.onShared(target, viewUrl, pictureUrl, downloadUrl);
            }
        };
    }

    // ---- folders ----

    @Override
    public void createFolder(String name) {
        // A null or empty name does nothing and reports nothing. The folder is made inside the
        // open folder, or at the top level when none is open.
        if (folders == null || TextUtils.isEmpty(name)) return;
        folders.createFolder(name, currentFolder, new Callbacks.Callback<Folder2>() {
            @Override
            public void onCompleted(Folder2 folder) {
                // the new folder arrives through onFoldersAdded
                if (view != null && folder != null) view.onRefresh();
            }

            @Override
            public void onError(int errorCode, String errorMsg) {
                report(errorCode, errorMsg);
            }
        });
    }

    @Override
    public void renameFolder(final Folder2 folder, final String name) {
        if (folders == null) return;
        folders.renameFolder(folder, name, new Callbacks.Callback<Void>() {
            @Override
            public void onCompleted(Void response) {
                if (view != null) view.onRefresh();
            }

            @Override
            public void onError(int errorCode, String errorMsg) {
                report(errorCode, errorMsg);
            }
        });
    }

    @Override
    public void deleteFolder(final Folder2 folder) {
        if (folders == null) return;
        folders.deleteFolder(folder, true, new Callbacks.Callback<Void>() {
            @Override
            public void onCompleted(Void response) {
                // The view is told directly; shownFolders isn't changed here, since
                // onFoldersDeleted is where it shrinks.
                if (view != null) view.onFoldersRemoved(Collections.singletonList(folder));
            }

            @Override
            public void onError(int errorCode, String errorMsg) {
                report(errorCode, errorMsg);
            }
        });
    }

    @Override
    public void shareFolder(Folder2 folder) {
        if (folders != null) folders.requestFolderPublicUrl(folder, shareReporter(folder));
    }

    // ---- files and pages ----

    @Override
    public void renameFile(BinderFile file, final String name) {
        if (folders == null) return;
        folders.renameFile(file, name, new Callbacks.Callback<Void>() {
            @Override
            public void onCompleted(Void response) {
                if (view != null) view.onRefresh();
            }

            @Override
            public void onError(int errorCode, String errorMsg) {
                report(errorCode, errorMsg);
            }
        });
    }

    @Override
    public void deleteFiles(final List<BinderFile> files) {
        // A null or empty list returns without calling the manager.
        if (folders == null || files == null || files.isEmpty()) return;
        folders.deleteFiles(files, new Callbacks.Callback<Void>() {
            @Override
            public void onCompleted(Void response) {
                if (view != null) view.onFilesRemoved(files);
            }

            @Override
            public void onError(int errorCode, String errorMsg) {
                report(errorCode, errorMsg);
            }
        });
    }

    @Override
    public void deletePages(List<Page> pages) {
        if (folders == null || pages == null || pages.isEmpty()) return;
        // The page list itself is the target the view gets back in onResult.
        folders.deletePages(pages, this.<Void>done(pages));
    }

    @Override
    public void mergeFiles(List<BinderFile> files, String name) {
        // A merge of files needs at least two, while mergePages accepts a single page.
        if (folders == null || files == null || files.size() < 2) return;
        folders.mergeFiles(files, name, this.<Void>done(files));
    }

    @Override
    public void mergePages(List<Page> pages, String name) {
        if (folders == null || pages == null || pages.isEmpty()) return;
        folders.mergePages(pages, name, this.<Void>done(pages));
    }

    @Override
    public void rotateFile(BinderFile file) {
        // Rotates by 90 with no callback, so neither success nor error reaches the view from this
        // call.
        if (folders != null) folders.rotateFile(file, 90);
    }

    @Override
    public void cancelUpload(BinderFile file) {
        if (folders != null) folders.cancelUploadFile(file, this.<Void>done(file));
    }

    @Override
    public void shareFile(BinderFile file) {
        if (folders != null) folders.requestFilePublicUrl(file, shareReporter(file));
    }

    @Override
    public void shareFiles(List<BinderFile> files) {
        if (folders == null || files == null || files.isEmpty()) return;
        // An empty page list is passed, so the request covers the files alone.
        folders.requestFilesPagesPublicUrl(files, new ArrayList<Page>(), shareReporter(files));
    }

    @Override
    public void declineSignFile(SignatureFile file, String reason) {
        if (binder == null || file == null) return;
        // A BinderManager is built for the binder on each call.
        new BinderManager(binder).declineSignatureFile(file, reason, this.<Void>done(file));
    }

    /**
     * The binder and folder picked for the files set with setFilesToCopy (bus event 125) or
     * setFilesToMove (126): the files go there, and the screen hears how it went.
     */
    @Subscribe
    public void onSubscribeEvent(BusEvent event) {
        // Event 125 goes with the copy list and 126 with the move list; other ids, or a released
        // manager, are ignored.
        if ((event.getId() != 125 && event.getId() != 126) || folders == null) {
            return;
        }
        final Board target = (Board) event.getData();
        Folder2 folder = null;
        if (event.getBundle() != null) {
            // The chosen folder is optional: a missing bundle, or a parcel that isn't a
            // BinderFolderVO, leaves folder null.
            Object vo = Parcels.unwrap(event.getBundle().getParcelable("BinderFolderVO"));
            if (vo instanceof BinderFolderVO) {
                folder = ((BinderFolderVO) vo).toEntity();
            }
        }
        if (event.getId() == 125 && !filesToCopy.isEmpty()) {
            boolean suppressFeed = FeatureFlags.getInstance().isEnabled(R.bool.enable_suppress_feed_for_copy_file);
            // A copy of the list is sent, so a later setFilesToCopy can't change the request in
            // flight. The list is cleared only on success, so a failed copy keeps the files for
            // another try.
            folders.copyFilesToBinder(new ArrayList<>(filesToCopy), target, folder, suppressFeed, false,
                    new Callbacks.Callback<List<BinderFile>>() {
                        @Override
                        public void onCompleted(List<BinderFile> copied) {
                            filesToCopy.clear();
                            if (view != null) view.onFilesCopied(target);
                        }

                        @Override
                        public void onError(int errorCode, String errorMsg) {
                            if (view != null) view.onCopyFailed();
                        }
                    });
        } else if (event.getId() == 126 && !filesToMove.isEmpty()) {
            // The argument order differs from the copy: the folder comes before the target here.
            // As with the copy, only success clears the list.
            folders.moveFiles(new ArrayList<>(filesToMove), folder, target, new Callbacks.Callback<Void>() {
                @Override
                public void onCompleted(Void response) {
                    filesToMove.clear();
                    if (view != null) view.onFilesMoved(target);
                }

                @Override
                public void onError(int errorCode, String errorMsg) {
                    if (view != null) view.onMoveFailed();
                }
            });
        }
    }

    @Override
    public void setFilesToCopy(List<BinderFile> files) {
        // Replaces the list rather than adding to it; null leaves it empty.
        filesToCopy.clear();
        if (files != null) filesToCopy.addAll(files);
    }

    @Override
    public void setFilesToMove(List<BinderFile> files) {
        filesToMove.clear();
        if (files != null) filesToMove.addAll(files);
    }

    @Override
    public void clearSelectedFiles() {
        // Unlike the setters, this also notifies the view.
        filesToCopy.clear();
        filesToMove.clear();
        if (view != null) view.onSelectionChanged();
    }

    // ---- to-dos ----

    @Override
    public void addTodo(String name, List<String> mentionedUserIds,
                        final Callbacks.AsyncCallback<TodoItem2> callback) {
        // Without a binder the callback gets code -1 at once and nothing is sent.
        if (binder == null) {
            if (callback != null) callback.onError(-1, "no binder");
            return;
        }
        // A fresh feed service serves this one request, and it is cleaned up in both outcomes
        // before the callback runs.
        final FeedServiceImpl feeds = new FeedServiceImpl();
        feeds.init(binder, null);
        feeds.createTodo(name, null, mentionedUserIds, new Callbacks.Callback<TodoItem2>() {
            @Override
            public void onCompleted(TodoItem2 response) {
                feeds.cleanup();
                if (callback != null) callback.onCompleted(response);
            }

            @Override
            public void onError(int errorCode, String errorMsg) {
                feeds.cleanup();
                if (callback != null) callback.onError(errorCode, errorMsg);
            }
        });
    }

    @Override
    public void addTodoAttachments(final TodoItem2 todo, List<EntityBase> attachments) {
        if (todo == null || attachments == null || attachments.isEmpty()) return;
        // The model is set up on the to-do, used once, and released before the view hears the
        // result.
        final BinderModel model = new BinderModelImpl();
        model.init(todo, null);
        model.createAttachments(attachments, new Callbacks.Callback<Void>() {
            @Override
            public void onCompleted(Void response) {
                model.release();
                if (view != null) view.onResult(todo, 0, null);
            }

            @Override
            public void onError(int errorCode, String errorMsg) {
                model.release();
                report(errorCode, errorMsg);
            }
        });
    }

    // ---- downloads ----

    /** Downloads a file's resource. */
    @Override
    public void downloadResource(String url, Resource resource) {
        // With no resource or no binder nothing happens and nothing is reported; an empty resource
        // name falls back to "download".
        String name = resource == null ? null : resource.getName();
        if (resource != null && binder != null) {
            new BinderManager(binder).requestResourcePublicUrl(resource,
                    downloadReporter(url, TextUtils.isEmpty(name) ? "download" : name));
        }
    }

    /** Downloads pages (as one document named after the first page). */
    @Override
    public void downloadPages(String url, List<Page> pages, boolean original) {
        // Example: a first page named scan gives "scan.pdf" when original is false and "scan" when
        // it is true; an unnamed first page gives "pages.pdf".
        String name = pages == null || pages.isEmpty() ? null : pages.get(0).getName();
        // The public url is requested only for its access token; downloadReporter builds the
        // download address from the url argument.
        if (folders != null && pages != null) {
            folders.requestFilesPagesPublicUrl(null, pages,
                    downloadReporter(url, (TextUtils.isEmpty(name) ? "pages" : name) + (original ? "" : ".pdf")));
        }
    }

    /**
     * The url is the binder's path of the content; the download takes the server url, "/board/",
     * the binder id and that path, with the access token ("&t=") of the public url the server signs.
     */
    private ErrorReporter downloadReporter(final String url, final String fileName) {
        return new ErrorReporter() {
            @Override
            public void report(int code, String message) {
                FileOperationsImpl.this.report(code, message);
            }

            @Override
            public void reportDetail(String viewUrl, String pictureUrl, String downloadUrl) {
                // binder is read when the reply comes. Example: for a url "/x" and a downloadUrl
                // ending "?k=1&t=abc", the result is the server url, "/board/", the binder id,
                // then "/x&t=abc". Without "&t=" no token is added.
                String full = BinderAppDelegate.getInstance().getServerUrl() + "/board/" + binder.getObjectId() + url;
                if (downloadUrl != null && downloadUrl.contains("&t=")) {
                    // lastIndexOf keeps the last "&t=" parameter and everything after it.
                    full += downloadUrl.substring(downloadUrl.lastIndexOf("&t="));
                }
                enqueue(full, fileName);
            }
        };
    }

    /** The screen downloads (downloadFile takes the url and the file name); without one, the system does. */
    private void enqueue(String url, String fileName) {
        if (TextUtils.isEmpty(url)) return;
        if (view != null) {
            view.downloadFile(url, fileName);
        } else if (!DownloadUtils.enqueueDownload(BinderAppDelegate.getContext(), url, fileName)) {
            report(-1, fileName);
        }
    }

    @Override
    public void download(String url, String destDir, String fileName, ShareHelper.DownloadListener2 listener) {
        ShareHelper.getInstance().download(url, destDir, fileName, listener);
    }

    @Override
    public void cancelDownload() {
        ShareHelper.getInstance().cancelDownload();
    }

    @Override
    public boolean handleError(int errorCode, String errorMsg) {
        // Code 0 counts as no error, and with no view nothing can be shown; either way false
        // leaves the error to the caller.
        if (errorCode == 0 || view == null) return false;
        view.showErrorCode(errorCode, errorMsg);
        return true;
    }

    // ---- ItemListProvider ----

    @Override
    public List<SvgTag> listItems(Page page) {
        // Every page gets an empty list, which Collections.emptyList makes unmodifiable.
        return Collections.emptyList();
    }

    // ---- live changes of the binder ----

    private boolean inCurrent(Folder2 parent) {
        // Both null means the top level matches the top level, and one null means no match.
        // Otherwise folders match by item id, so a newer object of the same folder still counts.
        if (parent == null || currentFolder == null) return parent == currentFolder;
        return TextUtils.equals(parent.getItemId(), currentFolder.getItemId());
    }

    @Override
    public void onCleared() {
        // Drops the mirrors together with the view's rows, so later additions don't mix with rows
        // that are gone.
        shownFolders.clear();
        shownFiles.clear();
        if (view != null) view.onClear();
    }

    @Override
    public void onFolderChanged(Folder2 folder) {
        // Swaps in the newer object of the open folder, matched by item id, so later getParent and
        // isSignFolder calls read its current data.
        if (folder != null && currentFolder != null
                && TextUtils.equals(folder.getItemId(), currentFolder.getItemId())) {
            currentFolder = folder;
        }
    }

    @Override
    public void onFilesAdded(List<BinderFile> files) {
        List<BinderFile> mine = new ArrayList<>();
        // Example: with folder A open, added files whose parents are A and B give the view only
        // A's file; B's file is dropped.
        for (BinderFile f : files) if (inCurrent(f.getParent())) mine.add(f);
        if (!mine.isEmpty()) {
            shownFiles.addAll(mine);
            if (view != null) view.onFilesAdded(mine);
        }
    }

    @Override
    public void onFilesUpdated(List<BinderFile> files) {
        // Updates pass through unfiltered, whichever folder they belong to.
        if (view != null) view.onFilesUpdated(files);
    }

    @Override
    public void onFilesDeleted(List<BinderFile> files) {
        // Deletions are passed on whether or not the files are shown.
        shownFiles.removeAll(files);
        if (view != null) view.onFilesRemoved(files);
    }

    @Override
    public void onPagesAdded(List<Page> pages) {
        if (view != null) view.onPagesLoaded(pages);
    }

    @Override
    public void onPagesUpdated(List<Page> pages) {
        if (view != null) view.onPagesLoaded(pages);
    }

    @Override
    public void onPagesDeleted(List<Page> pages) {
        // Deleted pages aren't passed on one by one; the view refreshes instead.
        if (view != null) view.onRefresh();
    }

    @Override
    public void onFoldersAdded(List<Folder2> added) {
        List<Folder2> mine = new ArrayList<>();
        for (Folder2 f : added) {
            if (inCurrent(f.getParent())) {
                shownFolders.add(f);
                mine.add(f);
            }
        }
        if (!mine.isEmpty() && view != null) view.onFoldersLoaded(mine);
    }

    @Override
    public void onFoldersUpdated(List<Folder2> updated) {
        if (view != null) view.onFoldersChanged(updated);
    }

    @Override
    public void onFoldersDeleted(List<Folder2> deleted) {
        shownFolders.removeAll(deleted);
        if (view != null) view.onFoldersRemoved(deleted);
        // If the open folder itself was deleted, the screen falls back to the top level and
        // reloads. Only the open folder's own item id is compared.
        if (currentFolder != null) {
            for (Folder2 f : deleted) {
                if (TextUtils.equals(f.getItemId(), currentFolder.getItemId())) {
                    currentFolder = null;
                    load();
                    break;
                }
            }
        }
    }

    @Override
    public void onSignatureFilesAdded(List<SignatureFile> files) {
        if (view != null) view.onSignaturesLoaded(files);
    }

    @Override
    public void onSignatureFilesUpdated(List<SignatureFile> files) {
        if (view != null) view.onSignaturesLoaded(files);
        // the signature files' folder shows each file's state
        if (currentFolder != null && currentFolder.isSignFolder()) load();
    }

    @Override
    public void onSignatureFilesDeleted(List<SignatureFile> files) {
        // Removed sign files aren't passed on one by one; the view refreshes instead.
        if (view != null) view.onRefresh();
    }
}

/*
 * Declares the operations on one binder's folders, files, pages and signature files. These cover
 * subscribing to them, creating, renaming, copying, moving, merging and deleting them, rotating
 * files, and requesting or emailing public view URLs. Folder, file and page changes go to a
 * SignatureEventListener, and signature-file changes go to a separate SignatureFileListener; init
 * supplies both.
 */
package com.belrazo.binder.model.api;

import com.belrazo.binder.model.entity.Board;
import com.belrazo.binder.model.entity.Board2;
import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.Folder2;
import com.belrazo.binder.model.entity.Page;
import com.belrazo.binder.model.entity.SignatureFile;

import java.util.List;

/**
 * abstraction of the service managing folders, files, pages and signature files
 */
public interface SignatureService extends Callbacks {
    /**
     * Binds the service to a binder and sets its two listeners: one for folder, file and page
     * events, one for signature-file events. Either listener may be null.
     */
    void init(Board2 binder, SignatureEventListener fileFolderCallback, SignatureFileListener signatureFileCallback);

    /**
     * Reports the sub-folders through an AsyncCallback, while subscribeFolder uses a Callback.
     */
    void subscribeSubFolders(Folder2 parent, AsyncCallback<List<Folder2>> callback);

    /**
     * Subscribes to the files of a folder; pushed changes go to the folder, file and page listener.
     */
    void subscribeFolder(Folder2 parent, Callback<List<BinderFile>> callback);

    /**
     * Takes no folder, so it is scoped only by the binder given to init.
     */
    void subscribeSignatureFiles(AsyncCallback<List<SignatureFile>> callback);

    /**
     * Events shared by anything that shows folder contents: a cleared state, a change to the
     * folder itself, and added, updated or deleted batches of files and pages.
     */
    interface SignatureItemListener {
        void onCleared();

        void onFolderChanged(Folder2 folder);

        void onFilesAdded(List<BinderFile> files);
        void onFilesUpdated(List<BinderFile> files);
        void onFilesDeleted(List<BinderFile> files);

        void onPagesAdded(List<Page> pages);
        void onPagesUpdated(List<Page> pages);
        void onPagesDeleted(List<Page> pages);
    }

    /**
     * Adds sub-folder batches to the item events; this is the type init takes for folder, file and
     * page events.
     */
    interface SignatureEventListener extends SignatureItemListener {
        void onFoldersAdded(List<Folder2> folders);
        void onFoldersUpdated(List<Folder2> folders);
        void onFoldersDeleted(List<Folder2> folders);
    }

    /**
     * Unrelated to the item listeners, so a caller can follow signature files without handling any
     * folder events.
     */
    interface SignatureFileListener {
        void onSignatureFilesAdded(List<SignatureFile> files);
        void onSignatureFilesUpdated(List<SignatureFile> files);
        void onSignatureFilesDeleted(List<SignatureFile> files);
    }

    void createFolder(String name, Folder2 parent, Callback<Folder2> callback);

    void renameFolder(Folder2 folder, String newName, AsyncCallback<Void> callback);

    void deleteFolder(Folder2 folder, boolean recursively, AsyncCallback<Void> callback);

    /**
     * The four copy methods differ only in their extra arguments: a suppressFeed flag, an added
     * suppressFeedEnabled flag, or a destination binder id string in place of a Board.
     */
    void copyFiles(List<BinderFile> files, Board destBinder, Folder2 destFolder, Callback<List<BinderFile>> callback);

    void copyFilesWithFeedFlag(List<BinderFile> files, Board destBinder, Folder2 destFolder, boolean suppressFeed,
                               Callback<List<BinderFile>> callback);

    void copyFilesToBinder(List<BinderFile> files, Board destBinder, Folder2 destFolder, boolean suppressFeedEnabled,
                           boolean suppressFeed, Callback<List<BinderFile>> callback);

    void copyFilesToBinderId(List<BinderFile> files, String destBinderId, Folder2 destFolder, boolean suppressFeed,
                             Callback<List<BinderFile>> callback);

    void renameFile(BinderFile file, String newName, Callback<Void> callback);

    void deleteFiles(List<BinderFile> files, Callback<Void> callback);

    void cancelUploadFile(BinderFile file, Callback<Void> callback);

    /**
     * Takes the destination folder before the binder, the reverse of the copy methods.
     */
    void moveFiles(List<BinderFile> files, Folder2 destFolder, Board destBinder, Callback<Void> callback);

    void mergeFiles(List<BinderFile> files, String newFileName, Callback<Void> callback);

    /**
     * These public-URL requests take an ErrorReporter rather than a Callback.
     */
    void requestFolderPublicUrl(Folder2 folder, ErrorReporter callback);

    void shareFolders(List<Folder2> folders, ErrorReporter callback);

    void requestFilePublicUrl(BinderFile file, ErrorReporter callback);

    void requestFilesPagesPublicUrl(List<BinderFile> files, List<Page> pages, ErrorReporter callback);

    /**
     * Unlike the URL requests, it takes folders, files and pages together, plus recipient emails
     * and a message, and it reports through a Callback.
     */
    void emailPublicViewUrls(List<Folder2> folders, List<BinderFile> files, List<Page> pages, List<String> emails,
                             String message, Callback<Void> callback);

    void deletePages(List<Page> pages, Callback<Void> callback);

    /**
     * The only file operation here with no callback parameter; degree is a long.
     */
    void rotateFile(BinderFile file, long degree);

    void mergePages(List<Page> pages, String newName, Callback<Void> callback);

    void copyPages(List<Page> pages, Board binder, Folder2 folder, boolean withAnnotations, boolean withComments,
                    AsyncCallback<Void> callback);

    /**
     * Like moveFiles, it takes the folder before the binder, whereas copyPages takes the binder
     * first. It also takes a new file name, which copyPages does not.
     */
    void movePages(List<Page> pages, Folder2 folder, Board binder, boolean withAnnotations, boolean withComments,
                    String newFileName, Callback<Void> callback);

    void clear();
}

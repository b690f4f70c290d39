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
    void fetchFolders(Folder2 parentFolder, Callback<List<Folder2>> cb);
    /**
     * Reports failure through an ErrorReporter rather than a Callback, as saveFile, deleteFolders
     * and removeFilesAndPages also do.
     */
    void deleteFolder(Folder2 folder, ErrorReporter reporter);
    void renameFolder(Folder2 folder, String name, Callback<Void> cb);
    void setFolderLocked(Folder2 folder, boolean locked, Callback<Void> cb);

    /**
     * Signature files are fetched without a folder argument, unlike fetchFolderFiles.
     */
    void fetchSignatureFiles(Callback<List<SignatureFile>> cb);
    void renameFile(BinderFile file, String name, Callback<Void> cb);
    void fetchFolderFiles(Folder2 folder, Callback<List<BinderFile>> cb);
    void deleteFile(BinderFile file, Callback<Void> cb);
    void saveFile(BinderFile file, ErrorReporter reporter);
    void updateFileTimestamp(BinderFile file, long datetime);

    /**
     * Takes two listeners: one for folder, file and page events, one for signature-file events.
     */
    void addSignatureListener(Board binder, SignatureEventListener eventListener, SignatureFileListener fileListener);

    /**
     * Per-item events. onCleared and onFolderChanged carry no batch, while files and pages arrive
     * as lists per kind of change.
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
     * Adds folder batches on top of the item events.
     */
    interface SignatureEventListener extends SignatureItemListener {
        void onFoldersAdded(List<Folder2> folders);
        void onFoldersUpdated(List<Folder2> folders);
        void onFoldersDeleted(List<Folder2> folders);
    }

    interface SignatureFileListener {
        void onSignatureFilesAdded(List<SignatureFile> files);
        void onSignatureFilesUpdated(List<SignatureFile> files);
        void onSignatureFilesDeleted(List<SignatureFile> files);
    }

    void createFolder(String folderName, Folder2 parentFolder, Callback<Folder2> callback);

    void deleteFolders(List<Folder2> folders, ErrorReporter errorReporter);

    void deleteFiles(List<BinderFile> files,Callback<Void> cb);

    void moveFiles(List<BinderFile> files, Board2 fromBinder, Folder2 targetFolder, Callback<List<BinderFile>> cb);

    /**
     * copyFilesWithOptions takes the same arguments plus isDraft.
     */
    void copyFiles(List<BinderFile> files, Board2 fromBinder, Folder2 targetFolder , boolean bMoveTransfer, Callback<List<BinderFile>> cb);

    void copyFilesWithOptions(List<BinderFile> files, Board2 fromBinder, Folder2 targetFolder , boolean bMoveTransfer, boolean isDraft, Callback<List<BinderFile>> cb);

    void transferFiles(List<BinderFile> files, Folder2 targetFolder, Board2 targetBinder, Callback<Void> cb);

    /**
     * Pages can be grouped, marked as draft and given a title when transferred.
     */
    void transferPages(List<Page> pages, Folder2 targetFolder, Board2 targetBinder, boolean bGroup, boolean isDraft, String title, Callback<Void> cb);

    void setFilesTitle(List<BinderFile> files, String title, Callback<Void> cb);

    void copyFilesToFolder(List<BinderFile> files, String title, Folder2 toFolder, boolean bMoveTransfer, Callback<List<BinderFile>> cb);

    /**
     * Removes files and pages together in one call.
     */
    void removeFilesAndPages(List<BinderFile> files, List<Page> pages, ErrorReporter errorReporter);

    /**
     * Targets are given as strings rather than Board2 and Folder2 entities.
     */
    void moveItems(List<Folder2> folders, List<BinderFile> files, List<Page> pages, List<String> targetBinders, String targetFolder, Callback<Void> cb);

    void deletePages(List<Page> pages, Callback<Void> cb);

    /**
     * Shares the bGroup and isDraft flags with transferPages.
     */
    void copyPages(List<Page> pages, Board2 fromBinder, Folder2 targetFolder, boolean bGroup, boolean isDraft, Callback<Void> cb);

    void setPagesTitle(List<Page> pages, String title, Callback<Void> cb);

    void clear();
}

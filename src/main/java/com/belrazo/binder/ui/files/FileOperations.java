/*
 * Declares what a binder's file screen asks of its presenter. The screen calls these methods for
 * user actions and learns most outcomes later, through callbacks on its FileListView, instead of
 * through return values. The permission queries answer at once from the binder set last.
 */
package com.belrazo.binder.ui.files;

import com.belrazo.binder.model.api.Callbacks;
import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.Board2;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.entity.Folder2;
import com.belrazo.binder.model.entity.Page;
import com.belrazo.binder.model.entity.Resource;
import com.belrazo.binder.model.entity.SignatureFile;
import com.belrazo.binder.model.entity.TodoItem2;
import com.belrazo.binder.ui.base.BasePresenter;
import com.belrazo.binder.ui.util.ShareHelper;

import java.util.List;

/**
 * What a binder's file screen asks of its presenter: browsing folders, changing files, folders
 * and pages, sharing and downloading them, and adding them to to-dos. Results reach the
 * {@link FileListView}.
 */
public interface FileOperations extends BasePresenter<FileListView, Board2> {

    /**
     * Switches the binder that every later call acts on.
     */
    void setBinder(Board2 binder);

    // ---- permissions and state ----

    boolean isEditable();

    /**
     * Not the same test as isEditable: in FileOperationsImpl it concerns owner delegation.
     */
    boolean canEdit();

    boolean isSearching();

    boolean isShareEnabled();

    boolean isTodoEnabled();

    boolean canCopyToOtherBinder();

    // ---- browsing ----

    void openFolder(Folder2 folder);

    /**
     * Goes to the parent of the folder shown. At the top level, which openFolder reaches with
     * null, it asks the view to go back instead.
     */
    void navigateUp();

    // ---- folders ----

    void createFolder(String name);

    void renameFolder(Folder2 folder, String name);

    void deleteFolder(Folder2 folder);

    void shareFolder(Folder2 folder);

    // ---- files and pages ----

    void renameFile(BinderFile file, String name);

    void deleteFiles(List<BinderFile> files);

    void deletePages(List<Page> pages);

    /**
     * FileOperationsImpl ignores lists of fewer than two files.
     */
    void mergeFiles(List<BinderFile> files, String name);

    void mergePages(List<Page> pages, String name);

    void rotateFile(BinderFile file);

    void cancelUpload(BinderFile file);

    void shareFile(BinderFile file);

    void shareFiles(List<BinderFile> files);

    /**
     * Declines the user's signing of the file and passes the reason along.
     */
    void declineSignFile(SignatureFile file, String reason);

    /** Remembers the files the next copy (to another binder) takes. */
    void setFilesToCopy(List<BinderFile> files);

    /** Remembers the files the next move takes. */
    void setFilesToMove(List<BinderFile> files);

    void clearSelectedFiles();

    // ---- to-dos ----

    void addTodo(String name, List<String> mentionedUserIds, Callbacks.AsyncCallback<TodoItem2> callback);

    /**
     * Takes a to-do, such as the one addTodo hands its callback.
     */
    void addTodoAttachments(TodoItem2 todo, List<EntityBase> attachments);

    // ---- downloads ----

    void downloadResource(String url, Resource resource);

    void downloadPages(String url, List<Page> pages, boolean original);

    /**
     * Hands the url, directory, name and listener straight to ShareHelper, unlike downloadResource
     * and downloadPages.
     */
    void download(String url, String destDir, String fileName, ShareHelper.DownloadListener2 listener);

    /**
     * Also called when the presenter is released.
     */
    void cancelDownload();

    /**
     * Shows an error the screen got from elsewhere; returns true when it was shown.
     */
    boolean handleError(int errorCode, String errorMsg);
}

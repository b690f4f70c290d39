/*
 * Declares what the file list screen can ask of its presenter, bound through BasePresenter to a
 * FileListView and a Board2. The methods fall into three groups: showing content (messages,
 * documents, pages, files, info and share dialogs), navigation and state queries (opening files
 * and folders, refresh, editability, searching, empty, loading and refreshing), and bulk actions
 * on lists of files or pages (delete, move, copy, share).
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

public interface FileListPresenter extends BasePresenter<FileListView, Board2> {
    boolean handleMenuItem(int itemId, String suggestedName);

    void showEntities(TodoItem2 newTask, List<EntityBase> list);
    void showMessage(String s);
    void showDocument(String title, Resource resource);
    void showShareDialog(String emails, String title, String message, ShareHelper.DownloadListener2 callback);
    void showSelectDialog(String title, List<String> menus, Callbacks.AsyncCallback<TodoItem2> callback);
    void showPages(String binderId, List<Page> pages, boolean isReadOnly);
    void showFile(BinderFile file);

    void showFiles(List<BinderFile> items, String title);

    void showPagesMessage(List<Page> pages, String url);

    void hideFile(BinderFile file);

    void hideFolder(Folder2 folder);

    void dismissDialog();
    void openFile(BinderFile file);
    void openFolder(Folder2 folder);
    boolean isEditable();
    void updateFolder(Folder2 folder);

    void refresh();

    void showFileInfo(BinderFile file, String title);

    void showFolderInfo(Folder2 folder, String title);

    boolean isSearching();

    boolean canEdit();

    void showSignatureFile(SignatureFile file, String entityId);

    boolean isEmpty();

    boolean isLoading();
    boolean isRefreshing();
    void hideLoading();
    void deleteFiles(List<BinderFile> info);

    void moveFiles(List<BinderFile> info);

    void deletePages(List<Page> info);

    void copyFiles(List<BinderFile> info);

    void shareFiles(List<BinderFile> info);
}

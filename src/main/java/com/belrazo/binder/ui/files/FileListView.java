/*
 * Declares the callbacks a presenter uses to push data and outcomes to the file list screen.
 * Loaded data arrives through the on...Loaded methods, incremental changes through onFilesAdded,
 * onFilesRemoved, onFilesUpdated and their folder counterparts, and failures through onMoveFailed,
 * onCopyFailed, showGenericError and showErrorCode.
 */
package com.belrazo.binder.ui.files;

import com.belrazo.binder.model.entity.Board;
import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.Bot;
import com.belrazo.binder.model.entity.Folder2;
import com.belrazo.binder.model.entity.Member;
import com.belrazo.binder.model.entity.Page;
import com.belrazo.binder.model.entity.SignatureFile;
import com.belrazo.binder.ui.base.BaseView;

import java.util.List;

public interface FileListView extends BaseView {
    void onMoveFailed();

    void onFileDeleted();

    void setLoading(boolean loading);

    void onRefresh();

    void showGenericError();

    void onCopyFailed();

    void onSelectionChanged();

    /**
     * Takes the same arguments, in the same order, as FileListAdapter.loadData.
     */
    void onListLoaded(List<Folder2> folders, List<BinderFile> files, boolean hasSignFile, boolean signRequired, long lastSignModifiedTime);

    void onMembersLoaded(List<Member> members);

    void onBotsLoaded(List<Bot> bots);

    void updateFolderHeader(Folder2 folder);

    void onFilesAdded(List<BinderFile> files);

    void updateViewMode(Folder2 folder);

    void onFilesRemoved(List<BinderFile> files);

    void onFilesUpdated(List<BinderFile> files);

    void onPagesLoaded(List<Page> pages);

    void onFoldersRemoved(List<Folder2> folders);

    void onFoldersLoaded(List<Folder2> folders);

    void onFoldersChanged(List<Folder2> folders);

    <T> void onResult(T target, int resultCode, String message);

    void onClear();

    void onBack();

    <T> void onShared(T target, String viewUrl, String pictureUrl, String downloadUrl);

    void showErrorCode(int errorCode, String errorMsg);

    void downloadFile(String url, String fileName);

    void onFolderMoved(Folder2 srcFolder, Folder2 dstFolder);

    void onFilesCopied(Board binder);

    void onFilesMoved(Board binder);

    void onSignaturesLoaded(List<SignatureFile> list);
}

/*
 * A BaseRepo of files that fetches per folder and renames, deletes and shares files, each call
 * answered through ApiCallback.
 */
package com.belrazo.sdk.chat.repo;

import com.belrazo.sdk.chat.model.File;
import com.belrazo.sdk.chat.model.Folder;
import com.belrazo.sdk.chat.model.ShareData;
import com.belrazo.sdk.common.ApiCallback;
import com.belrazo.sdk.common.BaseRepo;

import java.util.List;

public interface FileRepo extends BaseRepo<File> {

    /**
     * A null folder fetches the files at the top level of the chat.
     */
    void fetchFiles(Folder folder, ApiCallback<List<File>> callback);

    void renameFile(File file, String newName, ApiCallback<Void> callback);

    /**
     * Takes a list, so several files go in one call with one callback.
     */
    void deleteFiles(List<File> files, ApiCallback<Void> callback);

    void shareFiles(List<File> files, ApiCallback<ShareData> callback);
}

/*
 * A BaseRepo of folders that mirrors FileRepo: fetch per parent folder, rename, delete and share.
 */
package com.belrazo.sdk.chat.repo;

import com.belrazo.sdk.chat.model.Folder;
import com.belrazo.sdk.chat.model.ShareData;
import com.belrazo.sdk.common.ApiCallback;
import com.belrazo.sdk.common.BaseRepo;

import java.util.List;

public interface FolderRepo extends BaseRepo<Folder> {

    /**
     * A null folder fetches the folders at the top level of the chat.
     */
    void fetchFolders(Folder folder, ApiCallback<List<Folder>> callback);

    void renameFolder(Folder folder, String newName, ApiCallback<Void> callback);

    /**
     * Takes one folder per call, unlike deleteFiles, which takes a list.
     */
    void deleteFolder(Folder folder, ApiCallback<Void> callback);

    void shareFolders(List<Folder> folders, ApiCallback<ShareData> callback);
}

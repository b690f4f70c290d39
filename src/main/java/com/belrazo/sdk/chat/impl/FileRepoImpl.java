/*
 * Implements a chat's file repository on top of a binder service and a signature service, both
 * taken from InteractorFactory when the repo is built. Each asynchronous operation first loads the
 * chat's binder by board id. It then re-initialises the shared signature service with that binder
 * and the stored event listener before sending the fetch, delete, rename or share request.
 * Binder-layer files are wrapped as SDK File objects. Errors from either stage are translated
 * through ErrorCodeUtils before they reach the caller's ApiCallback. setOnChangedListener installs
 * the listener that later init calls reuse, and cleanup releases both services.
 */
package com.belrazo.sdk.chat.impl;

import com.belrazo.binder.model.api.BinderService3;
import com.belrazo.binder.model.api.Callbacks;
import com.belrazo.binder.model.api.ErrorReporter;
import com.belrazo.binder.model.api.SignatureService;
import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.Board2;
import com.belrazo.binder.model.entity.Folder2;
import com.belrazo.binder.model.entity.Page;
import com.belrazo.sdk.chat.model.Chat;
import com.belrazo.sdk.chat.model.File;
import com.belrazo.sdk.chat.model.Folder;
import com.belrazo.sdk.chat.model.ShareData;
import com.belrazo.sdk.chat.repo.FileRepo;
import com.belrazo.sdk.common.ApiCallback;
import com.belrazo.sdk.common.BaseRepo;
import com.belrazo.sdk.common.impl.ErrorCodeUtils;
import com.belrazo.sdk.common.impl.InteractorFactory;
import com.belrazo.sdk.common.impl.UserBinderUtils;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class FileRepoImpl implements FileRepo {
    private static final String TAG = FileRepoImpl.class.getSimpleName();
    /**
     * Supplies the user binder whose board id every operation loads; it is cast to ChatImpl each
     * time, so it must be that implementation.
     */
    private final Chat chat;
    /**
     * Set to null by cleanup, so no operation may be called after cleanup has run.
     */
    private BinderService3 binderService;
    private SignatureService signatureService;
    /**
     * Assigned only inside setOnChangedListener and passed to every init call, so until that
     * method runs the init calls receive null here.
     */
    private SignatureService.SignatureEventListener signatureEventListener;

    /**
     * Only obtains the services; no binder is loaded until an operation runs.
     */
    public FileRepoImpl(Chat chat) {
        this.chat = chat;
        binderService = InteractorFactory.getInstance().makeBinderInteractor();
        signatureService = InteractorFactory.getInstance().makeBinderFileFolderInteractor();
    }

    /**
     * Loads the binder, then subscribes to the folder. The subscription callback delivers the
     * folder's BinderFile list, which is wrapped one to one as FileImpl objects.
     */
    @Override
    public void fetchFiles(Folder folder, final ApiCallback<List<File>> apiCallback) {
        Log.i(TAG, "fetchFiles() called with Folder = {}, callback = {}",
                folder.getName(), apiCallback);
        // The folder argument must be a FolderImpl, because its wrapped Folder2 is what the
        // subscription needs.
        UserBinderUtils.loadBinder(binderService, ((ChatImpl) chat).getUserBinder().getBoardId(), new ApiCallback<Board2>() {
            @Override
            public void onCompleted(Board2 binder) {
                // Init runs again on every call because the service is shared with the other
                // operations and with setOnChangedListener; passing the stored listener keeps
                // change events going to it.
                signatureService.init(binderService.getBinder(), signatureEventListener, null);
                signatureService.subscribeFolder(((FolderImpl) folder).getBinderFolder(), new Callbacks.Callback<List<BinderFile>>() {
                    @Override
                    public void onCompleted(List<BinderFile> response) {
                        Log.i(TAG, "fetchFiles success with file size = {}", response.size());
                        // A null response still yields an empty list through toFileList, never
                        // null.
                        apiCallback.onCompleted(toFileList(response));
                    }

                    @Override
                    public void onError(int errorCode, String message) {
                        Log.e(TAG, "fetchFiles() failed with errorCode={}, message={}", errorCode, message);
                        // The message is derived from the translated SDK code, not taken from the
                        // server's message, so callers always see SDK wording for a given code.
                        int errCode = ErrorCodeUtils.convertToSDKErrorCode(errorCode);
                        String errMsg = ErrorCodeUtils.convertToSDKErrorMessage(errCode);
                        apiCallback.onError(errCode, errMsg);
                    }
                });
            }

            // Failure to load the binder ends the call here; the subscription is never attempted.
            @Override
            public void onError(int errorCode, String errorMsg) {
                Log.e(TAG, "fetchFiles() and loadBinder() failed with errorCode={}, message={}", errorCode, errorMsg);
                int errCode = ErrorCodeUtils.convertToSDKErrorCode(errorCode);
                String errMsg = ErrorCodeUtils.convertToSDKErrorMessage(errCode);
                apiCallback.onError(errCode, errMsg);
            }
        });
    }

    /**
     * Unwraps the files to their BinderFile objects after the binder loads; every element must be
     * a FileImpl.
     */
    @Override
    public void deleteFiles(final List<File> files, final ApiCallback<Void> apiCallback) {
        Log.i(TAG, "deleteFiles() called with file.size = {}, callback = {}",
                files.size(), apiCallback);
        UserBinderUtils.loadBinder(binderService, ((ChatImpl) chat).getUserBinder().getBoardId(), new ApiCallback<Board2>() {
            @Override
            public void onCompleted(Board2 binder) {
                Log.i(TAG, "deleteFiles() and loadBinder() success!");
                signatureService.init(binderService.getBinder(), signatureEventListener, null);
                // An empty or null input list is sent as an empty BinderFile list, because
                // toBinderFiles never returns null.
                signatureService.deleteFiles(toBinderFiles(files), new Callbacks.Callback<Void>() {
                    @Override
                    public void onCompleted(Void response) {
                        Log.i(TAG, "deleteFiles() success!");
                        // Completion carries no value, so null is passed for the Void result.
                        apiCallback.onCompleted(null);
                    }

                    @Override
                    public void onError(int errorCode, String message) {
                        Log.e(TAG, "deleteFiles(), errorCode={}, message={}", errorCode, message);
                        int errCode = ErrorCodeUtils.convertToSDKErrorCode(errorCode);
                        String errMsg = ErrorCodeUtils.convertToSDKErrorMessage(errCode);
                        apiCallback.onError(errCode, errMsg);
                    }
                });
            }

            @Override
            public void onError(int errorCode, String errorMsg) {
                Log.e(TAG, "deleteFiles() and loadBinder() failed with errorCode={}, message={}", errorCode, errorMsg);
                int errCode = ErrorCodeUtils.convertToSDKErrorCode(errorCode);
                String errMsg = ErrorCodeUtils.convertToSDKErrorMessage(errCode);
                apiCallback.onError(errCode, errMsg);
            }
        });
    }

    /**
     * newName is taken as a base name without extension; the current file's extension is appended
     * before the request.
     */
    @Override
    public void renameFile(File file, final String newName, final ApiCallback<Void> apiCallback) {
        Log.i(TAG, "renameFile() called with file = {}, newName = {}, callback = {}",
                file.getName(), newName, apiCallback);
        UserBinderUtils.loadBinder(binderService, ((ChatImpl) chat).getUserBinder().getBoardId(), new ApiCallback<Board2>() {
            @Override
            public void onCompleted(Board2 binder) {
                Log.i(TAG, "renameFile() and loadBinder() success!");
                String name = newName;
                // The file must be a FileImpl; its BinderFile supplies both the extension and the
                // target of the rename.
                final BinderFile binderFile = ((FileImpl) file).getBinderFile();
                // Keep the file's existing extension on the new name
                if (!StringUtils.isEmpty(binderFile.getExtension())) {
                    // For a file with extension pdf and newName summary, the service receives
                    // summary.pdf; a null or empty extension leaves the name exactly as given.
                    name += "." + binderFile.getExtension();
                }
                signatureService.init(binderService.getBinder(), signatureEventListener, null);
                signatureService.renameFile(binderFile, name, new Callbacks.Callback<Void>() {
                    @Override
                    public void onCompleted(Void response) {
                        // Logs the caller's base name, not the name with the extension that was
                        // actually sent.
                        Log.i(TAG, "renameFile() success with name = {}", newName);
                        apiCallback.onCompleted(null);
                    }

                    @Override
                    public void onError(int errorCode, String message) {
                        Log.e(TAG, "renameFile() failed with errorCode={}, message={}", errorCode, message);
                        int errCode = ErrorCodeUtils.convertToSDKErrorCode(errorCode);
                        String errMsg = ErrorCodeUtils.convertToSDKErrorMessage(errCode);
                        apiCallback.onError(errCode, errMsg);
                    }
                });
            }

            @Override
            public void onError(int errorCode, String errorMsg) {
                Log.e(TAG, "renameFile() and loadBinder() failed with errorCode={}, message={}", errorCode, errorMsg);
                int errCode = ErrorCodeUtils.convertToSDKErrorCode(errorCode);
                String errMsg = ErrorCodeUtils.convertToSDKErrorMessage(errCode);
                apiCallback.onError(errCode, errMsg);
            }
        });
    }

    /**
     * Requests public URLs for the files' pages after the binder loads, and reports through an
     * ErrorReporter rather than a Callback.
     */
    @Override
    public void shareFiles(List<File> files, final ApiCallback<ShareData> apiCallback) {
        Log.i(TAG, "shareFiles() called with files size = {}, newName = {}, callback = {}",
                files.size(), apiCallback);
        UserBinderUtils.loadBinder(binderService, ((ChatImpl) chat).getUserBinder().getBoardId(), new ApiCallback<Board2>() {
            @Override
            public void onCompleted(Board2 binder) {
                Log.i(TAG, "shareFiles() and loadBinder() success!");
                signatureService.init(binderService.getBinder(), signatureEventListener, null);
                signatureService.requestFilesPagesPublicUrl(toBinderFiles(files), null, new ErrorReporter() {
                    @Override
                    public void reportDetail(String viewUrl, String pictureUrl, String downloadUrl) {
                        Log.i(TAG, "shareFiles() done with download url = {}", downloadUrl);
                        // Of the three URLs reported, only the picture and download URLs go into
                        // ShareData; the view URL is only available here.
                        apiCallback.onCompleted(new ShareData(pictureUrl, downloadUrl));
                    }

                    // Share errors arrive through report and go through the same code and message
                    // translation as the other operations.
                    @Override
                    public void report(int errorCode, String message) {
                        Log.e(TAG, "shareFiles requestPublicViewUrl(), code={}, message={}", errorCode, message);
                        int errCode = ErrorCodeUtils.convertToSDKErrorCode(errorCode);
                        String errMsg = ErrorCodeUtils.convertToSDKErrorMessage(errCode);
                        apiCallback.onError(errCode, errMsg);
                    }
                });
            }

            @Override
            public void onError(int errorCode, String errorMsg) {
                Log.e(TAG, "shareFiles() and loadBinder() failed with errorCode={}, message={}", errorCode, errorMsg);
                int errCode = ErrorCodeUtils.convertToSDKErrorCode(errorCode);
                String errMsg = ErrorCodeUtils.convertToSDKErrorMessage(errCode);
                apiCallback.onError(errCode, errMsg);
            }
        });
    }

    /**
     * No list field is kept in this repo, so synchronous access is refused and callers must use
     * fetchFiles.
     */
    @Override
    public List<File> getList() {
        throw new UnsupportedOperationException("Use API fetchFiles() instead.");
    }

    /**
     * Only file events reach the listener, each batch wrapped through toFileList; folder, page and
     * cleared events are received and dropped.
     */
    @Override
    public void setOnChangedListener(final BaseRepo.OnRepoChangedListener<File> listener) {
        // Uses the chat's current user binder directly, without loadBinder. The other operations
        // call init on the same signatureService too, so whichever init ran last decides its
        // binder; they pass the listener registered here.
        signatureService.init(((ChatImpl) chat).getUserBinder().getBinder(), signatureEventListener = new SignatureService.SignatureEventListener() {
            @Override
            public void onFoldersAdded(List<Folder2> folders) {

            }

            @Override
            public void onFoldersUpdated(List<Folder2> folders) {

            }

            @Override
            public void onFoldersDeleted(List<Folder2> folders) {

            }

            // Added files are reported to the listener as created.
            @Override
            public void onFilesAdded(List<BinderFile> binderFiles) {
                Log.i(TAG, "onBinderFilesCreated() with size = {}", binderFiles.size());
                listener.onCreated(toFileList(binderFiles));
            }

            @Override
            public void onFilesUpdated(List<BinderFile> binderFiles) {
                Log.i(TAG, "onBinderFilesUpdated() with size = {}", binderFiles.size());
                listener.onUpdated(toFileList(binderFiles));
            }

            // Deleted files are still wrapped, so the listener gets File objects it can compare
            // against earlier ones.
            @Override
            public void onFilesDeleted(List<BinderFile> binderFiles) {
                Log.i(TAG, "onBinderFilesDeleted() with size = {}", binderFiles.size());
                listener.onDeleted(toFileList(binderFiles));
            }

            // Single-folder changes and page events are not forwarded, so a listener sees no
            // change when only pages inside a file change.
            @Override
            public void onFolderChanged(Folder2 folder) {

            }

            @Override
            public void onPagesAdded(List<Page> pages) {

            }

            @Override
            public void onPagesUpdated(List<Page> pages) {

            }

            @Override
            public void onPagesDeleted(List<Page> pages) {

            }

            @Override
            public void onCleared() {

            }
        }, null);
    }

    /**
     * Releases the binder service and clears the signature service, then nulls both. The null
     * checks make a second call do nothing.
     */
    @Override
    public void cleanup() {
        if (binderService != null) {
            binderService.release();
            binderService = null;
        }
        if (signatureService != null) {
            signatureService.clear();
            signatureService = null;
        }
    }

    /**
     * Keeps input order and returns a new list; a null input gives an empty list, so listeners and
     * callbacks never receive null.
     */
    private List<File> toFileList(List<BinderFile> files) {
        List<File> fileList = new ArrayList<>();

        if (files != null) {
            for (BinderFile bf : files) {
                File file = new FileImpl(bf);
                fileList.add(file);
            }
        }
        return fileList;
    }

    /**
     * Reverse of toFileList: a null list gives an empty list, and any element that is not a
     * FileImpl throws ClassCastException at the cast.
     */
    private List<BinderFile> toBinderFiles(List<File> files) {
        List<BinderFile> fileList = new ArrayList<>();

        if (files != null) {
            for (File file : files) {
                fileList.add(((FileImpl) file).getBinderFile());
            }
        }
        return fileList;
    }
}

/*
 * Exposes folder operations on one chat's binder: listing subfolders, deleting, renaming and
 * sharing folders, plus change notifications. Each operation first loads the chat's board through
 * UserBinderUtils.loadBinder. Inside that success callback it re-initialises the shared
 * SignatureService with the binder and the stored event listener, then makes its request and
 * reports the outcome to the caller's ApiCallback. The listener set by setOnChangedListener is
 * kept in a field, so every later init call passes it on. toFolders and toBinderFolders convert
 * between the FolderImpl wrapper and Folder2. cleanup releases both interactors and must come
 * after all other calls.
 */
package com.belrazo.sdk.chat.impl;

import com.belrazo.binder.model.api.Callbacks;
import com.belrazo.binder.model.api.ErrorReporter;
import com.belrazo.binder.model.api.BinderService3;
import com.belrazo.binder.model.api.SignatureService;
import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.Folder2;
import com.belrazo.binder.model.entity.Board2;
import com.belrazo.binder.model.entity.Page;
import com.belrazo.sdk.chat.model.Chat;
import com.belrazo.sdk.chat.model.Folder;
import com.belrazo.sdk.chat.model.ShareData;
import com.belrazo.sdk.chat.repo.FolderRepo;
import com.belrazo.sdk.common.ApiCallback;
import com.belrazo.sdk.common.BaseRepo;
import com.belrazo.sdk.common.impl.ErrorCodeUtils;
import com.belrazo.sdk.common.impl.InteractorFactory;
import com.belrazo.sdk.common.impl.UserBinderUtils;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.List;

public class FolderRepoImpl implements FolderRepo {
    private final static String TAG = FolderRepoImpl.class.getSimpleName();
    /**
     * Must be a ChatImpl, because every method casts it to reach the user binder's board id or
     * binder.
     */
    private final Chat chat;
    /**
     * Made by InteractorFactory in the constructor. It is released and set to null by cleanup.
     */
    private BinderService3 binderInteractor;
    /**
     * Shared by all operations and re-initialised before each request. cleanup clears it and sets
     * it to null.
     */
    private SignatureService binderFileFolderInteractor;
    /**
     * Null until setOnChangedListener runs, so any init call made before that passes a null
     * listener.
     */
    private SignatureService.SignatureEventListener signatureEventListener;

    public FolderRepoImpl(Chat chat) {
        this.chat = chat;
        binderInteractor = InteractorFactory.getInstance().makeBinderInteractor();
        binderFileFolderInteractor = InteractorFactory.getInstance().makeBinderFileFolderInteractor();
    }

    @Override
    public void fetchFolders(final Folder folder, final ApiCallback<List<Folder>> apiCallback) {
        Log.i(TAG, "fetchFolders() called with Folder = (), callback = {}", folder.getName(), apiCallback);
        // The folder request runs only after the board loads. init then takes the binder from
        // binderInteractor, and the Board2 result itself goes unused.
        UserBinderUtils.loadBinder(binderInteractor, ((ChatImpl) chat).getUserBinder().getBoardId(), new ApiCallback<Board2>() {
            @Override
            public void onCompleted(Board2 result) {
                // Passes the listener registered by setOnChangedListener, so it keeps getting
                // folder events.
                binderFileFolderInteractor.init(binderInteractor.getBinder(), signatureEventListener, null);
                // Subscribes with the Folder2 inside the FolderImpl. The response list is wrapped
                // back into FolderImpl objects by toFolders.
                binderFileFolderInteractor.subscribeSubFolders(((FolderImpl) folder).getBinderFolder(), new Callbacks.AsyncCallback<List<Folder2>>() {
                    @Override
                    public void onCompleted(List<Folder2> response) {
                        Log.i(TAG, "fetchFolders() success with file size = {}", response.size());
                        apiCallback.onCompleted(toFolders(response));
                    }

                    @Override
                    public void onError(int errorCode, String message) {
                        Log.e(TAG, "fetchFolders() failed, errorCode={}, message={}", errorCode, message);
                        // The message is rebuilt from the converted SDK code, so the caller gets
                        // the SDK message and the service's own message appears only in the log.
                        errorCode = ErrorCodeUtils.convertToSDKErrorCode(errorCode);
                        message = ErrorCodeUtils.convertToSDKErrorMessage(errorCode);
                        apiCallback.onError(errorCode, message);
                    }
                });
            }

            @Override
            public void onError(int errorCode, String errorMsg) {
                Log.e(TAG, "fetchFolders() loadBinder() failed, errorCode={}, message={}", errorCode, errorMsg);
                errorCode = ErrorCodeUtils.convertToSDKErrorCode(errorCode);
                errorMsg = ErrorCodeUtils.convertToSDKErrorMessage(errorCode);
                apiCallback.onError(errorCode, errorMsg);
            }
        });
    }

    @Override
    public void deleteFolder(final Folder folder, final ApiCallback<Void> apiCallback) {
        Log.i(TAG, "deleteFolders() called with file = {}, callback = {}", folder, apiCallback);
        UserBinderUtils.loadBinder(binderInteractor, ((ChatImpl) chat).getUserBinder().getBoardId(), new ApiCallback<Board2>() {
            @Override
            public void onCompleted(Board2 result) {
                Log.i(TAG, "deleteFolders() and loadBinder() success!");
                binderFileFolderInteractor.init(binderInteractor.getBinder(), signatureEventListener, null);
                // The second argument is passed as true. On failure the service's code and message
                // go to the caller as received, with no SDK conversion.
                binderFileFolderInteractor.deleteFolder(((FolderImpl) folder).getBinderFolder(), true, new Callbacks.AsyncCallback<Void>() {
                    @Override
                    public void onCompleted(Void response) {
                        Log.i(TAG, "deleteFolders() success!");
                        apiCallback.onCompleted(null);
                    }

                    @Override
                    public void onError(int errorCode, String message) {
                        Log.e(TAG, "deleteFolders(), errorCode={}, message={}", errorCode, message);
                        apiCallback.onError(errorCode, message);
                    }
                });
            }

            @Override
            public void onError(int errorCode, String errorMsg) {
                Log.e(TAG, "deleteFolders() and loadBinder() failed with errorCode={}, message={}", errorCode, errorMsg);
                errorCode = ErrorCodeUtils.convertToSDKErrorCode(errorCode);
                errorMsg = ErrorCodeUtils.convertToSDKErrorMessage(errorCode);
                apiCallback.onError(errorCode, errorMsg);
            }
        });
    }

    @Override
    public void renameFolder(final Folder folder, final String newName, final ApiCallback<Void> apiCallback) {
        Log.i(TAG, "renameFolder() called with folder = {}, newName = {}, callback = {}", folder.getName(), newName, apiCallback);
        UserBinderUtils.loadBinder(binderInteractor, ((ChatImpl) chat).getUserBinder().getBoardId(), new ApiCallback<Board2>() {
            @Override
            public void onCompleted(Board2 result) {
                Log.i(TAG, "renameFolder() and loadBinder() success!");
                // renameFolder receives the unwrapped Folder2, so the concrete type of folder must
                // be FolderImpl.
                Folder2 binderFolder = ((FolderImpl) folder).getBinderFolder();
                binderFileFolderInteractor.init(binderInteractor.getBinder(), signatureEventListener, null);
                binderFileFolderInteractor.renameFolder(binderFolder, newName, new Callbacks.AsyncCallback<Void>() {
                    @Override
                    public void onCompleted(Void response) {
                        Log.i(TAG, "renameFolder() success with name = {}", newName);
                        apiCallback.onCompleted(null);
                    }

                    @Override
                    public void onError(int errorCode, String message) {
                        Log.e(TAG, "renameFolder() failed with errorCode={}, message={}", errorCode, message);
                        errorCode = ErrorCodeUtils.convertToSDKErrorCode(errorCode);
                        message = ErrorCodeUtils.convertToSDKErrorMessage(errorCode);
                        apiCallback.onError(errorCode, message);
                    }
                });
            }

            @Override
            public void onError(int errorCode, String errorMsg) {
                Log.e(TAG, "renameFolder() and loadBinder() failed with errorCode={}, message={}", errorCode, errorMsg);
                errorCode = ErrorCodeUtils.convertToSDKErrorCode(errorCode);
                errorMsg = ErrorCodeUtils.convertToSDKErrorMessage(errorCode);
                apiCallback.onError(errorCode, errorMsg);
            }
        });
    }

    @Override
    public void shareFolders(final List<Folder> folders, final ApiCallback<ShareData> apiCallback) {
        Log.i(TAG, "shareFolders() called with folders size = {}, newName = {}, callback = {}", folders.size(), apiCallback);
        UserBinderUtils.loadBinder(binderInteractor, ((ChatImpl) chat).getUserBinder().getBoardId(), new ApiCallback<Board2>() {
            @Override
            public void onCompleted(Board2 result) {
                Log.i(TAG, "shareFiles() and loadBinder() success!");
                binderFileFolderInteractor.init(binderInteractor.getBinder(), signatureEventListener, null);
                // This service call reports through an ErrorReporter rather than an AsyncCallback.
                // reportDetail carries the share URLs, and report carries a failure code that
                // reaches the caller unconverted.
                binderFileFolderInteractor.shareFolders(toBinderFolders(folders), new ErrorReporter() {
                    @Override
                    public void reportDetail(String viewUrl, String pictureUrl, String downloadUrl) {
                        Log.i(TAG, "shareFiles() done with download url = {}", downloadUrl);
                        // Only pictureUrl and downloadUrl go into ShareData, and viewUrl is
                        // dropped.
                        apiCallback.onCompleted(new ShareData(pictureUrl, downloadUrl));
                    }

                    @Override
                    public void report(int code, String message) {
                        Log.e(TAG, "shareFiles requestPublicViewUrl(), code={}, message={}", code, message);
                        apiCallback.onError(code, message);
                    }
                });
            }

            @Override
            public void onError(int errorCode, String errorMsg) {
                Log.e(TAG, "shareFolders() and loadBinder() failed with errorCode={}, message={}", errorCode, errorMsg);
                errorCode = ErrorCodeUtils.convertToSDKErrorCode(errorCode);
                errorMsg = ErrorCodeUtils.convertToSDKErrorMessage(errorCode);
                apiCallback.onError(errorCode, errorMsg);
            }
        });
    }

    @Override
    public void setOnChangedListener(final BaseRepo.OnRepoChangedListener<Folder> listener) {
        // The new listener is stored in signatureEventListener within the same expression that
        // hands it to init, so later operations re-pass it. This init takes the binder straight
        // from the chat's user binder rather than from binderInteractor.
        binderFileFolderInteractor.init(((ChatImpl)chat).getUserBinder().getBinder(), signatureEventListener = new SignatureService.SignatureEventListener() {
            @Override
            public void onFoldersAdded(List<Folder2> folders) {
                Log.i(TAG, "onBinderFoldersCreated() with size = {}", folders.size());
                // Folder add, update and delete events are each wrapped with toFolders and
                // forwarded to the matching repo listener method.
                listener.onCreated(toFolders(folders));
            }

            @Override
            public void onFoldersUpdated(List<Folder2> folders) {
                Log.i(TAG, "onBinderFoldersUpdated() with size = {}", folders.size());
                listener.onUpdated(toFolders(folders));
            }

            @Override
            public void onFoldersDeleted(List<Folder2> folders) {
                Log.i(TAG, "onBinderFoldersDeleted() with size = {}", folders.size());
                listener.onDeleted(toFolders(folders));
            }

            // The single-folder, file, page and clear events have empty bodies and reach no
            // listener.
            @Override
            public void onFolderChanged(Folder2 folder) {

            }

            @Override
            public void onFilesAdded(List<BinderFile> files) {

            }

            @Override
            public void onFilesUpdated(List<BinderFile> files) {

            }

            @Override
            public void onFilesDeleted(List<BinderFile> files) {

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

    @Override
    public List<Folder> getList() {
        // No folder list is cached, so this accessor always throws and points callers to
        // fetchFolders.
        throw new UnsupportedOperationException("Use API fetchFolders() instead.");
    }

    @Override
    public void cleanup() {
        // Each interactor is released or cleared once and then set to null, so a second cleanup
        // does nothing. The other methods use these fields without null checks, so they must not
        // run afterwards.
        if (binderInteractor != null) {
            binderInteractor.release();
            binderInteractor = null;
        }

        if (binderFileFolderInteractor != null) {
            binderFileFolderInteractor.clear();
            binderFileFolderInteractor = null;
        }
    }

    /**
     * A null input gives an empty list. For example, two Folder2 entries yield two new FolderImpl
     * objects in the same order.
     */
    private List<Folder> toFolders(List<Folder2> folders) {
        List<Folder> folderList = new ArrayList<>();
        if (folders != null) {
            for (Folder2 bf : folders) {
                Folder folder = new FolderImpl(bf);
                folderList.add(folder);
            }
        }
        return folderList;
    }

    /**
     * Unwraps each FolderImpl to its Folder2, keeping the order. Any other Folder implementation
     * causes a ClassCastException, and a null list gives an empty result.
     */
    private List<Folder2> toBinderFolders(List<Folder> folders) {
        List<Folder2> folderList = new ArrayList<>();
        if (folders != null) {
            for (Folder folder : folders) {
                folderList.add(((FolderImpl)folder).getBinderFolder());
            }
        }
        return folderList;
    }
}

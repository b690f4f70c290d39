/*
 * Groups SDK helper operations that call into the model layer and report back through ApiCallback.
 * Both asynchronous operations follow the same pattern: log the call and start the model-layer
 * request. On failure they convert the raw code with ErrorCodeUtils and pass the SDK code and
 * message to the callback. getTransactionData is synchronous and only repackages transaction
 * fields.
 */
package com.belrazo.sdk.common.impl;

import com.belrazo.binder.R;
import com.belrazo.binder.model.api.BinderContentService;
import com.belrazo.binder.model.api.Callbacks;
import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.Board2;
import com.belrazo.binder.model.entity.Contact;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.entity.Folder2;
import com.belrazo.binder.model.entity.Transaction;
import com.belrazo.binder.ui.app.BinderAppDelegate;
import com.belrazo.binder.ui.util.FeedUtils;
import com.belrazo.binder.ui.util.UrlUtils;
import com.belrazo.sdk.chat.impl.ChatImpl;
import com.belrazo.sdk.chat.impl.FolderImpl;
import com.belrazo.sdk.chat.model.Chat;
import com.belrazo.sdk.chat.model.Folder;
import com.belrazo.sdk.chat.model.TransactionData;
import com.belrazo.sdk.common.ApiCallback;
import com.belrazo.util.Log;

/**
 * A wrapper class to support some basic methods
 */
public class MethodWrapper {

    private static final String logTag = MethodWrapper.class.getSimpleName();

    /**
     * fetch avatar picture of object id and item id
     */
    public static void fetchAvatar(String objectId, String itemId, final ApiCallback<String> apiCallback) {
        // Static, unlike importFileToChat; the result arrives through the listener, never as a
        // return value.
        Log.i(logTag, "fetchAvatar() called");

        Contact userObject = new Contact(objectId, itemId);
        // Starts the picture download; only the completion and failure events reach apiCallback,
        // and progress events are ignored.
        userObject.loadPicture2x(new EntityBase.ChangeListener() {
            @Override
            public void onDownloadCompleted(String s, String path) {
                Log.i(logTag, "fetchAvatar() onComplete(): path = {}", path);
                apiCallback.onCompleted(path);
            }

            @Override
            public void onDownloadProgress(String s, long l, long l1) {

            }

            @Override
            public void onDownloadFailed(String s, int errorCode, String message) {
                Log.e(logTag, "fetchAvatar(): onError() called with: errorCode = {}, message = {}",
                        errorCode, message);
                // Example: a raw 408 becomes SDK code 5, whose message is "Request timeout".
                int sdkErrorCode = ErrorCodeUtils.convertToSDKErrorCode(errorCode);
                String sdkErrorMessage = ErrorCodeUtils.convertToSDKErrorMessage(sdkErrorCode);
                apiCallback.onError(sdkErrorCode, sdkErrorMessage);
            }
        });
    }

    /**
     * Import a file into a Chat
     *
     * @param chat The chat to import the file in.
     * @param filePath The full path of the file.
     * @param callback The callback waiting for the result of this operation
     */
    public void importFileToChat(Chat chat, Folder folder, String filePath, String fileName, final ApiCallback<Void> callback) {
        // An instance method, so callers need a MethodWrapper object. The chat must be a ChatImpl,
        // and a non-null folder must be a FolderImpl, since both are cast below.
        Log.i(logTag, "importFile() called with filePath = {}, to folder = {}, callback = {}.",
                filePath, folder, callback);

        // Check the file size
        if (FeedUtils.isOverSizeLimit(filePath)) {
            // An oversized file is rejected before any interactor is created; it reports SDK code
            // 4, the plan-limit code, with a localized message instead of the
            // convertToSDKErrorMessage text.
            if (callback != null) {
                // Notify the file size exceed error.
                callback.onError(4,
                        BinderAppDelegate.getString(R.string.Upload_file_size_limitation_alert_info));
            }
            return;
        }

        // A fresh interactor is made per call, so the board set on it applies only to this upload.
        BinderContentService interactor = InteractorFactory.getInstance().makeFileImportInteractor();

        // Only the board's object id is copied into the new Board2 handed to the interactor.
        Board2 binderObject = new Board2();
        binderObject.setObjectId(((ChatImpl)chat).getUserBinder().getBoardId());
        interactor.setBinder(binderObject);

        // A null folder stays null and is passed on as such.
        Folder2 binderFolder = null;
        if (folder != null) {
            binderFolder = ((FolderImpl)folder).getBinderFolder();
        }

        interactor.uploadResourceFile(binderFolder, filePath, fileName, false, new Callbacks.Callback<BinderFile>() {
            @Override
            public void onCompleted(BinderFile file) {
                Log.i(logTag, "importFile() onCompleted with file name = {}", file.getFileName());
                // Success carries no value; the uploaded file's name is only logged.
                callback.onCompleted(null);
            }

            @Override
            public void onError(int errorCode, String message) {
                Log.e(logTag, "importFile() onError called with: errorCode = {}, message = {}",
                        errorCode, message);
                // Uses the same conversion as fetchAvatar. Example: a raw 403 becomes SDK code 3,
                // "No permission for the request".
                int sdkErrorCode = ErrorCodeUtils.convertToSDKErrorCode(errorCode);
                String sdkErrorMessage = ErrorCodeUtils.convertToSDKErrorMessage(sdkErrorCode);
                callback.onError(sdkErrorCode, sdkErrorMessage);
            }
        });
    }

    /**
     * Builds the data for a transaction button action without any network call; payload may be
     * null, since only the other three arguments are checked.
     */
    public static TransactionData getTransactionData(Transaction binderTransaction,
                                                     Transaction.Step step,
                                                     String buttonId,
                                                     String payload) {
        Log.i(logTag,
                "getTransactionData() called with binderTransaction = {}, step = {}, buttonId = {}, " +
                        ", payload = {}.",
                binderTransaction, step, buttonId, payload);

        // Returns null when the transaction or step is missing or buttonId is empty, so callers
        // must check the result.
        if (binderTransaction == null || step == null || UrlUtils.isEmpty(buttonId)) {
            Log.e(logTag, "getTransactionData() error with unsatisfied data.");
            return null;
        }

        String binderId = binderTransaction.getObjectId();
        String stepId = step.getItemId();
        // The sequence comes from the transaction; the step contributes only its item id.
        long sequence = binderTransaction.getSequence();
        return new TransactionData(binderId, sequence, stepId, buttonId, payload);
    }
}

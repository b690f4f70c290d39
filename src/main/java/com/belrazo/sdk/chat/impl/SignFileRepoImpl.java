/*
 * Gives one chat's sign files to callers as SignFile lists, through a SignatureService interactor
 * that the constructor obtains from InteractorFactory. setOnChangedListener initializes the
 * interactor with the chat's binder and hands each added, updated or deleted batch to the repo
 * listener. fetchSignFiles subscribes through the same interactor and passes either the converted
 * list or an SDK error to the callback. cleanup clears the interactor and sets the field to null,
 * so the other two calls can be used only before cleanup.
 */
package com.belrazo.sdk.chat.impl;

import com.belrazo.binder.model.api.Callbacks;
import com.belrazo.binder.model.api.SignatureService;
import com.belrazo.binder.model.entity.SignatureFile;
import com.belrazo.sdk.chat.model.Chat;
import com.belrazo.sdk.chat.model.SignFile;
import com.belrazo.sdk.chat.repo.SignFileRepo;
import com.belrazo.sdk.common.ApiCallback;
import com.belrazo.sdk.common.BaseRepo;
import com.belrazo.sdk.common.impl.ErrorCodeUtils;
import com.belrazo.sdk.common.impl.InteractorFactory;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.List;

public class SignFileRepoImpl implements SignFileRepo {

    private static final String TAG = SignFileRepoImpl.class.getSimpleName();

    private final Chat chat;

    private SignatureService signFileInteractor;

    public SignFileRepoImpl(Chat chat) {
        this.chat = chat;
        this.signFileInteractor = InteractorFactory.getInstance().makeBinderFileFolderInteractor();
    }

    @Override
    public void setOnChangedListener(final BaseRepo.OnRepoChangedListener<SignFile> listener) {
        Log.i(TAG, "setOnChangedListener() called with listener = {}", listener);
        // The chat must be a ChatImpl, because its binder is read through that cast; any other
        // Chat type causes a ClassCastException.
        signFileInteractor.init(((ChatImpl)chat).getUserBinder().getBinder(), null, new SignatureService.SignatureFileListener() {
            @Override
            public void onSignatureFilesAdded(List<SignatureFile> signatureFiles) {
                Log.i(TAG, "onSignatureFilesCreated() with size = {}", signatureFiles.size());
                // The interactor is still initialized when the listener is null; batches are then
                // logged and dropped.
                if (listener != null) {
                    listener.onCreated(toSignFiles(signatureFiles));
                }
            }

            @Override
            public void onSignatureFilesUpdated(List<SignatureFile> signatureFiles) {
                Log.i(TAG, "onSignatureFilesUpdated() with size = {}", signatureFiles.size());
                if (listener != null) {
                    listener.onUpdated(toSignFiles(signatureFiles));
                }
            }

            @Override
            public void onSignatureFilesDeleted(List<SignatureFile> signatureFiles) {
                Log.i(TAG, "onSignatureFilesDeleted() with size = {}", signatureFiles.size());
                if (listener != null) {
                    listener.onDeleted(toSignFiles(signatureFiles));
                }
            }
        });
    }

    @Override
    public List<SignFile> getList() {
        // Always throws, because the list is only available asynchronously through fetchSignFiles.
        throw new UnsupportedOperationException("Use API fetchSignFiles() instead.");
    }

    @Override
    public void fetchSignFiles(final ApiCallback<List<SignFile>> apiCallback) {
        Log.i(TAG, "getList() called with apiCallback = {}", apiCallback);
        signFileInteractor.subscribeSignatureFiles(new Callbacks.AsyncCallback<List<SignatureFile>>() {
            @Override
            public void onCompleted(List<SignatureFile> signatureFiles) {
                Log.i(TAG, "getList() onCompleted with signatureFiles size = {}", signatureFiles.size());
                apiCallback.onCompleted(toSignFiles(signatureFiles));
            }

            @Override
            public void onError(int errorCode, String errorMsg) {
                Log.e(TAG, "getList() onError() with errorCode={}, message={}", errorCode, errorMsg);
                // The binder code is converted first, and the message is then taken from the
                // converted SDK code, so the binder's own message is only logged.
                int errCode = ErrorCodeUtils.convertToSDKErrorCode(errorCode);
                String errMsg = ErrorCodeUtils.convertToSDKErrorMessage(errCode);
                apiCallback.onError(errCode, errMsg);
            }
        });
    }

    @Override
    public void cleanup() {
        // The null check makes a second call to cleanup do nothing.
        if (signFileInteractor != null) {
            signFileInteractor.clear();
            signFileInteractor = null;
        }
    }

    public Chat getChat() {
        return chat;
    }

    /**
     * A null input gives an empty list; otherwise each entity is wrapped in a new SignFileImpl and
     * the order is kept.
     */
    private List<SignFile> toSignFiles(List<SignatureFile> signatureFiles) {
        List<SignFile> signFiles = new ArrayList<>();
        if (signatureFiles != null) {
            for (SignatureFile signatureFile : signatureFiles) {
                SignFile signFile = new SignFileImpl(signatureFile);
                signFiles.add(signFile);
            }
        }

        return signFiles;
    }
}

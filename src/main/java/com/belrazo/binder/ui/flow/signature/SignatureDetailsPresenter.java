/*
 * Presenter behind the signature details screen: it watches the signature files of the flow's
 * binder and carries out decline and delete requests. setBinder must run first; it builds the
 * SignatureService model and registers this presenter as its file listener, and onBinderLoaded
 * then subscribes to the files. Update and delete events are checked against the shown file and
 * passed on to the view. Decline and delete go through the base class's accessInteractor, and only
 * a failed decline is reported to the user.
 */
package com.belrazo.binder.ui.flow.signature;

import com.belrazo.binder.model.api.Callbacks;
import com.belrazo.binder.model.api.FileFolderManager;
import com.belrazo.binder.model.api.SignatureService;
import com.belrazo.binder.model.entity.Flow;
import com.belrazo.binder.model.entity.SignatureFile;
import com.belrazo.binder.ui.flow.FlowPresenter2;
import com.belrazo.util.Log;

import java.util.List;

public class SignatureDetailsPresenter extends FlowPresenter2<SignatureDetailsView, SignatureFile> implements SignatureService.SignatureFileListener{

    private static final String TAG = SignatureDetailsPresenter.class.getSimpleName();

    /**
     * Null until setBinder runs; onBinderLoaded checks for that before subscribing.
     */
    private SignatureService model;

    @Override
    public void setBinder(Flow obj) {
        super.setBinder(obj);
        model = createModel();
        // Uses binderObject set by super.setBinder, so the super call must come first; this
        // presenter receives the file events.
        model.init(binderObject, null, this);
    }

    @Override
    public void onSignatureFilesAdded(List<SignatureFile> addedFiles) {
        // do nothing..
    }

    @Override
    public void onSignatureFilesUpdated(List<SignatureFile> updatedFiles) {
        if (updatedFiles != null && updatedFiles.size() > 0) {
            // Only the first entry is compared with the shown file, so matches later in the list
            // are ignored.
            SignatureFile updatedSignFile = updatedFiles.get(0);
            if (baseObject != null && baseObject.equals(updatedSignFile)) {
                Log.i(TAG, "onSignatureFilesUpdated: the signature file is updated.");
                if (mView != null) {
                    mView.refreshDetails();
                }
            }
        }
    }

    @Override
    public void onSignatureFilesDeleted(List<SignatureFile> deletedFiles) {
        if (deletedFiles != null && deletedFiles.size() > 0) {
            SignatureFile deletedSignFile = deletedFiles.get(0);
            if (mView != null && baseObject != null && baseObject.equals(deletedSignFile)) {
                Log.w(TAG, "onSignatureFilesDeleted: the signature file is deleted!");
                // On deletion the view is told through onDataLoaded, not refreshDetails.
                mView.onDataLoaded();
            }
        }
    }


    @Override
    public void attachView(SignatureDetailsView view) {
        super.attachView(view);
    }

    @Override
    public void onBinderLoaded(boolean upToDate) {
        super.onBinderLoaded(upToDate);
        if (model != null) {
            // Subscribing waits until the binder has loaded and happens only if setBinder has
            // already created the model.
            model.subscribeSignatureFiles(null);
        }
    }

    void declineSignature(final String reason) {
        Log.i(TAG, "declineSign() called with: signatureFile = {}, reason = {}", baseObject, reason);
        showLoading();
        if (accessInteractor != null) {
            accessInteractor.declineSignatureFile(baseObject, reason, new Callbacks.AsyncCallback<Void>() {
                @Override
                public void onCompleted(Void response) {
                    Log.i(TAG, "declineSignatureFile - onCompleted() called with: response = {}", response);
                    hideLoading();
                }

                @Override
                public void onError(int errorCode, String errorMsg) {
                    Log.e(TAG, "declineSignatureFile - onError() called with: errorCode = {}, message = {}", errorCode, errorMsg);
                    hideLoading();
                    if (mView != null) {
                        // "item object not found" means the file has been deleted.
                        if (errorCode == 400 && "item object not found".equals(errorMsg)) {
                            mView.showFileDeletedError();
                        } else {
                            mView.showGenericError();
                        }
                    }
                }
            });
        }
    }

    /**
     * The model is created in its own method so that it can be overridden.
     */
    SignatureService createModel() {
        return new FileFolderManager();
    }

    /**
     * The parameter shadows the baseObject field, so the file passed in is deleted. Success does
     * nothing here, and failures are only logged without telling the user.
     */
    public void deleteSignature(SignatureFile baseObject) {
        if (baseObject != null && accessInteractor != null) {
            accessInteractor.deleteSignatureFile(baseObject, new Callbacks.AsyncCallback<Void>() {
                @Override
                public void onCompleted(Void response) {
                    // Do nothing
                }

                @Override
                public void onError(int errorCode, String errorMsg) {
                    Log.e(TAG, "deleteSignatureFile - onError() called with: errorCode = {}, message = {}", errorCode, errorMsg);
                }
            });
        }
    }
}

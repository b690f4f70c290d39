package com.belrazo.sdk.chat.impl;

import android.content.Intent;

import com.belrazo.binder.model.entity.Board2;
import com.belrazo.binder.model.entity.SignatureFile;
import com.belrazo.binder.ui.app.BinderAppDelegate;
import com.belrazo.binder.ui.common.ActivityNavigator;
import com.belrazo.binder.ui.pageview.PagerActivity;
import com.belrazo.sdk.chat.controller.FileController;
import com.belrazo.sdk.chat.model.File;
import com.belrazo.sdk.chat.model.SignFile;
import com.belrazo.util.Log;

/**
 * Opens a chat file or signature file in its viewer, using the app context from BinderAppDelegate.
 */
public class FileControllerImpl implements FileController {

    private final static String TAG = FileControllerImpl.class.getSimpleName();

    private final File file;

    public FileControllerImpl(File file) {
        this.file = file;
    }

    @Override
    public void startFileActivity() {
        Log.i(TAG, "startFileActivity() called with files = {}", file);
        // Each start method handles only one kind of file. Calling the wrong one for the file type
        // does nothing and reports nothing.
        if (!(file instanceof SignFile)) {
            Board2 binder = new Board2();
            binder.setObjectId(file.getChat().getId());
            // Non-sign files must be FileImpl instances, or the cast throws.
            ActivityNavigator.navigateToPageView(BinderAppDelegate.getContext(), binder, ((FileImpl) file).getBinderFile());
        }
    }

    @Override
    public void startSignFileActivity() {
        Log.i(TAG, "startSignFileActivity() called with files = {}", file);
        if (file instanceof SignFile) {
            SignatureFile signatureFile = ((SignFileImpl)file).getSignatureFile();
            Board2 binder = new Board2();
            binder.setObjectId(signatureFile.getObjectId());
            binder.setItemId(signatureFile.getItemId());
            // The signature file is opened in the VIEW stage.
            Intent intent = PagerActivity.getSignIntent(BinderAppDelegate.getContext(), binder, signatureFile, PagerActivity.SignStage.VIEW, false, false, null);
            BinderAppDelegate.getContext().startActivity(intent);
        }
    }

    @Override
    public void cleanup() {

    }
}

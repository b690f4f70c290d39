/*
 * Presenter that turns the Board passed to initialize into a Board2 holding just its id. It uses a
 * FileCreationRepository bound to that Board2 to create web files for uploaded images. Upload
 * results arrive through the callback in uploadImage, and errors are only logged.
 */
package com.belrazo.binder.ui.webnote;

import com.belrazo.binder.model.api.BinderContentService;
import com.belrazo.binder.model.api.Callbacks;
import com.belrazo.binder.model.api.FileCreationRepository;
import com.belrazo.binder.model.entity.Board;
import com.belrazo.binder.model.entity.Board2;
import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.Folder2;
import com.belrazo.binder.ui.base.BasePresenter2;
import com.belrazo.util.Log;

public class WebNotePresenterImpl extends BasePresenter2<WebNoteView, Board> implements WebNotePresenter {
    private static final String TAG = WebNotePresenterImpl.class.getSimpleName();

    private Board2 entity;
    private BinderContentService uploader;

    @Override
    public void initialize(Board data) {
        // With a null board neither entity nor uploader is created, so initialize must receive a
        // board before uploadImage is called.
        if (data != null) {
            entity = new Board2();
            entity.setObjectId(data.getBoardId());

            uploader = new FileCreationRepository();
            uploader.setBinder(entity);
        }
    }

    @Override
    public void release() {
        super.release();
    }

    @Override
    public void attachView(WebNoteView webNoteView) {
        super.attachView(webNoteView);
    }

    @Override
    public void uploadImage(Folder2 folder, String mediaUrl, String fullFilePath, int width, int height, String localThumbUrl) {
        uploader.createWebFile(folder, mediaUrl, fullFilePath, width, height, localThumbUrl, false, new Callbacks.Callback() {
            @Override
            public void onCompleted(Object data) {
                // The callback's data is expected to be a BinderFile; any other type makes this
                // cast throw ClassCastException.
                BinderFile response = (BinderFile) data;
                onFileCreated(response);
            }

            public void onFileCreated(BinderFile response) {

            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                Log.e(TAG, "onError(), errorCode={}, message={}", errorCode, errorMessage);
            }
        });
    }
}

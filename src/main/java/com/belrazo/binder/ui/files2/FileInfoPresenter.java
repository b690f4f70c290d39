/*
 * Keeps one BinderFile from initialize and pushes it to the view when attachView is called, so
 * initialize must come first or the view receives null.
 */
package com.belrazo.binder.ui.files2;

import com.belrazo.binder.model.entity.BinderFile;

public class FileInfoPresenter implements FileInfoContract.Presenter {
    private FileInfoContract.View2 view;
    private BinderFile file;

    @Override
    public void initialize(BinderFile data) {
        this.file = data;
    }

    @Override
    public void release() {

    }

    @Override
    public void attachView(FileInfoContract.View2 view) {
        this.view = view;
        // The view is filled as soon as it attaches; no later update reaches it, because nothing
        // else calls showFile.
        view.showFile(file);
    }

    @Override
    public void detachView() {
        this.view = null;
    }
}

/*
 * Declares the presenter–view pair for the single-file info screen: the presenter holds one
 * BinderFile and the view shows it.
 */
package com.belrazo.binder.ui.files2;

import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.ui.base.BasePresenter;
import com.belrazo.binder.ui.base.BaseView;

public interface FileInfoContract {
    interface Presenter extends BasePresenter<View2, BinderFile> {

    }

    interface View2 extends BaseView {
        void showFile(BinderFile file);
    }
}

/*
 * Presenter contract for the page group screen, initialised with a BinderFile and driving a
 * PageGroupView.
 */
package com.belrazo.binder.ui.pageview;

import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.ui.base.BasePresenter;

public interface PageGroupPresenter extends BasePresenter<PageGroupView, BinderFile> {
}

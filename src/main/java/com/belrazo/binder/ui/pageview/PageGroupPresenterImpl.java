/*
 * Keeps the document passed to initialize. On attachView it shows that document's pages in the
 * view at once; with no document, attaching shows nothing. detachView only drops the view.
 */
package com.belrazo.binder.ui.pageview;

import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.Page;

import java.util.List;

public class PageGroupPresenterImpl implements PageGroupPresenter {
    private PageGroupView view;
    private BinderFile document;

    @Override
    public void initialize(BinderFile document) {
        this.document = document;
    }

    @Override
    public void release() {

    }

    @Override
    public void attachView(PageGroupView view) {
        this.view = view;
        if (this.document != null) {
            List<Page> pages = this.document.getPages();
            this.view.showPages(pages);
        }
    }

    @Override
    public void detachView() {
        this.view = null;
    }
}

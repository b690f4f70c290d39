/*
 * Presenter for a web page. attachPage stores the Page, creates a PageManager as the
 * CommentService with this object as its callback, and subscribes. attachView stores the view and
 * dispatches on the page type: type 60 loads the URL, and type 20 downloads the vector content,
 * reporting progress and then loading the web document. Of the CommentService callbacks only
 * onPageUpdated does work: it dispatches again. detach releases the loader and drops the view, so
 * callbacks that arrive later reach no view.
 */
package com.belrazo.binder.ui.page.web;

import com.belrazo.binder.model.api.CommentService;
import com.belrazo.binder.model.api.PageManager;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.entity.Page;
import com.belrazo.binder.model.entity.PositionComment;
import com.belrazo.binder.model.entity.SvgTag;

import java.util.List;

public class WebPagePresenterImpl implements CommentService.ElementInteractorCallback, WebPagePresenter {
    private Page page;
    private WebPageListener view;
    private CommentService loader;

    public WebPagePresenterImpl() {
    }

    /**
     * 在Fragment或View中应尽早调用这个方法，此时将加载CommentService，并订阅元素与批注。
     */
    @Override
    public void attachPage(Page page) {
        this.page = page;
        loader = new PageManager();
        // init must come before subscribe, and passing this routes page updates to onPageUpdated.
        loader.init(this.page, this);
        loader.subscribe();
    }

    /**
     * 当视图创建完毕后，绑定视图接口，这时将把从集合或Page中获取的数据载入到视图中。
     */
    @Override
    public void attachView(WebPageListener view) {
        // The page set by attachPage is what gets dispatched; with no page set this only stores
        // the view.
        this.view = view;
        dispatchPageType();
    }

    /**
     * Type 60 loads the page URL, and type 20 requests the vector content and loads it as a web
     * document. A null page or any other type does nothing. Type 60 loads nothing until attachView
     * has set the view.
     */
    private void dispatchPageType() {
        if (page != null) {
            switch (page.getPageType()) {
                case 60:
                    if (view != null) {
                        view.loadContent(page.getUrl(), true);
                    }
                    break;
                case 20:
                    // Report page loading started
                    if (view != null) {
                        view.onPageReady();
                    }

                    page.loadVector(new EntityBase.ChangeListener() {
                        @Override
                        public void onDownloadCompleted(String key, String value) {
                            // The view is checked on every callback because detach may clear it
                            // before the download ends. On completion value is the path handed to
                            // loadWebDoc.
                            if (view != null) {
                                view.onPageClosed();
                                view.loadWebDoc(value);
                            }
                        }

                        @Override
                        public void onDownloadFailed(String key, int oldValue, String newValue) {
                            // Report page loading failed.
                            if (view != null) {
                                view.onPageClosed();
                            }
                        }

                        @Override
                        public void onDownloadProgress(String key, long oldValue, long newValue) {
                            if (view != null) {
                                // oldValue is read as the downloaded size and newValue as the
                                // total, both narrowed to int. For example, 512 and 2048 show 512
                                // of 2048.
                                view.onPageChanged((int) oldValue, (int) newValue);
                            }
                        }
                    });

                    break;
            }
        }
    }

    /**
     * 清理资源
     */
    @Override
    public void detach() {
        // Release happens once; loader is set to null so a repeated detach does nothing.
        if (loader != null) {
            loader.release();
            loader = null;
        }
        this.view = null;
    }

    @Override
    public void onElementsAdded(List<SvgTag> newElements) {

    }

    @Override
    public void onElementsDeleted(List<SvgTag> deletedElements) {

    }

    @Override
    public void onElementsUpdated(List<SvgTag> tmpModifiedElements) {

    }

    @Override
    public void onPageVectorUpdated() {

    }

    @Override
    public void onPageUpdated() {
        // Running the dispatch again reloads the URL for type 60 and downloads the vector again
        // for type 20.
        dispatchPageType();
    }

    @Override
    public void onPageDeleted() {

    }

    @Override
    public void onPositionCommentsAdded(List<PositionComment> newElements) {

    }

    @Override
    public void onPositionCommentsDeleted(List<PositionComment> deletedElements) {

    }

    @Override
    public void onPositionCommentsUpdated(List<PositionComment> modifiedElements) {

    }
}

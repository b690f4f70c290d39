package com.belrazo.binder.ui.page.web;

import com.belrazo.binder.model.entity.Page;

/**
 * Web Page的Presenter。
 */
public interface WebPagePresenter {
    /**
     * 绑定Page
     */
    void attachPage(Page page);

    /**
     * 绑定View，当Page数据会在attachPage时就载入，绑定View时才会实际调用view的接口
     * 实际操作视图。
     */
    void attachView(WebPageListener view);

    /**
     * 清理资源
     */
    void detach();
}

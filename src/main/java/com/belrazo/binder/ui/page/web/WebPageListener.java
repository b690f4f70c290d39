package com.belrazo.binder.ui.page.web;

import com.belrazo.binder.ui.page.PageListener;

/**
 * Web Page的View接口，对Page而言，这个接口里多了一类
 * 载入内容的方法，load*，可根据页面类型调用对应的load方法
 */
public interface WebPageListener extends PageListener {
    /**
     * 加载文本或URL到网页视图中
     */
    void loadContent(String content, boolean isUrl);

    /**
     * 加载网页文档内容到视图中
     */
    void loadWebDoc(String path);
}

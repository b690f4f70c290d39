/*
 * Contract for a page display that shows a page or typed content and tracks when it is visible.
 */
package com.belrazo.binder.ui.page;

import com.belrazo.binder.model.entity.Page;

public interface PageView<T> {
    void showPage(Page page);
    void showContent(T content);
    void onShown();
    void onHidden();
}

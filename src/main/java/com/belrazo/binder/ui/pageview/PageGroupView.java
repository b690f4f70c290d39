/*
 * View contract for the page group screen; it receives the pages to display.
 */
package com.belrazo.binder.ui.pageview;

import com.belrazo.binder.model.entity.Page;
import com.belrazo.binder.ui.base.BaseView;

import java.util.List;

public interface PageGroupView extends BaseView {
    void showPages(List<Page> pages);
}

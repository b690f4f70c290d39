package com.belrazo.binder.ui.pageview.widget;

/**
 * Notified with the page number when a page is selected.
 */
public interface PageSelectionListener {
    void onPageSelected2(int page);
}

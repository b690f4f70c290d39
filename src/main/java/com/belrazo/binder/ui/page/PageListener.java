/*
 * Callbacks for page switches by index, page readiness, closing and element deselection.
 */
package com.belrazo.binder.ui.page;

public interface PageListener {
    void onPageChanged(int preIndex, int curIndex);

    void onPageReady();

    void onPageClosed();

    void deselectElement(String elementId);
}

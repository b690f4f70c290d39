/*
 * Presenter contract binding the highlights screen to HighlightsView, with Void.
 */
package com.belrazo.binder.ui.highlights;

import com.belrazo.binder.ui.base.BasePresenter;

public interface HighlightsPresenter extends BasePresenter<HighlightsView, Void> {

}

/*
 * View contract implemented by HighlightsFragment; it adds no methods of its own.
 */
package com.belrazo.binder.ui.highlights;

import com.belrazo.binder.ui.base.BaseView;

public interface HighlightsView extends BaseView {

}

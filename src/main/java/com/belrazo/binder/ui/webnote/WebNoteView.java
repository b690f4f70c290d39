/*
 * View contract for the web note screen; it adds nothing to BaseView and serves as the presenter's
 * view type.
 */
package com.belrazo.binder.ui.webnote;

import com.belrazo.binder.ui.base.BaseView;

public interface WebNoteView extends BaseView {
}

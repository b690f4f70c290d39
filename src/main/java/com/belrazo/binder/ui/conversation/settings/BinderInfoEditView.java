/*
 * View contract the presenter renders into: shows a Board's cover, name and description, or
 * reports an error code.
 */
package com.belrazo.binder.ui.conversation.settings;

import com.belrazo.binder.model.entity.Board;
import com.belrazo.binder.ui.base.BaseView;

public interface BinderInfoEditView extends BaseView {
    void showError(int errorCode, String errorMsg);
    void showBinder(Board binder);
}

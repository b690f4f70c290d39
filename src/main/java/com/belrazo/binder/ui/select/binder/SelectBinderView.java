/*
 * Callbacks the presenter uses to hand the picker a loaded binder list, a created binder, or an
 * error.
 */
package com.belrazo.binder.ui.select.binder;

import com.belrazo.binder.model.entity.Board;
import com.belrazo.binder.ui.base.BaseView;

import java.util.Collection;

public interface SelectBinderView extends BaseView {

    void showBinders(Collection<Board> binders);
    void showBinder(Board binder);
    void showError(int errorCode, String message);
}

/*
 * Presenter operations for the binder picker: load binders, post an action for a chosen binder,
 * and create a named binder.
 */
package com.belrazo.binder.ui.select.binder;

import android.os.Bundle;

import com.belrazo.binder.model.entity.Board;
import com.belrazo.binder.ui.base.BasePresenter;

public interface SelectBinderPresenter extends BasePresenter<SelectBinderView, Void> {
    void loadBinders();
    void openBinderAction(Board binder, Bundle bundle);
    void createBinder(String binderName);
}

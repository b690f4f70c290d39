/*
 * Base for to-do detail pages: onCreate unpacks the arguments into entity and canEdit, so
 * subclasses can use them in their own onCreate after calling super.
 */
package com.belrazo.binder.ui.todo.detail;

import android.os.Bundle;

import com.belrazo.binder.model.entity.TodoItem2;
import com.belrazo.binder.ui.base.BaseFragment3;
import com.belrazo.binder.ui.vo.BinderTodoVO;

import org.parceler.Parcels;

/**
 * Page of a to-do's details, driven by a presenter of type P. The to-do comes from the
 * "BinderTodoVO" argument and canEdit from "editable".
 */
public class PagerView<P> extends BaseFragment3<P> {

    protected TodoItem2 entity;
    protected boolean canEdit;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            // Without the key, entity stays null, so subclasses must handle a page with no to-do.
            if (args.containsKey("BinderTodoVO")) {
                BinderTodoVO vo = Parcels.unwrap(args.getParcelable("BinderTodoVO"));
                entity = vo.toEntity();
            }
            // A missing flag, or no arguments at all, leaves the page read-only.
            canEdit = args.getBoolean("editable", false);
        }
    }
}

/*
 * Base for to-do detail lists: onCreate turns the arguments into a board and a to-do for
 * subclasses to use after calling super.
 */
package com.belrazo.binder.ui.todo.detail;

import android.os.Bundle;

import com.belrazo.binder.model.entity.Board2;
import com.belrazo.binder.model.entity.TodoItem2;
import com.belrazo.binder.ui.base.MvpFragment;
import com.belrazo.binder.ui.vo.BinderTodoVO;

import org.parceler.Parcels;

/**
 * List screen of a to-do's details, driven by a presenter of type P. The binder comes from the
 * "binder_id" argument and the to-do from "BinderTodoVO"; either stays null when absent.
 */
public class TodoDetailListFragment<P> extends MvpFragment<P> {

    protected Board2 board;
    protected TodoItem2 todo;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            String binderId = args.getString("binder_id");
            if (binderId != null) {
                // A new Board2 whose only field set here is the object id.
                board = new Board2();
                board.setObjectId(binderId);
            }
            if (args.containsKey("BinderTodoVO")) {
                // The to-do is unwrapped from its Parceler wrapper and converted to an entity with
                // toEntity.
                BinderTodoVO vo = Parcels.unwrap(args.getParcelable("BinderTodoVO"));
                todo = vo.toEntity();
            }
        }
    }
}

package com.belrazo.binder.ui.todo.detail.page;

import android.os.Bundle;

import com.belrazo.binder.model.entity.TodoItem2;
import com.belrazo.binder.ui.flow.todo2.TodoDetailFragment;
import com.belrazo.binder.ui.vo.BinderTodoVO;

import org.parceler.Parcels;

/**
 * A to-do's details opened by its ids (BinderFragment.showTodoDetail: "todo_id",
 * "todo_object_id", "binder_id", "openKeyboard"): the to-do flow screen, given the to-do it reads
 * from "BinderTodoVO".
 */
public class TodoDetailPageFragment extends TodoDetailFragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Bundle args = getArguments();
        if (args != null && !args.containsKey("BinderTodoVO") && args.containsKey("todo_id")) {
            TodoItem2 todo = new TodoItem2();
            todo.setItemId(args.getString("todo_id"));
            todo.setObjectId(args.getString("todo_object_id"));
            BinderTodoVO vo = new BinderTodoVO();
            vo.fromEntity(todo);
            args.putParcelable("BinderTodoVO", Parcels.wrap(vo));
            args.putBoolean("arg_flow_detail_show_keyboard", args.getBoolean("openKeyboard", false));
        }
        // The arguments are completed before super.onCreate runs, so the parent's onCreate already
        // finds them.
        super.onCreate(savedInstanceState);
    }
}

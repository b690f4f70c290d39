package com.belrazo.binder.ui.todo;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.belrazo.binder.R;
import com.belrazo.binder.model.entity.Board;
import com.belrazo.binder.ui.base.BaseFragment2;
import com.belrazo.binder.ui.todo.creation.TodoCreationFragment;
import com.belrazo.binder.ui.todo.list.TodoListFragment;
import com.belrazo.binder.ui.util.FragmentUtils;
import com.belrazo.binder.ui.vo.UserBinderVO;

import org.parceler.Parcels;

public class BinderTodosFragment extends BaseFragment2 {

    private TodoListFragment todoList;
    private TodoCreationFragment todoCreation;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedState) {
        return inflater.inflate(R.layout.fragment_todo, parent, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The arguments must carry a parceled UserBinderVO under "UserBinderVO". If getArguments()
        // returns null, this line throws a NullPointerException.
        UserBinderVO userBinderVO = Parcels.unwrap(getArguments().getParcelable("UserBinderVO"));
        Board binder = userBinderVO.toEntity();

        if (savedInstanceState == null) {
            todoList = new TodoListFragment();
            FragmentUtils.addFragmentNoTag(getChildFragmentManager(), todoList, getArguments(), R.id.todo_list_container);

            todoCreation = new TodoCreationFragment();
            FragmentUtils.addFragmentNoTag(getChildFragmentManager(), todoCreation, getArguments(), R.id.todo_creation_container);
        } else {
            todoList = (TodoListFragment) FragmentUtils
                    .findFragmentById(getChildFragmentManager(), R.id.todo_list_container);
            todoCreation = (TodoCreationFragment) FragmentUtils.findFragmentById(getChildFragmentManager(), R.id.todo_creation_container);
        }
        // The lookups can return null after recreation, so the wiring is guarded. It runs on every
        // pass because the references found after recreation are not the instances built on the
        // first pass.
        if (todoCreation != null) {
            todoCreation.setSortClickListener(todoList);
        }
    }

    /**
     * Returns null until onViewCreated has run.
     */
    public TodoListFragment getTodoList() {
        return todoList;
    }
}

package com.belrazo.binder.ui.flowtodo;

import com.belrazo.binder.model.entity.TodoItem;
import com.belrazo.binder.model.entity.TodoItem2;
import com.belrazo.binder.ui.base.BasePresenter;

public interface TodoPresenter extends BasePresenter<TodoListView, Void> {

    void refresh();

    void openTodo(TodoItem item);

    void openBinderTodo(TodoItem2 item);

    void cancelPending();
}

package com.belrazo.binder.ui.todo.list;

import com.belrazo.binder.model.entity.TodoItem;
import com.belrazo.binder.ui.base.BaseView;

import java.util.List;

/**
 * View driven by the presenter. The add, update and remove batches may arrive null or empty.
 */
public interface TodoListView extends BaseView {
    void setTodoList(List<TodoItem> todoList);

    void setEditable(boolean canWrite);

    void addTodos(List<TodoItem> todoList);

    void updateTodos(List<TodoItem> todoList);

    void removeTodos(List<TodoItem> todoList);

    void onOpenTodo(TodoItem task);

    /**
     * An item is neither a binder to-do nor a flow, so nothing was sent: ends the progress shown
     * for it.
     */
    default void showUnknownTodoError() {
        hideProgress();
    }
}

package com.belrazo.binder.ui.todo.list;

import com.belrazo.binder.model.entity.Board;
import com.belrazo.binder.model.entity.TodoItem;
import com.belrazo.binder.ui.base.BasePresenter;

/**
 * canWrite() drives both the empty view and whether the list is editable.
 */
public interface TodoListMvpPresenter extends BasePresenter<TodoListView, Board> {
    void openTodo(TodoItem todo);

    void reorderTodo(TodoItem moveTodo, TodoItem nextTodo);

    void completeTodo(TodoItem todo, boolean completed);

    void flagTodo(TodoItem todo, boolean flagged);

    boolean canWrite();

    /**
     * The binder whose to-dos are listed (null for the user's own to-dos); comes before attachView.
     */
    void onDataReady(Board data);
}

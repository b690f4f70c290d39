package com.belrazo.binder.ui.flowtodo;

import com.belrazo.binder.model.entity.Board;
import com.belrazo.binder.model.entity.Feed;
import com.belrazo.binder.model.entity.TodoItem;
import com.belrazo.binder.model.entity.TodoItem2;
import com.belrazo.binder.ui.base.BaseView;

import java.util.List;

/**
 * Interface for showing todo list
 *
 */
public interface TodoListView extends BaseView {

    /**
     * Add all todos to adapter
     */
    void showTodos(List<TodoItem> todos);

    /**
     * Stop refreshing the list
     */
    void stopRefreshing();

    /**
     * Show binder feed
     */
    void showBinderFeed(Board userBinder, Feed feed);

    /**
     * Show binderTodo
     */
    void showBinderTodo(TodoItem2 todo);

    /**
     * Show deleted alert
     */
    void showDeletedAlert();
}

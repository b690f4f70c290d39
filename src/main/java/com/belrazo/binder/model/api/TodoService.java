/*
 * Declares an asynchronous fetch of to-do items and a reset of the service's state.
 */
package com.belrazo.binder.model.api;

import com.belrazo.binder.model.entity.TodoItem;

import java.util.List;

public interface TodoService extends
        Callbacks
{
    void reset();

    void fetchTodos(final AsyncCallback<List<TodoItem>> callback);
}

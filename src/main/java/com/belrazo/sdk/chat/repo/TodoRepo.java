/*
 * Has the same flag, complete and delete calls as MyTodoRepo, but as a BaseRepo with a held list
 * and change reports; fetchTodos loads the list.
 */
package com.belrazo.sdk.chat.repo;

import com.belrazo.sdk.chat.model.Todo;
import com.belrazo.sdk.common.ApiCallback;
import com.belrazo.sdk.common.BaseRepo;

import java.util.List;

public interface TodoRepo extends BaseRepo<Todo> {

    void fetchTodos(ApiCallback<List<Todo>> callback);

    void flagTodo(Todo todo, boolean isFlag, ApiCallback<Void> callback);

    void completeTodo(Todo todo, boolean isCompleted, ApiCallback<Void> callback);

    void deleteTodo(Todo todo, ApiCallback<Void> callback);
}

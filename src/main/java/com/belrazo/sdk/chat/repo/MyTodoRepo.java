/*
 * Not a BaseRepo, so it has no change listener. getAssignToMeTodos returns the list at once, while
 * the edits answer through ApiCallback.
 */
package com.belrazo.sdk.chat.repo;

import com.belrazo.sdk.chat.model.Todo;
import com.belrazo.sdk.common.ApiCallback;

import java.util.List;

/**
 * The to-dos of all chats that are assigned to the current user.
 */
public interface MyTodoRepo {

    List<Todo> getAssignToMeTodos();

    void flagTodo(Todo todo, boolean isFlag, ApiCallback<Void> callback);

    void completeTodo(Todo todo, boolean isCompleted, ApiCallback<Void> callback);

    void deleteTodo(Todo todo, ApiCallback<Void> callback);

    void cleanup();
}

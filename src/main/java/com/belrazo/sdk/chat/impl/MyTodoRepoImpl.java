package com.belrazo.sdk.chat.impl;

import com.belrazo.binder.model.api.Callbacks;
import com.belrazo.binder.model.api.TodoService;
import com.belrazo.binder.model.entity.TodoItem;
import com.belrazo.sdk.chat.model.Todo;
import com.belrazo.sdk.chat.repo.MyTodoRepo;
import com.belrazo.sdk.common.impl.InteractorFactory;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.List;

public class MyTodoRepoImpl extends BaseToDoRepo implements MyTodoRepo
{
    private static final String TAG = MyTodoRepoImpl.class.getSimpleName();

    public MyTodoRepoImpl()
    {
        super();
    }

    @Override
    public List<Todo> getAssignToMeTodos() {
        Log.i(TAG, "getAssignToMeTodos() called");
        // The list is returned as soon as fetchTodos returns, while entries are appended inside
        // onCompleted. It therefore holds them only if that callback has run by then, and on error
        // it stays empty.
        final List<Todo> todos = new ArrayList<>();
        // request remote binder todo list
        TodoService interactor = InteractorFactory.getInstance().makeMyTodoListInteractor();
        interactor.reset();
        interactor.fetchTodos(new Callbacks.AsyncCallback<List<TodoItem>>() {
            @Override
            public void onCompleted(List<TodoItem> response) {
                for (TodoItem binderTodo : response) {
                    todos.add(new TodoImpl(binderTodo));
                }
            }

            @Override
            public void onError(int errorCode, String message) {
                // Errors are only logged, and the caller still receives the list.
                Log.e(TAG, "getAssignToMeTodos: onError() called with: errorCode = {}, message = {}", errorCode, message);
            }
        });

        Log.i(TAG, "getAssignToMeTodos() returned: " + todos);
        return todos;
    }
}

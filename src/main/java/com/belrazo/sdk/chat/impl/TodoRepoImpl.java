package com.belrazo.sdk.chat.impl;

import com.belrazo.binder.model.api.Callbacks;
import com.belrazo.binder.model.api.TodoService2;
import com.belrazo.binder.model.entity.Board2;
import com.belrazo.binder.model.entity.TodoItem;
import com.belrazo.sdk.chat.model.Chat;
import com.belrazo.sdk.chat.model.Todo;
import com.belrazo.sdk.chat.repo.TodoRepo;
import com.belrazo.sdk.common.ApiCallback;
import com.belrazo.sdk.common.BaseRepo;
import com.belrazo.sdk.common.impl.ErrorCodeUtils;
import com.belrazo.sdk.common.impl.InteractorFactory;
import com.belrazo.sdk.common.impl.UserBinderUtils;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Impl for TodoRepo
 */
public class TodoRepoImpl extends BaseToDoRepo implements TodoRepo {

    private static final String TAG = TodoRepoImpl.class.getSimpleName();

    private final Chat chat;

    private TodoService2 todoListInteractor;

    private BaseRepo.OnRepoChangedListener<Todo> todoChangedListener;

    /**
     * True once subscribe has been called since the last detach in setOnChangedListener.
     */
    private boolean listening = false;

    public TodoRepoImpl(Chat chat) {
        this.chat = chat;
    }

    @Override
    public void setOnChangedListener(BaseRepo.OnRepoChangedListener<Todo> listener) {
        Log.i(TAG, "setTodoEventListener() called with: eventListener = {}", listener);
        todoChangedListener = listener;
        // A null listener with an existing interactor detaches it and clears listening; a null
        // listener with no interactor only stores the null.
        if (listener == null && todoListInteractor != null) {
            todoListInteractor.detach();
            listening = false;
        } else if (listener != null) {
            // For a non-null listener, an existing interactor is detached and listening is reset,
            // so the init below subscribes afresh.
            if (todoListInteractor != null) {
                todoListInteractor.detach();
                listening = false;
            } else {
                todoListInteractor = InteractorFactory.getInstance().makeBinderTodoListInteractor();
            }
            // A null callback means the subscription made in init depends only on listening being
            // false.
            initTodoListInteractor(null);
        }
    }

    @Override
    public List<Todo> getList() {
        throw new UnsupportedOperationException("Use API fetchTodos() instead.");
    }

    @Override
    public void fetchTodos(final ApiCallback<List<Todo>> apiCallback) {
        Log.i(TAG, "fetchTodos() called");
        if (todoListInteractor == null) {
            todoListInteractor = InteractorFactory.getInstance().makeBinderTodoListInteractor();
        }
        // A fetch does not detach first, and because its callback is non-null it always
        // subscribes, even while already listening.
        initTodoListInteractor(new Callbacks.AsyncCallback<List<TodoItem>>() {
            @Override
            public void onCompleted(List<TodoItem> binderTodos) {
                Log.i(TAG, "fetchTodos() onCompleted called.");
                apiCallback.onCompleted(toTodos(binderTodos));
            }

            @Override
            public void onError(int errorCode, String errorMsg) {
                Log.e(TAG, "fetchTodos() onError called with: errorCode = {}, message = {}", errorCode, errorMsg);
                int errCode = ErrorCodeUtils.convertToSDKErrorCode(errorCode);
                String errMsg = ErrorCodeUtils.convertToSDKErrorMessage(errCode);
                apiCallback.onError(errCode, errMsg);
            }
        });
    }

    @Override
    public void cleanup() {
        super.cleanup();
        if (todoListInteractor != null) {
            todoListInteractor.detach();
        }
    }

    private void initTodoListInteractor(final Callbacks.AsyncCallback<List<TodoItem>> callback) {
        // The board is loaded by the chat id through the inherited binder interactor; everything
        // that follows runs only after that load completes.
        UserBinderUtils.loadBinder(getBinderInteractor(), chat.getId(), new ApiCallback<Board2>() {
            @Override
            public void onCompleted(Board2 result) {
                Log.e(TAG, "initBinderTodoListInteractor: loadBinder onComplete()");
                todoListInteractor.setListener(result, new TodoService2.TodoListener() {
                    @Override
                    public void onTodosAdded(List<TodoItem> todoList) {
                        if (todoChangedListener != null) {
                            todoChangedListener.onCreated(toTodos(todoList));
                        }
                    }

                    @Override
                    public void onTodosUpdated(List<TodoItem> todoList) {
                        if (todoChangedListener != null) {
                            todoChangedListener.onUpdated(toTodos(todoList));
                        }
                    }

                    @Override
                    public void onTodosDeleted(List<TodoItem> todoList) {
                        if (todoChangedListener != null) {
                            todoChangedListener.onDeleted(toTodos(todoList));
                        }
                    }
                });
                // Example: setOnChangedListener(L) subscribes and sets listening to true. A second
                // call detaches, resets listening and subscribes again. A later fetchTodos
                // subscribes once more with its callback, because the callback is non-null.
                if (callback != null || !listening) {
                    todoListInteractor.subscribe(callback);
                    listening = true;
                }
            }

            @Override
            public void onError(int errorCode, String errorMsg) {
                Log.e(TAG, "initBinderTodoListInteractor: loadBinder onError() called with: errorCode = {}, errorMsg = {}", errorCode, errorMsg);
                // A board load failure reaches a caller only for a fetch; for a listener-only
                // setup it is just logged.
                if (callback != null) {
                    int errCode = ErrorCodeUtils.convertToSDKErrorCode(errorCode);
                    String errMsg = ErrorCodeUtils.convertToSDKErrorMessage(errCode);
                    callback.onError(errCode, errMsg);
                }
            }
        });
    }

    private List<Todo> toTodos(List<TodoItem> binderTodos) {
        List<Todo> todos = new ArrayList<>(binderTodos.size());
        for (TodoItem todo : binderTodos) {
            TodoImpl impl = new TodoImpl(todo);
            todos.add(impl);
        }
        return todos;
    }
}

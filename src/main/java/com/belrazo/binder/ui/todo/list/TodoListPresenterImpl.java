/*
 * Drives one board's to-do list. onDataReady stores the board and creates the to-do service and
 * the members manager; attachView subscribes to both, and detachView releases them. To-do change
 * events become addTodos, updateTodos and removeTodos calls on the view, while board-load and
 * member-update events push canWrite() to it through setEditable. Opening a to-do uses the board's
 * registered ChatController open action when one exists; otherwise it posts a bus event and tells
 * the view. onDataReady must run before attachView, which reads the board and both models it
 * creates.
 */
package com.belrazo.binder.ui.todo.list;

import android.os.Bundle;

import com.belrazo.binder.model.api.BinderManager;
import com.belrazo.binder.model.api.BinderService3;
import com.belrazo.binder.model.api.BinderModel;
import com.belrazo.binder.model.api.BinderModelImpl;
import com.belrazo.binder.model.api.Callbacks;
import com.belrazo.binder.model.api.TodoService2;
import com.belrazo.binder.model.api.TodoServiceImpl2;
import com.belrazo.binder.model.entity.Board2;
import com.belrazo.binder.model.entity.Board;
import com.belrazo.binder.model.entity.Member;
import com.belrazo.binder.model.entity.TodoItem;
import com.belrazo.binder.ui.event.BusEvent;
import com.belrazo.binder.ui.event.EventBus;
import com.belrazo.sdk.chat.impl.ChatControllerImpl;
import com.belrazo.sdk.chat.impl.TodoImpl;
import com.belrazo.sdk.common.impl.ActionListenerManager;
import com.belrazo.util.Log;

import java.util.List;

public class TodoListPresenterImpl extends TodoListPresenter implements TodoService2.TodoListener, TodoListMvpPresenter {
    private static final String TAG = TodoListPresenterImpl.class.getSimpleName();
    private TodoService2 todoModel;
    private BinderService3 binderMembersModel;
    private Board binder;

    /**
     * Package-private factory, so the service type can be replaced by overriding.
     */
    TodoService2 createTodoListModel() {
        return new TodoServiceImpl2();
    }

    @Override
    BinderModel createBinderInteractor() {
        return new BinderModelImpl();
    }

    @Override
    public void onDataReady(Board data) {
        binder = data;
        todoModel = createTodoListModel();
        binderMembersModel = new BinderManager();
    }

    @Override
    public void detachView() {
        view = null;
        if (todoModel != null) {
            todoModel.detach();
            todoModel = null;
        }
        if (binderMembersModel != null) {
            binderMembersModel.release();
            binderMembersModel = null;
        }
    }

    @Override
    public void attachView(TodoListView view) {
        this.view = view;
        // The listener is registered for a Board2 carrying only the board id, before the
        // subscription starts.
        Board2 binderObject = new Board2();
        binderObject.setObjectId(binder.getBoardId());
        todoModel.setListener(binderObject, this);
        // Loading is shown before subscribing; both outcomes of the subscription hide it.
        showLoading();
        // Success and failure both hide loading. The list is handed over only while a view is
        // attached. Later changes reach the listener set above through this subscription.
        todoModel.subscribe(new Callbacks.Callback<List<TodoItem>>() {
            @Override
            public void onCompleted(List<TodoItem> response) {
                this.handleResponse(response);
            }

            public void handleResponse(List<TodoItem> response) {
                Log.i(TAG, "onCompleted called with: response = {}", response);
                hideLoading();
                if (TodoListPresenterImpl.this.view != null) {
                    TodoListPresenterImpl.this.view.setTodoList(response);
                }
            }

            @Override
            public void onError(int errorCode, String message) {
                Log.e(TAG, "onError called with: errorCode = {}, message = {}", errorCode, message);
                hideLoading();
                showError(message);
            }
        });

        binderMembersModel.setBinderChangeListener(new BinderService3.BinderChangeListener() {
            @Override
            public void onBinderLoaded(boolean upToDate) {
                if (TodoListPresenterImpl.this.view != null) {
                    TodoListPresenterImpl.this.view.setEditable(canWrite());
                }
                binderMembersModel.subscribeMembers(null);
            }

            @Override
            public void onBinderLoadFailed(int code, String message) {
            }

            @Override
            public void onBinderUpdated() {
            }

            @Override
            public void onMembersAdded(List<Member> members) {
            }

            @Override
            public void onMembersUpdated(List<Member> members) {
                if (TodoListPresenterImpl.this.view != null) {
                    TodoListPresenterImpl.this.view.setEditable(canWrite());
                }
            }

            @Override
            public void onMembersDeleted(List<Member> members) {
            }

            @Override
            public void onBinderUpToDate() {
            }

            @Override
            public void onBinderThumbnailUpdated() {

            }

            @Override
            public void onBinderDeleted() {

            }

            @Override
            public void onMemberTyping(Member member, long timestamp) {

            }

            @Override
            public void onMemberEnterBinder(BinderService3.BinderRef status) {

            }

            @Override
            public void onBinderAccessFailed(int code, String message) {

            }
        });
        // Starts the board load that ends in onBinderLoaded or onBinderLoadFailed.
        binderMembersModel.subscribeBinder(binder, null);
    }

    @Override
    public void onTodosAdded(List<TodoItem> todoList) {
        // Each change callback only forwards its list while a view is attached.
        Log.i(TAG, "onTodoListCreated called with: todoList = {}", todoList);
        if (view != null) {
            view.addTodos(todoList);
        }
    }

    @Override
    public void onTodosUpdated(List<TodoItem> todoList) {
        Log.i(TAG, "onTodoListUpdated called with: todoList = {}", todoList);
        if (view != null) {
            view.updateTodos(todoList);
        }
    }

    @Override
    public void onTodosDeleted(List<TodoItem> todoList) {
        Log.i(TAG, "onTodoListDeleted called with: todoList = {}", todoList);
        if (view != null) {
            view.removeTodos(todoList);
        }
    }

    @Override
    public void reorderTodo(TodoItem moveTodo, TodoItem nextTodo) {
        Log.i(TAG, "reorderTodo called with: moveTodo = {}, nextTodo = {}", moveTodo, nextTodo);
        // The outcome is only logged, so the list on screen is kept as the user dropped it whether
        // the move succeeds or fails.
        todoModel.moveTodo(moveTodo, nextTodo, new Callbacks.Callback<Void>() {
            @Override
            public void onCompleted(Void response) {
                this.handleVoidResponse(response);
            }

            public void handleVoidResponse(Void response) {
                Log.i(TAG, "onCompleted called with: response = {}", response);
            }

            @Override
            public void onError(int errorCode, String message) {
                Log.e(TAG, "onError called with: errorCode = {}, message = {}", errorCode, message);
            }
        });
    }

    @Override
    public void openTodo(TodoItem binderTodo) {
        // A ChatController registered under the board id, with an open action, takes over opening.
        // Otherwise an event carrying the item and a start tag is posted on the bus, and then the
        // view is told.
        ChatControllerImpl chatController = (ChatControllerImpl) ActionListenerManager.getInstance().getObject(binder.getBoardId(), "ChatController");
        if (chatController != null && chatController.getOpenTodoActionListener() != null) {
            chatController.getOpenTodoActionListener().onAction(null, new TodoImpl(binderTodo));
        } else {
            BusEvent actionEvent = new BusEvent(108);
            actionEvent.setData(binderTodo);
            Bundle bundle = new Bundle();
            bundle.putInt("arg_start_from_tag", 2);
            actionEvent.setBundle(bundle);
            EventBus.getInstance().post(actionEvent);
            if (view != null) {
                view.onOpenTodo(binderTodo);
            }
        }
    }

    @Override
    public boolean canWrite() {
        // False before onDataReady and after detachView; otherwise whether the members model
        // reports write access.
        return binderMembersModel != null ? binderMembersModel.canWrite() : false;
    }
}

package com.belrazo.binder.ui.todo.list;

import android.os.Bundle;
import android.text.TextUtils;

import com.belrazo.binder.model.api.BinderModel;
import com.belrazo.binder.model.api.BinderModelImpl;
import com.belrazo.binder.model.api.Callbacks;
import com.belrazo.binder.model.api.DocumentService;
import com.belrazo.binder.model.api.FlowManager;
import com.belrazo.binder.model.api.TodoService;
import com.belrazo.binder.model.api.TodoService2;
import com.belrazo.binder.model.api.TodoServiceImpl;
import com.belrazo.binder.model.entity.Board;
import com.belrazo.binder.model.entity.Flow;
import com.belrazo.binder.model.entity.TodoItem;
import com.belrazo.binder.model.entity.TodoItem2;
import com.belrazo.binder.ui.base.BasePresenter2;
import com.belrazo.binder.ui.event.BusEvent;
import com.belrazo.binder.ui.event.EventBus;
import com.belrazo.util.Log;
import com.squareup.otto.Subscribe;

import java.util.Iterator;
import java.util.List;

public class TodoListPresenter extends BasePresenter2<TodoListView, Board> implements TodoListMvpPresenter {

    private static final String TAG = TodoListPresenter.class.getSimpleName();

    /**
     * Set in onDataReady and cleared in detachView. A null value marks the presenter as inactive.
     */
    TodoService interactor;

    BinderModel createBinderInteractor() {
        return new BinderModelImpl();
    }

    TodoService createTodoModel() {
        return new TodoServiceImpl();
    }

    // Keeps only old-style todos, dropping the one identified by itemId and binderId.
    private void loadTodos(final String itemId, final String binderId) {
        // The response list is filtered in place with its iterator and then handed to the view.
        // hideLoading runs on both the success and error paths to match showLoading.
        showLoading();
        interactor.fetchTodos(new Callbacks.AsyncCallback<List<TodoItem>>() {
            @Override
            public void onCompleted(List<TodoItem> response) {
                Log.i(TAG, "onCompleted called with: response = {}", response);
                Iterator<TodoItem> iterator = response.iterator();
                while (iterator.hasNext()) {
                    TodoItem t = iterator.next();
                    if (!TextUtils.isEmpty(itemId) && !TextUtils.isEmpty(binderId)
                            && TextUtils.equals(t.getItemId(), itemId)
                            && TextUtils.equals(t.getTitle(), binderId)) {
                        iterator.remove();
                    } else {
                        if (!t.getTodoType().equals("old_todo")) {
                            iterator.remove();
                        }
                    }
                }
                hideLoading();
                if (view != null) {
                    view.setTodoList(response);
                }
            }

            @Override
            public void onError(int errorCode, String errorMsg) {
                Log.e(TAG, "onError called with: errorCode = {}, message = {}", errorCode, errorMsg);
                hideLoading();
                showError(errorMsg);
            }
        });
    }

    private void loadAllTodos() {
        loadTodos(null, null);
    }

    @Override
    public void attachView(TodoListView view) {
        super.attachView(view);
        interactor.reset();
        loadAllTodos();
    }

    @Override
    public void detachView() {
        super.detachView();
        EventBus.getInstance().unregister(this);
        interactor = null;
    }

    @Override
    public void completeTodo(TodoItem todo, boolean completed) {
        Log.i(TAG, "completeTodo called with: binderTodo = {}, isCompleted = {}", todo, completed);
        if (view != null) {
            view.showProgress();
        }
        if (todo instanceof TodoItem2) {
            BinderModel interactor = createBinderInteractor();
            interactor.init((TodoItem2) todo, null);
            interactor.setCompleted(completed, createCallback(Void.class, TAG));
        } else if (todo instanceof Flow) {
            DocumentService interactor = new FlowManager();
            interactor.bind((Flow) todo, null, null, null, null);
            interactor.setCompleted(completed, createCallback(Void.class, TAG));
        } else {
            if (view != null) {
                view.showUnknownTodoError();
            }
        }
    }

    /**
     * Uses the same runtime-type dispatch as completeTodo, but sets the flag instead.
     */
    @Override
    public void flagTodo(TodoItem todo, boolean flagged) {
        Log.i(TAG, "flagTodo called with: binderTodo = {}, isFlag = {}", todo, flagged);
        if (view != null) {
            view.showProgress();
        }
        if (todo instanceof TodoItem2) {
            BinderModel interactor = createBinderInteractor();
            interactor.init((TodoItem2) todo, null);
            interactor.setFlagged(flagged, createCallback(Void.class, TAG));
        } else if (todo instanceof Flow) {
            DocumentService interactor = new FlowManager();
            interactor.bind((Flow) todo, null, null, null, null);
            interactor.setFlagged(flagged, createCallback(Void.class, TAG));
        } else {
            if (view != null) {
                view.showUnknownTodoError();
            }
        }
    }

    @Override
    public void reorderTodo(TodoItem moveTodo, TodoItem nextTodo) {
    }

    /**
     * Always reports no write access.
     */
    @Override
    public boolean canWrite() {
        return false;
    }

    @Override
    public void openTodo(TodoItem todo) {
        BusEvent actionEvent = new BusEvent(108);
        actionEvent.setData(todo);
        Bundle bundle = new Bundle();
        bundle.putInt("arg_start_from_tag", 1);
        actionEvent.setBundle(bundle);
        EventBus.getInstance().post(actionEvent);
        if (view != null) {
            view.onOpenTodo(todo);
        }
    }

    /**
     * Does nothing once detached, or before onDataReady has set the service.
     */
    @Subscribe
    public void processEvent(BusEvent event) {
        if (interactor == null || event == null) {
            // don't do anything if already destroyed or detached
            return;
        }

        switch (event.getId()) {
            case 171:
                if (!(interactor instanceof TodoService2)) {
                    Bundle bundle = (Bundle) event.getData();
                    String todoId = bundle.getString("ItemId");
                    String binderId = bundle.getString("BinderId");
                    loadTodos(todoId, binderId);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Registration happens here, so bus events only arrive once the service exists.
     */
    @Override
    public void onDataReady(Board data) {
        interactor = createTodoModel();
        EventBus.getInstance().register(this);
    }
}

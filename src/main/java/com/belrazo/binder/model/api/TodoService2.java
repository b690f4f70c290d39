package com.belrazo.binder.model.api;

import com.belrazo.binder.model.entity.Board2;
import com.belrazo.binder.model.entity.TodoItem;
import com.belrazo.binder.model.entity.TodoItem2;

import java.util.List;

public interface TodoService2 extends Callbacks {

    interface TodoListener {
        void onTodosAdded(List<TodoItem> arr);

        void onTodosUpdated(List<TodoItem> arr);

        void onTodosDeleted(List<TodoItem> arr);
    }

    void setListener(Board2 binder, TodoListener listener);

    void detach();

    void subscribe(AsyncCallback<List<TodoItem>> st);

    void retrieveAllTodos(Callback<List<TodoItem>> st);

    void createTodo(String title, String note, List<String> mention_userids,
                     Callback<TodoItem2> st);

    void moveTodo(TodoItem todo, TodoItem todo_b4, Callback<Void> st);
}

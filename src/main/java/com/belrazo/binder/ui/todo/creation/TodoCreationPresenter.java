package com.belrazo.binder.ui.todo.creation;

import com.belrazo.binder.model.entity.Board;
import com.belrazo.binder.ui.base.BasePresenter;

import java.util.List;

public interface TodoCreationPresenter extends BasePresenter<TodoCreationView, Board> {
    void addTodo(String message, List<String> mentionedUserIds);

    /**
     * Whether the input bar may be shown and used.
     */
    boolean canWrite();
}

package com.belrazo.binder.ui.todo.detail.assignee;

import com.belrazo.binder.model.entity.Board2;
import com.belrazo.binder.model.entity.Contact;
import com.belrazo.binder.model.entity.TodoItem2;
import com.belrazo.binder.ui.base.BasePresenter;

public interface AssigneePresenter extends BasePresenter<AssigneeView, Board2> {
    /**
     * A null userObject means assign to no one.
     */
    public void assignTo(TodoItem2 binderTodo, Contact userObject);
}

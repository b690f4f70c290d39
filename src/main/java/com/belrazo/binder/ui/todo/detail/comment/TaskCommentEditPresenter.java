/*
 * Presenter contract for the note editor, adding a single note-update action to the base
 * presenter.
 */
package com.belrazo.binder.ui.todo.detail.comment;

import com.belrazo.binder.model.entity.TodoItem2;
import com.belrazo.binder.ui.base.BasePresenter;

public interface TaskCommentEditPresenter extends BasePresenter<TaskCommentEditView, TodoItem2> {

    /**
     * update the task note
     */
    void updateNote(String note);
}

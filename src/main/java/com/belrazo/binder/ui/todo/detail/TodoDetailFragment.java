/*
 * Lets a host take over closing: when an action listener is set, closeView calls its onClose, and
 * otherwise it falls back to the inherited closeView.
 */
package com.belrazo.binder.ui.todo.detail;

import com.belrazo.binder.model.entity.TodoItem;
import com.belrazo.sdk.chat.controller.TodoController;

/**
 * A to-do's details in TodoDetailActivity: the flow screen of the to-do, which reports closing to
 * the activity instead of closing itself.
 */
public class TodoDetailFragment extends com.belrazo.binder.ui.flow.todo2.TodoDetailFragment {

    /**
     * Told when a to-do in a list is tapped
     */
    public interface OnOpenTodoListener {
        void onTodoClicked(TodoItem todo, boolean isShowPagePreview);
    }

    /**
     * Null until setActionListener is called; setting it back to null restores the default
     * closing.
     */
    private TodoController.TodoDetailActionListener actionListener;

    public void setActionListener(TodoController.TodoDetailActionListener actionListener) {
        this.actionListener = actionListener;
    }

    @Override
    public void closeView() {
        if (actionListener != null) {
            actionListener.onClose();
        } else {
            super.closeView();
        }
    }
}

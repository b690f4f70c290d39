/*
 * Screen contract for a single to-do, called by the presenter to show the item, its reminder, its
 * attachments and copy or move results.
 */
package com.belrazo.binder.ui.flow.todo2;

import com.belrazo.binder.model.entity.TodoItem2;
import com.belrazo.binder.ui.flow.FeedFlowView;

public interface TodoView extends FeedFlowView {
    void setReminderTime(long time);
    void showTodo(TodoItem2 todoItem2);
    void refreshAttachments();
    void closeView();
    void showMoved();
    void showCopyResult();
    void showMoveMode(boolean isMove);
}

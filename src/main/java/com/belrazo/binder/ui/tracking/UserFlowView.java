/*
 * Declares the screen operations UserFlowPresenter drives: replacing, adding, updating and
 * removing listed flows, opening a binder or flow, and showing an activity, highlights or errors.
 */
package com.belrazo.binder.ui.tracking;

import com.belrazo.binder.model.entity.Board;
import com.belrazo.binder.model.entity.Flow;
import com.belrazo.binder.model.entity.TodoItem2;
import com.belrazo.binder.model.entity.UserFlow;
import com.belrazo.binder.ui.base.BaseView;

import java.util.List;

public interface UserFlowView extends BaseView {
    void clearFlows();
    void setFlows(List<UserFlow> flows);
    void addFlows(List<UserFlow> flows);
    void updateFlows(List<UserFlow> flows);
    /**
     * isDismissed is true after a user dismissal and false for deletions reported by the flow
     * listener.
     */
    void removeFlows(List<UserFlow> flows, boolean isDismissed);
    void openBinder(Board binder, Flow flow);
    void openFlow(UserFlow userFlow, boolean isShowKeyboard);
    void showActivity(TodoItem2 todoItem2);
    void showHighlights(boolean isShow);
    void showError();
}

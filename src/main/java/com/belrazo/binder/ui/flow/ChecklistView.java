/*
 * The calls ChecklistPresenter makes on its view: showChecklist draws a loaded checklist, or an
 * empty one when given nulls; the onTasks methods relay change notifications; and onSaveCompleted
 * or onSaveFailed ends a batch of edits.
 */
package com.belrazo.binder.ui.flow;

import com.belrazo.binder.model.entity.Binder2;
import com.belrazo.binder.model.entity.Checklist;
import com.belrazo.binder.model.entity.Task;
import com.belrazo.binder.ui.base.BaseView;

import java.util.List;

/**
 * ChecklistView {@link BaseView}
 */
public interface ChecklistView extends BaseView {
    void showChecklist(Binder2 checklist, List<Task> tasks);

    void showTemplate(Checklist template);

    void onTasksAdded(List<Task> addedArray);

    void onTasksUpdated(List<Task> updatedArray);

    void onTasksDeleted(List<Task> deletedArray);

    void onSaveCompleted();

    void onSaveFailed();

    void onChecklistDeleted();

    void onChecklistUpdated();

    void onChecklistRemoved();
}

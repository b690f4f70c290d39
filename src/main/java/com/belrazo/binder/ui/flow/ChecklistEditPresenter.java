/*
 * Lists what the checklist screen asks of its presenter, which BasePresenter binds to a
 * ChecklistView and a Flow. Changes travel as lists of TaskItem; the fragment passes null for an
 * empty add or update list, and sends mentioned user ids with names.
 */
package com.belrazo.binder.ui.flow;

import com.belrazo.binder.model.entity.Binder2;
import com.belrazo.binder.model.entity.Flow;
import com.belrazo.binder.ui.base.BasePresenter;
import com.belrazo.binder.ui.vo.TaskItem;

import java.util.List;

public interface ChecklistEditPresenter extends BasePresenter<ChecklistView, Flow> {

    void createChecklist(String name, List<String> mentionedUserIds, List<TaskItem> addTasks);

    void updateChecklist(Binder2 checklist, String name, List<String> mentionedUserIds,
                         List<TaskItem> addTasks, List<TaskItem> updateTasks, List<TaskItem> deleteTasks);

    void createTask(Binder2 flow, String taskName, List<String> mentionedUserIds);

    void deleteChecklist(Binder2 checklist);

    void deleteTask(Binder2 checklist, TaskItem task);

    void setTaskCompleted(TaskItem task, boolean completed);

    void saveTask(TaskItem task);

    void discard();
}

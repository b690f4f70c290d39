/*
 * Holds a task as an editable list row: setTask snapshots the task's name and completion,
 * setTaskName edits that snapshot, and isChanged compares it with the task. Rows built with only a
 * type carry no task.
 */
package com.belrazo.binder.ui.vo;

import android.text.TextUtils;

import com.belrazo.binder.model.entity.Task;

import java.util.List;

public class TaskItem {

    private Task task;
    private boolean done = false;
    private int type = 0;
    private String taskName;
    private List<String> mentionedUserIds;

    public TaskItem() {
    }

    public TaskItem(int type) {
        this.type = type;
    }

    public TaskItem(Task task) {
        setTask(task);
    }

    public static TaskItem fromTask(Task task) {
        return new TaskItem(task);
    }

    /**
     * The task must be non-null.
     */
    public void setTask(Task task) {
        this.task = task;
        this.taskName = task.getName();
        this.done = task.isCompleted();
    }

    public Task getTask() {
        return task;
    }

    public int getType() {
        return type;
    }

    /**
     * Reads the task live when one is set; the stored flag is used only without a task.
     */
    public boolean isDone() {
        return task != null ? task.isCompleted() : done;
    }

    public List<String> getMentionedUserIds() {
        return mentionedUserIds;
    }

    public void setMentionedUserIds(List<String> mentionedUserIds) {
        this.mentionedUserIds = mentionedUserIds;
    }

    public String getTaskName() {
        return taskName == null ? "" : taskName;
    }

    public void setTaskName(String taskName) {
        this.taskName = taskName;
    }

    public boolean isChanged() {
        // Needs a task to be set. done has no setter and is copied from the task, so only an
        // edited name or a later change in the task's completion makes this true.
        return !TextUtils.equals(taskName, this.getTask().getName()) || done != this.getTask().isCompleted();
    }
}

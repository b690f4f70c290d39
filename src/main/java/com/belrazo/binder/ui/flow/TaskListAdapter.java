/*
 * Backs a RecyclerView of checklist tasks held as TaskItem wrappers. The owner can add, replace,
 * remove and update entries, and later collect the new or changed ones. Each row shows either a
 * read-only name or an editable name with mention suggestions, plus a checkbox outside edit mode
 * or a status icon inside it. Checkbox clicks and committed renames go back through TaskListener.
 * The list mutators do not notify the RecyclerView themselves, and only setEditMode does, so
 * callers must refresh after changing the list.
 */
package com.belrazo.binder.ui.flow;

import android.graphics.Paint;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.belrazo.binder.R;
import com.belrazo.binder.model.entity.Task;
import com.belrazo.binder.ui.branding.BrandingManager;
import com.belrazo.binder.ui.member.ParticipantAdapter;
import com.belrazo.binder.ui.vo.TaskItem;
import com.belrazo.binder.ui.widget.AutoMentionedTextView;
import com.belrazo.binder.ui.widget.ItemViewHolder;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class TaskListAdapter extends RecyclerView.Adapter<ItemViewHolder> {

    /**
     * Callbacks supplied by the owner; both are invoked from row widgets during user interaction.
     */
    public interface TaskListener {
        void onTaskChecked(TaskItem task, boolean checked);

        void onTaskRenamed(TaskItem task, String newName);
    }

    /**
     * editMode swaps each row's checkbox for a status icon and suppresses rename callbacks.
     * editable decides whether the checkbox is enabled and whether unfinished tasks show the
     * editable name field.
     */
    private boolean editMode = false;
    private boolean editable;

    public TaskListAdapter(TaskListener lis, ParticipantAdapter mentionAdapter) {
        super();
        listener = lis;
        this.mentionAdapter = mentionAdapter;
    }

    @Override
    public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.mx_item_flow_check_list, parent, false);
        return new TaskViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ItemViewHolder holder, int position) {
        holder.bind(position);
    }

    @Override
    public int getItemCount() {
        return size();
    }

    protected int size() {
        // A null list counts as empty, so the adapter can be shown before any data is set.
        return items != null ? items.size() : 0;
    }

    public boolean removeTaskByTask(Task deleteTask) {
        if (items == null || items.isEmpty() || deleteTask == null) {
            return false;
        }
        // Matches the wrapped Task by reference, not by equals. Returning straight after the
        // removal keeps the for-each loop from going on over a list it has just changed.
        for (TaskItem task : items) {
            if (task.getTask() == deleteTask) {
                items.remove(task);
                return true;
            }
        }
        return false;
    }

    public void addTasks(List<TaskItem> data) {
        if (items == null) {
            // The first batch is adopted as the backing list itself, so later addTask or addTasks
            // calls write into the caller's list.
            items = data;
        } else {
            items.addAll(data);
        }
    }

    public void updateTask(Task updateTask) {
        if (items == null || items.isEmpty() || updateTask == null) {
            return;
        }
        for (TaskItem task : items) {
            // Matching is by reference, as in removeTaskByTask.
            if (task.getTask() == updateTask) {
                task.setTask(updateTask);
                break;
            }
        }
    }

    public void setTasks(List<TaskItem> data) {
        items = data;
    }

    public void addTask(TaskItem task) {
        if (items == null) {
            // The backing list is created on the first single add if none was set.
            items = new ArrayList<TaskItem>();
        }
        items.add(task);
    }

    public boolean removeTaskItem(TaskItem deleteTask) {
        if (items == null || items.isEmpty() || deleteTask == null) {
            return false;
        }
        for (TaskItem task : items) {
            // Compares the TaskItem itself by reference and stops at the first match.
            if (task == deleteTask) {
                items.remove(deleteTask);
                return true;
            }
        }
        return false;
    }

    public TaskItem removeTaskAt(int position) {
        TaskItem task = null;
        // Out-of-range positions return null without touching the list.
        if (position >= 0 && position < items.size()) {
            task = items.remove(position);
            // Type-1 items are removed but reported as null, so only items of other types are
            // handed back. For example, removing position 0 when it holds a type-1 item returns
            // null even though the list shrank by one.
            task = task.getType() == 1 ? null : task;
        }
        return task;
    }

    /**
     * The list of verified new added tasks.
     */
    public List<TaskItem> getNewTasks() {
        List<TaskItem> addTasks = new ArrayList<>();
        if (items != null) {
            for (TaskItem task : items) {
                // Keeps type-1 items with a non-empty name; a type-1 row whose name is still blank
                // is left out.
                if (task.getType() == 1 &&
                        !TextUtils.isEmpty(task.getTaskName())) {
                    addTasks.add(task);
                }
            }
        }
        return addTasks;
    }

    /**
     * The list of changed local tasks, excluding task types 1 and 2.
     */
    public List<TaskItem> getModifiedTasks() {
        List<TaskItem> updateTasks = new ArrayList<>();
        if (items != null) {
            for (TaskItem task : items) {
                // Types 1 and 2 are skipped even when changed, so no item appears in both
                // getNewTasks and getModifiedTasks.
                if ((task.getType() != 1) &&
                        (task.getType() != 2) &&
                        task.isChanged()) {
                    updateTasks.add(task);
                }
            }
        }
        return updateTasks;
    }

    private List<TaskItem> items;
    private TaskListener listener;
    private ParticipantAdapter mentionAdapter;

    public void setEditMode(boolean mode) {
        editMode = mode;
        // Redraws every row because the mode changes visibility in each bound holder.
        notifyDataSetChanged();
    }

    /**
     * Set the view is editable or not.
     */
    public void setEditable(boolean editable) {
        // This takes effect only on rows bound afterwards, since no refresh is triggered here.
        this.editable = editable;
    }

    class TaskViewHolder extends ItemViewHolder {
        private AutoMentionedTextView taskNameEdit;
        private CheckBox checkBox;
        private TextView taskNameText;
        private final ImageView indicator;

        public TaskViewHolder(View itemView) {
            super(itemView);
            taskNameEdit = (AutoMentionedTextView) itemView.findViewById(R.id.ed_task_name);
            checkBox = (CheckBox) itemView.findViewById(R.id.chk_task);
            taskNameText = (TextView) itemView.findViewById(R.id.tv_task_name);
            indicator = (ImageView) itemView.findViewById(R.id.iv_task_indication);
            // The icon starts hidden, and bind shows it only in edit mode.
            indicator.setVisibility(View.GONE);
        }

        @Override
        public void onItemClick(View view, int position) {
        }

        @Override
        public void bind(int position) {
            // Everything below is reset on every bind because holders are recycled between rows.
            final TaskItem task = items.get(position);

            checkBox.setVisibility(editMode ? View.GONE : View.VISIBLE);
            checkBox.setEnabled(editable);
            indicator.setVisibility(editMode ? View.VISIBLE : View.GONE);
            // Done tasks get a greyed icon, and unfinished ones get the branding tint.
            if (task.isDone()) {
                indicator.setImageResource(R.drawable.ic_todo_xs);
                indicator.setColorFilter(BrandingManager.getInstance().getDisabledGreyColorFilter());
            } else {
                indicator.setImageResource(R.drawable.ic_cb_inactive);
                indicator.setColorFilter(
                        BrandingManager.getInstance().getBrandingColorFilter());
            }
            // Done tasks are never editable, even when the adapter is editable.
            boolean canEdit = editable && !task.isDone();

            if (canEdit) {
                taskNameEdit.setVisibility(View.VISIBLE);
                taskNameText.setVisibility(View.GONE);
                taskNameText.setFocusableInTouchMode(true);
            } else {
                taskNameEdit.setVisibility(View.GONE);
                taskNameText.setVisibility(View.VISIBLE);
                taskNameText.setFocusable(false);
            }

            taskNameText.setText(task.getTaskName());
            taskNameEdit.setText(task.getTaskName());
            checkBox.setChecked(task.isDone());
            // Strike-through is toggled by OR-ing or masking a single flag, so other paint flags
            // are kept.
            if (task.isDone()) {
                taskNameEdit.setPaintFlags(taskNameEdit.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                taskNameText.setPaintFlags(taskNameEdit.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            } else {
                taskNameEdit.setPaintFlags(taskNameEdit.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
                taskNameText.setPaintFlags(taskNameEdit.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
            }

            checkBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    TaskItem task = items.get(position);
                    if (listener != null && !editMode) {
                        listener.onTaskChecked(task, !checkBox.isChecked());
                    }
                }
            });

            // A view holds one click listener, so this one replaces the listener set just above.
            // By the time onClick runs the checkbox has already toggled, so isChecked() gives the
            // new state.
            checkBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onTaskChecked(task, checkBox.isChecked());
                    }
                }
            });

            // The edit mode at bind time is stored on the field so that the focus listener can
            // read it later, through the local that shadows the field.
            taskNameEdit.setTag(editMode);

            taskNameEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {

                    // A rename is committed only when the field loses focus. An empty entry
                    // restores the old name, an unchanged one does nothing, and anything else
                    // updates the item and, outside edit mode, notifies the listener. For example,
                    // changing "Milk" to "Oat milk" outside edit mode sets the new name and calls
                    // onTaskRenamed.
                    if (!hasFocus) {
                        String newName = taskNameEdit.getText().toString();
                        String oldName = task.getTaskName();
                        if (TextUtils.isEmpty(newName)) {
                            taskNameEdit.setText(oldName);
                            taskNameText.setText(oldName);
                        } else if (!TextUtils.equals(newName, oldName)) {
                            task.setTaskName(newName);
                            boolean editMode = (boolean) taskNameEdit.getTag();
                            if (!editMode && listener != null) {
                                listener.onTaskRenamed(task, newName);
                            }
                            taskNameText.setText(newName);
                        }
                    }
                }
            });

            taskNameText.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    // Long presses on either name view are forwarded to the row, so row-level
                    // long-click handling applies wherever the user presses.
                    itemView.performLongClick();
                    return true;
                }
            });

            taskNameEdit.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    itemView.performLongClick();
                    return true;
                }
            });

            taskNameEdit.setAdapter(mentionAdapter);
            taskNameEdit.setOnAutoMentionedListener(new AutoMentionedTextView.OnAutoMentionedListener() {
                @Override
                public void onMentionFilter(CharSequence text) {
                    if (mentionAdapter != null) {
                        // Text reported by the mention widget filters the shared participant
                        // adapter, which feeds this field's suggestions.
                        mentionAdapter.getFilter().filter(text.toString());
                    }
                }
            });
        }
    }
}

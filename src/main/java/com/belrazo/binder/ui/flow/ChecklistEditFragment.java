/*
 * Creates, shows and edits a checklist (a Binder2) and its task list inside a flow. It forwards
 * user actions to the presenter and redraws itself from the presenter's ChecklistView callbacks.
 * The mode field controls behaviour. In view mode each task change goes to the presenter at once.
 * In create and edit mode, changes are held in the adapter and in the tasks list until the right
 * action-bar button saves them. onCreate needs a target fragment and a "BinderFlowVO" argument.
 * The presenter is attached only at the end of onViewCreated, so its callbacks find the views
 * already bound.
 */
package com.belrazo.binder.ui.flow;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v7.widget.LinearLayoutManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belrazo.binder.R;
import com.belrazo.binder.model.entity.Binder2;
import com.belrazo.binder.model.entity.Checklist;
import com.belrazo.binder.model.entity.Flow;
import com.belrazo.binder.model.entity.Task;
import com.belrazo.binder.ui.member.ParticipantAdapter;
import com.belrazo.binder.ui.app.BinderAppDelegate;
import com.belrazo.binder.ui.base.ActionBarListener;
import com.belrazo.binder.ui.base.ActionBarListenerProvider;
import com.belrazo.binder.ui.base.BaseActivity;
import com.belrazo.binder.ui.base.BaseFragment3;
import com.belrazo.binder.ui.common.AlertDialogFragment;
import com.belrazo.binder.ui.util.ActivityUtils;
import com.belrazo.binder.ui.util.BinderMemberUtils;
import com.belrazo.binder.ui.vo.BinderFlowVO;
import com.belrazo.binder.ui.vo.TaskItem;
import com.belrazo.binder.ui.widget.ActionBarView;
import com.belrazo.binder.ui.widget.AutoMentionedTextView;
import com.belrazo.binder.ui.widget.ContextMenuRecyclerView;

import java.util.ArrayList;
import java.util.List;

import org.parceler.Parcels;

public class ChecklistEditFragment extends BaseFragment3<ChecklistEditPresenter> implements View.OnClickListener, BaseActivity.ActionBarListener, ActionBarListenerProvider, AlertDialogFragment.DialogCallback, TaskListAdapter.TaskListener, ChecklistView {
    public static final String TAG = ChecklistEditFragment.class.getSimpleName();
    /**
     * Read by isEditable; if the arguments are missing, or this key is missing, the screen is
     * read-only.
     */
    private static final String ARG_EDITABLE = "editable";
    // a new checklist is being created
    private static final int MODE_CREATE = 100;
    // an existing checklist is shown
    private static final int MODE_VIEW = 101;
    // an existing checklist is being edited
    private static final int MODE_EDIT = 102;
    private AutoMentionedTextView checklistNameEdit;
    private AutoMentionedTextView taskNameEdit;
    private ContextMenuRecyclerView recyclerView;
    /**
     * Tasks removed through the context menu while in edit mode; sent as the delete list on save
     * and cleared whenever edit mode is left.
     */
    private List<TaskItem> tasks = new ArrayList<>();
    private TaskListAdapter adapter;
    private LinearLayout deleteLayout;
    private LinearLayout checklistLayout;
    private ActionBarView actionBar;
    /**
     * Set by showChecklist and stays null while a new checklist is being created; passed to every
     * presenter call that targets the checklist.
     */
    private Binder2 checklist;
    /**
     * Starts at 0, which matches none of the modes, so updateActionBar does nothing until
     * showChecklist or setEditMode assigns a mode.
     */
    private int mode;
    private TextView seeExistingText;
    private Flow flow;

    /**
     * Participant list taken from the target fragment; it feeds the mention drop-downs and is the
     * lookup source for getMentionSuggestions.
     */
    private ParticipantAdapter suggestionAdapter;

    /**
     * Raised just before this fragment asks for deletion, so the resulting onChecklistRemoved
     * callback does not show the "deleted" dialog to the user who deleted it.
     */
    private boolean deleting = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The target fragment must be an AbsFlowDetailsFragment; the participant adapter is shared
        // with it rather than built here.
        AbsFlowDetailsFragment detailsFragment = (AbsFlowDetailsFragment) getTargetFragment();
        suggestionAdapter = detailsFragment.getParticipantAdapter();

        // The caller supplies the flow under "BinderFlowVO"; showFlowDetail passes it on under the
        // same key.
        Parcelable parcelable = super.getArguments().getParcelable("BinderFlowVO");
        BinderFlowVO vo = Parcels.unwrap(parcelable);
        flow = vo.toEntity();
        // The presenter is initialized with the flow here but only attached in onViewCreated, once
        // the views it updates exist.
        presenter = new ChecklistPresenter();
        presenter.initialize(flow);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_check_list, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        seeExistingText = (TextView) view.findViewById(R.id.tv_see_existing);
        seeExistingText.setOnClickListener(this);
        taskNameEdit = (AutoMentionedTextView) view.findViewById(R.id.ed_add_task);
        // Read-only screens hide the add-task field entirely rather than only disabling it.
        taskNameEdit.setEnabled(isEditable());
        taskNameEdit.setVisibility(isEditable() ? View.VISIBLE : View.GONE);
        taskNameEdit.setAdapter(suggestionAdapter);
        taskNameEdit.setOnAutoMentionedListener(new AutoMentionedTextView.OnAutoMentionedListener() {
            @Override
            public void onMentionFilter(CharSequence mentionQuery) {
                if (suggestionAdapter != null) {
                    suggestionAdapter.getFilter().filter(mentionQuery.toString());
                }
            }
        });
        checklistLayout = (LinearLayout) view.findViewById(R.id.layout_checklist);
        checklistNameEdit = (AutoMentionedTextView) view.findViewById(R.id.ed_checklist_name);
        checklistNameEdit.setEnabled(isEditable());
        checklistNameEdit.setAdapter(suggestionAdapter);
        checklistNameEdit.setOnAutoMentionedListener(new AutoMentionedTextView.OnAutoMentionedListener() {
            @Override
            public void onMentionFilter(CharSequence mentionQuery) {
                if (suggestionAdapter != null) {
                    suggestionAdapter.getFilter().filter(mentionQuery.toString());
                }
            }
        });

        recyclerView = (ContextMenuRecyclerView) view.findViewById(R.id.recyclerView);
        adapter = new TaskListAdapter(this, suggestionAdapter);
        adapter.setEditable(isEditable());
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setAdapter(adapter);
        checklistLayout.setVisibility(View.VISIBLE);
        deleteLayout = (LinearLayout) view.findViewById(R.id.layout_delete);
        deleteLayout.setOnClickListener(this);
        // The "see existing" link appears only when focus leaves an empty name in create mode with
        // no tasks yet; any other focus change hides it.
        checklistNameEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus && mode == MODE_CREATE && checklistNameEdit.getText().length() == 0 && adapter.getItemCount() == 0) {
                    if (seeExistingText != null) {
                        seeExistingText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (seeExistingText != null) {
                        seeExistingText.setVisibility(View.GONE);
                    }
                }
            }
        });

        // Each edit of the name re-checks whether the right action-bar button may be enabled.
        checklistNameEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                updateRightButton();
            }
        });

        // On Done, the keyboard is hidden and text that is only whitespace is ignored. In view
        // mode the task is created on the server through the presenter. Otherwise it is only added
        // to the adapter and sent at save. In both cases the field is cleared. Only the Done
        // action is consumed; others return false for default handling.
        taskNameEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                    String task = taskNameEdit.getText().toString();
                    if (!TextUtils.isEmpty(task.trim())) {
                        if (mode == MODE_VIEW) {
                            if (presenter != null) {
                                presenter.createTask(checklist, task, getMentionSuggestions(task));
                            } // if
                        } else {
                            addTask(task);
                        } // if
                        taskNameEdit.setText("");
                    } // if
                    return true;
                }
                return false;
            }
        });

        // Typing in the task field can disable the right button, because updateRightButton
        // requires this field to be empty.
        taskNameEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                updateRightButton();
            }
        });

        // Touching the blank area moves focus onto it, which takes focus away from the name field
        // and runs its focus listener. Returning false lets the touch continue to other handlers.
        final View space = view.findViewById(R.id.space);
        space.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                space.setFocusable(true);
                space.setFocusableInTouchMode(true);
                space.requestFocus();
                return false;
            }
        });

        if (presenter != null) {
            presenter.attachView(this);
        }

        // Group 19 and item 1001 are the values onContextItemSelected checks for.
        recyclerView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                menu.add(19, 1001, 0, BinderAppDelegate.getBrandedString(R.string.Delete));
            }
        });
    }

    /**
     * Right button: view mode switches to edit; create or edit mode saves and then returns to view
     * mode. Left button: cancels an edit, and otherwise hides the keyboard. The soft keyboard is
     * hidden after every click.
     */
    @Override
    public void onClick(View v) {
        v.requestFocus();
        int id = v.getId();
        if (id == R.id.btn_right_text) {
            if (mode == MODE_VIEW) {
                setEditMode(true);
            } else {
                saveChecklist();
                setEditMode(false);
            }
        } else if (R.id.btn_left_text == id) {
            if (mode == MODE_EDIT) {
                cancelEdit();
            } else {
                hideKeyboard();
            }
        } else if (R.id.layout_delete == id) {
            showDeleteConfirm();
        } else if (R.id.tv_see_existing == id) {
            showFlowDetail(flow);
        }
        ActivityUtils.hideSoftInput(getActivity());
    }

    /**
     * Wraps the flow back into a parcelable value object and pushes ExistingChecklistFragment onto
     * the back stack; a null flow does nothing.
     */
    private void showFlowDetail(Flow flow) {
        if (flow != null) {
            Bundle bundle = new Bundle();
            BinderFlowVO vo = new BinderFlowVO();
            vo.fromEntity(flow);
            bundle.putParcelable("BinderFlowVO", Parcels.wrap(vo));
            ActivityUtils.showFragment(getActivity(), new ExistingChecklistFragment(), bundle, true, TAG);
        }
    }

    public void showDeleteConfirm() {
        AlertDialogFragment.DialogBuilder bldr = new AlertDialogFragment.DialogBuilder(getActivity());
        bldr.setTitle(R.string.delete_checklist_x);
        bldr.setMessage(BinderAppDelegate.getBrandedString(R.string.this_action_cannot_be_undone));
        bldr.setPositiveButton(R.string.Delete, this);
        bldr.setNegativeButton(R.string.Cancel);
        // This tag is what onDialogPositiveClick matches to run the deletion.
        bldr.show(getFragmentManager(), "delete_checklist_confirm");
    }

    @Override
    public void onDialogPositiveClick(AlertDialogFragment dialog) {
        super.onDialogPositiveClick(dialog);
        String tag = dialog.getTag();
        // Only the delete confirmation acts on the positive button; the positive button on the
        // "deleted" notice does nothing here.
        if ("delete_checklist_confirm".equals(tag)) {
            deleteChecklist();
        } else if ("notify_delete_checklist_dlg".equals(tag)) {

        }
    }

    @Override
    public ActionBarListener getActionBarListener(boolean isRootView) {
        // Stores the host's action bar when it is configured and applies the current mode to it;
        // until then, the action-bar updates elsewhere are skipped.
        return new ActionBarListener() {
            @Override
            public void configure(ActionBarView actionbar) {
                actionBar = actionbar;
                updateActionBar();
            }
        };
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (presenter != null) {
            presenter.release();
        } // if

        deleting = false;
    }

    protected void hideKeyboard() {
        ActivityUtils.dismiss(getActivity());
    }

    /**
     * Leaves edit mode, which also drops the buffered deletions, tells the presenter to discard
     * the pending changes and clears any half-typed task.
     */
    private void cancelEdit() {
        setEditMode(false);
        if (presenter != null) {
            presenter.discard();
        } // if
        if (taskNameEdit != null) {
            taskNameEdit.setText("");
        } // if
    }

    /**
     * The item exists only in the adapter; the save path collects it through getNewTasks.
     */
    private void addTask(String title) {
        TaskItem task = new TaskItem(1);
        task.setTaskName(title);
        if (adapter != null) {
            adapter.addTask(task);
            adapter.notifyDataSetChanged();
        }
    }

    private void deleteChecklist() {
        if (presenter != null) {
            deleting = true;
            presenter.deleteChecklist(checklist);
        } // if
    }

    /**
     * A name that is blank after trimming sends nothing. Create mode sends the name and the new
     * tasks. Edit mode also sends the modified tasks and the tasks deleted through the context
     * menu. Mentions are resolved from the text of the name and of each task.
     */
    private void saveChecklist() {
        String name = checklistNameEdit.getText().toString();
        if (TextUtils.isEmpty(name.trim())) {
            return;
        }
        checklistNameEdit.requestFocus();

        if (mode == MODE_CREATE) {
            List<TaskItem> addTasks = null;
            if (adapter != null) {
                addTasks = adapter.getNewTasks();
            } // if
            if (presenter != null) {
                presenter.createChecklist(name, getMentionSuggestions(name), decorateTasks(addTasks));
            } // if
        } else if (mode == MODE_EDIT) {
            List<TaskItem> addTasks = null;
            List<TaskItem> updateTasks = null;
            if (adapter != null) {
                addTasks = adapter.getNewTasks();
                updateTasks = adapter.getModifiedTasks();

                // New items are taken out of the adapter before the update is sent; onTasksAdded
                // is the path that adds tasks reported back by the presenter.
                if (addTasks != null && !addTasks.isEmpty()) {
                    for (TaskItem task: addTasks) {
                        adapter.removeTaskItem(task);
                    }
                } // if
            } // if

            if (presenter != null) {
                presenter.updateChecklist(checklist, name, getMentionSuggestions(name),
                        decorateTasks(addTasks), decorateTasks(updateTasks), tasks);
            }
        } // if
    }


    /**
     * Returns null when the input is null or empty, so the presenter receives null rather than an
     * empty list. Otherwise it returns the same list, with each item's mentioned user ids set from
     * its name.
     */
    private List<TaskItem> decorateTasks(List<TaskItem> tasks) {
        List<TaskItem> ret = null;
        if (tasks != null && !tasks.isEmpty()) {
            ret = tasks;
            for (TaskItem task: tasks) {
                task.setMentionedUserIds(getMentionSuggestions(task.getTaskName()));
            }
        } // if
        return ret;
    }

    /**
     * true: enters edit mode, shows the name and delete areas, and fills the name from the
     * checklist. false: returns to view mode, hides both areas and forgets the buffered deletions.
     * The action bar is refreshed in both cases.
     */
    private void setEditMode(boolean edit) {
        if (edit) {
            mode = MODE_EDIT;

            checklistLayout.setVisibility(View.VISIBLE);
            deleteLayout.setVisibility(View.VISIBLE);
            if (adapter != null) {
                adapter.setEditMode(true);
            }
            if (checklist != null) {
                checklistNameEdit.setText(checklist.getName());
            }
        } else {
            mode = MODE_VIEW;
            checklistLayout.setVisibility(View.GONE);
            deleteLayout.setVisibility(View.GONE);
            if (adapter != null) {
                adapter.setEditMode(false);
            }
            tasks.clear();
        }
        updateActionBar();
    }

    /**
     * Skipped until the action bar is configured. View mode offers Edit only on editable screens.
     * Create and edit mode show Cancel and a save label and then re-check whether the right button
     * is enabled.
     */
    private void updateActionBar() {
        if (actionBar != null) {
            if (mode == MODE_VIEW) {
                actionBar.setBackButton(0);
                if (isEditable()) {
                    actionBar.setRightText(R.string.Edit);
                } else {
                    actionBar.hideRightFlipper();
                }
                if (checklist != null) {
                    actionBar.setTitle(checklist.getName());
                }
            } else if (mode == MODE_CREATE) {
                actionBar.setLeftText(R.string.Cancel);
                actionBar.setRightText(R.string.Create);
                actionBar.setTitle(getString(R.string.new_checklist));
                updateRightButton();
            } else if (mode == MODE_EDIT) {
                actionBar.setLeftText(R.string.Cancel);
                actionBar.setRightText(R.string.Done);
                actionBar.setTitle(getString(R.string.edit_checklist));
                updateRightButton();
            }
        }
    }

    /**
     * A non-null entity switches to view mode unless an edit is in progress, so a refresh during
     * editing keeps edit mode. The task entities are converted to items. The adapter refresh is
     * posted to the RecyclerView so it runs on a later pass. A null entity means no checklist
     * exists yet, so create mode begins and the "see existing" link is shown.
     */
    @Override
    public void showChecklist(Binder2 entity, List<Task> tasks) {
        if (entity != null) {
            if (mode != MODE_EDIT) {
                mode = MODE_VIEW;
            }

            checklist = entity;

            List<TaskItem> taskItems = new ArrayList<>();
            if (tasks != null && !tasks.isEmpty()) {
                for (Task task : tasks) {
                    taskItems.add(TaskItem.fromTask(task));
                }
            } // if

            if (adapter != null && recyclerView != null) {
                adapter.setTasks(taskItems);
                recyclerView.post(new Runnable() {
                    @Override
                    public void run() {
                        adapter.notifyDataSetChanged();
                    }
                });
            }
            checklistLayout.setVisibility(View.GONE);

            if (actionBar != null) {
                if (checklist != null) {
                    actionBar.setTitle(checklist.getName());
                }
                if (isEditable()) {
                    actionBar.setRightText(R.string.Edit);
                } else {
                    actionBar.hideRightFlipper();
                }
            }

            if (seeExistingText != null) {
                seeExistingText.setVisibility(View.GONE);
            }
        } else {
            mode = MODE_CREATE;
            if (seeExistingText != null) {
                seeExistingText.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void onSaveCompleted() {

    }

    @Override
    public void onSaveFailed() {

    }

    /**
     * Once the deletion completes, the keyboard is hidden through the same helper the left button
     * uses.
     */
    @Override
    public void onChecklistDeleted() {
        hideKeyboard();
    }

    @Override
    public void onChecklistUpdated() {
        if (actionBar != null) {
            if (checklist != null) {
                actionBar.setTitle(checklist.getName());
            }
        } // if
    }

    /**
     * Shows the notice only when the removal was not started by this fragment's own delete.
     */
    @Override
    public void onChecklistRemoved() {
        if (!deleting) {
            showDeletedDialog();
        }
    }

    /**
     * A null or empty list still triggers a refresh, with nothing added.
     */
    @Override
    public void onTasksAdded(List<Task> tasks) {
        List<TaskItem> taskItems = new ArrayList<>();
        if (tasks != null && !tasks.isEmpty()) {
            for (Task task : tasks) {
                taskItems.add(TaskItem.fromTask(task));
            }
        } // if

        if (adapter != null) {
            adapter.addTasks(taskItems);
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * The list must not be null, because it is looped over directly. The refresh is skipped while
     * the RecyclerView is computing its layout.
     */
    @Override
    public void onTasksUpdated(List<Task> tasks) {
        if (adapter != null) {
            for (Task task : tasks) {
                adapter.updateTask(task);
            }
            if (recyclerView != null && !recyclerView.isComputingLayout()) {
                adapter.notifyDataSetChanged();
            }
        } // if
    }

    @Override
    public void onTasksDeleted(List<Task> tasks) {
        if (adapter != null) {
            for (Task task : tasks) {
                adapter.removeTaskByTask(task);
            }
            adapter.notifyDataSetChanged();
        } // if
    }

    /**
     * Removes the item at the menu's position at once. In view mode it is deleted through the
     * presenter. In edit mode it is kept in tasks for the update. In create mode it is simply
     * dropped. super is always called, so the result is the base class's.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        if (item.getGroupId() == 19
                && item.getItemId() == 1001) {

            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
            if (adapter != null) {
                TaskItem task = adapter.removeTaskAt(info.position);
                if (task != null) {
                    if (mode == MODE_VIEW) {
                        if (presenter != null) {
                            presenter.deleteTask(checklist, task);
                        } // if
                    } else if (mode == MODE_EDIT) {
                        tasks.add(task);
                    }
                } // if
                adapter.notifyDataSetChanged();
            } // if
        } // if
        return super.onContextItemSelected(item);
    }

    /**
     * Ignored in create mode because no checklist exists yet to hold the task.
     */
    @Override
    public void onTaskChecked(TaskItem task, boolean checked) {
        if (presenter != null && mode != MODE_CREATE) {
            presenter.setTaskCompleted(task, checked);
        } // if
    }

    /**
     * Only view mode saves a rename at once, after recomputing its mentions; in edit mode the
     * change waits for save, where getModifiedTasks is read.
     */
    @Override
    public void onTaskRenamed(TaskItem task, String name) {
        if (task != null && mode == MODE_VIEW) {
            task.setMentionedUserIds(getMentionSuggestions(task.getTaskName()));
            if (presenter != null) {
                presenter.saveTask(task);
            } // if
        } // if
    }

    /**
     * In edit mode, back cancels the edit and is consumed; otherwise false leaves it to the host.
     */
    @Override
    public boolean onBackPressed() {
        if (mode == MODE_EDIT) {
            cancelEdit();
            return true;
        }
        return false;
    }

    /**
     * Fills the name and replaces the adapter's items with new items built from the template's
     * task names; a null template changes nothing.
     */
    @Override
    public void showTemplate(Checklist template) {
        if (template != null) {
            checklistNameEdit.setText(template.getName());

            List<TaskItem> taskItems = new ArrayList<>();

            List<String> taskNames = template.getTasks();
            if (taskNames != null && !taskNames.isEmpty()) {
                for (String name : taskNames) {
                    TaskItem item = new TaskItem(1);
                    item.setTaskName(name);
                    taskItems.add(item);
                }
            }

            if (seeExistingText != null) {
                seeExistingText.setVisibility(View.GONE);
            }
            if (adapter != null) {
                adapter.setTasks(taskItems);
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * The button is always enabled in view mode. Otherwise the trimmed name must be non-empty and
     * the task field must be empty, and that field is not trimmed. Example: name "Trip" with an
     * empty task field enables it; with "buy" or even a single space in the task field it is
     * disabled.
     */
    private void updateRightButton() {
        if (actionBar != null) {
            if (mode == MODE_VIEW || (!TextUtils.isEmpty(checklistNameEdit.getText().toString().trim())
                    && TextUtils.isEmpty(taskNameEdit.getText().toString()))) {
                actionBar.setRightButtonTextEnable(true);
            } else {
                actionBar.setRightButtonTextEnable(false);
            }
        }
    }

    /**
     * Defaults to false when there are no arguments or the flag was never put.
     */
    private boolean isEditable() {
        if (super.getArguments() == null) {
            return false;
        }
        return super.getArguments().getBoolean(ARG_EDITABLE);
    }

    /**
     * Tells the user that the checklist was removed elsewhere; its tag is what onDialogNeutral
     * matches.
     */
    private void showDeletedDialog() {
        AlertDialogFragment.DialogBuilder bldr = new AlertDialogFragment.DialogBuilder(getActivity());
        String msg = BinderAppDelegate.getBrandedString(R.string.This_checklist_has_been_deleted_its_not_available_anymore);
        bldr.setMessage(msg);
        bldr.setPositiveButton(R.string.OK, this);
        bldr.setViewCallback(this);
        super.showDialog(bldr.create(), "notify_delete_checklist_dlg");
    }

    @Override
    public void onDialogNeutral(AlertDialogFragment dialog) {
        String tag = dialog.getTag();
        if ("notify_delete_checklist_dlg".equals(tag)) {
            hideKeyboard();
        }
    }

    /**
     * Collects the ids of the participants from the shared adapter that are mentioned in the text.
     */
    public List<String> getMentionSuggestions(String str) {
        return BinderMemberUtils.findMentions(str, suggestionAdapter.getItems());
    }
}

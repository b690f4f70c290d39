package com.belrazo.binder.ui.flow.todo2;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;

import com.belrazo.binder.R;
import com.belrazo.binder.model.entity.Member;
import com.belrazo.binder.model.entity.TodoItem2;
import com.belrazo.binder.ui.app.BinderAppDelegate;
import com.belrazo.binder.ui.util.DateTimeUtils;
import com.belrazo.binder.ui.util.KeyboardUtils;
import com.belrazo.binder.ui.util.MXAlertDialog;
import com.belrazo.binder.ui.util.NameUtils;
import com.belrazo.util.Log;

public class TodoViewHolder extends com.belrazo.binder.ui.flow.TodoViewHolder<TodoItem2> implements View.OnClickListener {

    private static final String TAG = TodoViewHolder.class.getSimpleName();

    public TodoViewHolder(Context context, View view, TodoActionListener itemClickListener) {
        this(context, view, itemClickListener, false);
    }

    /**
     * The embe flag goes to the superclass unchanged. The owner info row is always made visible
     * when the layout has one.
     */
    public TodoViewHolder(Context context, View view, TodoActionListener itemClickListener, boolean embe) {
        super(context, view, itemClickListener, embe);
        findViews(view);

        if (ownerInfoLayout != null) {
            ownerInfoLayout.setVisibility(View.VISIBLE);
        }
    }


    @Override
    public void bind(int position) {
        // Skipping position 0 while the title has focus keeps a rebind from overwriting text the
        // user is typing.
        if (titleFocused && position == 0) {
            // ignore update while title focused
            return;
        }
        super.bind(position);

        bindTask(baseObject);
    }

    @Override
    public void onItemClick(View v, int position) {

    }

    @Override
    protected boolean isWritable() {
        // A completed to-do is read-only even when the user has write permission, and a missing
        // baseObject also counts as read-only.
        return canWrite && baseObject != null && !baseObject.isCompleted();
    }

    public void bindTask(TodoItem2 obj) {
        // A null item leaves every field as previously bound.
        if (obj == null) {
            return;
        }

        setCompleted(obj.isCompleted());
        setPriority(obj.isMarked());
        setDueDate(obj.getDueDate());
        setTitle(obj.getName());
        setAssignee(obj.getAssignee());
        setReminderTime(obj.getMyReminderTime());
        bindCreatedTime(obj);
        bindCreatorName(obj);
        setDescription(obj.getNote());

        // getReferences must not return null here, because its size feeds the attachment count
        // directly.
        int attachCnt = obj.getReferences().size();
        setAttachmentCount(attachCnt);

        // This runs after all fields are set, so the enabled state reflects the freshly bound
        // item.
        updateEnabledState();
    }

    private void bindCreatedTime(TodoItem2 task) {
        Log.i(TAG, "setCreatedTime");

        String strCreatedTime = DateTimeUtils.formatTimeOrDate(task.getCreatedTime());
        if (dateTimeText != null) {
            // An empty formatted time clears the text instead of leaving the previous item's time.
            dateTimeText.setText(TextUtils.isEmpty(strCreatedTime) ? "" : strCreatedTime);
        }
    }

    private void bindCreatorName(TodoItem2 task) {
        Log.i(TAG, "setCreatorName");

        Member member = task.getCreator();
        if (member == null) {
            if (actorNameText != null) {
                actorNameText.setText("");
            }
        } else {
            if (actorNameText != null) {
                // The creator's display name is placed into the by_whom string resource. A missing
                // creator clears the text.
                String by = BinderAppDelegate.getFormattedString(R.string.by_whom, NameUtils.getDisplayName(member));
                actorNameText.setText(by);
            }
        }
    }

    @Override
    protected String getFlowTitle() {
        // This assumes baseObject is bound; it is compared against the edited title on focus loss.
        return baseObject.getName();
    }

    @Override
    protected void onTitleFocusChanged(final View v, boolean hasFocus) {
        // Focus loss is ignored once the activity is finishing, and the context must be an
        // Activity for this cast.
        if (!hasFocus && !((Activity) context).isFinishing()) {
            String newName = titleView.getText().toString();
            if (TextUtils.isEmpty(newName)) {
                // The alert is posted to run after the current focus change. If titleAlertEnabled
                // is false at that point, this one alert is skipped, and the runnable then sets it
                // back to true.
                new Handler().post(new Runnable() {
                    @Override
                    public void run() {
                        if (titleAlertEnabled) {
                            MXAlertDialog.showAlert(v.getContext(),
                                    BinderAppDelegate.getBrandedString(R.string.To_Do_title_is_required),
                                    R.string.OK, new MXAlertDialog.AlertListener() {
                                        @Override
                                        public void onCancel() {
                                            // Dismissing the alert puts focus back on the title
                                            // and hides the keyboard.
                                            titleView.requestFocus();

                                            KeyboardUtils.hideKeyboard(v.getContext(), v);
                                        }
                                    });
                        }
                        titleAlertEnabled = true;
                    }
                });
                // This early return leaves titleFocused and the trailing titleAlertEnabled reset
                // untouched, and the empty name is never reported to the listener.
                return;
            }

            // Only a non-empty name that differs from the bound item's name is reported. For
            // example, re-entering the same title sends nothing.
            if (!TextUtils.equals(newName, getFlowTitle()) && listener != null) {
                listener.onTitleChanged(newName);
            }
        }
        // Bind reads this flag to decide whether to skip rebinding the title row.
        if (hasFocus) {
            titleFocused = true;
        } else {
            titleFocused = false;
        }
        titleAlertEnabled = true;
    }
}

/*
 * Renders the header of a to-do detail screen and handles edits to its title. bind fills the base
 * layout and then the creation time and creator line, but skips position 0 while the title has
 * focus so a rebind does not overwrite what the user is typing. When the title loses focus, an
 * empty title raises an alert and is not saved; a changed title is passed to the listener's
 * onTitleChanged.
 */
package com.belrazo.binder.ui.flow.todo;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;

import com.belrazo.binder.R;
import com.belrazo.binder.model.entity.Flow;
import com.belrazo.binder.model.entity.Member;
import com.belrazo.binder.model.entity.Flow;
import com.belrazo.binder.ui.app.BinderAppDelegate;
import com.belrazo.binder.ui.flow.TodoViewHolder;
import com.belrazo.binder.ui.util.DateTimeUtils;
import com.belrazo.binder.ui.util.KeyboardUtils;
import com.belrazo.binder.ui.util.MXAlertDialog;
import com.belrazo.binder.ui.util.NameUtils;
import com.belrazo.util.Log;

/**
 * TodoDetailsViewHolder class responsible for rendering TodoDetail details and interacts with Activity.
 */
public class TodoDetailsViewHolder extends TodoViewHolder<Flow> implements View.OnClickListener {
    private static final String TAG = TodoDetailsViewHolder.class.getSimpleName();

    public TodoDetailsViewHolder(Context context, View itemView, TodoViewHolder.TodoActionListener onItemClickListener) {
        // Defaults to a holder that is not embedded.
        this(context, itemView, onItemClickListener, false);
    }

    public TodoDetailsViewHolder(Context context, View itemView, TodoViewHolder.TodoActionListener onItemClickListener, boolean embedded) {
        // The last base argument is the opposite of embedded.
        super(context, itemView, onItemClickListener, embedded, !embedded);
    }

    @Override
    public void bind(int position) {
        // Skip binding if the title is focused.
        if (titleFocused && position == 0) {
            return;
        }
        super.bind(position);
        if (this.todoLayout != null) {
            this.todoLayout.setVisibility(View.VISIBLE);
        }

        if (this.ownerInfoLayout != null) {
            this.ownerInfoLayout.setVisibility(View.VISIBLE);
        }

        // Time and creator are filled only once a flow is bound.
        if (flow != null) {
            setCreatedTime(flow);
            setCreatorName(flow);
        }
    }

    @Override
    public void onItemClick(View view, int position) {
        // Do nothing
    }

    @Override
    protected boolean isWritable() {
        // Requires write permission, a bound flow and a to-do that is not completed.
        return super.canWrite && flow != null && !flow.isCompleted();
    }

    private void setCreatedTime(Flow flow) {
        Log.i(TAG, "setCreatedTime");
        String strCreatedTime = DateTimeUtils.formatTimeOrDate(flow.getCreatedTime());

        if (this.dateTimeText != null) {
            // A null or empty formatted time shows as empty text.
            this.dateTimeText.setText(TextUtils.isEmpty(strCreatedTime) ? "" : strCreatedTime);
        }
    }

    private void setCreatorName(Flow flow) {
        Log.i(TAG, "setCreatorName");
        Member creator = flow.getCreator();
        // Without a creator the line is cleared instead of showing a by-whom text.
        if (creator == null) {
            if (this.actorNameText != null) {
                this.actorNameText.setText("");
            }
        } else {
            if (this.actorNameText != null) {
                this.actorNameText.setText(
                        BinderAppDelegate.getFormattedString(R.string.by_whom,
                                NameUtils.getDisplayName(creator)));
            }
        }
    }

    @Override
    protected void onTitleFocusChanged(final View v, boolean hasFocus) {
        // Focus loss is ignored while the activity is finishing; the cast requires the holder's
        // context to be an Activity.
        if (!hasFocus && !((Activity) context).isFinishing()) {
            String newName = titleView.getText().toString();
            if (TextUtils.isEmpty(newName)) {
                // The alert is posted so that it appears after the focus change has finished.
                new Handler().post(new Runnable() {
                    public void run() {
                        // If titleAlertEnabled has been cleared, the alert is skipped once and the
                        // flag is then restored.
                        if (titleAlertEnabled) {
                            MXAlertDialog.showAlert(v.getContext(),
                                    BinderAppDelegate.getBrandedString(
                                            R.string.To_Do_title_is_required),
                                    R.string.OK, new MXAlertDialog.AlertListener() {
                                        @Override
                                        public void onCancel() {
                                            // Dismissing the alert returns focus to the title and
                                            // hides the keyboard.
                                            titleView.requestFocus();
                                            KeyboardUtils.hideKeyboard(v.getContext(), v);
                                        }
                                    });
                        }
                        titleAlertEnabled = true;
                    }
                });
                // Returning here skips the focus flag updates below, so titleFocused keeps its
                // previous value and bind keeps skipping position 0.
                return;
            }

            // For a flow that is not a flow to-do, the title is always sent; for a flow to-do it
            // is sent only when it differs from getFlowTitle.
            if (!flow.isFlowTodo() || !TextUtils.equals(newName, getFlowTitle())) {
                if (listener != null) {
                    listener.onTitleChanged(newName);
                }
            }
        }

        // Tracks focus for bind, which skips position 0 while the title is focused.
        if (hasFocus) {
            titleFocused = true;
        } else {
            titleFocused = false;
        }
        titleAlertEnabled = true;
    }
}

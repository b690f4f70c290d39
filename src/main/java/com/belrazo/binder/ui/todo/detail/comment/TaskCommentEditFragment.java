/*
 * Shows a task's note in a ViewSwitcher, either editable or read-only, and saves a changed note
 * through its presenter. onCreate builds the presenter from the entity, and onViewCreated picks
 * the mode and attaches the view. The Done button either closes the page directly or asks the
 * presenter to update the note, which closes the page once the update succeeds.
 */
package com.belrazo.binder.ui.todo.detail.comment;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.belrazo.binder.R;
import com.belrazo.binder.ui.base.ActionBarListener;
import com.belrazo.binder.ui.base.ActionBarListenerProvider;
import com.belrazo.binder.ui.todo.detail.PagerView;
import com.belrazo.binder.ui.util.ActivityUtils;
import com.belrazo.binder.ui.widget.ActionBarView;

public class TaskCommentEditFragment extends PagerView<TaskCommentEditPresenter> implements View.OnClickListener,
        ActionBarListenerProvider, TaskCommentEditView {

    private EditText commentEdit;
    private TextView commentText;

    @Override
    public void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);
        // The entity must already be set by the base class here, since the presenter stores it and
        // builds its updater from it.
        presenter = new TaskCommentEditPresenterImpl();
        presenter.initialize(entity);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated root is cast to ViewSwitcher in onViewCreated, so the layout's root must be
        // one; child 1 holds the editor and child 0 the read-only text.
        rootView = inflater.inflate(R.layout.fragment_task_comment_edit, container, false);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        commentEdit = (EditText) view.findViewById(R.id.et_comment);
        commentText = (TextView) view.findViewById(R.id.tv_comment);
        // Editing is allowed only when canEdit is true and the task is not completed; onClick
        // repeats this same test before saving.
        if (canEdit && !entity.isCompleted()) {
            if (commentEdit != null) {
                String note = entity.getNote();
                if (TextUtils.isEmpty(note)) {
                    commentEdit.requestFocus();
                } else {
                    commentEdit.setText(note);
                    // Puts the cursor after the existing text.
                    commentEdit.setSelection(note.length());
                    rootView.requestFocus();
                    commentEdit.requestFocus();
                }
            }
            ((ViewSwitcher) view).setDisplayedChild(1);
        } else {
            commentText.setText(entity.getNote());
            ((ViewSwitcher) view).setDisplayedChild(0);
        }
        // Attaches this fragment as the presenter's view, so the presenter's callbacks can close
        // the page.
        presenter.onViewCreate(this);
    }

    @Override
    public ActionBarListener getActionBarListener(boolean isRootView) {
        return new ActionBarListener() {

            @Override
            public void configure(ActionBarView actionbar) {
                actionbar.setTitle(R.string.Add_description);
                actionbar.setLeftText(R.string.Close);
                actionbar.setRightText(R.string.Done);
            }
        };
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.btn_right_text) {
            if (!(canEdit && !entity.isCompleted())) {
                close();
            } else {
                String newNote = commentEdit.getText().toString().trim();
                // TextUtils.equals treats a null note and an empty entry as different, so pressing
                // Done on an empty field when the note is null still sends an update with an empty
                // string.
                if (!TextUtils.equals(newNote, entity.getNote())) {
                    // The page stays open here; the presenter closes it only after the update
                    // succeeds.
                    presenter.updateNote(newNote);
                } else {
                    close();
                }
            }
        } else if (id == R.id.btn_left_text) {
            close();
        }
    }

    @Override
    public void close() {
        ActivityUtils.closeActivity(getActivity());
    }
}

package com.belrazo.binder.ui.todo.detail.assignee;

import android.view.View;
import android.widget.ListView;

import com.belrazo.binder.R;
import com.belrazo.binder.model.entity.Contact;
import com.belrazo.binder.model.entity.Member;
import com.belrazo.binder.model.entity.Team2;
import com.belrazo.binder.ui.util.ActivityUtils;

/**
 * The fragment to show members & teams list
 */
public class AssignTodoFragment extends AssigneeListFragment {

    @Override
    public void onListItemClick(ListView listView, View view, int position, long id) {
        // Position 0 yields null from the adapter, which is how the "No one" row reaches the null
        // branch.
        Contact userObject = (Contact) listView.getAdapter().getItem(position);
        if (userObject instanceof Member) {
            boolean isViewer = isViewer((Member)userObject);
            // A tap on such a member does nothing, and the screen stays open.
            if (isViewer)
                return;
            presenter.assignTo(todo, userObject);
            finishAssign();
        } else if (userObject instanceof Team2) {
            presenter.assignTo(todo, userObject);
            finishAssign();
        } else if (userObject == null) {
            // assign to "no one"
            presenter.assignTo(todo, null);
            finishAssign();
        }
    }

    private void finishAssign() {
        ActivityUtils.dismiss(getActivity());
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            // The right button is the Close button set by the base class action bar listener; it
            // dismisses without assigning, while the left button finishes the activity instead.
            case R.id.btn_right_text:
                finishAssign();
                break;

            case R.id.btn_left_text:
                ActivityUtils.finishActivity(getActivity());
                break;
        }
    }
}

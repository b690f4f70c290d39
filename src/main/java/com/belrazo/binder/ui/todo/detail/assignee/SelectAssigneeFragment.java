/*
 * Shows the same list as the assign screen, but returns the choice to the calling activity as a
 * result instead of assigning. A Member becomes a BinderMemberVO and a Team2 becomes a MemberVO,
 * each wrapped with Parceler under the "vo" extra. The "No one" row returns RESULT_OK with no
 * data, and the Close button returns RESULT_CANCELED.
 */
package com.belrazo.binder.ui.todo.detail.assignee;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.belrazo.binder.R;
import com.belrazo.binder.model.entity.Contact;
import com.belrazo.binder.model.entity.Member;
import com.belrazo.binder.model.entity.Team2;
import com.belrazo.binder.ui.util.ActivityUtils;
import com.belrazo.binder.ui.vo.BinderMemberVO;
import com.belrazo.binder.ui.vo.MemberVO;

import org.parceler.Parcels;

/**
 * The fragment to show members & teams list
 */
public class SelectAssigneeFragment extends AssigneeListFragment {
    @Override
    public void onListItemClick(ListView listView, View view, int position, long id) {
        Contact userObject = (Contact) listView.getAdapter().getItem(position);
        if (userObject instanceof Member) {
            boolean isViewer = isViewer((Member)userObject);
            // Members for whom isViewer is true cannot be picked, so the tap is ignored and
            // nothing is returned.
            if (isViewer)
                return;
            Intent data = new Intent();
            BinderMemberVO vo = new BinderMemberVO();
            vo.fromEntity((Member) userObject);
            data.putExtra("vo", Parcels.wrap(vo));

            ActivityUtils.finishWithResult(getActivity(), Activity.RESULT_OK, data);
        } else if (userObject instanceof Team2) {
            Intent data = new Intent();
            MemberVO vo = new MemberVO();
            vo.fromEntity((Team2) userObject);
            data.putExtra("vo", Parcels.wrap(vo));
            ActivityUtils.finishWithResult(getActivity(), Activity.RESULT_OK, data);
        } else if (userObject == null) {
            // assign to "no one"
            ActivityUtils.finishWithResult(getActivity(), Activity.RESULT_OK, null);
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            // Only the right button is handled; any other id has no effect.
            case R.id.btn_right_text:
                ActivityUtils.finishWithResult(getActivity(), Activity.RESULT_CANCELED, null);
                break;
        }
    }
}

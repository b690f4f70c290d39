/*
 * Contacts screen fragment that sets the action bar to a Contacts title with no left switcher and
 * a bold Close on the right, and closes its host activity when that right text button is clicked.
 */
package com.belrazo.binder.ui.contacts;

import android.view.View;

import com.belrazo.binder.R;
import com.belrazo.binder.ui.base.ActionBarListener;
import com.belrazo.binder.ui.base.ActionBarListenerProvider;
import com.belrazo.binder.ui.util.ActivityUtils;
import com.belrazo.binder.ui.widget.ActionBarView;

public class ContactsFragment extends BusinessDirectoryFragment implements View.OnClickListener, ActionBarListenerProvider {

    @Override
    public ActionBarListener getActionBarListener(boolean isRootView) {
        return new ActionBarListener() {

            @Override
            public void configure(ActionBarView actionbar) {
                actionbar.setTitle(R.string.Contacts);
                actionbar.hideLeftSwitcher();
                actionbar.setRightBoldText(R.string.Close);
            }
        };
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.btn_right_text) {
            ActivityUtils.closeActivity(getActivity());
        }
    }
}

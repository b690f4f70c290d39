/*
 * Adapts the shared binder settings fragment to a conversation. It hides the category row and
 * installs a ConversationSettingsTableAdapter backed by the presenter, cast to
 * SettingsDataProvider. Taps on cell id 9 go to deleteBinder(), and all other taps go to the
 * superclass. When the presenter allows adding existing members, openInvite starts a different
 * activity instead of the default invite flow.
 */
package com.belrazo.binder.ui.conversation.settings;

import android.os.Bundle;
import android.view.View;

import com.belrazo.binder.ui.app.BinderAppDelegate;
import com.belrazo.binder.ui.common.ActivityNavigator;
import com.belrazo.binder.ui.util.ActivityUtils;
import com.belrazo.binder.ui.util.KeyboardUtils;
import com.belrazo.binder.ui.vo.BinderObjectVO;
import com.belrazo.binder.ui.widget.uitableview.model.IndexPath;

import org.parceler.Parcels;

public class ConversationSettingsFragment extends BinderSettingsFragment {

    @Override
    protected boolean isCategoryShown() {
        return false;
    }

    @Override
    protected SettingsTableModel createTableAdapter() {
        // The presenter must implement SettingsDataProvider or this cast throws. The adapter is
        // kept in settingsAdapter so onCellClick can map an IndexPath back to a cell id.
        settingsAdapter = new ConversationSettingsTableAdapter((SettingsDataProvider) presenter);
        return settingsAdapter;
    }

    @Override
    public void onCellClick(View sectionView, IndexPath indexPath) {
        // The keyboard is hidden on every tap, even when the tap is then ignored because no
        // adapter exists yet.
        KeyboardUtils.hideSoftKeyboard(BinderAppDelegate.getInstance().getApplication(), sectionView);
        if (null != settingsAdapter) {
            int id = settingsAdapter.getCellId(indexPath);
            switch (id) {
                // Id 9 is the same row that ConversationSettingsTableAdapter colours red.
                case 9:
                    deleteBinder();
                    break;
                default:
                    super.onCellClick(sectionView, indexPath);
                    break;
            }
        }
    }

    @Override
    protected int getInviteType() {
        return 10;
    }

    @Override
    protected void openInvite(View view) {
        if (((SettingsDataProvider) presenter).canInviteMembers()) {
            // This is true only for a conversation with exactly two members. In that case only the
            // binder's object id is sent to the add-existing-members screen, with invite_type 1
            // and no topic input.
            if (((SettingsDataProvider) presenter).canAddExistingMembers()) {
                Bundle bundle = new Bundle();
                bundle.putInt("invite_type", 1);
                bundle.putBoolean("input_binder_topic", false);
                BinderObjectVO binderObjectVO = new BinderObjectVO();
                binderObjectVO.setObjectId(binder.getObjectId());
                bundle.putParcelable("invite_add_existing_members_by_binder_object_vo", Parcels.wrap(binderObjectVO));
                ActivityUtils.startActivity(getActivity(), ActivityNavigator.getActivityClass(3), bundle);
            } else {
                super.openInvite(view);
            }
        }
    }
}

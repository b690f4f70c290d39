/*
 * Shows the track names handed in by the caller as a plain list and finishes the host activity
 * with the tapped row's position. The left action-bar button, relabelled Cancel, finishes the
 * activity without a result. The list is filled once, when the view is created.
 */
package com.belrazo.binder.ui.picker.track;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.belrazo.binder.R;
import com.belrazo.binder.ui.base.ActionBarListener;
import com.belrazo.binder.ui.base.ActionBarListenerProvider;
import com.belrazo.binder.ui.base.BaseListFragment;
import com.belrazo.binder.ui.util.ActivityUtils;
import com.belrazo.binder.ui.widget.ActionBarView;

import java.util.ArrayList;

/**
 * Picks one of the translations ("tracks") of the file on screen
 * (PageViewFragment.chooseTranslation). The arguments carry the track names under "tracks"; the
 * position picked comes back as "selected_track".
 */
public class ChooseTranslationDialogFragment extends BaseListFragment implements View.OnClickListener,
        ActionBarListenerProvider {

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // A missing arguments bundle or a missing "tracks" list gives an empty list rather than a
        // null adapter, so the screen just shows no rows.
        ArrayList<String> tracks = getArguments() != null ? getArguments().getStringArrayList("tracks") : null;
        setListAdapter(new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1,
                tracks != null ? tracks : new ArrayList<String>()));
    }

    @Override
    public ActionBarListener getActionBarListener(boolean isRootView) {
        return new ActionBarListener() {
            @Override
            public void configure(ActionBarView actionbar) {
                actionbar.setBackButton(R.string.Cancel);
                actionbar.hideRightFlipper();
            }
        };
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        Intent data = new Intent();
        // The position is an index into the caller's own "tracks" list, so the caller maps it back
        // with that list. For example, tapping the second row returns 1.
        data.putExtra("selected_track", position);
        ActivityUtils.finishWithResult(getActivity(), Activity.RESULT_OK, data);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_left_text) {
            // Finishes without putting a "selected_track" extra, so the caller gets no position
            // back.
            ActivityUtils.finishActivity(getActivity());
        }
    }
}

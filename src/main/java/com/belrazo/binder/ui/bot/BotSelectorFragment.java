/*
 * Lists the bot users of the user's org as a multiple-choice list and returns the checked ones as
 * an InviteesVO. The bots list and the adapter are filled together in the fetch callback, so list
 * position i maps to bots.get(i), and onClick relies on that to read the checked rows. The action
 * bar's left and right text buttons cancel or add, and both are handled in onClick.
 */
package com.belrazo.binder.ui.bot;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.belrazo.binder.R;
import com.belrazo.binder.model.api.Callbacks;
import com.belrazo.binder.model.api.MyProfileInteractorImpl;
import com.belrazo.binder.model.entity.Participant;
import com.belrazo.binder.model.vo.InviteesVO;
import com.belrazo.binder.ui.base.ActionBarListener;
import com.belrazo.binder.ui.base.ActionBarListenerProvider;
import com.belrazo.binder.ui.base.BaseListFragment;
import com.belrazo.binder.ui.util.ActivityUtils;
import com.belrazo.binder.ui.widget.ActionBarView;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Picks bots of the user's org to add to a binder (request 130 of BinderOptionsFragment). The
 * checked bots come back as the InviteesVO result, by user id.
 */
public class BotSelectorFragment extends BaseListFragment implements View.OnClickListener,
        ActionBarListenerProvider {
    private static final String TAG = BotSelectorFragment.class.getSimpleName();

    /**
     * Kept in the same order as the adapter's names; a list position indexes into it.
     */
    private final List<Participant> bots = new ArrayList<>();
    private ArrayAdapter<String> adapter;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Starts empty; the names arrive from the fetch below.
        adapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_multiple_choice, new ArrayList<String>());
        setListAdapter(adapter);
        getListView().setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        // the bot users of the user's org
        MyProfileInteractorImpl.getInstance().fetchAllBots(new Callbacks.Callback<List<Participant>>() {
            @Override
            public void onCompleted(List<Participant> response) {
                // adapter is null once the view is destroyed, so a late reply is dropped; a null
                // reply keeps the current list.
                if (adapter == null || response == null) {
                    return;
                }
                // The bots are replaced before the names so that both lists hold the same order.
                bots.clear();
                bots.addAll(response);
                List<String> names = new ArrayList<>();
                for (Participant bot : response) {
                    names.add(bot.getDisplayName());
                }
                // clear and addAll replace any earlier list, keeping the rows aligned with the
                // bots.
                adapter.clear();
                adapter.addAll(names);
            }

            @Override
            public void onError(int errorCode, String message) {
                // On failure the list stays empty, and Add then only closes the screen.
                Log.w(TAG, "fetch bots failed: code={}, message={}", errorCode, message);
            }
        });
    }

    @Override
    public void onDestroyView() {
        // Tells the fetch callback that the view is gone.
        adapter = null;
        super.onDestroyView();
    }

    @Override
    public ActionBarListener getActionBarListener(boolean isRootView) {
        return new ActionBarListener() {
            @Override
            public void configure(ActionBarView actionbar) {
                actionbar.setBackButton(R.string.Cancel);
                actionbar.setRightText(R.string.Add);
                actionbar.showRightFlipper();
            }
        };
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.btn_left_text) {
            // Cancel closes the screen without setting a result here.
            ActivityUtils.finishActivity(getActivity());
        } else if (id == R.id.btn_right_text) {
            List<String> userIds = new ArrayList<>();
            for (int i = 0; i < bots.size(); i++) {
                // The check state is read by list position, which matches the bots index.
                if (getListView().isItemChecked(i)) {
                    Participant bot = bots.get(i);
                    // A bot without a user id is sent by its item id instead.
                    userIds.add(TextUtils.isEmpty(bot.getUserId()) ? bot.getItemId() : bot.getUserId());
                }
            }
            // With nothing checked, the screen closes without RESULT_OK or data.
            if (userIds.isEmpty()) {
                ActivityUtils.finishActivity(getActivity());
                return;
            }
            InviteesVO invitees = new InviteesVO();
            invitees.setUserIds(userIds);
            Intent data = new Intent();
            data.putExtra(InviteesVO.KEY, invitees);
            // The ids go back under InviteesVO.KEY to the screen that asked for them.
            ActivityUtils.finishWithResult(getActivity(), Activity.RESULT_OK, data);
        }
    }
}

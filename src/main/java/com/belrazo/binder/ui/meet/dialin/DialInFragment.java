/*
 * Lists the phone numbers for dialing in to the current meet and opens the dialer when one is
 * tapped. The numbers are copied from MeetManager when the view is created. The list rows are
 * built from that same copy, so a row's position indexes the matching entry. The action bar title
 * shows the session key, and its left button closes the activity.
 */
package com.belrazo.binder.ui.meet.dialin;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.belrazo.binder.R;
import com.belrazo.binder.ui.base.ActionBarListener;
import com.belrazo.binder.ui.base.ActionBarListenerProvider;
import com.belrazo.binder.ui.base.BaseListFragment;
import com.belrazo.binder.ui.meet.MeetManager;
import com.belrazo.binder.ui.util.ActivityUtils;
import com.belrazo.binder.ui.widget.ActionBarView;
import com.belrazo.meetsdk.MeetErrorSource;

import java.util.ArrayList;
import java.util.List;

/**
 * The numbers to dial in to the running meet by phone, with the meet id to enter
 * (AbsMeetFragment.showDialInDialog). A tap on a number opens the phone's dialer with it.
 */
public class DialInFragment extends BaseListFragment implements View.OnClickListener, ActionBarListenerProvider {

    /**
     * Kept in row order so onListItemClick can read the tapped entry by position; it is refilled
     * on each view creation.
     */
    private final List<MeetErrorSource.PhoneNumberInfo> numbers = new ArrayList<>();

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        numbers.clear();
        numbers.addAll(MeetManager.getInstance().getPhoneNumbers());
        List<String> rows = new ArrayList<>();
        for (MeetErrorSource.PhoneNumberInfo info : numbers) {
            // Rows read "location  number" with two spaces, or just the number when no location is
            // given.
            rows.add(info.location != null ? info.location + "  " + info.number : info.number);
        }
        setListAdapter(new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1, rows));
    }

    @Override
    public ActionBarListener getActionBarListener(boolean isRootView) {
        return new ActionBarListener() {
            @Override
            public void configure(ActionBarView actionbar) {
                actionbar.setTitle(getString(R.string.Dial_in) + "  " + MeetManager.getInstance().getSessionKey());
                actionbar.setBackButton(R.string.Close);
                actionbar.hideRightFlipper();
            }
        };
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // the meet id follows the number, after a pause
        String number = numbers.get(position).number + ",," + MeetManager.getInstance().getSessionKey() + "#";
        // Uri.encode escapes the commas and '#', so the '#' is not read as a URI fragment and
        // dropped from the number.
        Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + Uri.encode(number)));
        // Without an app that handles ACTION_DIAL the tap does nothing, rather than throwing
        // ActivityNotFoundException.
        if (ActivityUtils.hasActivityFor(getActivity(), intent)) {
            startActivity(intent);
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_left_text) {
            ActivityUtils.finishActivity(getActivity());
        }
    }
}
